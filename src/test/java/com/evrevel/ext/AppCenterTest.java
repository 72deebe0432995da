/*
 * Checks that AppCenter start-up turns on crash reporting, sets the user id from the engine's
 * crash ids, and hands startBreakpad an existing directory. It also checks that a Java crash
 * raised on another thread surfaces when the main looper runs.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrevel.Helper;
import com.evrevel.Launch;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.context.UserIdContext;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppCenterTest {

    @Test
    public void startsCrashReportingAndCrashesOnTheUiThread() throws Exception {
        Engine.reset();
        Launch.launch();
        // User id 12 and realm id 34 are expected back joined as "12:34".
        Engine.crashUserId = 12;
        Engine.crashRealmId = 34;
        assertFalse(AppCenter.onCreate("00000000-0000-0000-0000-000000000000"));
        assertTrue(Crashes.isEnabled().get());
        assertEquals("12:34", UserIdContext.getInstance().getUserId());
        assertTrue(new File((String) Engine.last("AppCenter.startBreakpad")[0]).isDirectory());

        Thread engine = new Thread(Helper::javaCrash);
        engine.start();
        engine.join();
        assertThrows(RuntimeException.class, shadowOf(Looper.getMainLooper())::idle);
    }
}
