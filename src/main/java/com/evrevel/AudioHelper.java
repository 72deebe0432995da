package com.evrevel;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the game's audio focus while the activity is active and gives it up on pause.
 */
public class AudioHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioManager m_AudioManager;

	public AudioHelper(Activity activity)
	{
		m_AudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	public void onResume()
	{
		m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public void onPause()
	{
		m_AudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// The engine pauses and resumes its own sound with the activity's lifecycle.
	}
}
