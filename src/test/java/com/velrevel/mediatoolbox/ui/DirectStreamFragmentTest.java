/*
 * Opens ToolActivity on the first tool, takes DirectStreamFragment's data binding and drives its
 * views as a user would. DownloaderService is registered through Host, and TestMedia serves the
 * media. The current job is found through the ticket stored in AppSettings, so the helpers read it
 * afresh after each click. probe waits on both the event bus and the stored MiniTarget, so an
 * earlier job's end is not taken for the new one. Dialogs are answered through ShadowDialog's
 * latest dialog, after checking its message.
 */
package com.velrevel.mediatoolbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.TestMedia;
import com.velrevel.mediatoolbox.ToolActivity;
import com.velrevel.mediatoolbox.binding.FragmentDirectStreamsBinding;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Set;

/**
 * The stream downloader driven through its own views, with the job queue, the service and ffmpeg
 * joined as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectStreamFragmentTest {
    private ActivityController<ToolActivity> screen;
    private FragmentDirectStreamsBinding binding;

    @Before
    public void open() {
        Host.registerService(RuntimeEnvironment.getApplication());
        // TOOL_ID_FIRST opens the stream tool, whose fragment is then found by
        // DirectStreamFragment.TAG.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class)
                .putExtra(ToolActivity.EXTRA_TOOL_ID, ToolsFragment.TOOL_ID_FIRST);
        screen = Robolectric.buildActivity(ToolActivity.class, intent).setup();
        binding = ((DirectStreamFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(DirectStreamFragment.TAG)).binding;
    }

    private MiniTarget target() {
        // The ticket stored in AppSettings is the current job's id and the key of its MiniTarget.
        return MiniUtils.findTarget(AppSettings.getInstance().getString(AppSettings.ticketKey), true);
    }

    /** Checks the URL and waits for the probe job that this check starts, not an earlier one. */
    private void probe(String url) {
        // Subscribed before the click, so an end posted right after it is not missed.
        Set<String> ended = Host.endedJobs();
        binding.urlLayout.inputUrl.setText(url);
        binding.urlLayout.checkUrlAction.performClick();
        // Both must hold within 30 s: the current ticket is among the ended jobs, and its stored
        // target marks the job done.
        assertTrue(Host.await(() -> ended.contains(AppSettings.getInstance().getString(AppSettings.ticketKey))
                && target().isCurrentJobDone(), 30000));
        // A final idle lets the fragment apply the result to its views before the asserts read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File save(String name) {
        binding.infoLayout.outputUrl.setText(name);
        binding.downloadButton.performClick();
        // The expected file is the typed name plus .mkv inside download_path.
        return new File(AppSettings.getInstance().getString("download_path"), name + ".mkv");
    }

    private void answer(String message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    @Test
    public void probedMediaIsShownAndSavedWithItsScreenshot() {
        // Cycling the activity before the probe checks that the probe's end is still handled once,
        // counted through the Answers log entries.
        screen.pause().stop().start().resume();
        probe(TestMedia.url("clip.mp4"));
        assertEquals("the probe's end is handled once", 1, ShadowLog.getLogsForTag("Answers").size());
        assertEquals(View.VISIBLE, binding.infoLayout.rootLayout.getVisibility());
        assertEquals("h264", binding.infoLayout.inputIsVideo.getText().toString());
        assertEquals("aac", binding.infoLayout.inputIsAudio.getText().toString());
        // 65 s shown as hours, minutes and seconds: 00:01:05.
        assertEquals("00:01:05", binding.infoLayout.inputMediaDuration.getText().toString());
        assertEquals("MKV", binding.infoLayout.outputFileExt.getText().toString());

        File saved = save("clip");
        assertEquals(View.VISIBLE, binding.progressView.getVisibility());
        // The form showing again while the job is marked done is the sign that the save has
        // finished.
        assertTrue(Host.await(() -> binding.urlLayout.rootLayout.getVisibility() == View.VISIBLE
                && target().isCurrentJobDone(), 60000));
        assertTrue(saved.length() > 0);
        // The save also leaves a screenshot, whose path the target keeps.
        assertTrue(new File(target().getScreenshot()).length() > 0);
        assertEquals(View.GONE, binding.infoLayout.rootLayout.getVisibility());
    }

    @Test
    public void emptyUrlIsRefusedAndPasteFillsTheField() {
        binding.urlLayout.checkUrlAction.performClick();
        assertEquals("URL cannot be empty", binding.urlLayout.inputUrlWrap.getError().toString());

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://example.invalid/a.mp4"));
        binding.urlLayout.pasteUrlAction.performClick();
        assertEquals("http://example.invalid/a.mp4", binding.urlLayout.inputUrl.getText().toString());
        // Pasting also clears the earlier error.
        assertEquals(null, binding.urlLayout.inputUrlWrap.getError());
    }

    @Test
    public void urlThatIsNotMediaBringsTheFormBack() {
        // page.html is served as text/html, so the check finds no media.
        probe(TestMedia.url("page.html"));
        assertEquals(View.VISIBLE, binding.urlLayout.checkUrlAction.getVisibility());
        assertEquals(View.GONE, binding.infoLayout.rootLayout.getVisibility());
        assertTrue(!target().isTargetUriValid());
    }

    @Test
    public void existingFileIsReplacedOnlyAfterAsking() throws Exception {
        probe(TestMedia.url("clip.mp4"));
        File saved = save("taken");
        assertTrue(Host.await(() -> target().isCurrentJobDone() && saved.exists(), 60000));
        // Overwriting with one byte marks the old file: after the second save its length must
        // exceed 1.
        java.nio.file.Files.write(saved.toPath(), new byte[1]);

        probe(TestMedia.url("clip.mp4"));
        save("taken");
        // The second save to the same name asks first, and only the positive answer lets it
        // replace the file.
        answer("Do you want to replace ?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> target().isCurrentJobDone() && saved.length() > 1, 60000));
    }

    @Test
    public void liveSourceRecordsUntilStopped() {
        probe(TestMedia.url("live.ts"));
        // A live source probes with a duration of 0.
        assertEquals(0, target().getDuration(), 0);
        File saved = save("live");
        assertTrue(Host.await(saved::exists, 30000));
        // While recording, the same button asks to stop; the message, trailing space included,
        // must match exactly.
        binding.downloadButton.performClick();
        answer("Do you want to stop download ? ", DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.await(() -> target().isCurrentJobDone(), 30000));
        assertEquals(View.VISIBLE, binding.urlLayout.rootLayout.getVisibility());
        // The stopped recording's file keeps what was written.
        assertTrue(saved.length() > 0);
    }
}
