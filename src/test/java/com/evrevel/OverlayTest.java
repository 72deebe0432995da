/*
 * Checks, through a launched activity, the views layered over the game surface: the splash that
 * hides after the readiness signal and a fade but ignores earlier taps, the extraction panel whose
 * text and bar follow the engine's byte counters, and the loading indicator that tracks the
 * engine's lagging flag. Each test starts from a reset engine and a fresh launch, then advances
 * the main looper with Launch.idleFor so animations and polling run.
 */
package com.evrevel;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What shows over the game: the splash, the extraction panel and the loading indicator. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    Activity activity;

    @Before
    public void setUp() {
        // The reset comes before the launch, so startup sees clean flags and Engine.last only
        // finds this test's calls.
        Engine.reset();
        activity = Launch.launch().get();
    }

    /** The phone's milliseconds until that view leaves the layout (5 s at most). */
    static long untilRemoved(View view) {
        long start = SystemClock.uptimeMillis();
        while (view.getParent() != null && SystemClock.uptimeMillis() - start < 5000) Launch.idleFor(10);
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void readyHidesTheSplashAfterItsFade() {
        SplashView splash = activity.splashView;
        GLSurfaceView.ready();
        assertTrue(splash.isHiding);
        long fade = untilRemoved(splash);
        // The 200 ms lower bound shows the splash waits for its fade instead of leaving at once.
        assertTrue(fade + " ms", fade >= 200 && fade < 5000);
        assertNull(activity.splashView);
        assertTrue(activity.glSurfaceView.isFocused());
    }

    @Test
    public void aTapBeforeReadyOnlyMarksTheSplashFinished() {
        SplashView splash = activity.splashView;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Launch.idleFor(500);
        assertTrue(splash.isFinished);
        assertFalse(splash.isHiding);
        assertSame(splash, activity.splashView);
        assertSame(activity.mainLayout, splash.getParent());
        // No beginTouch was recorded, so the tap stopped at the splash and never reached the
        // engine.
        assertNull(Engine.last("GLSurfaceView.beginTouch"));
    }

    @Test
    public void theExtractionPanelFollowsRisingPercentsThenFadesAway() {
        Extracting panel = activity.extractingView;
        ProgressBar bar = panel.progressBar;
        Engine.totalExtractedBytes = 4000;
        // Each row is bytes extracted, expected percent text and expected bar progress; with 4000
        // in total, 1000 gives 25% and 1000, the drop to 600 and the rise to 1010 both keep 25%
        // and 1000, and 2000 gives 50% and 2000, so progress is the whole percent of the maximum
        // (25 × 4000 / 100), never a lower value.
        int[][] steps = {{1000, 25, 1000}, {600, 25, 1000}, {1010, 25, 1000}, {2000, 50, 2000}};
        for (int[] step : steps) {
            Engine.currentExtractedBytes = step[0];
            Launch.idleFor(100);
            assertEquals(step[1] + "%", panel.progressAsPercentage.getText().toString());
            assertEquals(step[2], bar.getProgress());
            assertEquals(4000, bar.getMax());
        }
        // Past its fade-in, the panel fades out once extracted and then leaves the layout.
        Launch.idleFor(4000);
        GLSurfaceView.onExtracted();
        long fade = untilRemoved(panel);
        // The removal must wait at least the panel's own Extracting.DURATION.
        assertTrue(fade + " ms", fade >= Extracting.DURATION && fade < 5000);
        assertNull(activity.extractingView);
    }

    @Test
    public void theLoadingIndicatorShowsWhileTheEngineLags() {
        Loading loading = activity.loadingView;
        assertEquals(View.INVISIBLE, loading.getVisibility());
        Engine.lagging = true;
        // The flag is only read while the looper runs, so 100 ms of idle time is needed before the
        // visibility changes.
        Launch.idleFor(100);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Engine.lagging = false;
        Launch.idleFor(100);
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }
}
