/*
 * Upgrades the stored MiniTarget schema one step at a time. Each step increments oldVersion, so a
 * database at version 1 gets the ticket index and then the version 2 step in the same run. Any
 * other starting version changes nothing.
 */
package com.velrevel.mediatoolbox.job;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MiniTargetMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 1) {
            schema.get("MiniTarget")
                    .addIndex("ticket");
            oldVersion++;
        }

        // Adds the two fields, then sets progress to 0 on each existing object.
        if (oldVersion == 2) {
            schema.get("MiniTarget")
                    .addField("progress", int.class)
                    .addField("currentJobPending", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.setInt("progress", 0);
                        }
                    });
            oldVersion++;
        }

    }
}
