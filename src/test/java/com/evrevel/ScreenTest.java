/*
 * Checks how the main activity drives the engine through its lifecycle, its GL surface, window
 * focus, memory trims, orientation, audio focus, touches, the back key and deep links. Most
 * assertions wrap one step in engine(), which clears what was recorded, runs the step and returns
 * every call the engine received, so each expected list is the exact ordered effect of that step.
 * The controller kept from Launch.launch lets tests pause, stop, start, resume and destroy the
 * same activity.
 */
package com.evrevel;

import static android.content.ComponentCallbacks2.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsetsController;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Proxy;
import java.util.List;

/** The main screen: the engine's lifecycle, touches, back and deep links. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    ActivityController<Activity> controller;
    Activity activity;
    GLSurfaceView view;

    @Before
    public void setUp() {
        Engine.reset();
        // The controller is kept so later lifecycle steps act on this same activity.
        activity = (controller = Launch.launch()).get();
        view = activity.glSurfaceView;
    }

    /** Forgets the engine's entries (and answers), plays that part and gives what the engine received. */
    static List<String> engine(Runnable part) {
        Engine.reset();
        part.run();
        // An empty prefix selects every recorded entry.
        return DialogTest.sent("");
    }

    void surface(int width, int height) {
        // Created before changed, the order in which the phone reports a new surface.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, height);
    }

    @Test
    public void aSurfaceThatComesAfterExtractionRunsTheEngine() {
        // Extraction with no surface starts nothing; only a new 480×800 surface then creates it,
        // runs the engine and makes it active, so running needs both.
        assertEquals(List.of("GLSurfaceView.destroySurface()"), engine(() -> view.surfaceDestroyed(view.getHolder())));
        assertEquals(List.of(), engine(GLSurfaceView::onExtracted));
        assertEquals(List.of("GLSurfaceView.createSurface(null, 480, 800)", "GLSurfaceView.run()", "GLSurfaceView.becomeActive()"),
                engine(() -> surface(480, 800)));
    }

    @Test
    public void extractionThatEndsWhileStoppedRunsTheEngineOnStart() {
        // Extraction ends while stopped, so the engine waits; on start and resume it runs, the
        // focus is reported, then it becomes active.
        controller.pause().stop();
        assertEquals(List.of(), engine(GLSurfaceView::onExtracted));
        assertEquals(List.of("GLSurfaceView.run()", "Activity.onFocusChanged(true)", "GLSurfaceView.becomeActive()"),
                engine(() -> controller.start().resume()));
    }

    @Test
    public void theRunningEngineFollowsTheActivityAndItsSurface() {
        GLSurfaceView.onExtracted();
        // Once running, pause resigns active and stop suspends; the later start and resume resume
        // the engine instead of running it again.
        assertEquals(List.of("GLSurfaceView.resignActive()", "GLSurfaceView.suspend()"), engine(() -> controller.pause().stop()));
        assertEquals(List.of("GLSurfaceView.resume()", "Activity.onFocusChanged(true)", "GLSurfaceView.becomeActive()"),
                engine(() -> controller.start().resume()));
        // The phone takes the surface away and gives a new one; a new size rebuilds it over a live one.
        assertEquals(List.of("GLSurfaceView.resignActive()", "GLSurfaceView.suspend()", "GLSurfaceView.destroySurface()"),
                engine(() -> view.surfaceDestroyed(view.getHolder())));
        assertEquals(List.of("GLSurfaceView.createSurface(null, 480, 800)", "GLSurfaceView.resume()", "GLSurfaceView.becomeActive()"),
                engine(() -> surface(480, 800)));
        // Turning the live 480×800 surface into 800×480 suspends, destroys, recreates at the new
        // size and resumes, with no becomeActive since it never resigned.
        assertEquals(List.of("GLSurfaceView.suspend()", "GLSurfaceView.destroySurface()", "GLSurfaceView.createSurface(null, 800, 480)", "GLSurfaceView.resume()"),
                engine(() -> view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480)));
        // Focus alone only tells the engine; after a pause the engine wakes once both focus and resume are back.
        assertEquals(List.of("Activity.onFocusChanged(false)", "Activity.onFocusChanged(true)"),
                engine(() -> controller.windowFocusChanged(false).windowFocusChanged(true)));
        // Pause resigns; the focus loss is reported, and the resume reports the still-lost focus a
        // second time instead of waking the engine, which waits for the focus regain below.
        assertEquals(List.of("GLSurfaceView.resignActive()", "Activity.onFocusChanged(false)", "Activity.onFocusChanged(false)"),
                engine(() -> controller.pause().windowFocusChanged(false).resume()));
        assertEquals(List.of("Activity.onFocusChanged(true)", "GLSurfaceView.becomeActive()"), engine(() -> controller.windowFocusChanged(true)));
        // Teardown order: pause resigns, stop suspends, losing the surface destroys it, and
        // destroying the activity destroys the engine last.
        assertEquals(List.of("GLSurfaceView.resignActive()", "GLSurfaceView.suspend()", "GLSurfaceView.destroySurface()", "GLSurfaceView.destroy()"),
                engine(() -> {
                    controller.pause().stop();
                    view.surfaceDestroyed(view.getHolder());
                    controller.destroy();
                }));
    }

    @Test
    public void aResumeResumesTheFrameworkOnce() {
        // A one-element array lets the lambda change the count.
        int[] resumed = {0};
        // The dynamic proxy answers every callback; only onActivityResumed is counted and the rest
        // return null, which suits their void results.
        activity.registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.app.Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> method.getName().equals("onActivityResumed") ? resumed[0]++ : null));
        controller.pause().resume();
        // One count shows a resume passes to the framework once, not twice.
        assertEquals(1, resumed[0]);
    }

    @Test
    public void immersiveModeOnlyWhenTheEngineEnablesIt() {
        // With the feature flag at its reset value, the launched window shows bars transiently by
        // swipe; with it false, a new launch keeps the default behavior.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        Engine.featureEnabled = false;
        Activity plain = Launch.launch().get();
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, plain.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void trimMemoryPrunesOnlyAtTheRunningLevels() {
        // Of the seven levels, only the three RUNNING levels prune, each with true; UI_HIDDEN,
        // BACKGROUND, MODERATE and COMPLETE send nothing.
        assertEquals(List.of("Activity.pruneMemory(true)", "Activity.pruneMemory(true)", "Activity.pruneMemory(true)"), engine(() -> {
            for (int level : new int[] {TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL,
                    TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_MODERATE, TRIM_MEMORY_COMPLETE})
                activity.onTrimMemory(level);
        }));
    }

    @Test
    public void aTurnOfThePhoneUpdatesIsPortrait() {
        assertTrue(Activity.isPortrait);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same activity after the change shows it handles the configuration itself instead of
        // being recreated, while the static isPortrait follows the qualifier.
        assertSame(activity, controller.get());
        assertFalse(Activity.isPortrait);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(Activity.isPortrait);
    }

    @Test
    public void audioFocusIsHeldWhileResumed() {
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // The launch requested focus on the music stream for a full gain.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        assertNull(audio.getLastAbandonedAudioFocusListener());
        controller.pause();
        // Pause abandons focus with the listener it requested with; resume makes a new request
        // that reuses that listener.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
        controller.resume();
        assertNotSame(request, audio.getLastAudioFocusRequest());
        assertSame(request.listener, audio.getLastAudioFocusRequest().listener);
    }

    /** A touch event of pointers given as id, x, y. */
    static MotionEvent touch(int action, float... pointers) {
        // Three floats per pointer, so six floats give two pointers; leftover floats are dropped
        // by the integer division.
        int n = pointers.length / 3;
        PointerProperties[] properties = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = (int) pointers[3 * i];
            coords[i] = new PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, the touchscreen source and flags 0.
        return obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    void hideSplash() {
        // The splash hides only after the readiness signal and its 500 ms fade, and until then
        // taps stop at the splash instead of reaching the engine.
        GLSurfaceView.onExtracted();
        GLSurfaceView.ready();
        Launch.idleFor(500);
    }

    @Test
    public void touchesReachTheEngineInContentUnits() {
        hideSplash();
        // A scale of 2 maps the screen point (10, 20) to (20.0, 40.0) in the engine's units.
        GLSurfaceView.setContentScale(2);
        // Pointer index 1 shifted into the action's index bits marks the second pointer as the one
        // going down.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        assertEquals(List.of(
                "GLSurfaceView.beginTouch(0, 20.0, 40.0)",
                "GLSurfaceView.beginTouch(1, 60.0, 80.0)",
                "GLSurfaceView.moveTouches([0, 1], [22.0, 62.0], [42.0, 82.0])",
                "GLSurfaceView.endTouch(0, 22.0, 42.0)",
                "GLSurfaceView.endTouch(1, 62.0, 82.0)",
                "GLSurfaceView.beginTouch(0, 2.0, 4.0)",
                "GLSurfaceView.cancelTouches([0], [2.0], [4.0])"), engine(() -> {
            // The bare POINTER_UP carries index 0, so id 0 lifts first and the final UP lifts id
            // 1; the cancel sends every remaining pointer in one call.
            for (MotionEvent event : new MotionEvent[] {
                    touch(ACTION_DOWN, 0, 10, 20),
                    touch(ACTION_POINTER_DOWN | second, 0, 10, 20, 1, 30, 40),
                    touch(ACTION_MOVE, 0, 11, 21, 1, 31, 41),
                    touch(ACTION_POINTER_UP, 0, 11, 21, 1, 31, 41),
                    touch(ACTION_UP, 1, 31, 41),
                    touch(ACTION_DOWN, 0, 1, 2),
                    touch(ACTION_CANCEL, 0, 1, 2)})
                activity.dispatchTouchEvent(event);
        }));
    }

    void back() {
        // A full press and release of the back key.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesToTheSplashThenTheBrowserThenTheEngine() {
        GLSurfaceView.onExtracted();
        // While the splash still shows, back sends nothing to the engine.
        assertEquals(List.of(), engine(this::back));
        hideSplash();
        Browser.show(3, "https://example.com/");
        // With the splash gone and browser 3 open, back hides the browser and, after 500 ms,
        // reports it hidden; only the next back reaches the engine.
        assertEquals(List.of("Browser.onHide()", "Browser.onHidden(3)"), engine(() -> {
            back();
            Launch.idleFor(500);
        }));
        assertEquals(List.of("GLSurfaceView.back()"), engine(this::back));
    }

    @Test
    public void aNewIntentWithAURLOpensIt() {
        // An ACTION_MAIN intent has no URI, so nothing opens; a view intent's URI is passed with
        // 0.
        assertEquals(List.of(), engine(() -> controller.newIntent(new Intent(Intent.ACTION_MAIN))));
        assertEquals(List.of("Activity.openURL(game://shop?id=2, 0)"),
                engine(() -> controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop?id=2")))));
    }

    @Test
    public void getOpenURLReadsTheLaunchIntentsDataThenItsURLExtra() {
        // The launch in setUp carried neither data nor a URL extra.
        assertNull(Helper.getOpenURL());
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://a"))
                .putExtra("URL", "game://b")).create();
        // With both present the intent's data wins; the URL extra is read only when there is no
        // data.
        assertEquals("game://a", Helper.getOpenURL());
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("URL", "game://b")).create();
        assertEquals("game://b", Helper.getOpenURL());
    }
}
