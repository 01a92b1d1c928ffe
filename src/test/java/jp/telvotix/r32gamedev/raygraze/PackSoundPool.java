/*
 * Robolectric shadow of SoundPool that turns load, play, pause, resume, stop and setVolume into
 * text lines in the shared calls list, which lastSe and the await conditions read. load reports
 * completion at once and numbers samples 1, 2, 3 in order, and play numbers streams from 1. Both
 * counters belong to each pool.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gives the host's SoundPool what Robolectric lacks: loading from a descriptor, and a record of its streams. */
@Implements(SoundPool.class)
public class PackSoundPool extends ShadowSoundPool {
	/**
	 * The list is synchronized because the sound worker adds to it while the test thread polls it;
	 * host() clears it before each test.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	@RealObject private SoundPool pool;
	private SoundPool.OnLoadCompleteListener listener;
	private int sounds, streams;

	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		this.listener = listener;
	}

	@Implementation
	protected int load(FileDescriptor fd, long offset, long length, int priority) {
		calls.add("load " + offset + "+" + length);
		// The listener hears of the load before load returns, with the same id that load returns.
		listener.onLoadComplete(pool, ++sounds, 0);
		return sounds;
	}

	@Override
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
		calls.add("play " + soundId + " " + left + " " + right + " " + loop + " stream " + (++streams));
		return streams;
	}

	@Implementation
	protected void pause(int stream) { calls.add("pause " + stream); }

	@Implementation
	protected void resume(int stream) { calls.add("resume " + stream); }

	@Implementation
	protected void stop(int stream) { calls.add("stop " + stream); }

	@Implementation
	protected void setVolume(int stream, float left, float right) { calls.add("volume " + stream + " " + left + " " + right); }
}
