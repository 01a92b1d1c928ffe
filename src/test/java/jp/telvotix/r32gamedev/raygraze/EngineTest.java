/*
 * Drives AppMain through AppHost and checks what each frame hands the engine and what each posted
 * engine command does to the activity. It covers touches and held keys, rotation, the quit and
 * error dialogs, the keep-on flag, the banner, rewarded-video events, the browser intent and
 * lifecycle calls. command() posts an entry and draws one frame. Results are read from
 * Engine.log(), from the window and views, or from the SoundPool record that await() polls while
 * the sound worker catches up.
 */
package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import ztkapp.Engine;

public class EngineTest extends AppHost {
	/**
	 * Builds a MotionEvent with one pointer per x,y pair, giving the pointers ids 0, 1 and so on
	 * in order; count rounds down, so an odd trailing value is dropped.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	boolean keptOn() {
		return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Feeds an optional touch and key, where a keyCode of 0 means no key, and asserts that the
	 * view and activity accept them. It reads Engine.log() once to empty it before drawing, so the
	 * text returned holds only this frame's calls.
	 */
	String frame(MotionEvent touch, int keyAction, int keyCode) {
		if (touch != null) assertTrue(app.glView.onTouchEvent(touch));
		if (keyCode != 0) assertTrue(app.dispatchKeyEvent(new KeyEvent(keyAction, keyCode)));
		Engine.log();
		frames(1);
		return Engine.log().trim();
	}

	@Test
	public void framesHandTheEngineTouchesAndHeldKeys() {
		start();
		// second puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int down = KeyEvent.ACTION_DOWN, up = KeyEvent.ACTION_UP, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The second field works as a held-key mask. BACK down gives 4, adding MENU gives 5,
		// releasing BACK leaves 1 and pressing CAMERA makes 3, so MENU is 1, CAMERA 2 and BACK 4.
		assertEquals("nv12(0,4,1,10,20,0,0,0)[]", frame(touch(MotionEvent.ACTION_DOWN, 10, 20), down, KeyEvent.KEYCODE_BACK));
		assertEquals("nv12(0,5,1,10,20,1,30,40)[]",
				frame(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40), down, KeyEvent.KEYCODE_MENU));
		assertEquals("nv12(0,1,1,11,21,1,31,41)[]", frame(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41), up, KeyEvent.KEYCODE_BACK));
		assertEquals("nv12(0,3,1,11,21,0,32,42)[]",
				frame(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 32, 42), down, KeyEvent.KEYCODE_CAMERA));
		// Pointer 1 keeps its last coordinates, 32 and 42, after it is lifted; only its state
		// drops to 0.
		assertEquals("nv12(0,3,0,12,22,0,32,42)[]", frame(touch(MotionEvent.ACTION_UP, 12, 22), 0, 0));
		// a move while pointer 0 is up is reported as pointer 1
		assertEquals("nv12(0,3,0,12,22,0,5,6)[]", frame(touch(MotionEvent.ACTION_MOVE, 5, 6), 0, 0));
		// released and pressed again within one frame: the press is seen as state 2, once
		app.glView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 7, 8));
		app.glView.onTouchEvent(touch(MotionEvent.ACTION_UP, 7, 8));
		assertEquals("nv12(0,1,2,7,8,0,5,6)[]", frame(touch(MotionEvent.ACTION_DOWN, 7, 8), up, KeyEvent.KEYCODE_CAMERA));
		assertEquals("nv12(0,0,1,7,8,0,5,6)[]", frame(touch(MotionEvent.ACTION_DOWN, 7, 8), up, KeyEvent.KEYCODE_MENU));
		// A key the app does not handle is not consumed.
		assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		// A second renderer on the same activity logs its own surface setup, and its first frame
		// reports no touch or key even though pointer 0 was still down for the first renderer.
		ztkGLRenderer later = new ztkGLRenderer();
		later.setActivity(app);
		later.onSurfaceCreated(null, null);
		later.onSurfaceChanged(null, 640, 360);
		later.onDrawFrame(null);
		assertEquals("nv02()\nnv10(" + AppMain.filesPath + ",1)\nnv11(640,360)\nnv12(0,0,0,0,0,0,0,0)[]\n", Engine.log());
	}

	@Test
	public void aRotationKeepsTheActivityAndItsSoundAndGivesTheNewSize() {
		start();
		// Three SoundPool loads mean the worker has its pack ready before the rotation.
		await(() -> PackSoundPool.calls.size() == 3);
		SoundCommandThread worker = app.soundPlayer;
		turnToLandscape();
		// The activity and its worker are the same objects after the configuration change, so the
		// rotation does not restart them.
		assertSame(app, controller.get());
		assertSame(worker, app.soundPlayer);
		assertEquals("nv11(470,320)\nnv12(0,0,0,0,0,0,0,0)[]", frame(null, 0, 0));
		// The low half, 200, and the high half, 100, come out as volumes 0.2 and 0.1 in the play
		// call.
		command(1, 9, 3, 200 | 100 << 16);
		await(() -> lastSe().equals("play 3 0.2 0.1 0 stream 1"));
	}

	@Test
	public void oneFrameUnpacksEveryEntryByItsSize() {
		start();
		await(() -> PackSoundPool.calls.size() == 3);
		// These entries take one, zero, three and one arguments within a single frame. If any size
		// were misread, the keep-on flag, the banner or the sound after it would not take effect.
		Engine.post(41, 1);
		Engine.post(7);
		Engine.post(1, 9, 3, 200 | 100 << 16);
		Engine.post(45, 1);
		frames(1);
		assertTrue(keptOn());
		assertEquals(View.VISIBLE, app.rootLayout.getChildAt(1).getVisibility());
		await(() -> lastSe().equals("play 3 0.2 0.1 0 stream 1"));
	}

	@Test
	public void theQuitDialogExitsOnYesAndResumesOnNoOrCancel() {
		start();
		command(42);
		// No, and then a cancel, must both leave the activity running; only Yes logs nv03 and
		// finishes, and rebootFlag stays 0.
		AlertDialog quit = answer("Quit", AlertDialog.BUTTON_NEGATIVE);
		command(42);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertFalse(quit.isShowing() || app.isFinishing());
		command(42);
		answer("Quit", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Engine.log().contains("nv03()") && app.isFinishing());
		assertEquals(0, AppMain.rebootFlag);
	}

	@Test
	public void theEngineKeepsTheScreenOnAndExits() {
		start();
		command(41, 1);
		assertTrue(keptOn());
		command(41, 0);
		assertFalse(keptOn());
		command(40);
		assertTrue(Engine.log().contains("nv03()") && app.isFinishing());
	}

	@Test
	public void theBannerShowsOnceLoadedHidesAndMoves() {
		start();
		assertTrue(Engine.log().contains("\nnv23(0)\n"));
		View banner = app.rootLayout.getChildAt(1);
		command(45, 1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		command(45, 0);
		assertEquals(View.GONE, banner.getVisibility());
		command(49, 30);
		assertSame(banner, app.rootLayout.getChildAt(1));
		assertEquals(30, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).rightMargin);
		assertFalse(Engine.log().contains("nv23"));
	}

	@Test
	public void rewardedVideoEventsAreQueuedToTheEngine() {
		start();
		Engine.log();
		// The extra frame lets callbacks posted to the main looper be queued and handed to the
		// engine.
		command(46);
		frames(1);
		assertFalse(Engine.log().contains("[1,5]"));
		command(47);
		frames(1);
		// The pairs follow the order in which the rewarded video's show() calls the listener:
		// opened, started, completed, rewarded, closed.
		assertTrue(Engine.log().contains("[1,6,1,7,1,8,1,1,1,3]"));
		command(47);
		frames(1);
		assertTrue(Engine.log().contains("[1,5]"));
		app.onRewardedVideoAdLeftApplication();
		app.onRewardedVideoAdFailedToLoad(3);
		frames(1);
		// Left-application and failed-to-load are queued in the order they were called.
		assertTrue(Engine.log().contains("[1,2,1,4]"));
	}

	@Test
	public void thePrivacyPageOpensInABrowser() {
		start();
		command(48);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://policy.example/privacypolicy/privacy.html", intent.getDataString());
	}

	@Test
	public void engineCallbacksAndErrorsReachTheApp() throws Exception {
		start();
		assertTrue(Engine.log().contains("," + AppMain.vn09() + ",35)"));
		controller.pause().resume();
		controller.pause().stop().restart().resume();
		// Pause and resume log nv21 and nv22; a stop and restart add nv05 and nv04 between them.
		assertEquals("nv21()\nnv22()\nnv21()\nnv05()\nnv04()\nnv22()\n", Engine.log());
		ztkGLRenderer.vn06(15, 0, 0); // message 15: the privacy page
		idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		ztkGLRenderer.vn05(0);
		idle();
		assertEquals("Engine stand-in error 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Confirming the error dialog exits the same way Quit does and leaves the marker file at 4
		// bytes.
		answer("sys error", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Engine.log().contains("nv03()") && app.isFinishing());
		assertEquals(4, Files.readAllBytes(new File(app.getFilesDir(), "bin_spf.tm").toPath()).length);
	}
}
