/*
 * Owns the BGM and SE managers and the global volume levels they scale by. setUp must run first:
 * it creates both managers, loads their pack indexes and builds the SE channels. After that,
 * update advances SE timers and BGM fades each frame.
 */
package jp.telvotix.r32gamedev.raygraze;

public class SoundManager {
	static float bgmVolume = 1.0f;
	static float seVolume = 1.0f;

	public SeManager se;
	public BgmManager bgm;

	void release(){
		se.release();
		bgm.release();
	}

	/**
	 * playing == 0 suspends all sound and any other value restores it.
	 */
	void setPlaying(int playing) {
		if (playing == 0) {
			se.suspendAll();
			bgm.suspendAll();
		} else {
			se.restoreAll();
			bgm.restoreAll();
		}
	}

	void setUp(String bgmFile, String seFile) {
		if (AppGlobals.debug != 0) {
			String s = "SoundMng : SetUp [" + bgmFile + "] [" + seFile + "]";
		}

		bgm = new BgmManager();
		se = new SeManager();
		bgm.setPackFile(bgmFile);
		se.setPackFile(seFile);

		se.initChannels();
	}

	void update(final int elapsedMs) {
		se.tick(elapsedMs);
		bgm.updateFades(elapsedMs);
	}
}
