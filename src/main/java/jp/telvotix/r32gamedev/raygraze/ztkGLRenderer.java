/*
 * Runs the native game once per GL frame and routes what it asks for back out to Java. The first
 * frame after surface creation runs native setup (nv01 or nv02, then nv10), and the first frame
 * after a resize passes the new size to nv11. After a short warm-up, each frame drains queued
 * input commands, adds the two pointers' touch state and calls nv12. It then decodes the command
 * list that native code left in nativeCommand. Sound entries go to the SoundCommandThread queue,
 * and app entries go to AppGlobals.app.handler. setPointer writes the pointer fields that
 * onDrawFrame reads and clears.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ztkGLRenderer implements GLSurfaceView.Renderer {
	private SoundCommandThread commandThread = null;
	private Activity activity = null;
	private int startDelay = 0;
	private int resizeDelay = 0;
	private int surfaceWidth = 100;
	private int surfaceHeight = 100;
	/**
	 * 0 until setup has run; set to 1 by setup and counted up to 4 over frames; set to 10 by a
	 * resize.
	 */
	private int initState = 0;
	private int touchMode = 0;
	private int pointer0State = 0;
	private int pointer0Pressed = 0;
	private int pointer0X = 0;
	private int pointer0Y = 0;
	private int pointer1State = 0;
	private int pointer1Pressed = 0;
	private int pointer1X = 0;
	private int pointer1Y= 0;
	private int systemError = 0;
	public int displayMode = 0;
	public int running = 0;
	/**
	 * In/out buffer for nv12. Queued input is copied in from index 0. Afterwards index 0 holds the
	 * count of command words that follow it.
	 */
	private int[] nativeCommand = new int[64];
	public IntQueue commandQueue;
	private int queueLength;
	private int[] queueBuffer = new int[64];
	private String dialogInputText;
	private int dialogStatus;
	private int dialogResult;
	
	public ztkGLRenderer() {
		// コマンドキュー初期化
		queueLength = 0;
		nativeCommand[0] = 0;
		// コマンドキュー定義
		commandQueue = new IntQueue();
	}
	
	public void reset() {
		commandThread = null;
		startDelay = 0;
		resizeDelay = 0;
		surfaceWidth = 100;
		surfaceHeight = 100;
		initState = 0;
		touchMode = 0;
		pointer0State = 0;
		pointer0Pressed = 0;
		pointer0X = 0;
		pointer0Y = 0;
		pointer1State = 0;
		pointer1Pressed = 0;
		pointer1X = 0;
		pointer1Y= 0;
		systemError = 0;
		displayMode = 0;
	}
	
	public void setTouchMode(int touchMode) {
		this.touchMode = touchMode;
	}
	
	/**
	 * A negative mode on pointer 0 while pointer 0 is untouched is moved to pointer 1. Negative
	 * modes update only the coordinates, and mode 0 also sets the pressed flag that onDrawFrame
	 * consumes.
	 */
	public void setPointer(int pointerId, int mode, float x, float y) {
		// ポインタ0が未タッチのときの負のモードはポインタ1として扱う
		if (mode < 0 && pointerId == 0 && pointer0State == 0) pointerId = 1;
		// ポインタ情報の受け渡し
		if (pointerId == 0) {
			pointer0X = (int)x;
			pointer0Y = (int)y;
			if (mode >= 0) pointer0State = mode;
			if (mode == 0) pointer0Pressed = 1;
		} else if (pointerId == 1) {
			pointer1X = (int)x;
			pointer1Y = (int)y;
			if (mode >= 0) pointer1State = mode;
			if (mode == 0) pointer1Pressed = 1;
		}
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setCommandThread(SoundCommandThread commandThread) {
		this.commandThread = commandThread;
	}
	
	public void onPause() {}
	
	public void onResume() {}
	
	@Override
	public void onDrawFrame(GL10 gl){
		int i;
		
		// エラー停止状態
		if (AppGlobals.optionE != 0) return;
		
		// 起動後初回処理
		if (startDelay != 0) {
			// onSurfaceCreated sets this to 1, so the countdown reaches 0 and setup runs on that
			// same first frame.
			startDelay--;
			if (startDelay != 0) return;
			// 初回リソース読み込み
			if (initState == 0) {
				if (AppMain.rebootFlag == 0) {
					// Process-wide initState picks full native setup on the first start or nv02 on
					// later surfaces; a positive result is kept in systemError.
					int result = AppMain.nv01(AppMain.filesPath, activity.getApplicationContext());
					if (result > 0) {
						systemError = result;
						AppGlobals.app.handler.sendEmptyMessage(6);
					}
				} else {
					AppMain.nv02();
				}
			}
			// 描画初期化
			nv10(AppMain.filesPath, AppMain.rebootFlag);
			// Later surfaces take the nv02 branch, and nv10 receives the flag as 1.
			if (AppMain.rebootFlag == 0) AppMain.rebootFlag = 1;
			initState = 1;
		}
		
		// 解像度変更後最初
		if (resizeDelay != 0) {
			resizeDelay--;
			if (resizeDelay != 0) return;
			// A resize that lands before setup re-arms the countdown, so nv11 is retried on the
			// next frame.
			if (initState == 0) {
				resizeDelay = 1;
				return;
			}
			nv11(surfaceWidth, surfaceHeight);
			if (AppGlobals.optionF != 0) AppGlobals.optionF = 0;
			// 10 is already past the warm-up limit at 418, so a resize skips the remaining warm-up
			// frames.
			initState = 10;
		}
		
		// While optionF is set, frames do nothing until a resize clears it at 407.
		if (AppGlobals.optionF != 0) return;
		
		if (AppGlobals.optionG != 0) {
			AppGlobals.app.handler.sendEmptyMessage(4);
		}
		if (initState == 0) return;
		
		// After setup, state 1 goes to 2, 3 and then 4, returning each time, with the setup frame
		// counted as the first. nv12 first runs on the fourth frame.
		if (initState < 4) {
			initState++;
			return;
		}
		
		dialogStatus = AppGlobals.app.getDialogState().ordinal();
		dialogResult = AppGlobals.app.getDialogResult().ordinal();
		dialogInputText = AppGlobals.app.getDialogText(); 
		
		// A press followed by a mode-1 update before this frame is reported to native code as
		// state 2.
		if (pointer0Pressed != 0) {
			pointer0Pressed = 0;
			if (pointer0State == 1) pointer0State = 2;
		}
		if (pointer1Pressed != 0) {
			pointer1Pressed = 0;
			if (pointer1State == 1) pointer1State = 2;
		}
		
		int dm = displayMode;
		// Only this frame's value is forced to 0; displayMode itself keeps its value.
		if(0 != AppGlobals.optionH) dm = 0;
		
		// コマンドはクリアされる
		queueLength = commandQueue.drain(queueBuffer);
		if (queueLength > 0) {
			for (i = 0; i < queueLength; i++) {
				nativeCommand[i] = queueBuffer[i];
			}
		}
		// コマンド実行
		nv12(dm, touchMode,
			pointer0State, pointer0X, pointer0Y,
			pointer1State, pointer1X, pointer1Y,
			nativeCommand
		);
		
		// サウンドスレッドへコマンドを送信
		if (nativeCommand[0] > 0) dispatchCommands();
		
		// 10 re-sends message 6 on each frame. Values 1 and 2 wait one frame per step; for
		// example, an nv01 result of 1 becomes 2, then 3, and from then on message 0 is sent each
		// frame.
		if (systemError != 0) {
			if (systemError == 10) {
				AppGlobals.app.handler.sendEmptyMessage(6);
			} else {
				if (systemError < 3) {
					// 数フレーム待つ
					systemError++;
				} else {
					AppGlobals.app.handler.sendEmptyMessage(0);
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height){
		// nv11 runs with these values on the next frame, not inside this callback.
		resizeDelay = 1;
		surfaceWidth = width;
		surfaceHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config){
		startDelay = 1;
	}
	
	private native void nv10(String filesPath, int rebootFlag);
	private native void nv11(int width, int height);
	/**
	 * nativeCommand is read back after this call, so its contents after the call come from native
	 * code.
	 */
	private native void nv12(int displayMode, int touchMode,
		int pointer0State, int pointer0X, int pointer0Y,
		int pointer1State, int pointer1X, int pointer1Y,
		int[] command
	);
	/**
	 * Native callback that ignores its argument and always posts message 0.
	 */
	public static int vn05(int param0){
		AppGlobals.app.handler.sendEmptyMessage(0);
		return 0;
	}
	/**
	 * Forwards the three values unchanged as a Message on the app handler.
	 */
	public static void vn06(int what, int arg1, int arg2){
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		AppGlobals.app.handler.sendMessage(msg);
	}
	
	/**
	 * Each entry starts with a header word holding the code in its low 16 bits and the entry's
	 * total word count, header included, in its high 16 bits. nativeCommand[0] is the index of the
	 * last used word. For example, [2, (2<<16)|2, 7] decodes one entry: code 2 with tag 7. cnt
	 * then becomes 3, which is past 2, so the loop ends.
	 */
	private void dispatchCommands() {
		// コマンド処理開始
		int length = nativeCommand[0];
		if (length <= 0) return;
		// 戻り値初期化
		nativeCommand[0] = 0; // ここでリセット
		int cmd, size, cnt = 1;

		do {
			// Native codes differ from the worker's codes; each branch below rewrites the entry in
			// the worker's layout.
			cmd = (nativeCommand[cnt] & 0xffff);
			size = (nativeCommand[cnt] >> 16);
			// サウンドの場合は、別スレッドに転送して処理させる
			if (cmd == 1) {
				int tag = nativeCommand[cnt + 1];
				int sampleAndLoop = nativeCommand[cnt + 2];
				int volumes = nativeCommand[cnt + 3];
				// Two 16-bit volumes share one word. The worker divides each by 1000, so
				// (500<<16)|1000 plays at 1.0 left and 0.5 right.
				int volL = volumes & 0xffff;
				int volR = volumes >> 16;
				int sample = sampleAndLoop & 0xffff;
				int loop = sampleAndLoop >> 16;
				int[] snd_cmd = new int[6];
				// Native codes are mapped to the worker's own codes.
				snd_cmd[0] = 3;
				snd_cmd[1] = sample;
				snd_cmd[2] = tag;
				snd_cmd[3] = volL;
				snd_cmd[4] = volR;
				snd_cmd[5] = loop;
				// With false, the worker is woken only when idle; otherwise it drains the entry on
				// its next pass. If the 128-word queue would overflow, enqueueCommand drops the
				// entry; this one takes 7 words.
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 2) {
				int tag = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 4;
				snd_cmd[1] = tag;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 3) {
				int tag = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 5;
				snd_cmd[1] = tag;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 4) {
				int tag = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 6;
				snd_cmd[1] = tag;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 5) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 7;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 6) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 8;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 7) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 9;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 8) {
				int volume = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 10;
				snd_cmd[1] = volume;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 9) {
				int bgmVolume = nativeCommand[cnt + 1];
				int seVolume = nativeCommand[cnt + 2];
				int[] snd_cmd = new int[3];
				// One worker command sets the BGM volume and then the master volume.
				snd_cmd[0] = 12;
				snd_cmd[1] = bgmVolume;
				snd_cmd[2] = seVolume;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 20) {
				int number  = nativeCommand[cnt + 1];
				int track  = nativeCommand[cnt + 2];
				int loop  = nativeCommand[cnt + 3];
				int[] snd_cmd = new int[4];
				snd_cmd[0] = 13;
				// The worker reads the play number before the track, as the native order has them.
				snd_cmd[1] = number;
				snd_cmd[2] = track;
				snd_cmd[3] = loop;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 21) {
				int track  = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 14;
				snd_cmd[1] = track;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 22) {
				int track  = nativeCommand[cnt + 1];
				int fadetime  = nativeCommand[cnt + 2];
				int[] snd_cmd = new int[3];
				snd_cmd[0] = 15;
				snd_cmd[1] = track;
				snd_cmd[2] = fadetime;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 23) {
				int track  = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 16;
				snd_cmd[1] = track;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 24) {
				int track  = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				snd_cmd[0] = 17;
				snd_cmd[1] = track;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 25) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 18;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 26) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 19;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 27) {
				int[] snd_cmd = new int[1];
				snd_cmd[0] = 20;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 28) {
				int volume = nativeCommand[cnt + 1];
				int[] snd_cmd = new int[2];
				// Code 28 maps to the worker's BGM-only volume command, 11.
				snd_cmd[0] = 11;
				snd_cmd[1] = volume;
				commandThread.enqueueCommand(snd_cmd, false);
			} else if (cmd == 40) {
				// Codes 40 to 49 go to the app handler instead of the sound worker.
				AppGlobals.app.handler.sendEmptyMessage(1);
			} else if (cmd == 41) {
				// The value is stored before the message is posted, so the handler reads the new
				// value; 645 and 650 follow the same order.
				AppGlobals.app.screenKeep = nativeCommand[cnt + 1];
				AppGlobals.app.handler.sendEmptyMessage(7);
			} else if (cmd == 42) {
				AppGlobals.app.handler.sendEmptyMessage(2);
			} else if (cmd == 43) {
				AppGlobals.app.handler.sendEmptyMessage(10);
			} else if (cmd == 44) {
				AppGlobals.app.handler.sendEmptyMessage(11);
			} else if (cmd == 45) {
				AppGlobals.app.adVisible = nativeCommand[cnt + 1];
				AppGlobals.app.handler.sendEmptyMessage(12);
			} else if (cmd == 46) {
				AppGlobals.app.handler.sendEmptyMessage(13);
			} else if (cmd == 47) {
				AppGlobals.app.handler.sendEmptyMessage(14);
			} else if (cmd == 48) {
				AppGlobals.app.handler.sendEmptyMessage(15);
			} else if (cmd == 49) {
				AppGlobals.app.adRightMargin = nativeCommand[cnt + 1];
				AppGlobals.app.handler.sendEmptyMessage(16);
			}
			// Advances by the header's size field, so any unknown code is skipped along with its
			// arguments.
			cnt += size;
		} while (cnt <= length);
		return;
	}
	
}
