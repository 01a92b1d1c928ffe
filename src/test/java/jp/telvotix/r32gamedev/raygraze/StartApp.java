/*
 * Prints results rather than asserting them. It waits only for the worker's three pack loads so
 * that the sound line is complete, then writes the screen sizes, each shown dialog, the files, the
 * SoundPool record and the engine log. It keeps the worker before turning the device and then
 * plays one effect, so the second report shows whether the same activity and worker still serve
 * sound.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ztkapp.Engine;

/** The README's start: launches AppMain in the host, turns it to landscape, and prints what the screen shows and what the engine was given. */
public class StartApp extends AppHost {
	@Test
	public void run() {
		start();
		await(() -> PackSoundPool.calls.size() == 3);
		View glView = app.rootLayout.getChildAt(0), banner = app.rootLayout.getChildAt(1);
		System.out.println("screen: window " + app.rootLayout.getWidth() + "x" + app.rootLayout.getHeight()
				+ ", GL view " + glView.getWidth() + "x" + glView.getHeight()
				+ ", banner " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing" : " closed"));
		System.out.println("files: " + Arrays.toString(app.fileList()));
		System.out.println("sound packs: " + PackSoundPool.calls);
		// Reading the log empties it, so the second print shows only what came after this point.
		System.out.println("engine was given:\n" + Engine.log());
		SoundCommandThread worker = app.soundPlayer;
		turnToLandscape();
		command(1, 9, 3, 200 | 100 << 16);
		await(() -> lastSe().startsWith("play 3"));
		AppMain turned = controller.get();
		System.out.println("turned to landscape: " + (turned == app ? "same" : "new") + " AppMain"
				+ (turned.soundPlayer == worker ? " and sound worker" : "") + ", window " + turned.rootLayout.getWidth() + "x"
				+ turned.rootLayout.getHeight() + ", sound: " + lastSe());
		System.out.println("engine was given:\n" + Engine.log());
	}
}
