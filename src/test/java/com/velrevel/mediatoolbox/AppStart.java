/*
 * Drives the whole app under Robolectric with native graphics. It binds DownloaderService through
 * Host, copies the optional youtube-dl host and port properties into AppSettings, and starts
 * whatever activity the package's launch intent names. Depending on the system properties, it then
 * walks the stream tool, the video tool or both through their own views. Each stage goes through
 * show, which prints the visible texts and writes a PNG under target/, so that directory must
 * already exist. Long waits use Host.await, which keeps the main looper turning while the
 * service's threads work; a wait that times out is not asserted, and the run goes on to its next
 * screenshot.
 */
package com.velrevel.mediatoolbox;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.mediatoolbox.tools.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README): the launcher activity that the manifest names
 * opens, the main looper runs, the texts on screen are printed and the screen is saved to
 * target/start-main.png. With -Dstart.url=<media URL> the stream downloader then checks that URL
 * (target/start-probe.png) and saves it as "start"; with -Dstart.page=<web page> the video
 * downloader finds the media on that page (target/start-media.png) and saves it. Either way the
 * download folder is listed and the history is shown (target/start-history.png). -Dytdl_host and
 * -Dytdl_port point the app at a youtube-dl server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any activity exists, so the app's bindService calls are answered with
        // this service's binder.
        Host.registerService(app);
        if (System.getProperty("ytdl_host") != null) {
            // Written before any activity is created, so anything the app reads from these
            // settings afterwards already holds the override.
            AppSettings.getInstance().setString(AppSettings.ytdlHostKey, System.getProperty("ytdl_host"));
        }
        if (System.getProperty("ytdl_port") != null) {
            // A ytdl_port that is not a number makes parseInt throw, which ends the run before the
            // app starts.
            AppSettings.getInstance().setInt(AppSettings.ytdlPortKey, Integer.parseInt(System.getProperty("ytdl_port")));
        }
        // The launcher class is taken from the manifest's launch intent rather than named in code,
        // and the same intent is handed to the activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible; the idle that follows drains
        // what those steps posted, before the first screenshot.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(main, "main");

        String url = System.getProperty("start.url");
        if (url != null) {
            // The click only records the intent on the activity's shadow and launches nothing, so
            // the tool activity is built by hand from getNextStartedActivity.
            main.findViewById(R.id.dash_stream_downloader_wrap).performClick();
            Activity tool = Robolectric.buildActivity(ToolActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((TextView) tool.findViewById(R.id.input_url)).setText(url);
            tool.findViewById(R.id.check_url_action).performClick();
            // The output field turning visible marks the end of the check; up to 60 s are allowed,
            // and the screenshot is taken either way.
            boolean probed = Host.await(() -> tool.findViewById(R.id.output_url).isShown(), 60000);
            show(tool, "probe");
            if (probed) {
                ((TextView) tool.findViewById(R.id.output_url)).setText("start");
                tool.findViewById(R.id.download_button).performClick();
                // The check action showing again marks the form being back after the download; up
                // to 5 minutes (300000 ms) are allowed.
                Host.await(() -> tool.findViewById(R.id.check_url_action).isShown(), 300000);
            }
        }

        String page = System.getProperty("start.page");
        if (page != null) {
            main.findViewById(R.id.dash_video_downloader_wrap).performClick();
            Activity tool = Robolectric.buildActivity(ToolActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // the web engine's part: the page has loaded
            WebView webView = tool.findViewById(R.id.webkit);
            // The client called here is the one the tool installed on its WebView, in the order
            // start then finish.
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, page, null);
            client.onPageFinished(webView, page);
            tool.findViewById(R.id.fab_parsing).performClick();
            // Ends only when the latest dialog is showing and has a custom view, so a dialog
            // without one does not end the wait; up to 3 minutes.
            Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null, 180000);
            MaterialDialog result = (MaterialDialog) ShadowDialog.getLatestDialog();
            show(result, "media");
            // The download is started only when the dialog offers its positive action.
            if (result.getActionButton(DialogAction.POSITIVE).isShown()) {
                result.getActionButton(DialogAction.POSITIVE).performClick();
                String name = ((TextView) result.getCustomView().findViewById(R.id.parsing_video_title)).getText()
                        .toString().replaceAll("[^a-zA-Z0-9 +]", "_") + ".mkv";
                // File.length is 0 while the file does not exist, so this waits until it exists
                // and has content.
                Host.await(() -> new File(AppSettings.getInstance().getString("download_path"), name).length() > 0, 300000);
                // The condition never holds, so this just keeps the main looper running for the
                // full 3 s after the file appears.
                Host.await(() -> false, 3000);
            }
        }

        if (url != null || page != null) {
            File folder = new File(AppSettings.getInstance().getString("download_path"));
            // Only regular files are listed, each with its size; directories in the folder are
            // skipped.
            for (File file : folder.listFiles(File::isFile)) {
                System.out.println("== saved " + file + " (" + file.length() + " bytes)");
            }
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
            Host.await(() -> false, 3000);
            show(main, "history");
        }
    }

    /**
     * Both overloads draw the window's decor view, so the image covers the whole window and not
     * only the content view.
     */
    private static void show(Activity activity, String name) throws Exception {
        show(activity.getWindow().getDecorView(), name);
    }

    private static void show(Dialog dialog, String name) throws Exception {
        show(dialog.getWindow().getDecorView(), name);
    }

    /**
     * The texts are printed before drawing; the view must already be laid out, since
     * Bitmap.createBitmap throws on a zero width or height.
     */
    private static void show(android.view.View screen, String name) throws Exception {
        System.out.println("== screen " + name + ": " + Host.texts(screen));
        String path = "target/start-" + name + ".png";
        Host.screenshot(screen, path);
        System.out.println("== screenshot " + path);
    }
}
