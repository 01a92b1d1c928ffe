/*
 * Plays background music cut from one pack file through MediaPlayer, with ArchiveIndex giving each
 * track's byte offset and length. setPackFile must run before any play. One BgmTrack is created,
 * and every method that acts on all tracks loops over just that slot. A track's left/right volume
 * is multiplied by the shared SoundManager.bgmVolume whenever it is applied, and updateFades moves
 * it toward its target each frame and recounts activeCount.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class BgmManager {
	class BgmTrack {
		protected MediaPlayer player;

		protected float volumeLeft, startLeft, targetLeft;
		protected float volumeRight, startRight, targetRight;
		/**
		 * 0 means no fade is running; mode 2 also stops the player once both sides reach 0, and
		 * other non-zero modes only fade.
		 */
		int fadeMode;
		protected int fadeDuration, fadeRemaining;

		BgmTrack() {
			player = new MediaPlayer();
			pausedByApp = 0;
		}

		void pause() {
			if (!player.isPlaying()) return;

			player.pause();
		}

		/**
		 * Does nothing unless the player is playing; duration uses the same millisecond units as
		 * updateFade.
		 */
		void setFade(final int duration,
			      final float volumeLeft, final float volumeRight,
			      final int mode) {
			if (!player.isPlaying()) return;

			this.fadeMode = mode;
			// A new fade starts from the volume that the last one left.
			this.startLeft = this.volumeLeft;
			this.startRight = this.volumeRight;
			this.fadeDuration = duration;
			this.fadeRemaining = duration;
			this.targetLeft = volumeLeft;
			this.targetRight = volumeRight;
			return;
		}

		/**
		 * Numbers outside 1..count are ignored. Volume and fade reset to full before the slice is
		 * loaded; on IOException activeCount is not raised.
		 */
		void play(int no, boolean loop) {
			if (index.checkIndex(no) == 0) return;

			stop();
			pausedByApp = 0;

			fadeMode = 0;
			fadeDuration = 0;
			fadeRemaining = 0;
			targetLeft = volumeLeft = startLeft = 1.0f;
			targetRight = volumeRight = startRight = 1.0f;

			player.reset();

			long ofs, sz;
			ofs = index.getOffset(no);
			sz = index.getSize(no);
			try {
				FileInputStream in;
				in = AppGlobals.app.openFileInput(fileName);
				FileDescriptor fd = in.getFD();
				// The track is read as a slice of the pack file. The stream is closed once
				// setDataSource has it, or has failed.
				try {
					player.setDataSource(fd, ofs, sz);
				} finally {
					in.close();
				}

				player.prepare();
				player.setLooping(loop);

				float vol = SoundManager.bgmVolume;
				// e.g. after setBgmVolume(500) the player starts at 0.5 on both sides.
				player.setVolume(startLeft * vol, startRight * vol);
				player.start();

				volumeLeft = startLeft;
				volumeRight = startRight;

				++activeCount;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns whether the track counts as active this frame; false only when no fade is
		 * running.
		 */
		boolean updateFade(final int elapsedMs) {
			if (fadeMode == 0) return false;
			// A player that stopped on its own ends the fade but is still counted once.
			if (!player.isPlaying()) {
				fadeMode = 0;
				return true;
			}

			float vleft, vright;

			fadeRemaining -= elapsedMs;
			if (fadeRemaining > 0) {
				// Linear step: duration 1000 with 250 left gives d = 0.75, so a fade from 1.0 to
				// 0.0 sets 0.25.
				float d = 1.0f - fadeRemaining / (float)fadeDuration;
				vleft = startLeft + d * (targetLeft - startLeft);
				vright = startRight + d * (targetRight - startRight);
			} else {
				fadeRemaining = 0;
				vleft = targetLeft;
				vright = targetRight;
			}

			volumeLeft = vleft;
			volumeRight = vright;
			// フェードアウト(2)で音量0になったら停止してフェードを終える
			if (fadeMode == 2 && volumeLeft == 0
				     && volumeRight == 0) {
				player.stop();
				fadeMode = 0;
				return true;
			}

			float vol = SoundManager.bgmVolume;
			player.setVolume(volumeLeft * vol, volumeRight * vol);

			return true;
		}

		void start() { player.start(); }

		void stop() {
			if (player.isPlaying()) {
				player.stop();
				if (activeCount > 0) --activeCount;
			}
		}

		/**
		 * Only a playing track is marked, so resumeByApp won't start one the game itself paused or
		 * stopped. pausedByApp belongs to the manager, so all tracks share this one flag.
		 */
		void pauseByApp() {
			if (player.isPlaying()) {
				pausedByApp = 1;
				player.pause();
			}
		}

		void resumeByApp() {
			if (pausedByApp == 1) {
				pausedByApp = 0;
				player.start();
			}
		}

		void applyVolume() {
			if (player.isPlaying()) {
				float vol = SoundManager.bgmVolume;
				player.setVolume(volumeLeft * vol, volumeRight * vol);
			}
		}

		void release() { player.release(); }
	}

	BgmTrack[] tracks;

	String fileName;
	ArchiveIndex index = null;
	int activeCount = 0;
	int pausedByApp = 0;

	BgmManager() {
		index = new ArchiveIndex();
		initTracks();
	}

	void pauseAll() {
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].pause();
		}
	}

	/**
	 * 0 to 1000 maps to 0.0 to 1.0, e.g. 750 gives 0.75; only a playing track takes it at once.
	 */
	void setBgmVolume(int volume/*0～1000*/){
		SoundManager.bgmVolume = volume / 1000.0f;

		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].applyVolume();
		}
	}

	/**
	 * track indexes the tracks array, which has only slot 0.
	 */
	void playTrack(final int track, final int no,
		       final boolean loop) {
		tracks[track].play(no, loop);
	}

	void setTrackFade(final int time, final int track,
			  final float volumeLeft, final float volumeRight,
			  final int fadeMode) {
		tracks[track].setFade(time, volumeLeft, volumeRight, fadeMode);
	}

	void setPackFile(final String fileName) {
		this.fileName = fileName;
		index.loadFile(fileName);
	}

	void pauseTrack(final int track) {
		tracks[track].pause();
	}

	void resumeAll() {
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].start();
		}
	}

	void stopAll() {
		for (int i = 0; i < 1; ++i){
			if (tracks[i] == null) continue;
			tracks[i].stop();
		}
	}

	void resumeTrack(final int track) {
		tracks[track].start();
	}

	void suspendAll() {
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].pauseByApp();
		}
	}

	void stopTrack(final int track) {
		tracks[track].stop();
	}

	void restoreAll() {
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].resumeByApp();
		}
	}

	void updateFades(final int elapsedMs) {
		// Counts only tracks whose fade is running or just ended, since updateFade returns false
		// without a fade.
		activeCount = 0;
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			if (tracks[i].updateFade(elapsedMs)) ++activeCount;
		}
	}

	void initTracks() {
		tracks = new BgmTrack[1];
		for (int i = 0; i < 1; ++i) {
			tracks[i] = new BgmTrack();
		}
		activeCount = 0;
		pausedByApp = 0;
	}

	void release() {
		index.close();
		for (int i = 0; i < 1; ++i) {
			if (tracks[i] == null) continue;
			tracks[i].release();
		}
	}
}
