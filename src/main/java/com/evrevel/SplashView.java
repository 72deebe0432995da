/*
 * Plays the raw splash video on a TextureView and fades it out once the app is ready and the video
 * has ended or been tapped. isFinished (end or touch) and isReady (set by ready) are the two
 * conditions, and whichever comes second calls hide. hide runs a 200 ms fade, then removes the
 * view, clears Activity.instance.splashView and releases the player. Playback starts when the
 * surface texture becomes available and resumes in onResume.
 */
package com.evrevel;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evrevel.client.R;

public class SplashView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * MediaPlayer.create returns null when the resource can't be opened, so each use checks for
	 * null.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Once true, startMediaPlayer seeks to the end instead of replaying.
	 */
	volatile boolean isFinished = false;
	boolean isReady = false;
	/**
	 * Keeps hide from starting a second fade.
	 */
	boolean isHiding = false;

	public SplashView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		setSurfaceTextureListener(this);
		mediaPlayer = MediaPlayer.create(context, R.raw.splash);
		if (mediaPlayer != null) {
			mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		}
	}

	/**
	 * Releases the player for good; onSurfaceTextureDestroyed catches the IllegalStateException a
	 * released player can throw.
	 */
	void finishHide() {
		Activity.instance.splashView = null;
		Activity.instance.mainLayout.removeView(this);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	void hide() {
		if (!isHiding) {
			isHiding = true;
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(200);
			// Keeps the view transparent after the fade until finishHide removes it.
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation _animation) {}

				public void onAnimationRepeat(Animation _animation) {}

				public void onAnimationEnd(Animation _animation)
				{
					finishHide();
					if(Activity.instance.glSurfaceView != null) {
						Activity.instance.glSurfaceView.requestFocus();
					}
				}
			});
			startAnimation(animation);

		}
	}

	void startMediaPlayer(SurfaceTexture surface) {
		if (mediaPlayer != null) {
			if (surface != null) {
				// onResume passes null, keeping the surface already set.
				mediaPlayer.setSurface(new Surface(surface));
			}
			try {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
					// After the video has finished or been tapped, a restart shows the last frame
					// instead of replaying; a duration of -1 (unknown) skips the seek.
					if (isFinished) {
						int duration = mediaPlayer.getDuration();
						if (duration >= 0) {
							mediaPlayer.seekTo(duration);
						}
					} else {
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override public void onCompletion(MediaPlayer mediaPlayer) {
								isFinished = true;
								// If the app isn't ready yet, ready() later sees isFinished and
								// hides.
								if (isReady) {
									hide();
								}
							}
						});
					}
				}
			} catch (IllegalArgumentException | IllegalStateException exc) {
				// Player or surface not in a usable state.
			}
		}
	}

	public void ready() {
		isReady = true;
		Activity.instance.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Also hides when no player exists or it isn't playing, so the splash never waits
				// on a video that can't run.
				if (isFinished || mediaPlayer == null || !mediaPlayer.isPlaying()) {
					hide();
				}
			}
		});
	}

	public void onPause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void onResume() {
		requestFocus();
		startMediaPlayer(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK strips the pointer index, so a second finger touching down also counts.
		// Returning true consumes every touch.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			isFinished = true;
			if (isReady) {
				hide();
			}
		}
		return true;
	}

	@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		startMediaPlayer(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setSurface(null);
			} catch (IllegalStateException exc) {
				// MediaPlayer already released.
			}
		}
		// Returning true lets TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
}
