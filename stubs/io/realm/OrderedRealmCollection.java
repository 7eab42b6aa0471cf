/*
 * Stand-in for Realm's OrderedRealmCollection (the Realm database is not served for the JVM).
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
