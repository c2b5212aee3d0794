/*
 * Wraps one SoundPool sample id as a Sound. Play starts the sample once, at equal left and right
 * volume and normal rate, and only while GameManager.preferenceEnableSound is true. Every other
 * method does nothing or returns false.
 */
package cyleren.android.mutton.framework;

import android.media.SoundPool;

import cyleren.android.mutton.GameManager;

public class AndroidSound implements Sound 
{
	SoundPool sPool;
	int SoundId;

	public AndroidSound(SoundPool soundPool, int soundId) 
	{
		SoundId = soundId;
		sPool = soundPool;
	}

	public void Play(float f) 
	{
		if (GameManager.preferenceEnableSound)
			sPool.play(SoundId, f, f, 0, 0, 1);
	}

	public void Stop() 
	{
	}

	public void Pause() 
	{
	}

	public void SetLooping(boolean boLoop) 
	{
	}

	public void SetVolume(float fc) 
	{
	}

	public boolean isPlaying() 
	{
		return false;
	}

	public boolean isLooping() 
	{
		return false;
	}

	public boolean isStopped() 
	{
		return false;
	}

	public boolean dispose() 
	{
		return false;
	}
}
