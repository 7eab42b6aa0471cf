/*
 * Sets up process-wide services when the app starts: the Realm database with its schema version
 * and migration, the event bus and the job queue. It also preloads the blocked domains. Other code
 * reaches these services through the static getInstance, which is null until onCreate runs.
 */
package com.velrevel.mediatoolbox;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.velrevel.mediatoolbox.event.RxBus;
import com.velrevel.mediatoolbox.job.MiniTargetMigration;
import com.velrevel.mediatoolbox.tools.DomainFilter;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class VelreVel extends Application {
    private static VelreVel instance;
    private RxBus eventBus;
    private JobManager jobManager;

    public static VelreVel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        // A higher schemaVersion needs MiniTargetMigration to handle the step up from the previous
        // version.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(new MiniTargetMigration())
                .build());
        eventBus = new RxBus();
        jobManager = new JobManager(new Configuration.Builder(this).build());
        DomainFilter.preloadBlockedDomains(this);
    }

    public RxBus getEventBus() {
        return eventBus;
    }

    public JobManager getJobManager() {
        return jobManager;
    }
}
