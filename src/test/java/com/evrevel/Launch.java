package com.evrevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the phone launching the game and the engine starting up, prints what the engine
 * received and which views are on screen, and saves the window as target/launch.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The phone's part: the activity through its lifecycle, window focus and the GL surface. */
    public static ActivityController<Activity> launch() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Engine.startModules();
        controller.start().resume().visible().windowFocusChanged(true);
        GLSurfaceView view = controller.get().glSurfaceView;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, Activity.screenWidth, Activity.screenHeight);
        return controller;
    }

    /** The phone's job scheduler, which keeps the work that apps enqueue (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** The phone runs the work enqueued for the Notifications job service. */
    static void runJobs() {
        Notifications service = Robolectric.buildService(Notifications.class).create().get();
        while (!JobScheduler.work.isEmpty()) service.onHandleWork(JobScheduler.work.remove(0));
    }

    static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void start() throws Exception {
        Engine.reset();
        Activity activity = launch().get();

        // The engine's start-up, through the bridge.
        Store.start();
        Notifications._onCreate();
        Helper.networkCreate();
        Engine.totalExtractedBytes = 4000;
        for (int bytes = 1000; bytes < 4000; bytes += 1000) {
            Engine.currentExtractedBytes = bytes;
            idleFor(1500);
        }
        // Mid-extraction, as a person would see it.
        System.out.println("On screen while extracting:");
        print(activity.mainLayout, "  ");
        View root = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The phone stamps each frame with its time; animations are drawn at that time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(window));
        // The GL view leaves a hole for the engine's surface, which shows black here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        screen.drawColor(Color.BLACK);
        screen.drawBitmap(window, 0, 0, null);
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        GLSurfaceView.onExtracted();
        GLSurfaceView.ready();
        idleFor(3000);
        System.out.println("On screen once started:");
        print(activity.mainLayout, "  ");
    }

    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName()
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.INVISIBLE ? " (invisible)" : " (gone)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
