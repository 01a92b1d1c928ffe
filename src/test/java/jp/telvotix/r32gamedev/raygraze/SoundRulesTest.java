/*
 * Unit tests of the sound rules beneath the worker: ArchiveIndex's entry packing, the queues that
 * drop when full, SeManager's channel choice and BgmManager's volume fades. The channel and fade
 * tests start AppMain first so that se.bin and bgm.bin are extracted. They then call the managers
 * directly rather than through engine commands.
 */
package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SoundRulesTest extends AppHost {
	@Test
	public void archiveIndexUnpacksEntriesInUnitsAndBoundsTheirNumbers() {
		ByteBuffer pack = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		pack.putInt(2).putInt(16).putInt(2).putInt(20).putInt(0xfffff).putInt(0).putInt(0).putInt(0).putInt(0);
		// Each entry word holds an offset in 16-byte units in its top 12 bits and a size in 2-byte
		// units in its low 20 bits. So 256 and 500 give offset 4096 and size 1000, and 0xfff and 3
		// give 65520 and 6.
		pack.putInt(256 << 20 | 500).putInt(0xfff << 20 | 3);
		ArchiveIndex index = new ArchiveIndex();
		index.parse("pack", pack.array());
		assertEquals(4096, index.getOffset(1));
		assertEquals(1000, index.getSize(1));
		assertEquals(0xfff * 16, index.getOffset(2));
		assertEquals(6, index.getSize(2));
		// Only 1 and 2 are valid entry numbers here; 0 and 3 are rejected.
		assertEquals("[0, 1, 1, 0]", Arrays.toString(new int[] {index.checkIndex(0), index.checkIndex(1), index.checkIndex(2), index.checkIndex(3)}));
	}

	@Test
	public void queuesDropWhatDoesNotFit() {
		IntQueue queue = new IntQueue();
		int[] drained = new int[64];
		for (int i = 1; i <= 21; i++) queue.offer(new int[] {i, i});
		// 61 ints are drained: a count of 60, then 20 entries written as a length of 2 and two
		// values; the 21st offer did not fit and was dropped.
		assertEquals(61, queue.drain(drained));
		assertEquals("[60, 2, 1, 1]", Arrays.toString(Arrays.copyOf(drained, 4)));
		assertEquals(20, drained[60]);
		assertEquals(0, queue.drain(drained));

		SoundCommandThread worker = new SoundCommandThread();
		for (int i = 0; i < 22; i++) worker.enqueueCommand(new int[] {7, i, 0, 0, 0}, false);
		// 126 is 21 entries of six ints each, so the 22nd command was dropped, and the drain
		// leaves nothing pending.
		assertEquals(126, worker.drainCommands());
		assertEquals(0, worker.pendingLength());
	}

	@Test
	public void soundEffectsReuseFreeChannelsOrTakeTheOneWithLeastTimeLeft() {
		start();
		await(() -> PackSoundPool.calls.size() == 3);
		// Only two channels exist while initChannels runs, so the third play finds both busy and
		// must take one.
		AppGlobals.maxChannels = 2;
		SeManager se = new SeManager();
		se.setPackFile("se.bin");
		se.initChannels();
		AppGlobals.maxChannels = 32;
		se.openPack();
		while (se.loadNextSample() == 0);
		PackSoundPool.calls.clear();
		se.playSample(3, 30, 1f, 1f, 0);
		se.playSample(1, 10, 1f, 1f, 0);
		se.playSample(2, 20, 1f, 1f, 0);
		// After tick(200) the fourth play takes stream 1's channel, and stopByTag(11) stops only
		// the stream played with tag 11.
		se.tick(200);
		se.playSample(1, 11, 1f, 1f, 0);
		se.stopByTag(11);
		assertEquals("[play 3 1.0 1.0 0 stream 1, play 1 1.0 1.0 0 stream 2, stop 2, play 2 1.0 1.0 0 stream 3,"
				+ " stop 1, play 1 1.0 1.0 0 stream 4, stop 4]", PackSoundPool.calls.toString());
	}

	@Test
	public void aFadeOutStepsTheVolumeDownAndStopsAtZero() {
		start();
		BgmManager bgm = new BgmManager();
		bgm.setPackFile("bgm.bin");
		bgm.playTrack(0, 1, false);
		bgm.playTrack(0, 3, false);
		ShadowMediaPlayer player = shadowOf(bgm.tracks[0].player);
		assertEquals(State.STARTED, player.getState());
		SoundManager.bgmVolume = 0.5f;
		bgm.setTrackFade(1000, 0, 0f, 0f, 2);
		bgm.updateFades(250);
		// A volume of 0.5 fading over 1000 ms is 0.5 × 0.75 = 0.375 after 250 ms.
		assertEquals(0.375f, player.getLeftVolume(), 1e-6);
		// a second fade goes on from where the first one left the volume
		bgm.setTrackFade(300, 0, 0f, 0f, 2);
		bgm.updateFades(100);
		// The new 300 ms fade starts from 0.375, so after 100 ms the volume is 0.375 × 2/3 = 0.25.
		assertEquals(0.25f, player.getRightVolume(), 1e-6);
		bgm.updateFades(200);
		assertEquals(State.STOPPED, player.getState());
		// The stopped track still counts until the next update removes it.
		assertEquals(1, bgm.activeCount);
		bgm.updateFades(10);
		assertEquals(0, bgm.activeCount);
	}
}
