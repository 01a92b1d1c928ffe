/*
 * Plays sound through engine commands and watches the result. Sound effects are seen in
 * PackSoundPool's record and music in the shadow of track 0's MediaPlayer. Each command is handed
 * over in one frame and then carried out by the worker thread on its own, so every check waits
 * with await instead of reading at once.
 */
package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SoundTest extends AppHost {
	ShadowMediaPlayer music() {
		return shadowOf(app.soundPlayer.bgm.tracks[0].player);
	}

	void se(String expected, int... entry) {
		command(entry);
		await(() -> lastSe().equals(expected));
	}

	void music(State expected, int... entry) {
		command(entry);
		await(() -> music().getState() == expected);
	}

	@Test
	public void soundEffectsPlayFromThePackByNumberAndTag() {
		start();
		await(() -> PackSoundPool.calls.size() == 3);
		// Volumes come per thousand, left in the low half and right in the high half: 500 | 250 <<
		// 16 gives 0.5 and 0.25.
		se("play 2 0.5 0.25 0 stream 1", 1, 7, 2, 500 | 250 << 16);
		se("pause 1", 3, 7);
		se("resume 1", 4, 7);
		// Command 8 with 500 halves the effect volume, so stream 1 drops to 0.25 and 0.125.
		se("volume 1 0.25 0.125", 8, 500);
		se("stop 1", 2, 7);
		// 1 << 16 in the sample word makes the play loop (-1), and the effect volume of 0.5 still
		// halves the requested 1.0.
		se("play 3 0.5 0.5 -1 stream 2", 1, 8, 1 << 16 | 3, 1000 | 1000 << 16);
		se("pause 2", 6);
		se("resume 2", 7);
		// 250 goes to the music volume and 750 to the effects, so stream 2 plays at 1.0 × 0.75.
		se("volume 2 0.75 0.75", 9, 250, 750);
		assertEquals(0.25f, SoundManager.bgmVolume, 0);
		se("pause 2", 6);
		se("stop 2", 5);
	}

	@Test
	public void musicPlaysATrackOfThePackAndFadesOut() {
		start();
		// Plays track 2 in slot 0, looping; its data source offset comes from the pack index.
		music(State.STARTED, 20, 2, 0, 1);
		assertEquals(DataSource.toDataSource("bgm.bin@8944"), music().getDataSource());
		assertTrue(app.soundPlayer.bgm.tracks[0].player.isLooping());
		music(State.PAUSED, 23, 0);
		music(State.STARTED, 24, 0);
		command(28, 500);
		await(() -> music().getLeftVolume() == 0.5f);
		command(22, 0, 400);
		// While the 400 ms fade runs, the volume lies strictly between 0 and 0.5.
		await(() -> music().getLeftVolume() < 0.5f && music().getLeftVolume() > 0f);
		await(() -> music().getState() == State.STOPPED);
		music(State.STARTED, 20, 1, 0, 0);
		assertEquals(DataSource.toDataSource("bgm.bin@4096"), music().getDataSource());
		assertFalse(app.soundPlayer.bgm.tracks[0].player.isLooping());
		music(State.PAUSED, 26);
		music(State.STARTED, 27);
		music(State.STOPPED, 25);
		music(State.STARTED, 20, 1, 0, 0);
		music(State.STOPPED, 21, 0);
	}

	@Test
	public void soundIsSuspendedOnPauseRestoredOnResumeAndReleasedOnDestroy() throws InterruptedException {
		start();
		await(() -> PackSoundPool.calls.size() == 3);
		se("play 1 1.0 1.0 -1 stream 1", 1, 1, 1 << 16 | 1, 1000 | 1000 << 16);
		music(State.STARTED, 20, 1, 0, 1);
		controller.pause();
		await(() -> lastSe().equals("pause 1") && music().getState() == State.PAUSED);
		controller.resume();
		await(() -> lastSe().equals("resume 1") && music().getState() == State.STARTED);
		SoundCommandThread worker = app.soundPlayer;
		controller.pause();
		// past the paused worker's 2-second sleep, so it waits idle when the stop comes
		Thread.sleep(2500);
		controller.stop().destroy();
		// Destroying the activity releases the worker's pool and ends its player, and the renderer
		// drops its command thread.
		assertNull(worker.se.pool);
		assertEquals(State.END, shadowOf(worker.bgm.tracks[0].player).getState());
		assertNull(ReflectionHelpers.getField(app.renderer, "commandThread"));
	}
}
