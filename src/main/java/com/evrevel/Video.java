/*
 * Plays a full-screen video over the app from a raw resource or a file path and tells native code
 * when it starts and ends. The static entry points forward to the activity's videoView; each show
 * calls onShow, releases the previous player, creates a new one, sizes the surface and starts
 * playback. When playback ends the layout fades out over 200 ms before it hides, while a touch
 * (when skippable) or interrupt hides it at once, and each hide is followed by onHide. isHiding is
 * shared by hide, startMediaPlayer and the completion listener so only one fade starts, and
 * onResume and onPause tie the player to the activity lifecycle.
 */
package com.evrevel;

import static com.evrevel.Activity.instance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.io.File;

public class Video
{
    /**
     * Starts INVISIBLE; its visibility is the showing state that isVisible reports.
     */
    public  FrameLayout                 layout;
    View                                backgroundView;
    MediaPlayer                         mediaPlayer;
    VideoSurfaceView                    videoSurfaceView;
    /**
     * Whether a touch may end the video early.
     */
    boolean                             canSkip;
    /**
     * Set by hide and by the completion listener and cleared by startMediaPlayer; volatile because
     * the completion listener reads it from the player's callback.
     */
    volatile boolean                    isHiding;

    class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        public VideoSurfaceView(Context context)
        {
            super(context);
            setFocusableInTouchMode(true);
            // Places the video surface above other surface views in the window, such as the GL
            // surface.
            setZOrderMediaOverlay(true);
            getHolder().addCallback(this);
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
        @Override
        public void surfaceCreated(SurfaceHolder holder) {}
        /**
         * Detaches the player from the dying surface, ignoring the IllegalStateException that some
         * player states throw.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            if (mediaPlayer != null)
            {
                try { mediaPlayer.setDisplay(null); } catch (IllegalStateException e) {}
            }
        }
    }
    static void showFromResRaw(long continuationID, String videoName, boolean canInterrupt)  { instance.videoView._showFromResRaw   (continuationID, videoName, canInterrupt); }
    static void showFromFilePath(long continuationID, String filePath, boolean canInterrupt) { instance.videoView._showFromFilePath(continuationID, filePath, canInterrupt); }
    /**
     * Only acts while the video is showing, so onHide is never sent without an earlier show.
     */
    public static void interrupt() { if (instance.videoView.isVisible()) { instance.videoView.hide(); onHide(); } }
    public Video(Context context)
    {
        layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.INVISIBLE);
        // While the video is showing every touch is consumed so it does not reach the views below;
        // it ends playback only when canSkip is set.
        layout.setOnTouchListener((View v, MotionEvent event) ->
        {
            if (isVisible()) { if (canSkip) { hide(); onHide(); } return true; }
            return false;
        });
        backgroundView = new View(context);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(Color.parseColor("#ff000000"));
        layout.addView(backgroundView);
        videoSurfaceView = new VideoSurfaceView(context);
        videoSurfaceView.setVisibility(View.INVISIBLE);
        layout.addView(videoSurfaceView);
    }
    /**
     * Restarts a player that is not playing, which also makes the surface and layout visible
     * again.
     */
    public void onResume()
    {
        if (mediaPlayer != null  &&  !mediaPlayer.isPlaying()) startMediaPlayer();
    }
    public void onPause()
    {
        if (mediaPlayer != null) mediaPlayer.pause();
    }
    public void onDestroy()
    {
        // Also used by both show paths to release the previous player before a new one is created.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
    }
    public boolean isVisible() { return layout.getVisibility() == View.VISIBLE; }
    void _showFromResRaw(long continuationID, String videoName, boolean canInterrupt)
    {
        // onShow always comes first. If the player cannot be created, show() hides any video still
        // shown and calls onHide at once, so every onShow is paired with an onHide.
        onShow(continuationID);
        canSkip = canInterrupt;
        onDestroy();
        // getIdentifier returns 0 for an unknown name, which MediaPlayer.create cannot open. The
        // player then stays null, which show() handles.
        try { mediaPlayer = MediaPlayer.create(instance.getApplicationContext(), instance.getResources().getIdentifier(videoName, "raw", instance.getPackageName())); }
        catch (Resources.NotFoundException e) {}
        show();
    }
    void _showFromFilePath(long continuationID, String filePath, boolean canInterrupt)
    {
        onShow(continuationID);
        canSkip = canInterrupt;
        onDestroy();
        // MediaPlayer.create returns null when it cannot open the file, and show then hides and
        // sends onHide.
        mediaPlayer = MediaPlayer.create(instance.getApplicationContext(), Uri.fromFile(new File(filePath)));
        show();
    }
    void show()
    {
        if (mediaPlayer == null) { hide(); onHide(); return; }
        // The surface takes the size returned for this player and stays centered in the
        // full-screen layout.
        Point videoSize = Activity.getCorrectedVideoSize(mediaPlayer, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoSize.x, videoSize.y);
        params.gravity = Gravity.CENTER;
        videoSurfaceView.setLayoutParams(params);
        startMediaPlayer();
    }
    void hide()
    {
        // Set before anything else, so a completion callback arriving now does not start a fade.
        isHiding = true;
        videoSurfaceView.setVisibility(View.GONE);
        // Drops a running fade first, so clearing it does not fire its end listener, which would
        // hide and send onHide a second time.
        layout.setAnimation(null);
        layout.clearAnimation();
        layout.setVisibility(View.INVISIBLE);
        onDestroy();
        // Returns focus to the GL surface when there is one.
        if (instance.glSurfaceView != null) instance.glSurfaceView.requestFocus();
        instance.m_blockSplashScreen = false;
    }
    void startMediaPlayer()
    {
        if (mediaPlayer == null) return;
        videoSurfaceView.setAlpha(1.0f);
        videoSurfaceView.setVisibility(View.VISIBLE);
        layout.setAlpha(1.0f);
        layout.setVisibility(View.VISIBLE);
        layout.requestFocus();
        isHiding = false;
        SurfaceHolder surfaceHolder = videoSurfaceView.getHolder();
        if (surfaceHolder != null)
        {
            try
            {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
                // A player that is already playing only gets the display reattached; start and the
                // completion listener are set up just once, when it is not yet playing.
                if (!mediaPlayer.isPlaying())
                {
                    instance.m_blockSplashScreen = true;
                    mediaPlayer.start();
                    // At the end of playback the layout fades to fully transparent over 200 ms,
                    // keeping the final alpha, and the end of the fade hides it and sends onHide.
                    mediaPlayer.setOnCompletionListener((MediaPlayer mediaPlayer) ->
                    {
                        // Skips the fade when hide has already run or a fade has already started.
                        if (!isHiding)
                        {
                            isHiding = true;
                            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                            animation.setDuration(200);
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationEnd(Animation animation) { hide(); onHide(); }
                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                            });
                            layout.startAnimation(animation);
                        }
                    });
                    return;
                }
            }
            catch (IllegalArgumentException e)  { hide(); onHide(); }
            catch (IllegalStateException e)     { hide(); onHide(); }
        }
    }
    static native void onShow(long continuationID);
    static native void onHide();
}
