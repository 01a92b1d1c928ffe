/*
 * Checks a first start from end to end: the engine's setup and first-frame log, the extracted
 * files, the layout with the banner hidden, the closed dialog and the first pack load.
 */
package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ztkapp.Engine;

public class StartTest extends AppHost {
	@Test
	public void startExtractsTheAssetsStartsTheSoundAndHandsTheEngineItsFrames() {
		start();
		String log = Engine.log();
		assertTrue(log, log.startsWith("nv00(en,0,1,1.0,"));
		assertTrue(log, log.contains("nv01(" + app.getFilesDir().getPath() + "/)\nnv10("));
		assertTrue(log, log.contains("nv11(" + app.glView.getWidth() + "," + app.glView.getHeight() + ")"));
		assertTrue(log, log.contains("nv12(0,0,0,0,0,0,0,0)[1,5]"));
		assertTrue(new File(app.getFilesDir(), "se.bin").length() > 4096);
		assertTrue(new File(app.getFilesDir(), "bin_spf.tm").exists());
		View glView = app.rootLayout.getChildAt(0);
		assertEquals(app.rootLayout.getWidth(), glView.getWidth());
		assertEquals(View.GONE, app.rootLayout.getChildAt(1).getVisibility());
		Dialog progress = ShadowDialog.getLatestDialog();
		// The dialog is already closed by the time start() returns.
		assertFalse(progress.isShowing());
		await(() -> PackSoundPool.calls.size() == 3);
		// The first sample is loaded from offset 4096 with a length of 1004.
		assertEquals("load 4096+1004", PackSoundPool.calls.get(0));
	}
}
