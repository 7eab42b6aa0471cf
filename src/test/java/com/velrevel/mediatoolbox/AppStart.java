package com.velrevel.mediatoolbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README): the launcher activity that the manifest names
 * opens, the main looper runs, the texts on screen are printed and the screen is saved to
 * target/start-main.png.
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
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== screen " + name + ": " + Host.texts(activity.getWindow().getDecorView()));
        String path = "target/start-" + name + ".png";
        Host.screenshot(activity.getWindow().getDecorView(), path);
        System.out.println("== screenshot " + path);
    }
}
