/*
 * Progress panel shown while GLSurfaceView reports extraction progress. The view starts fully
 * transparent. The caller polls refresh repeatedly: the first call schedules a fade-in a few
 * seconds later, and each call while extraction is still running updates the bar and the
 * percentage label. Once extraction is done, refresh starts a fade-out and returns false exactly
 * once; the animation's end posts run, which removes the panel from its parent.
 */
package com.evrevel;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evrevel.client.R;

@SuppressWarnings("unused")
public class Extracting extends LinearLayout implements Animation.AnimationListener, Runnable {

    static final int DURATION = 500;
    static final int DELAY = 3000;
    /**
     * -1 means no fade-in scheduled yet, 0 means the fade-in is scheduled or showing, and 1 means
     * the fade-out has started.
     */
    int animationFrame = -1;
    /**
     * The start time of the current animation, in uptimeMillis.
     */
    long animationTime;
    ProgressBar progressBar;
    android.widget.TextView progressAsPercentage;
    int currentBytes = 0;
    int totalBytes = 0;
    int percent = 0;

    public Extracting(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A zero-to-zero fade with fill-after keeps the panel invisible from creation until
        // refresh replaces it with the fade-in.
        AlphaAnimation animation = new AlphaAnimation(0.0F, 0.0F);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public boolean refresh() {

        switch (animationFrame) {
            case -1:
                animationFrame = 0;
                animationTime = SystemClock.uptimeMillis() + DELAY;

                AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(DURATION);
                // setAnimation with a future start time delays the fade-in by DELAY. A short
                // extraction therefore never shows the panel.
                fadeIn.setStartTime(animationTime);
                fadeIn.setFillAfter(true);
                setAnimation(fadeIn);
                ((View) getParent()).invalidate();

                invalidate();
                // fall through
            case 0:
                break;
            default:
                return true;
        }

        if (GLSurfaceView.isExtracted()) {
            animationFrame = 1;

            long now = SystemClock.uptimeMillis();
            // The fade-out starts early by however much of the fade-in is still to run, so opacity
            // does not jump. Example: the fade-in runs 4000–4500, and extraction ends at 4200 with
            // alpha 0.4; the fade-out starts at 3900 and is also at 0.4 at 4200. If extraction
            // ends before the fade-in even begins, the fade-out lies wholly in the past and the
            // panel stays hidden.
            animationTime = now + Math.min(now - (animationTime + DURATION), 0);

            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(DURATION);
            fadeOut.setStartTime(animationTime);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(this);
            setAnimation(fadeOut);
            ((View) getParent()).invalidate();

            invalidate();
            return false;
        }

        int newCurrentBytes = GLSurfaceView.currentExtractedBytes();
        int newTotalBytes = GLSurfaceView.totalExtractedBytes();
        // Truncates to whole percent; 512 of 2048 bytes gives 25. A total of 0 makes 0/0 NaN,
        // which casts to 0.
        int newPercent = (int) (100.0F * ((float) newCurrentBytes / (float) newTotalBytes));

        // Widgets update only when the percentage rises, so a smaller value reported later is
        // ignored.
        if (percent < newPercent) {

            if (totalBytes != newTotalBytes) {
                totalBytes = newTotalBytes;
                progressBar.setMax(newTotalBytes);
            }

            if (currentBytes != newCurrentBytes) {
                currentBytes = newCurrentBytes;
                progressBar.setProgress(newCurrentBytes);
            }

            percent = newPercent;
            progressAsPercentage.setText(newPercent + "%");
        }

        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = findViewById(R.id.progressBar);
        progressAsPercentage = findViewById(R.id.progressAsPercentage);
    }

    @Override
    public void onAnimationStart(Animation a) {
    }

    @Override
    public void onAnimationEnd(Animation a) {
        // Removal is posted so it runs after the animation callback returns, not while the parent
        // is still drawing this view.
        post(this);
    }

    @Override
    public void onAnimationRepeat(Animation a) {
    }

    @Override
    public void run() {
        ((ViewManager) getParent()).removeView(this);
    }
}
