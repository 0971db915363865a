package com.fenvoro.android.shootbottle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays the game's short sound effects, each loaded from a raw resource under the game's own id.
 */
public class PlaySoundPool {
	private Context mContext;
	private SoundPool mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Maps the game's sound id to the id the SoundPool gave when loading.
	 */
	private HashMap<Integer, Integer> mSoundIds = new HashMap<Integer, Integer>();

	public PlaySoundPool(Context context) {
		mContext = context;
	}

	public void loadSfx(int resId, int id) {
		mSoundIds.put(id, mSoundPool.load(mContext, resId, 1));
	}

	/**
	 * loop is SoundPool's: 0 plays once, -1 loops forever. An id that was never loaded is ignored.
	 */
	public void play(int id, int loop) {
		Integer soundId = mSoundIds.get(id);
		if (soundId != null) {
			mSoundPool.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f);
		}
	}
}
