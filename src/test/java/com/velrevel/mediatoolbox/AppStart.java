package com.velrevel.mediatoolbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velrevel.mediatoolbox.tools.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README): the launcher activity that the manifest names
 * opens, the main looper runs, the texts on screen are printed and the screen is saved to
 * target/start-main.png. With -Dstart.url=<media URL> the stream downloader then checks that URL
 * (target/start-probe.png), saves it as "start" and lists the download folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.registerService(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(main, "main");

        String url = System.getProperty("start.url");
        if (url != null) {
            main.findViewById(R.id.dash_stream_downloader_wrap).performClick();
            Activity tool = Robolectric.buildActivity(ToolActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((TextView) tool.findViewById(R.id.input_url)).setText(url);
            tool.findViewById(R.id.check_url_action).performClick();
            if (!Host.await(() -> tool.findViewById(R.id.output_url).isShown(), 60000)) {
                show(tool, "probe");
                return;
            }
            show(tool, "probe");
            ((TextView) tool.findViewById(R.id.output_url)).setText("start");
            tool.findViewById(R.id.download_button).performClick();
            Host.await(() -> tool.findViewById(R.id.check_url_action).isShown(), 300000);
            File folder = new File(AppSettings.getInstance().getString("download_path"));
            for (File file : folder.listFiles(File::isFile)) {
                System.out.println("== saved " + file + " (" + file.length() + " bytes)");
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== screen " + name + ": " + Host.texts(activity.getWindow().getDecorView()));
        String path = "target/start-" + name + ".png";
        Host.screenshot(activity.getWindow().getDecorView(), path);
        System.out.println("== screenshot " + path);
    }
}
