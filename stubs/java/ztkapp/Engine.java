/*
 * Stand-in: the player's side of the native engine stand-in (stubs/native/ztkapp.c), which
 * AppMain's own System.loadLibrary("ztkapp") loads. A run or a test acts as the player with it.
 */
package ztkapp;

public final class Engine {
	/** Queues one engine command, its code then its arguments, for the next frame's nv12. */
	public static native void post(int... entry);

	/** Returns the calls the engine was given since the last read, one a line, and forgets them. */
	public static native String log();
}
