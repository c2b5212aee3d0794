/*
 * Loads sound files from the app's assets into one SoundPool that every Sound it returns shares,
 * and routes the hardware volume keys to the music stream.
 */
package cyleren.android.mutton.framework;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

/**
 * Plays the sound files in assets through one SoundPool.
 */
public class aAudio implements Audio {

	/**
	 * At most eight sounds play at once.
	 */
	private static final int MaxStreams = 8;

	private AssetManager Assets;
	private SoundPool sPool;

	public aAudio(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Assets = activity.getAssets();
		sPool = new SoundPool(MaxStreams, AudioManager.STREAM_MUSIC, 0);
	}

	public Sound newSound(String name) {
		try {
			AssetFileDescriptor tekdescriptor = Assets.openFd(name);
			// The pool's id is handed to AndroidSound together with the pool.
			int tekid = sPool.load(tekdescriptor, 1);
			return new AndroidSound(sPool, tekid);
		} catch (IOException e) {
			// A missing or unreadable asset fails with an exception instead of giving a null
			// Sound.
			throw new RuntimeException("Could not load sound " + name, e);
		}
	}
}
