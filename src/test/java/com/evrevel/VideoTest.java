/*
 * Plays the engine's video overlay under Robolectric's media player shadow, with the splash clip
 * registered as lasting 1000 ms. The tests check visibility, the media player and the Video.onShow
 * and Video.onHide entries recorded for the engine. Taps go through the activity's touch dispatch
 * at the screen centre, and the tests wait with Launch.idleFor so that playback can reach its end.
 */
package com.evrevel;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String VIDEO = new File("src/main/res/raw/splash.mp4").getAbsolutePath();
    Activity activity;
    Video video;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Launch.launch().get();
        video = activity.videoView;
        // The phone's player reads the placeholder as one second of video.
        ShadowMediaPlayer.addMediaInfo(source(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * ShadowMediaPlayer looks up registered media info and exceptions by DataSource. This method
     * builds that key from a file path, both for registering a clip and for failing it.
     */
    static DataSource source(String path) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)));
    }

    /**
     * Touch starts are kept alongside the video callbacks: a beginTouch entry would mean a tap
     * reached the game under the video. None of the asserted lists contain one.
     */
    static List<String> sent() {
        return Engine.entries.stream().filter(e -> e.startsWith("Video.") || e.startsWith("GLSurfaceView.beginTouch")).toList();
    }

    /** The phone: a finger taps the middle of the screen. */
    void tap() {
        // A down event followed by an up event, each stamped with the current uptime.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Activity.screenWidth / 2f, Activity.screenHeight / 2f, 0));
        }
    }

    @Test
    public void aMissingFileShowsAndHidesAtOnceEvenOverAPlayingVideo() {
        // Only the missing path is registered to throw. Showing it over video 20 is expected to
        // give one onShow(21) and then a single onHide, leaving nothing visible.
        ShadowMediaPlayer.addException(source("/sdcard/missing.mp4"), new IOException("No such file"));
        Video.showFromFilePath(20, VIDEO, false);
        Video.showFromFilePath(21, "/sdcard/missing.mp4", true);
        assertEquals(List.of("Video.onShow(20)", "Video.onShow(21)", "Video.onHide()"), sent());
        assertFalse(video.isVisible());
        assertFalse(activity.m_blockSplashScreen);
    }

    @Test
    public void aVideoPlaysThroughATapWhenItCannotBeSkippedThenFadesOut() {
        Video.showFromFilePath(22, VIDEO, false);
        assertTrue(video.isVisible());
        assertTrue(video.mediaPlayer.isPlaying());
        tap();
        // The clip lasts 1000 ms, so it is still showing after 900 ms. The tap did not skip it
        // because it was shown with false.
        Launch.idleFor(900);
        assertTrue(video.isVisible());
        assertEquals(List.of("Video.onShow(22)"), sent());
        // Plays to the end, then fades out.
        Launch.idleFor(400);
        // 900 ms plus 400 ms passes the clip's 1000 ms. By then the player has been set to null
        // and exactly one onHide is recorded.
        assertFalse(video.isVisible());
        assertNull(video.mediaPlayer);
        assertEquals(List.of("Video.onShow(22)", "Video.onHide()"), sent());
    }

    @Test
    public void aTapSkipsASkippableVideoAndInterruptStopsAnother() {
        Video.showFromFilePath(23, VIDEO, true);
        tap();
        // Video 23 was shown as skippable, so the tap hides it at once.
        assertFalse(video.isVisible());
        Video.showFromFilePath(24, VIDEO, false);
        Video.interrupt();
        assertFalse(video.isVisible());
        // A second interrupt, and a wait longer than the clip, add no further onHide. So video 24
        // is hidden exactly once.
        Video.interrupt();
        Launch.idleFor(1500);
        assertEquals(List.of("Video.onShow(23)", "Video.onHide()", "Video.onShow(24)", "Video.onHide()"), sent());
    }
}
