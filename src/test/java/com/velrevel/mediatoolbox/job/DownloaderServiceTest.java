/*
 * Each test binds DownloaderService's AIDL interface through Host, buys a ticket to use as the job
 * id, and starts a job described by a Bundle. It then watches the Bundles the service passes to
 * the callback. Job types and reported states are JobConstants values, and the tests wait on the
 * STATE field: RESULT_CANCELLED carries each finished result, RESULT_OK carries progress and
 * RESULT_NONE carries a stream address. Media comes from TestMedia's loopback server, so ffmpeg
 * and ffprobe do real work. While a job runs, the service hands out no ticket.
 */
package com.velrevel.mediatoolbox.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.IMediaToolBoxTaskCallback;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.TestMedia;
import com.velrevel.mediatoolbox.tools.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DownloaderService's jobs through its AIDL interface, as another app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
    private IMediaToolBoxTask task;
    /**
     * Filled from the binder callback and read by looper-driven waits; a copy-on-write list keeps
     * those reads consistent.
     */
    private final List<Bundle> states = new CopyOnWriteArrayList<>();
    private final IMediaToolBoxTaskCallback callback = new IMediaToolBoxTaskCallback.Stub() {
        @Override
        public void onTaskStateChange(Bundle bundle) {
            states.add(bundle);
        }
    };

    @Before
    public void bind() {
        // Each test gets a freshly created service and its binder.
        task = IMediaToolBoxTask.Stub.asInterface(Host.registerService(RuntimeEnvironment.getApplication()));
    }

    private Bundle job(int type, String target) throws Exception {
        Bundle data = new Bundle();
        // The ticket doubles as the job id, so it is null when buyTicket refuses because a job is
        // running.
        data.putString("JOB_ID", task.buyTicket());
        data.putInt("JOB_TYPE", type);
        data.putString("TARGET_URI", target);
        return data;
    }

    private Bundle awaitState(int state) {
        // Waits up to 30 s with the main looper running; on failure the message lists every state
        // seen so far.
        assertTrue("no state " + state + " in " + states, Host.await(() -> last(state) != null, 30000));
        return last(state);
    }

    private Bundle last(int state) {
        // Searches from the end, so the newest Bundle with that state is returned, e.g. the last
        // progress report rather than the first.
        for (int i = states.size() - 1; i >= 0; i--) {
            if (states.get(i).getInt("STATE") == state) {
                return states.get(i);
            }
        }
        return null;
    }

    private Bundle download(String name, String probe) throws Exception {
        // Saves the clip under OUTPUT_URI with the extension OUTPUT_URI_EXT inside the download
        // folder, as the next test checks.
        Bundle data = job(JobConstants.STATUS_RUNNING, TestMedia.url("clip.mp4"));
        data.putString("OUTPUT_URI", name);
        data.putString("OUTPUT_URI_EXT", "mkv");
        data.putString("TARGET_PROBE_RESULT", probe);
        return data;
    }

    @Test
    public void probeReportsCodecsAndDuration() throws Exception {
        task.startJob(job(JobConstants.STATUS_QUEUED, TestMedia.url("clip.mp4")), callback);
        // The probe's answer is ffprobe JSON in MESSAGE of the RESULT_CANCELLED state; the
        // duration must be within 1 s of 65.
        FFmpegProbeResult result = JSON.parseObject(awaitState(JobConstants.RESULT_CANCELLED).getString("MESSAGE"), FFmpegProbeResult.class);
        assertEquals(65, result.format.duration, 1);
        assertEquals("h264", result.streams.get(0).codec_name);
        assertEquals("aac", result.streams.get(1).codec_name);
    }

    @Test
    public void downloadReportsProgressThenTheSavedFile() throws Exception {
        task.startJob(download("saved", TestMedia.probe(TestMedia.url("clip.mp4"))), callback);
        Bundle done = awaitState(JobConstants.RESULT_CANCELLED);
        Bundle progress = last(JobConstants.RESULT_OK);
        // The last progress report gives DURATION in whole seconds (65 for the clip) and a SIZE
        // above zero.
        assertEquals(65, progress.getInt("DURATION"));
        assertTrue(progress.getLong("SIZE") > 0);
        String output = done.getString("OUTPUT_URI");
        // The saved path is download_path, a slash, OUTPUT_URI, a dot and OUTPUT_URI_EXT.
        assertEquals(AppSettings.getInstance().getString("download_path") + "/saved.mkv", output);
        assertEquals(65, JSON.parseObject(TestMedia.probe(output), FFmpegProbeResult.class).format.duration, 1);
    }

    @Test
    public void segmentKeepsTheGivenMinutes() throws Exception {
        Bundle data = download("part", TestMedia.probe(TestMedia.url("clip.mp4")));
        // OUTPUT_DURATION counts minutes: 1 keeps 60 s of the 65 s clip, checked within 2 s.
        data.putInt("OUTPUT_DURATION", 1);
        task.startJob(data, callback);
        String output = awaitState(JobConstants.RESULT_CANCELLED).getString("OUTPUT_URI");
        assertEquals(60, JSON.parseObject(TestMedia.probe(output), FFmpegProbeResult.class).format.duration, 2);
    }

    @Test
    public void screenshotIsSavedAsPng() throws Exception {
        Bundle data = job(JobConstants.STATUS_PAUSED, TestMedia.url("clip.mp4"));
        data.putString("OUTPUT_URI", "shot");
        data.putInt("FRAME_TIME", 2);
        task.startJob(data, callback);
        File png = new File(awaitState(JobConstants.RESULT_CANCELLED).getString("SCREENSHOT_PATH"));
        // ffprobe is used only to confirm that the file at SCREENSHOT_PATH holds a png stream.
        assertTrue(TestMedia.probe(png.getPath()).contains("\"codec_name\": \"png\""));
    }

    @Test
    public void outputNameLeavingTheFolderIsRefused() throws Exception {
        // A name containing .. is refused at once: the very first state is RESULT_FAILED, and a
        // ticket can be bought right after.
        task.startJob(download("../escape", null), callback);
        assertEquals(JobConstants.RESULT_FAILED, states.get(0).getInt("STATE"));
        assertTrue(task.buyTicket() != null);
    }

    @Test
    public void notificationStopEndsARunningRecordingAndKeepsItsFile() throws Exception {
        Bundle data = job(JobConstants.STATUS_RUNNING, TestMedia.url("live.ts"));
        data.putString("OUTPUT_URI", "live");
        data.putString("OUTPUT_URI_EXT", "mkv");
        task.startJob(data, callback);
        // Once the first progress report arrives, the recording is running, which the ticket check
        // relies on.
        awaitState(JobConstants.RESULT_OK);
        assertNull("no ticket while a job runs", task.buyTicket());
        // A job from another client, with its own id and a callback that ignores everything, is
        // sent while the recording runs; the ticket check after the stop shows the service free
        // again.
        Bundle other = job(JobConstants.STATUS_QUEUED, TestMedia.url("clip.mp4"));
        other.putString("JOB_ID", "another-client");
        task.startJob(other, new IMediaToolBoxTaskCallback.Stub() {
            @Override
            public void onTaskStateChange(Bundle bundle) {
            }
        });

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the service posted under id 212; sending its first action's
        // PendingIntent does what a tap on "Stop download" would do.
        Notification notification = shadowOf(notifications).getNotification(212);
        assertEquals("Stop download", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        String output = awaitState(JobConstants.RESULT_CANCELLED).getString("OUTPUT_URI");
        // The stopped recording is kept and still probes with a positive duration.
        assertTrue(JSON.parseObject(TestMedia.probe(output), FFmpegProbeResult.class).format.duration > 0);
        assertNotNull(task.buyTicket());
    }

    @Test
    public void streamJobServesTheMediaToAViewerUntilStopped() throws Exception {
        // A 6 s clip put into DIR, which the HTTP server also serves.
        File cast = new File(TestMedia.DIR, "cast.mp4");
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=6:size=64x48:rate=5", "-f", "lavfi", "-i",
                "sine=duration=6", "-c:v", "libx264", "-c:a", "aac", "-shortest", cast.getPath());
        // The target is DIR's file URI without its trailing slash, e.g. file:/tmp/media1/ becomes
        // file:/tmp/media1.
        Bundle data = job(JobConstants.STATUS_DONE, TestMedia.DIR.toURI().toString().replaceAll("/$", ""));
        data.putString("TARGET_PROBE_RESULT", TestMedia.probe(cast.getPath()));
        task.startJob(data, callback);
        String url = awaitState(JobConstants.RESULT_NONE).getString("MEDIA_STREAM_URL");
        FFmpegProbeResult seen = null;
        // The served address may not answer at once, so ffprobe is tried up to 50 times, 200 ms
        // apart (about 10 s), until its JSON lists streams.
        for (int i = 0; i < 50 && (seen == null || seen.streams == null); i++) {
            Thread.sleep(200);
            seen = JSON.parseObject(TestMedia.probe(url), FFmpegProbeResult.class);
        }
        assertNotNull("nothing served at " + url, seen.streams);
        assertEquals("h264", seen.streams.get(0).codec_name);
        assertEquals("aac", seen.streams.get(1).codec_name);
        task.stopCurrentJobNow(data.getString("JOB_ID"));
        // Waits until a ticket can be bought again, so the stream does not run on into the next
        // test.
        assertTrue(Host.awaitFreeSlot(task));
    }
}
