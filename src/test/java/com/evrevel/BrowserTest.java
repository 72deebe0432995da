/*
 * Drives the in-game browser overlay under Robolectric and checks the calls it sends to the
 * engine, read back through DialogTest.sent. Each test opens a page under a numeric id, plays the
 * phone's WebView callbacks through page or the client's error hook, and then checks four things:
 * the layout's visibility, whether it is attached to the activity's main layout, the static
 * instance, and the ordered onShown, onHide, onHidden and onError entries. The fades are timed by
 * idling the main looper past Browser.FADE_DURATION.
 */
package com.evrevel;

import static com.evrevel.DialogTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    static final String URL = "https://evrevel.test/news";
    Activity activity;

    @Before
    public void setUp() {
        // Clearing the static instance and the engine log keeps a browser or entries left by an
        // earlier test out of this one.
        Browser.instance = null;
        Engine.reset();
        activity = Launch.launch().get();
        // Past the splash, so back reaches the browser.
        GLSurfaceView.ready();
        Launch.idleFor(500);
    }

    /** The phone: a page finishes loading in the open browser, as a new history entry. */
    static Browser page(String url) {
        // Pushing a history entry before onPageFinished gives the WebView a back stack, so a later
        // back press can go back in the page instead of closing the browser.
        WebView w = Browser.instance.webView;
        shadowOf(w).pushEntryToHistory(url);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        return Browser.instance;
    }

    @Test
    public void firstPageFadesInAndBackGoesBackThenFadesOut() {
        // The layout stays invisible until the first onPageFinished, and onShown is sent only
        // after the fade-in has had FADE_DURATION plus 50 ms of looper time.
        Browser.show(11, URL);
        Browser browser = Browser.instance;
        assertEquals(URL, shadowOf(browser.webView).getLastLoadedUrl());
        assertSame(activity.mainLayout, browser.layout.getParent());
        assertEquals(View.INVISIBLE, browser.layout.getVisibility());
        page(URL);
        assertEquals(View.VISIBLE, browser.layout.getVisibility());
        assertEquals(List.of(), sent("Browser."));
        Launch.idleFor(Browser.FADE_DURATION + 50);
        assertEquals(List.of("Browser.onShown()"), sent("Browser."));

        page(URL + "/1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());
        // With one history entry left, back closes the browser: onHide is sent at once, and
        // onHidden(11) only after the fade-out, when the layout is detached and the static
        // instance cleared.
        activity.onBackPressed();
        assertEquals(List.of("Browser.onShown()", "Browser.onHide()"), sent("Browser."));
        Launch.idleFor(Browser.FADE_DURATION + 50);
        assertEquals(List.of("Browser.onShown()", "Browser.onHide()", "Browser.onHidden(11)"), sent("Browser."));
        assertNull(browser.layout.getParent());
        assertNull(Browser.instance);
    }

    @Test
    public void anErrorBeforeThePageShowsClosesIt() {
        Browser.show(12, URL);
        Browser browser = Browser.instance;
        // ERROR_HOST_LOOKUP is -2, the second argument of the onError entry; an error before the
        // first page finishes closes at once, with no onShown or onHidden.
        shadowOf(browser.webView).getWebViewClient().onReceivedError(browser.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertEquals(List.of("Browser.onHide()", "Browser.onError(12, -2)"), sent("Browser."));
        assertNull(browser.layout.getParent());
        assertNull(Browser.instance);
    }

    @Test
    public void interruptClosesAtOnce() {
        Browser.show(13, URL);
        Browser browser = page(URL);
        // Interrupt skips the fade: onHide and onHidden(13) arrive together, and the layout is
        // detached without any idling.
        Browser.interrupt();
        assertEquals(List.of("Browser.onHide()", "Browser.onHidden(13)"), sent("Browser."));
        assertNull(browser.layout.getParent());
        // A second interrupt with nothing open sends nothing, and onBackButton returns false.
        Browser.interrupt();
        assertFalse(Browser.onBackButton());
        assertEquals(List.of("Browser.onHide()", "Browser.onHidden(13)"), sent("Browser."));

        // An interrupt during the fade-out that back started, once the phone has drawn a frame of it, closes once.
        Browser.show(16, URL);
        browser = page(URL);
        Launch.idleFor(Browser.FADE_DURATION + 50);
        activity.onBackPressed();
        // Asking the animation for one frame's transformation starts the fade-out's clock, as the
        // phone's first drawn frame would.
        browser.layout.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        Browser.interrupt();
        // Browser 16's closing entries appear exactly once, so the interrupt and the end of the
        // fade do not both send onHidden.
        Launch.idleFor(Browser.FADE_DURATION);
        assertEquals(List.of("Browser.onHide()", "Browser.onHidden(13)", "Browser.onShown()", "Browser.onHide()", "Browser.onHidden(16)"), sent("Browser."));
    }

    @Test
    public void showingASecondClosesTheFirstWithItsOwnContinuation() {
        Browser.show(14, URL);
        Browser first = page(URL);
        Launch.idleFor(Browser.FADE_DURATION + 50);
        // Opening a second browser closes the first at once, with onHide and the first's own id in
        // onHidden(14), before the second page has loaded.
        Browser.show(15, URL + "/2");
        assertEquals(List.of("Browser.onShown()", "Browser.onHide()", "Browser.onHidden(14)"), sent("Browser."));
        assertNull(first.layout.getParent());
        // The first no longer hears from its page.
        assertNull(shadowOf(first.webView).getWebViewClient());
        // The new page fades in like the first, adding a single onShown.
        page(URL + "/2");
        Launch.idleFor(Browser.FADE_DURATION + 50);
        assertEquals(List.of("Browser.onShown()", "Browser.onHide()", "Browser.onHidden(14)", "Browser.onShown()"), sent("Browser."));
    }
}
