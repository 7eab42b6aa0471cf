package com.velrevel.mediatoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.mediatoolbox.job.DownloaderService;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the caller: the system's binding of
 * DownloaderService, running the main looper while other threads work, and reading the screen.
 */
public class Host {

    /** Creates DownloaderService and registers its binder for bindService, as the system would. */
    public static IBinder registerService(Application app) {
        Intent intent = new Intent();
        intent.setClassName(app.getPackageName(), DownloaderService.class.getName());
        // Only create() and onBind run; onStartCommand is never called here.
        IBinder binder = Robolectric.buildService(DownloaderService.class, intent).create().get().onBind(intent);
        // Any bindService with an intent matching this one receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DownloaderService.class), binder);
        return binder;
    }

    /** Runs the main looper until the service hands out a ticket again, that is no job runs. */
    public static boolean awaitFreeSlot(IMediaToolBoxTask task) {
        return await(() -> {
            try {
                // buyTicket answers null while a job runs. A RemoteException counts as not free.
                return task.buyTicket() != null;
            } catch (RemoteException e) {
                return false;
            }
        }, 30000);
    }

    /**
     * The ids of the app's jobs that post their end (JOB_STATUS 3 or 4) on the event bus from now
     * on; a test waits for its job's id so that no step of its job runs on into the next test.
     */
    public static Set<String> endedJobs() {
        // Synchronized so the subscriber may add ids from another thread while the test reads the
        // set.
        Set<String> ended = Collections.synchronizedSet(new HashSet<>());
        VelreVel.getInstance().getEventBus().observe().subscribe(event -> {
            // Every event is taken for a Bundle; an event of any other type would throw a
            // ClassCastException here.
            Bundle bundle = (Bundle) event;
            if (bundle.getInt("JOB_STATUS") >= 3) {
                ended.add(bundle.getString("JOB_ID"));
            }
        });
        return ended;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        // The timeout is wall-clock time. A timeout of zero or less returns false without checking
        // once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling first lets results that other threads post to the main looper land before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
        return false;
    }

    /** The texts of the views shown under the root, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also covers hidden ancestors, so a hidden group hides all its texts.
        if (!view.isShown()) {
            return;
        }
        // Depth first, with a parent's text before its children's; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View root, String path) throws IOException {
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
