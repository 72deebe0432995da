/*
 * Checks that Share's text and link calls open the system chooser over a plain-text send intent,
 * and that the chooser's result reaches the engine as shared or cancelled under the id the call
 * was given.
 */
package com.evrevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    Activity activity;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Launch.launch().get();
    }

    /** The phone: the chooser that was opened closes with this result; gives what it offered. */
    Intent chooser(int resultCode) {
        // The share is started from the main thread, so idle before reading what was started; the
        // second idle lets the result callback run.
        DialogTest.idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returns the result to the activity as if the chooser had closed.
        shadowOf(activity).receiveResult(started, resultCode, null);
        DialogTest.idle();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void textAndLinkOfferTheirTextAndReportSharedOrCancelled() {
        Share.text(31, "Come play");
        Intent send = chooser(android.app.Activity.RESULT_OK);
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
        // A text share has no subject; a link puts its title in the subject and its URL in the
        // text.
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));

        Share.link(32, "Invite", "https://evrevel.test/join");
        send = chooser(android.app.Activity.RESULT_CANCELED);
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://evrevel.test/join", send.getStringExtra(Intent.EXTRA_TEXT));

        // RESULT_OK reports onShared and RESULT_CANCELED onCancelled, each with the id of its own
        // call.
        assertEquals(List.of("Share.onShared(31)", "Share.onCancelled(32)"), DialogTest.sent("Share."));
    }
}
