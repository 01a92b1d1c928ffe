/*
 * Loads sound effects from one pack file into a SoundPool and plays them on a fixed table of
 * channels. First setPackFile reads the index and sizes the sample table, and initChannels builds
 * the channels. Then openPack and repeated loadNextSample calls issue one load per call, each
 * waiting for the listener to clear the loading flag. tick counts each channel down from an
 * estimate based on sample size. Channel state 0 is free, 1 is playing and 3 is paused.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class SeManager {
	/**
	 * Indexed by sample number; loadNextSample fills slots 1..count, so slot 0 stays unloaded.
	 */
	class SeSample {
		int id, loaded;
		int soundId;
		int durationMs;
	}

	class SeChannel {
		int state;
		int sampleId;
		int streamId;
		/**
		 * Estimated time left; it is not counted down while the channel loops or is paused.
		 */
		int remainingMs;
		int loop;
		/**
		 * Set by playSample's caller; the ByTag methods act only on the first channel whose tag
		 * matches.
		 */
		int tag;
		float volumeLeft, volumeRight, baseVolume;
	}

	String fileName;
	FileInputStream packStream;
	FileDescriptor packDescriptor;

	ArchiveIndex index = null;
	SeSample[] samples;
	int sampleCount = 0;
	SeChannel[] channels;
	int channelCount;
	int activeChannels;
	SoundPool pool = null;

	int nextChannel = 0;
	int loading = 0;
	/**
	 * Next sample to load, starting at 1; set to 0 once every load has been issued and the pack
	 * closed.
	 */
	int nextLoadIndex=1;

	/**
	 * Set by suspendAll and cleared by restoreAll; tick does nothing while it is set.
	 */
	int paused;

	SeManager() {
		nextChannel = 0;
		loading = 0;
		index = new ArchiveIndex();
	}

	public int playSample(final int sample, final int tag,
			      final float volumeLeft, final float volumeRight,
			      final int loop) {
		// Returns -1 for a number outside 1..count, an unloaded sample or no usable channel.
		// Otherwise it returns tag, even if the pool refused to play.
		if (sample <= 0) return -1;
		if (sample > index.getCount()) return -1;       //そのようなサンプルは無い。
		if (samples[sample].loaded == 0) return -1;     //そのサンプルはまだ読み込まれていない。

		int soundId = samples[sample].soundId;
		int duration = samples[sample].durationMs;

		int channel = -1;
		// Round-robin from nextChannel: each channel is tried at most once, and the cursor moves
		// past every channel tried.
		for (int i = 0; i < channelCount; ++i) {
			int tmpCh = nextChannel;
			nextChannel = (nextChannel + 1) % channelCount;
			if (channels[tmpCh].state == 0) {
				channel = tmpCh;
				break;
			}
		}

		// With no free channel, the one with the least remaining time below 30000 ms is taken,
		// e.g. 400, 120 and 900 picks the 120 one. If no channel is below that, none is taken.
		if (channel < 0) {
			int border = 30000;
			for(int i = 0; i < channelCount; ++i) {
				if (channels[i].remainingMs < border) {
					border = channels[i].remainingMs;
					channel = i;
				}
			}
		}

		if (channel >= 0) {
			// A stream id of 0 means nothing is playing on the slot. This also stops a stream left
			// on a slot that tick freed.
			if (channels[channel].streamId != 0) {
				pool.stop(channels[channel].streamId);
				channels[channel].streamId = 0;
				channels[channel].remainingMs = 0;
				channels[channel].state = 0;
			}

			float vol = SoundManager.seVolume;
			// A non-zero loop becomes -1, SoundPool's loop-forever count; priority is 0 and rate
			// is 1.0.
			int stream = pool.play(soundId,
				vol * volumeLeft, vol * volumeRight,
				0, loop != 0 ? -1 : 0, 1.0f);
			if (stream != 0) {
				channels[channel].state = 1;
				channels[channel].sampleId = sample;
				channels[channel].streamId = stream;
				channels[channel].loop = loop;
				channels[channel].tag = tag;
				channels[channel].volumeLeft = volumeLeft;
				channels[channel].volumeRight = volumeRight;
				channels[channel].baseVolume = 1.0f;
				channels[channel].remainingMs = duration;
				++activeChannels;
			}
			return tag;
		}
		return -1;
	}

	/**
	 * Sets loading, which the load-complete callback clears, or a failed load at once.
	 * loadNextSample waits on this flag, so samples load one at a time.
	 */
	int loadSample(int sample, FileDescriptor fd, long ofs, long size) {
		loading = 1;
		int soundId = pool.load(fd, ofs, size, 1);
		if (soundId != 0) {
			if (AppGlobals.debug !=0 ) {
				String s = " load_SE:" + sample + " soundID=" + soundId;
			}
			// Marked loaded as soon as pool.load returns an id, before the listener reports
			// completion.
			samples[sample].loaded = 1;
			samples[sample].id = sample;
			samples[sample].soundId = soundId;

			//サイズから再生時間(ms)を概算する。
			samples[sample].durationMs
				   = (int)((size / (16.0f * 550.0f)) * 1000.0f);
		} else {
			loading = 0;
		}
		return soundId;
	}

	/**
	 * Only playing channels are paused and set to 3, so resumeAll resumes exactly those.
	 */
	void pauseAll() {
		for (int i = 0; i < channelCount; ++i) {
			if(channels[i].state == 1) {
				pool.pause(channels[i].streamId);
				channels[i].state = 3;
			}
		}
	}

	void pauseByTag(final int tag) {
		for (int i = 0; i < channelCount; ++i) {
			if (channels[i].tag == tag) {
				pauseChannel(i);
				break;
			}
		}
	}

	void setPackFile(final String fileName) {
		this.fileName = fileName;
		index.loadFile(fileName);
		// One more than count so sample numbers 1..count index the table directly.
		sampleCount = index.getCount() + 1;
		ensurePool();
		initSamples();
	}

	void resumeAll() {
		for (int i = 0; i < channelCount; ++i) {
			if (channels[i].state == 3) {
				pool.resume(channels[i].streamId);
				channels[i].state = 1;
			}
		}
	}

	void pauseChannel(final int channel) {
		if(channels[channel].state == 1) {
			pool.pause(channels[channel].streamId);
			channels[channel].state = 3;
		}
	}

	void stopAll() {
		for (int i = 0; i < channelCount; ++i) {
			if (channels[i].state != 0) {
				pool.stop(channels[i].streamId);
				channels[i].streamId = 0;
				channels[i].state = 0;
			}
		}
		activeChannels = 0;
	}

	void resumeByTag(final int tag) {
		for (int i = 0; i < channelCount; ++i) {
			if (channels[i].tag == tag) {
				resumeChannel(i);
				break;
			}
		}
	}

	/**
	 * Pauses playing streams without changing their state, so restoreAll resumes them while
	 * channels the game paused stay at 3. The flag makes repeated calls do nothing.
	 */
	void suspendAll() {
		if (paused == 0) {
			paused = 1;
			for (int i = 0; i < channelCount; ++i) {
				if (channels[i].state != 0 && channels[i].state != 3) {
					pool.pause(channels[i].streamId);
				}
			}
		}
	}

	void resumeChannel(final int channel) {
		if(channels[channel].state == 3) {
			pool.resume(channels[channel].streamId);
			channels[channel].state = 1;
		}
	}

	void restoreAll() {
		if (paused == 1) {
			paused = 0;
			for (int i = 0; i < channelCount; ++i) {
				if (channels[i].state != 0 && channels[i].state != 3) {
					pool.resume(channels[i].streamId);
				}
			}
		}
	}

	/**
	 * 0..1000 maps to 0.0..1.0 and applies to each non-free channel at once, e.g. 500 with left
	 * 0.8 gives 0.4.
	 */
	void setMasterVolume(int volume/*0～1000*/) {
		float vol = volume / 1000.0f;
		SoundManager.seVolume = vol;

		for (int i = 0; i < channelCount; ++i) {
			if (channels[i].state != 0) {
				pool.setVolume(channels[i].streamId,
					vol * channels[i].volumeLeft,
					vol * channels[i].volumeRight);
			}
		}
	}

	SoundPool createPool(){
		SoundPool pool;

		// SoundPool.Builder and AudioAttributes need API 21, so older versions use the deprecated
		// constructor.
		if (Build.VERSION.SDK_INT < 21) {
			//noinspection deprecation
			pool = new SoundPool(AppGlobals.maxStreams, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttr = new AudioAttributes.Builder()
							    .setUsage(AudioAttributes.USAGE_GAME)
							    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							    .build();
			pool = new SoundPool.Builder()
				       .setAudioAttributes(audioAttr)
				       .setMaxStreams(AppGlobals.maxStreams)
				       .build();
		}

		return pool;
	}

	void stopByTag(final int tag) {
		for (int channel = 0; channel < channelCount; ++channel) {
			if (channels[channel].tag == tag) { stopChannel(channel); break; }
		}
	}

	void ensurePool() {
		if (pool != null) return;
		pool = createPool();

		// status is not checked, so a failed load also clears loading and lets the next load
		// start.
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loading = 0;
			}
		});
	}

	void stopChannel(final int channel) {
		pool.stop(channels[channel].streamId);
		channels[channel].streamId = 0;
		channels[channel].state = 0;
	}

	/**
	 * Sized from AppGlobals.maxChannels; must run before playSample or any channel method.
	 */
	void initChannels() {
		paused = 0;
		channelCount = AppGlobals.maxChannels;
		channels = new SeChannel[channelCount];
		for (int i = 0; i < channelCount; ++i) {
			channels[i] = new SeChannel();
			channels[i].state = 0;
			channels[i].streamId = 0;
			channels[i].remainingMs = 0;
		}
		activeChannels = 0;
	}

	/**
	 * Frees a channel when its estimate runs out; this only updates the table and does not stop
	 * the stream.
	 */
	void tick(int elapsedMs) {
		if (activeChannels == 0) return;
		if (paused != 0) return;
		int active = 0;
		for (int ch = 0; ch < channelCount; ++ch) {
			if (channels[ch].state == 0) continue;
			// Looping and paused channels don't count down, so they stay active until they are
			// stopped.
			if (channels[ch].loop == 0 && channels[ch].state != 3) {
				channels[ch].remainingMs -= elapsedMs;
			}
			if (channels[ch].remainingMs <= 0) {
				channels[ch].state = 0;
			} else {
				++active;
			}
		}
		if (activeChannels != active) {
			activeChannels = active;
		}
	}

	/**
	 * Keeps the stream open so its descriptor stays valid for each pool.load, and loadNextSample
	 * closes it after the last sample. Returns -1 if the file can't be opened.
	 */
	public int openPack() {
		nextLoadIndex = 1;

		try {
			packStream = AppGlobals.app.openFileInput(fileName);
			packDescriptor = packStream.getFD();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Call repeatedly until it returns 1. It returns 0 while a load is pending (after a 1 ms
	 * sleep) or when it has just started one.
	 */
	public int loadNextSample() {
		if(loading !=0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e){
			}
			return 0;
		}

		if(nextLoadIndex == 0) return 1;

		if(nextLoadIndex > index.getCount()) {
			nextLoadIndex = 0;
			try {
				packStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 1;
		}

		long ofs = index.getOffset(nextLoadIndex);
		long sz  = index.getSize(nextLoadIndex);
		if(AppGlobals.debug != 0) {
			String s = "SeMng::loadSeAll() load SE"
					   + nextLoadIndex + ", ofs="
					   + ofs + ", sz=" + sz;
		}

		loadSample(nextLoadIndex, packDescriptor, ofs, sz);
		++nextLoadIndex;
		return 0;
	}

	void initSamples() {
		samples = new SeSample[sampleCount];
		for (int i = 0; i < sampleCount; ++i) {
			samples[i] = new SeSample();
			samples[i].loaded = 0;
		}
	}

	void unloadAll() {
		unloadLoadedSamples();
	}

	void release() {
		unloadAll();
		// The pack stays open while samples are still loading.
		if (packStream != null) {
			try {
				packStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (pool != null) {
			pool.release();
			pool = null;
		}
		if (index != null) {
			index.close();
			index = null;
		}
	}

	/**
	 * loaded is cleared first, so each sample is unloaded only once.
	 */
	void unloadLoadedSamples() {
		if (samples == null) return;
		for (int i = 0; i < sampleCount; ++i) {
			if (samples[i].loaded == 1) {
				samples[i].loaded = 0;
				pool.unload(samples[i].soundId);
			}
		}
	}
}
