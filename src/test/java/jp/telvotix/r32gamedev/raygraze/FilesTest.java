/*
 * Checks AppMain's file handling. It covers asset extraction guarded by the marker file
 * bin_spf.tm, what happens when extraction fails, and backup and restore of svdt.dat on external
 * storage behind the storage permission. Private methods are reached through ReflectionHelpers.
 * restart() destroys the activity and starts a new one within the same test, so later starts see
 * the files that earlier ones left.
 */
package jp.telvotix.r32gamedev.raygraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FilesTest extends AppHost {
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	final File save = new File(Environment.getExternalStorageDirectory(), "data/Raygraze.savdata");

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
	}

	/**
	 * host() runs only before each test, so rebootFlag is cleared here as well before the second
	 * start.
	 */
	void restart() {
		controller.pause().stop().destroy();
		AppMain.rebootFlag = 0;
		start();
	}

	/**
	 * Calls the private checkMarker on a new UnzipTask; the tests show it returns 1 only when the
	 * marker text matches and bgm.bin is present, and 0 otherwise.
	 */
	int checkMarker() {
		return ReflectionHelpers.callInstanceMethod(app.new UnzipTask(app), "checkMarker");
	}

	/**
	 * Calls backupFile or restoreFile by name with source and destination paths as strings; the
	 * result is the byte count or a negative stage number.
	 */
	int transfer(String method, String from, String to) {
		return ReflectionHelpers.callInstanceMethod(app, method,
				ClassParameter.from(String.class, from), ClassParameter.from(String.class, to));
	}

	@Test
	public void assetsAreExtractedOnlyWhenTheMarkerIsMissingOrDiffers() throws IOException {
		start();
		assertEquals("raygraze assets 1\n", read(file("bin_spf.tm")));
		long size = file("se.bin").length();
		// The shrunk se.bin survives the restart because the marker still matches; only after
		// resetSpfMarker is the file extracted again at full size.
		write(file("se.bin"), "x");
		restart();
		assertEquals(1, file("se.bin").length());
		app.resetSpfMarker();
		restart();
		assertEquals(size, file("se.bin").length());
		assertEquals("raygraze assets 1\n", read(file("bin_spf.tm")));
	}

	@Test
	public void aFailedExtractionShowsItsMessageAndExits() {
		// A directory named bgm.bin makes the extraction fail.
		assertTrue(file("bgm.bin").mkdirs());
		start();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("File unzip error! "));
		answer("sys error", AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
		// The marker is left at no more than 4 bytes, and once the directory is deleted the next
		// start runs without an error dialog.
		assertFalse(file("bin_spf.tm").length() > 4);
		assertTrue(file("bgm.bin").delete());
		restart();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theMarkerCheckExtractsUnlessBothFilesMatch() throws IOException {
		start();
		assertEquals(1, checkMarker());
		write(file("bin_spf.tm"), "raygraze assets 2\n");
		assertEquals(0, checkMarker());
		assertTrue(file("bin_spf.tm").delete());
		assertEquals(0, checkMarker());
		write(file("bin_spf.tm"), "raygraze assets 1\n");
		assertTrue(file("bgm.bin").delete());
		assertEquals(0, checkMarker());
	}

	@Test
	public void saveDataIsBackedUpAndRestoredOnlyWithPermission() throws IOException {
		start();
		assertTrue(save.getParentFile().mkdirs());
		write(file("svdt.dat"), "level 3");
		command(43);
		// storageBusy stays 1 from command 43 until the permission answer or the result dialog
		// clears it.
		assertEquals(1, AppGlobals.storageBusy);
		answer("Storage access", AlertDialog.BUTTON_POSITIVE);
		assertEquals(12401, shadowOf(app).getLastRequestedPermission().requestCode);
		// A denied request clears storageBusy and copies nothing.
		app.onRequestPermissionsResult(12401, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(0, AppGlobals.storageBusy);
		assertFalse(save.exists());

		command(43);
		answer("Storage access", AlertDialog.BUTTON_POSITIVE);
		app.onRequestPermissionsResult(12401, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("level 3", read(save));
		answer("Savedata Backup!", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, AppGlobals.storageBusy);

		// With the permission already granted, command 44 restores at once and shows no Storage
		// access dialog.
		shadowOf(app.getApplication()).grantPermissions(STORAGE);
		write(file("svdt.dat"), "level 1");
		command(44);
		assertEquals("level 3", read(file("svdt.dat")));
		assertEquals(1, AppGlobals.storageBusy);
		answer("Savedata Restore!", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, AppGlobals.storageBusy);

		assertTrue(save.delete());
		command(44);
		answer("Savedata Restore Failed!", AlertDialog.BUTTON_POSITIVE);
		assertTrue(file("svdt.dat").delete());
		command(43);
		answer("Savedata Backup Failed!", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, AppGlobals.storageBusy);
	}

	@Test
	public void backupAndRestoreReturnTheByteCountOrTheStageThatFailed() throws IOException {
		start();
		// A missing source gives -1 and an unwritable destination gives -3; otherwise the byte
		// count comes back, 7 for level 3.
		assertEquals(-1, transfer("backupFile", "svdt.dat", save.getPath()));
		write(file("svdt.dat"), "level 3");
		assertEquals(-3, transfer("backupFile", "svdt.dat", save.getPath()));
		assertTrue(save.getParentFile().mkdirs());
		assertEquals(7, transfer("backupFile", "svdt.dat", save.getPath()));
		assertEquals(-1, transfer("restoreFile", save.getPath() + ".none", "svdt.dat"));
		assertTrue(file("svdt.dat").delete() && file("svdt.dat").mkdir());
		assertEquals(-3, transfer("restoreFile", save.getPath(), "svdt.dat"));
	}
}
