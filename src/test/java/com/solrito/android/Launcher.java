package com.solrito.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the app as a user does: the activity that the launcher intent resolves to, on a fresh
 * process (MainActivity's static state cleared), then waits for the location list update.
 */
class Launcher {
    static ActivityController<? extends Activity> launch() throws Exception {
        MainActivity.googleMap = null;
        MainActivity.shopRepository = null;
        MainActivity.zoomLevel = 14;
        MainActivity.lastSelectedPoint = null;
        MainActivity.savedLatLng = null;
        MainActivity.ignoreNextCameraIdle = false;
        MainActivity.loadingDialog = null;
        MainActivity.filterFlags = new boolean[]{true, true, true, false, true, false};
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        finishBackgroundWork();
        return controller;
    }

    /**
     * AsyncTask.execute runs tasks one by one, so a task queued after the updater runs once it has
     * posted its result; the main looper then delivers it.
     */
    static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
