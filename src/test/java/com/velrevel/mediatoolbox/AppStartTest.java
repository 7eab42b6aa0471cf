/*
 * Checks, with no media or network, that the main activity shows the dashboard and that each of
 * two dashboard entries starts ToolActivity with that tool's fragment. Each click only records an
 * intent, which is then used to build the tool activity by hand. A back press on the video tool
 * with no page history finishes the activity.
 */
package com.velrevel.mediatoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velrevel.mediatoolbox.ui.DirectStreamFragment;
import com.velrevel.mediatoolbox.ui.VideoDownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsDashboardAndEachToolOpensItsScreen() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.dash_stream_downloader_wrap).isShown());

        main.findViewById(R.id.dash_stream_downloader_wrap).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call yields only the
        // second click's intent.
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), first.getComponent().getClassName());
        ToolActivity streamTool = Robolectric.buildActivity(ToolActivity.class, first).setup().get();
        assertTrue(streamTool.getSupportFragmentManager().findFragmentByTag(DirectStreamFragment.TAG) instanceof DirectStreamFragment);

        main.findViewById(R.id.dash_video_downloader_wrap).performClick();
        Intent second = shadowOf(main).getNextStartedActivity();
        ToolActivity videoTool = Robolectric.buildActivity(ToolActivity.class, second).setup().get();
        assertTrue(videoTool.getSupportFragmentManager().findFragmentByTag(VideoDownloadFragment.TAG) instanceof VideoDownloadFragment);
        videoTool.onBackPressed();
        assertTrue("back with no page history leaves the tool", videoTool.isFinishing());
    }
}
