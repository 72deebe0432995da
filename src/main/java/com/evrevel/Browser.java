/*
 * Shows a web page in an overlay above the activity's main layout and reports its progress to
 * native code through a continuation handle. show builds a new instance, and _show tears down any
 * live browser before attaching the layout, registering the layout listener and loading the URL.
 * The overlay stays invisible until the first page finishes loading, then fades in and reports
 * onShown; a load or HTTP error before that point tears it down at once and reports onError.
 * Teardown is split in two: startHide detaches the clients and reports onHide, and finishHide
 * detaches the views and destroys the web view. hide runs a fade-out between the two halves, while
 * _interrupt and cancel run them back to back.
 */
package com.evrevel;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

@SuppressWarnings("unused")
public class Browser implements ViewTreeObserver.OnGlobalLayoutListener {

    static final String TAG = "Browser";
    public static final int FADE_DURATION = 200;
    /**
     * The browser that is currently attached. _show sets it and finishHide clears it, so the
     * static entry points reach at most one live overlay.
     */
    static Browser instance;
    /**
     * Handle supplied by the native caller and passed back unchanged to exactly one of onHidden or
     * onError.
     */
    long continuation;
    /**
     * Set by hide so that a second back press or window close during the fade does not start
     * another one; _interrupt also reads it to avoid running startHide twice.
     */
    boolean isHiding = false;
    FrameLayout layout;
    WebView webView;

    public static void show(long continuation, String URL) {
        new Browser()._show(continuation, URL);
    }

    public static void interrupt() {
        if (instance != null)
            instance._interrupt();
    }

    /**
     * True means a browser consumed the press, either by going back in history or by starting the
     * fade-out; false leaves the press to the caller.
     */
    public static boolean onBackButton() {
        if (instance != null) {
            instance.back();
            return true;
        } else {
            return false;
        }
    }

    static native void onShown();

    static native void onHide();

    static native void onHidden(long continuation);

    static native void onError(long continuation, int errorCode);

    @Override
    public void onGlobalLayout() {
        // Fits the web view's height to the visible window frame, which shrinks when something
        // such as the soft keyboard covers part of the screen. For example, a frame with top 0 and
        // bottom 1200 gives a height of 1200.
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        Rect usableAreaFrame = new Rect();
        webView.getWindowVisibleDisplayFrame(usableAreaFrame);
        int height = usableAreaFrame.bottom - usableAreaFrame.top;
        // requestLayout starts another layout pass, which calls this listener again, so it runs
        // only when the height really changes; otherwise the view would relayout without end.
        if (params.height != height) {
            params.height = height;
            webView.requestLayout();
        }
    }

    Browser() {
        layout = new FrameLayout(Activity.instance);
        layout.setBackgroundColor(0x59000000);

        // Visibility doubles as the "page shown" flag. The page-finished callback, the error
        // callbacks and back all check it.
        layout.setVisibility(View.INVISIBLE);

        webView = new WebView(Activity.instance);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings settings = webView.getSettings();
        Helper.log(TAG, "UserAgent: " + settings.getUserAgentString());
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView w, String u) {
                // Only the first finished page makes it this far; later navigations find the
                // layout already visible and skip the fade-in.
                if (layout.getVisibility() == View.INVISIBLE) {
                    layout.setVisibility(View.VISIBLE);
                    layout.bringToFront();

                    // The web view fades, not the layout, so the dimmed backdrop shows at once.
                    // setFillAfter keeps the web view fully opaque after the animation ends.
                    AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
                    alpha.setDuration(FADE_DURATION);
                    alpha.setFillAfter(true);
                    alpha.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            Browser.onShown();
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {
                        }
                    });
                    webView.startAnimation(alpha);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView w, String u) {
                // Returning false makes the web view load every link itself instead of handing it
                // to another app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                return false;
            }

            @Override
            public void onReceivedError(WebView w, int c, String m, String u) {
                // Errors only cancel before the page is shown. Once the page is visible, failures
                // in later navigations stay inside the browser.
                if (layout.getVisibility() == View.INVISIBLE) {
                    cancel(c);
                }
            }

            @Override
            public void onReceivedError(WebView w, WebResourceRequest r, WebResourceError e) {
                if (layout.getVisibility() == View.INVISIBLE) {
                    cancel(e.getErrorCode());
                }
            }

            @Override
            public void onReceivedHttpError(WebView w, WebResourceRequest r, WebResourceResponse e) {
                // The HTTP status (for example 404) goes through the same error-code parameter as
                // WebView's own error codes.
                if (layout.getVisibility() == View.INVISIBLE) {
                    cancel(e.getStatusCode());
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView w) {
                // A page that closes its own window gets the same fade-out as the back button.
                hide();
            }
        });

        layout.addView(webView);
    }

    void _show(long continuation, String URL) {
        // The old browser is torn down with no fade, and its own continuation gets onHidden before
        // this one takes its place.
        if (instance != null)
            instance._interrupt();

        Activity.instance.mainLayout.addView(layout);
        // This registration is removed in finishHide; if the layout were left attached, the
        // listener would keep resizing a destroyed web view.
        Activity.instance.mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        instance = this;
        this.continuation = continuation;
        webView.loadUrl(URL);
    }

    /**
     * Detaching the clients stops later load, error and close callbacks from reaching this
     * instance once teardown has begun. A fade-in still running is dropped before it is cleared,
     * so its end listener does not report onShown after onHide.
     */
    void startHide() {
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setAnimation(null);
        webView.clearAnimation();
        onHide();
    }

    /**
     * Undoes what _show attached, then destroys the web view, which stops its page.
     */
    void finishHide() {
        instance = null;
        Activity.instance.mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Activity.instance.mainLayout.removeView(layout);
        webView.destroy();
    }

    void hide() {
        if (isHiding == false) {
            isHiding = true;
            startHide();

            // The fade starts from the layout's current alpha, and the duration scales with it: at
            // alpha 1.0 the fade lasts 200 ms, and at 0.5 it lasts 100 ms.
            float alpha = layout.getAlpha();
            AlphaAnimation fade = new AlphaAnimation(alpha, 0.0F);
            fade.setDuration((int) (alpha * FADE_DURATION));
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // Teardown happens first, so instance is already null when the continuation is
                    // reported.
                    finishHide();
                    onHidden(continuation);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
            layout.startAnimation(fade);
        }
    }

    /**
     * Immediate teardown with no fade. A fade-out that hide() started has already begun the
     * teardown, and is dropped before clearAnimation stops it, so its end listener does not report
     * a second time.
     */
    void _interrupt() {
        if (!isHiding)
            startHide();
        layout.setAnimation(null);
        layout.clearAnimation();
        finishHide();
        onHidden(continuation);
    }

    /**
     * Reached only from the client error callbacks while the page is still invisible. Nothing was
     * shown, so there is no fade, and onError is reported in place of onHidden.
     */
    void cancel(int errorCode) {
        startHide();
        layout.clearAnimation();
        finishHide();
        onError(continuation, errorCode);
    }

    void back() {
        // When the page is visible and has history, back goes back one page. While the page is
        // still loading, or on the first page, back fades the browser out instead.
        if (layout.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            hide();
        }
    }
}
