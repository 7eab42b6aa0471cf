/*
 * Realm-stored record holding a job's done flag and job kind.
 */
package com.velrevel.mediatoolbox.job;

import io.realm.RealmObject;

public class MiniJob extends RealmObject {
    private boolean currentJobDone;
    private int kindOfJob;
}
