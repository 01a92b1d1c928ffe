package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

import ztkapp.Engine;

/** Plays the host around AppMain: launches it in Robolectric and takes the GL thread's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	ActivityController<AppMain> controller;
	AppMain app;

	@Before
	public void host() {
		// AsyncTask background work runs on the calling thread, so it is finished by the time the
		// looper goes idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A media source opened from a descriptor becomes "bgm.bin@<offset>", which SoundTest
		// compares against.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bgm.bin@" + offset);
		// Every media source reports 600 ms of duration and no preparation delay, so it is
		// prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		// These statics outlive each test in the same JVM, so each test resets them before
		// launching.
		PackSoundPool.calls.clear();
		AppMain.rebootFlag = 0;
		AppMain.errorMessage = null;
		AppGlobals.optionG = 0;
		SoundManager.seVolume = SoundManager.bgmVolume = 1.0f;
		// Reading the log empties it, so each test sees only what its own run hands the engine.
		Engine.log();
	}

	@After
	public void close() {
		// Some tests destroy the activity themselves, and destroying it a second time would fail.
		if (controller != null && !app.isDestroyed()) controller.pause().stop().destroy();
	}

	/** Launches AppMain, creates its GL surface and draws the first frames. */
	AppMain start() {
		controller = Robolectric.buildActivity(AppMain.class).setup().windowFocusChanged(true);
		app = controller.get();
		idle();
		// The GL thread never runs here, so the test calls the renderer's callbacks itself, with
		// the laid-out view's size.
		app.renderer.onSurfaceCreated(null, null);
		app.renderer.onSurfaceChanged(null, app.glView.getWidth(), app.glView.getHeight());
		frames(6);
		return app;
	}

	/** Turns the device to landscape and gives the renderer the new surface size. */
	void turnToLandscape() {
		RuntimeEnvironment.setQualifiers("+land");
		// Robolectric recreates the activity unless its manifest handles the change;
		// aRotationKeepsTheActivity asserts that the activity is kept.
		controller.configurationChange();
		idle();
		app.renderer.onSurfaceChanged(null, app.glView.getWidth(), app.glView.getHeight());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			app.renderer.onDrawFrame(null);
			idle();
		}
	}

	/** Posts one engine command and draws the frame that hands it on. */
	void command(int... entry) {
		Engine.post(entry);
		frames(1);
	}

	/** The last call that the sound worker made on its SoundPool. */
	static String lastSe() {
		// Gives "" when nothing has been recorded, so awaits that compare with equals keep
		// waiting.
		return PackSoundPool.calls.isEmpty() ? "" : PackSoundPool.calls.get(PackSoundPool.calls.size() - 1);
	}

	/** Checks the latest dialog's title and presses one of its buttons. */
	static AlertDialog answer(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the sound worker (or another thread) to bring a condition about. */
	static void await(BooleanSupplier done) {
		// The sound worker is a real thread that the looper does not drive, so this polls every 5
		// ms for up to 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
