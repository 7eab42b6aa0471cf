/*
 * Checks the app's Realm store across a restart. One test writes a MiniTarget, calls the
 * application's onCreate again and then opens MainActivity to find it listed. The other writes a
 * raw version 1 store file and checks that, once opened, it has been rewritten as version 3 with
 * the newer fields defaulted. The store is default.realm in the app's files directory, which the
 * second test reads and writes as JSON text.
 */
package com.velrevel.mediatoolbox.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.MainActivity;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class StoredJobsTest {
    private final VelreVel app = (VelreVel) RuntimeEnvironment.getApplication();
    private final File store = new File(app.getFilesDir(), "default.realm");

    @Test
    public void storedJobIsListedAfterTheAppStartsAgain() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> {
            MiniTarget target = db.createObject(MiniTarget.class, "kept");
            target.setCreated_at(new Date());
            target.setTargetUri("http://127.0.0.1/clip.mp4");
            target.setTargetUriValid(true);
            target.setOutputUri("clip");
            target.setOutputUriExt("mkv");
            target.setOutputUriValid(true);
        });
        realm.close();

        // Calling onCreate again plays the part of a new app start before the list is built.
        app.onCreate();
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
        // The row may appear only after main-looper work, so the looper runs for up to 5 s until
        // exactly one child is shown.
        Host.await(() -> list.getChildCount() == 1, 5000);
        // The row shows outputUri and outputUriExt joined by a dot.
        assertEquals("clip.mkv", ((TextView) list.getChildAt(0).findViewById(R.id.output_file)).getText().toString());
    }

    @Test
    public void versionOneStoreIsMigratedWhenOpened() throws Exception {
        Files.write(store.toPath(), ("{\"version\":1,\"tables\":{\"MiniTarget\":[{\"id\":\"old\",\"ticket\":\"t\","
                + "\"targetUri\":\"http://127.0.0.1/a.mp4\",\"currentJobDone\":true}]}}").getBytes());
        // Reopening the app here is what produces the migrated file read back below.
        app.onCreate();

        MiniTarget old = MiniUtils.findTarget("old", true);
        assertEquals("http://127.0.0.1/a.mp4", old.getTargetUri());
        JSONObject row = new JSONObject(new String(Files.readAllBytes(store.toPath())))
                .getJSONObject("tables").getJSONArray("MiniTarget").getJSONObject(0);
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(store.toPath()))).getInt("version"));
        // Fields added after version 1 get defaults: progress 0 and currentJobPending false.
        assertEquals(0, row.getInt("progress"));
        assertFalse(row.getBoolean("currentJobPending"));
    }
}
