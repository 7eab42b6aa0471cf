/*
 * Stand-in for Realm's @PrimaryKey (the Realm database is not served for the JVM): marks the field
 * that RealmStore keys a table's records by.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
