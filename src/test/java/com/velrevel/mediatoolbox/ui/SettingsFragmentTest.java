/*
 * Checks the SettingsFragment inside MainActivity. The download path preference shows the stored
 * path and is disabled. Every seventh click on the version row flips the show_debug_log setting
 * and shows a toast, and that flag decides whether DebugLog writes.
 */
package com.velrevel.mediatoolbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.MainActivity;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void versionTappedSevenTimesTogglesTheDebugLog() {
        MiniUtils.initConfig(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = null;
        // The last SettingsFragment attached wins; if none is attached, settings stays null and
        // the next line throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                settings = (SettingsFragment) fragment;
            }
        }
        assertEquals(AppSettings.getInstance().getString("download_path"),
                settings.findPreference("download_path").getSummary().toString());
        assertFalse(settings.findPreference("download_path").isEnabled());

        View versionRow = settings.getListView().getChildAt(1);
        assertTrue(Host.texts(versionRow).contains("Version"));
        // Six clicks give no toast and leave the flag off; the seventh turns it on.
        for (int i = 0; i < 6; i++) {
            versionRow.performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.getInstance().getBoolean("show_debug_log", false));
        versionRow.performClick();
        assertEquals("Debug Log true", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance().getBoolean("show_debug_log", false));
        DebugLog.debug("settings", "written");
        for (int i = 0; i < 7; i++) {
            versionRow.performClick();
        }
        assertEquals("Debug Log false", ShadowToast.getTextOfLatestToast());
        // The default of true here proves the value is stored as false, not merely absent.
        assertFalse(AppSettings.getInstance().getBoolean("show_debug_log", true));
        DebugLog.debug("settings", "not written");
        // Of the two lines logged under "settings", only the one written while the flag was on
        // reaches the log.
        assertEquals(1, ShadowLog.getLogsForTag("settings").size());
    }
}
