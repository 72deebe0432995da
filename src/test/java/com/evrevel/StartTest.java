/*
 * Launches the activity once, ends extraction and checks that the main layout holds the game's
 * views and that the engine was started, given a surface, run and made active in that order.
 */
package com.evrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBuildsTheMainScreenAndStartsTheEngine() {
        Engine.reset();
        Activity activity = Launch.launch().get();
        GLSurfaceView.onExtracted();

        assertSame(activity.mainLayout, activity.glSurfaceView.getParent());
        assertSame(activity.mainLayout, activity.splashView.getParent());
        assertSame(activity.mainLayout, activity.videoView.layout.getParent());
        assertSame(activity.mainLayout, activity.mainView.getParent());
        // These two only need to be attached somewhere, not directly to mainLayout.
        assertNotNull(activity.extractingView.getParent());
        assertNotNull(activity.loadingView.getParent());
        assertEquals(5, activity.mainLayout.getChildCount()); // keyboard, GL, splash, video, overlay

        List<String> engine = new ArrayList<>();
        // Keeps only the GLSurfaceView method names, cut at the first parenthesis, so arguments
        // don't affect the check.
        for (String entry : Engine.entries)
            if (entry.startsWith("GLSurfaceView.")) engine.add(entry.substring(0, entry.indexOf('(')));
        assertEquals(List.of("GLSurfaceView.start", "GLSurfaceView.createSurface", "GLSurfaceView.run", "GLSurfaceView.becomeActive"), engine);
    }
}
