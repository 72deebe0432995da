/*
 * Checks the dialogs that the activity, Helper.showModal and MessageView put up, and the engine
 * calls their buttons produce. shown polls the main looper until an AlertDialog is showing, so
 * tests can wait for dialogs requested from other threads. press clicks a button and runs the
 * looper so the callback is delivered. sent filters the engine log by prefix and is shared with
 * the other tests in this package.
 */
package com.evrevel;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.evrevel.client.R;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    ActivityController<Activity> controller;
    Activity activity;

    @Before
    public void setUp() {
        Engine.reset();
        // The controller is kept so tests can pause and resume the activity.
        activity = (controller = Launch.launch()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog shown() throws Exception {
        // Up to 500 tries 10 ms apart, about five seconds in all; the sleep gives a background
        // thread time to post its dialog before the next idle.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) return d;
        }
        throw new AssertionError("no dialog");
    }

    static String text(AlertDialog d, int which) {
        return d.getButton(which).getText().toString();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the click delivers whatever the click posted, so the engine entry exists
        // when press returns.
        idle();
    }

    static List<String> sent(String method) {
        // Matches by prefix, so "Browser." collects every Browser call in the order it was sent.
        return Engine.entries.stream().filter(e -> e.startsWith(method)).toList();
    }

    @Test
    public void yesNoDialogSendsThePressedButton() throws Exception {
        activity.showDialog("t", "m", Helper.DIALOG_BUTTON_YES_NO);
        AlertDialog d = shown();
        assertEquals("Yes", text(d, BUTTON_POSITIVE));
        assertEquals("No", text(d, BUTTON_NEGATIVE));
        // The callback carries a value for the pressed button, 16 for No here, while the ignore
        // button and dismissal send 0.
        press(d, BUTTON_NEGATIVE);
        assertEquals(List.of("Application.onDialogCallback(16)"), sent("Application."));
    }

    @Test
    public void noButtonMaskShowsOnlyIgnoreWhichSendsZero() throws Exception {
        activity.showDialog("t", "m", Helper.DIALOG_BUTTON_NONE);
        AlertDialog d = shown();
        // With no button mask, the positive and negative buttons exist but are hidden.
        assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).getVisibility());
        assertEquals("Ignore", text(d, BUTTON_NEUTRAL));
        press(d, BUTTON_NEUTRAL);
        assertEquals(List.of("Application.onDialogCallback(0)"), sent("Application."));
    }

    @Test
    public void pauseDismissesAnOpenDialogAndSendsZeroOnce() throws Exception {
        activity.showDialog("t", "m", Helper.DIALOG_BUTTON_YES_NO);
        AlertDialog d = shown();
        controller.pause();
        assertFalse(d.isShowing());
        // A second pause with no dialog open sends nothing, so dismissal is reported once.
        controller.resume().pause();
        assertEquals(List.of("Application.onDialogCallback(0)"), sent("Application."));
    }

    @Test
    public void showModalBlocksUntilPressedAndReturnsTheButtonIndex() throws Exception {
        int[] result = {-1};
        // showModal blocks its caller, so it runs on its own thread and the result stays -1 until
        // a button is pressed. The middle of three labels goes on the neutral button, and its
        // index 1 is returned.
        Thread t = new Thread(() -> result[0] = Helper.showModal("t", new String[] {"A", "B", "C"}, "m", "n"));
        t.start();
        AlertDialog d = shown();
        assertEquals("B", text(d, BUTTON_NEUTRAL));
        assertEquals(-1, result[0]);
        press(d, BUTTON_NEUTRAL);
        t.join(5000);
        assertEquals(1, result[0]);
    }

    @Test
    public void showModalOnTheMainThreadReturnsZeroWithoutADialog() {
        // Called on the main thread, showModal returns 0 at once and no dialog is ever built.
        assertEquals(0, Helper.showModal("t", new String[] {"A", "B"}, "m", "n"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void assertAndErrorModalsBlockUntilPressed() throws Exception {
        for (boolean isAssert : new boolean[] {true, false}) {
            Thread t = new Thread(() -> Helper.showModal(isAssert, "t", "m"));
            t.start();
            AlertDialog d = shown();
            assertEquals(isAssert ? "ASSERT" : "ERROR", shadowOf(d).getTitle().toString());
            // After 200 ms the thread must still be alive, because the assert and error modals
            // return only when their button is pressed.
            t.join(200);
            assertTrue(t.isAlive());
            press(d, BUTTON_NEGATIVE);
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void messageViewButtonSendsOnCloseWithItsId() throws Exception {
        // The id passed to show comes back in onClose.
        MessageView.show(7, "t", "m", "Close");
        press(shown(), BUTTON_NEGATIVE);
        assertEquals(List.of("MessageView.onClose(7)"), sent("MessageView."));
    }

    @Test
    public void outOfSpaceShowsItsErrorStrings() throws Exception {
        // The out-of-space dialog takes its title, message and button from string resources rather
        // than from arguments.
        MessageView.showOutOfSpace();
        AlertDialog d = shown();
        assertEquals(activity.getString(R.string.error_title), shadowOf(d).getTitle().toString());
        assertEquals(activity.getString(R.string.out_of_space_message), shadowOf(d).getMessage().toString());
        assertEquals(activity.getString(R.string.quit_button), text(d, BUTTON_NEGATIVE));
    }
}
