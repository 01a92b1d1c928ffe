/*
 * Holds static settings and flags; the sound code reads its stream and channel limits and the app
 * from here.
 */
package jp.telvotix.r32gamedev.raygraze;

public class AppGlobals {
	public static int maxStreams = 16;
	public static int maxChannels = 32;
	public static int debug, optionE, optionF, optionG, optionH;
	public static int bootFlag, initializing, storageBusy, progressShowing, started;

	public static AppMain app;
}
