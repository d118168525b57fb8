package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Tracks whether another app is playing music, so native audio can defer to it and take focus back
 * once it stops.
 */
public class DCAudio implements AudioManager.OnAudioFocusChangeListener
{
	private AudioManager audioManager = null;
	private long resumeTime = 0;
	private boolean firstUpdate = true;
	private boolean musicActive = false;

	/** Constructor */
	public DCAudio()
	{
		audioManager = (AudioManager)DCCore.getInstance().getApplication().getSystemService(Context.AUDIO_SERVICE);
		resumeTime = 0;
	}

	/* Native functions */
	private native void nativeInit();
	private native void nativePause();
	private native void nativeResume();
	private native void nativeUserMusicState(boolean active);

	private void syncMusicState(Activity activity)
	{
		musicActive = audioManager.isMusicActive();

		// Focus is requested only when no other music is playing, so the user's own music is not
		// interrupted.
		if (!musicActive)
		{
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		nativeUserMusicState(musicActive);
		nativeResume();
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time
			musicActive = true;
			nativeUserMusicState(musicActive);
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time
			break;

		case AudioManager.AUDIOFOCUS_GAIN:
			// Got or regained focus for an unbounded time
			break;
        }
	}

	/**
	 * Pause the audio
	 * @param activity Main activity
	 */
	public void pause(Activity activity)
	{
		audioManager.abandonAudioFocus(this);
		nativePause();
	}

	/**
	 * Resume the audio
	 * @param activity Main activity
	 */
	public void resume(Activity activity)
	{		
		resumeTime = System.currentTimeMillis();
	}

	/**
	 * Update the audio
	 * @param activity Main activity
	 */
	public void update(Activity activity)
	{
		if (firstUpdate)
		{
			firstUpdate = false;
			syncMusicState(activity);
		}

		// Re-syncs 100 ms after a resume so the system can first report other players; a
		// resumeTime of 0 means no sync is pending.
		if (resumeTime != 0 && System.currentTimeMillis() - resumeTime >= 100)
		{
			resumeTime = 0;
			syncMusicState(activity);
		}

		// Once the other player stops, audio focus is taken and native is told that game music may
		// play.
		if (musicActive)
		{
			if (!audioManager.isMusicActive())
			{
				musicActive = false;
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				nativeUserMusicState(musicActive);
			}
		}
	}
}
