/*
 * Drives the history list of MainActivity from end to end. Jobs are written to Realm as MiniTarget
 * rows, and downloads are also queued on the app's job manager as MiniBoxJob. The test then waits
 * for the RecyclerView to show them and works each row by a click, its overflow popup and the
 * confirming MaterialDialog. open runs before every test and fills list, which every helper reads.
 * menu relies on row finding exactly one row, and choose relies on the popup that menu opened.
 */
package com.velrevel.mediatoolbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.MainActivity;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.TestMedia;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.job.MiniBoxJob;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;
import java.util.Set;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class HistoriesFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the cancel test uses it: to ask for a ticket while a job runs, and to wait for a free
     * slot afterwards.
     */
    private IMediaToolBoxTask service;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void open() {
        service = IMediaToolBoxTask.Stub.asInterface(Host.registerService(app));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.recycler_view);
    }

    /** A job as the browser's Save stores and queues it. */
    private void store(String id, String url, boolean targetValid, boolean outputValid) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> {
            // id is the primary key, so storing the same id twice in one test makes Realm throw.
            MiniTarget target = db.createObject(MiniTarget.class, id);
            target.setCreated_at(new Date());
            target.setTargetUri(url);
            target.setTargetUriValid(targetValid);
            // The output name is the id and the extension is mkv, which is why the valid row reads
            // "valid.mkv" and a download lands as clip.mkv or live.mkv.
            target.setOutputUri(id);
            target.setOutputUriExt("mkv");
            target.setOutputUriValid(outputValid);
            target.setCurrentJobPending(true);
        });
        realm.close();
    }

    private void download(String id, String url) {
        // The row is stored valid on both sides first, then the job is queued with the same id and
        // URL, so the job and the row share one record.
        store(id, url, true, true);
        Bundle extras = new Bundle();
        extras.putString("JOB_ID", id);
        extras.putInt("JOB_TYPE", 2);
        extras.putString("JOB_URI_TARGET", url);
        VelreVel.getInstance().getJobManager().addJobInBackground(new MiniBoxJob(extras));
    }

    private View row() {
        // Waits up to 5 s for exactly one row; a second row keeps the count off 1 and fails the
        // assertion.
        assertTrue(Host.await(() -> list.getChildCount() == 1, 5000));
        return list.getChildAt(0);
    }

    /** Opens the row's menu and returns the titles it shows. */
    private ListView menu() {
        row().findViewById(R.id.more_item_menu).performClick();
        // The condition is never true, so await spends its full 100 ms and lets the popup appear;
        // its result is ignored.
        Host.await(() -> false, 100);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
    }

    private void choose(ListView menu, String title, String confirm) {
        // Clicks every item whose text equals title. The latest dialog is then taken as the
        // confirmation: its positive button must read confirm, and it is pressed.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                menu.performItemClick(null, i, 0);
            }
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(confirm, dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void finishedDownloadIsListedOpenedAndDeleted() throws Exception {
        download("clip", TestMedia.url("clip.mp4"));
        assertTrue(Host.await(() -> {
            MiniTarget target = MiniUtils.findTarget("clip", true);
            return target.isCurrentJobDone() && target.getScreenshot() != null;
        }, 60000));
        View row = row();
        ImageView screenshotView = row.findViewById(R.id.output_screenshot);
        // The image may arrive after the row is shown, so this polls for up to 10 s.
        assertTrue("no screenshot shown", Host.await(() -> screenshotView.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, screenshotView.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.saved_media_size).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.download_media_progressbar).getVisibility());

        File saved = new File(AppSettings.getInstance().getString("download_path"), "clip.mkv");
        Uri uri = Uri.parse("file://" + saved.getPath());
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "Player";
        // A viewer is registered for ACTION_VIEW on this file URI with the Matroska type. The
        // row's click then resolves to an activity, which the shadow records.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/x-matroska"), player);
        row.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(uri, view.getData());
        assertEquals("video/x-matroska", view.getType());

        // Read before the delete, since afterwards findTarget gives null (checked below) and the
        // path would be lost.
        File screenshot = new File(MiniUtils.findTarget("clip", true).getScreenshot());
        choose(menu(), "Delete", "Remove");
        assertTrue(Host.await(() -> list.getChildCount() == 0, 10000));
        assertNull(MiniUtils.findTarget("clip", true));
        assertFalse(saved.exists());
        assertFalse(screenshot.exists());
    }

    @Test
    public void onlyRowsWithValidTargetAndOutputAreListed() {
        // Only the first row has both a valid target and a valid output; row() demands exactly one
        // child, so the other two must stay hidden.
        store("valid", "http://127.0.0.1/a.mp4", true, true);
        store("no-target", "http://127.0.0.1/b.mp4", false, true);
        store("no-output", "http://127.0.0.1/c.mp4", true, false);
        assertEquals("valid.mkv", Host.texts(row()).get(0));

        Realm realm = Realm.getDefaultInstance();
        // Clearing the output URI leaves outputUriValid true, so the row stays listed, but its
        // label must change from valid.mkv to the target URL.
        realm.executeTransaction(db -> db.where(MiniTarget.class).equalTo("id", "valid").findFirst().setOutputUri(""));
        realm.close();
        assertTrue("the row shown again keeps no old name",
                Host.await(() -> Host.texts(row()).get(0).equals("http://127.0.0.1/a.mp4"), 5000));
    }

    @Test
    public void runningJobOffersCancelWhichStopsIt() throws Exception {
        download("live", TestMedia.url("live.ts"));
        File saved = new File(AppSettings.getInstance().getString("download_path"), "live.mkv");
        assertTrue(Host.await(saved::exists, 30000));
        // While this download runs, the service is expected to give no ticket; after the cancel,
        // awaitFreeSlot must succeed.
        assertNull(service.buyTicket());

        // Taken before the cancel and polled after it, so the set must take in jobs that end
        // later.
        Set<String> ended = Host.endedJobs();
        ListView menu = menu();
        assertEquals(1, menu.getAdapter().getCount());
        // A running job's menu holds only Cancel, and its confirming button carries the platform's
        // own cancel string.
        choose(menu, "Cancel", app.getString(android.R.string.cancel));
        assertTrue(Host.await(() -> list.getChildCount() == 0, 10000));
        assertTrue(Host.awaitFreeSlot(service));
        assertTrue(Host.await(() -> ended.contains("live"), 30000));
    }
}
