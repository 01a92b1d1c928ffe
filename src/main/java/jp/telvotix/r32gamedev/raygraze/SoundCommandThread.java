package jp.telvotix.r32gamedev.raygraze;

class SoundCommandThread extends SoundManager {

	// デバッグ値は参照のみでログ出力は行わない
	private void logError(String tag) {
		int debug = AppGlobals.debug;
	}

	// 初期化済フラグ
	private boolean active = false;
	// 実行状態フラグ
	private boolean running = false;
	// 処理スレッド
	private Thread worker = null;
	// 処理指示用キュー
	private int cmdLength = 0;
	private int cmdBuffer[] = new int[128];
	private int readBuffer[] = new int[128];
	// スレッド停止要求
	private static boolean stopRequested;
	// アイドルフラグ
	private static boolean idle;

	// コンストラクタ
	SoundCommandThread() {
		idle = false;
		stopRequested = false;
		active = false;
		running = false;
		cmdLength = 0;
	}
	
	/////////////////////////////////////////////////////////////////
	// セッター
	
	// セッター アクティブ
	public void setActive(boolean active) {
		if (active) {
			if (this.active == false) {
				this.active = true;
				// 回復指示を最優先にする
				if (running) enqueueCommand(new int[]{1, 1}, true);
			}
			idle = false;
		} else {
			if (this.active == true) {
				this.active = false;
				// 中断指示を最優先にする
				if (running) enqueueCommand(new int[]{1, 0}, true);
			}
			idle = true;
		}
	}
	
	/////////////////////////////////////////////////////////////////
	// コマンドキューアクセサ
	
	// コマンドキュー書き込み
	public synchronized void enqueueCommand(final int cmd[], final boolean immediately) {
		int length = cmd.length;
		// Each entry takes its length word plus its payload, and the whole entry is dropped when
		// it would reach 128 ints, so a full queue loses the newest commands rather than splitting
		// one.
		if (cmdLength + length + 1 >= 128) {
			logError("##### set_thread_cmd over!!!");
			return;
		}
		cmdBuffer[cmdLength++] = length;
		for (int i = 0; i < length; i++) {
			cmdBuffer[cmdLength++] = cmd[i];
		}
		// Waking the worker here cuts short its 2-second idle sleep or its frame sleep, so
		// priority commands and commands sent while idle run without waiting out the sleep.
		if (immediately || idle) worker.interrupt();
		return;
	}
	
	// スレッド開始
	public void startThread() {
		running = true;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// サウンドパック読み込み 
				setUp("bgm.bin", "se.bin");
				se.openPack();
				
				// 準備
				int playing = 1; // 1: 期間で制御 0: アイドルで制御
				boolean firstLoad = true; // サンプル読み込み処理の初回起動判断フラグ
				long nOldTime = System.currentTimeMillis();
				while (true) {
					// アイドルチェック
					if (idle && pendingLength() == 0) {
						// アイドル状態で2秒waitし続ける
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {}
						// A stop request also ends the idle wait, since stopThread interrupts the
						// worker through enqueueCommand, and the packs are released below.
						if (stopRequested) break;
						continue;
					}
					if (stopRequested) break;
					
					// 指令の処理
					int length = drainCommands();
					// Drains again after each batch so commands queued while the batch ran are
					// handled before sleeping or loading samples.
					while (length > 0) {
						for (int i = 0; i < length; ) {
							// Each entry is [size, cmd, args...]. i steps past the size word here,
							// then by size, so size must count the cmd word too: a play command
							// {3, a, b, c, d, e} is stored as 6 followed by those six ints.
							int size = readBuffer[i++];
							int cmd = readBuffer[i + 0];
							if (cmd == 3) {
								// サンプル再生
								int sample    = readBuffer[i + 1];
								int tag       = readBuffer[i + 2];
								// Volumes are sent as integers scaled by 1000, so 500 becomes
								// 0.5f.
								float volumeLeft = readBuffer[i + 3] / 1000.0f;
								float volumeRight = readBuffer[i + 4] / 1000.0f;
								int loop      = readBuffer[i + 5];
								se.playSample(sample, tag, volumeLeft, volumeRight, loop);
							} else if (cmd == 4) {
								// 停止
								int tag = readBuffer[i + 1];
								se.stopByTag(tag);
							} else if (cmd == 5) {
								// 一時停止
								int tag = readBuffer[i + 1];
								se.pauseByTag(tag);
							} else if (cmd == 6) {
								// 再開
								int tag = readBuffer[i + 1];
								se.resumeByTag(tag);
							} else if (cmd == 7) {
								// 全停止
								se.stopAll();
							} else if (cmd == 8) {
								// 全一時停止
								se.pauseAll();
							} else if (cmd == 9) {
								// 全再開
								se.resumeAll();
							} else if (cmd == 10) {
								// 全体音量設定
								int volume = readBuffer[i + 1];
								se.setMasterVolume(volume);
							} else if (cmd == 11) {
								// BGM全体音量設定
								int volume = readBuffer[i + 1];
								bgm.setBgmVolume(volume);
							} else if (cmd == 12) {
								// 全体音量/BGM全体音量設定
								int bgmVolume = readBuffer[i + 1];
								int seVolume = readBuffer[i + 2];
								bgm.setBgmVolume(bgmVolume);
								se.setMasterVolume(seVolume);
							} else if (cmd == 13) {
								// ミュージック再生
								int number = readBuffer[i + 1];
								int track = readBuffer[i + 2];
								int loop = readBuffer[i + 3];
								bgm.playTrack(track, number, loop != 0);
							} else if (cmd == 14) {
								// ミュージック停止
								int track = readBuffer[i + 1];
								bgm.stopTrack(track);
							} else if (cmd == 15) {
								// ミュージックフェードアウト
								int track = readBuffer[i + 1];
								int fadetime = readBuffer[i + 2];
								bgm.setTrackFade(fadetime, track, 0.0f, 0.0f, 2);
							} else if (cmd == 16) {
								// ミュージック一時停止
								int track = readBuffer[i + 1];
								bgm.pauseTrack(track);
							} else if (cmd == 17) {
								// ミュージック再開
								int track = readBuffer[i + 1];
								bgm.resumeTrack(track);
							} else if (cmd == 18) {
								// ミュージック全停止
								bgm.stopAll();
							} else if (cmd == 19) {
								// ミュージック全一時停止
								bgm.pauseAll();
							} else if (cmd == 20) {
								// ミュージック全再開
								bgm.resumeAll();
							} else if (cmd == 1) {
								// 実行/停止
								playing = readBuffer[i + 1];
								setPlaying(playing);
							} else if (cmd == 2) {
								// 終了
								release();
								return;
							}
							i += size;
						}
						length = drainCommands();
					}
					// サンプル読み込み
					if (firstLoad == true) {
						// 初回ロード完了後は即時sleepへ切り替えたい
						if (se.loadNextSample() > 0) firstLoad = false;
					} else {
						try {
							if (playing == 0) {
								// 停止中なので2秒wait.
								Thread.sleep(2000);
							} else {
								// 60FPS
								Thread.sleep(1000 / 60);
							}
						} catch (InterruptedException e) {}
					}
					// 各処理の実行
					long nTime = System.currentTimeMillis();
					// The first pass measures from the worker's start; the clamp only stops a
					// zero or negative step when the clock does not move.
					int elapsed = (int)(nTime - nOldTime);
					if (elapsed < 1) elapsed = 1;
					// With playing at 0, from a 1/0 pause command, time still advances but update is
					// skipped.
					if (playing != 0) update(elapsed);
					nOldTime = nTime;
				}
				release();
				return;
			}
		});
		worker.start();
		return;
	}
	
	// コマンドキュー読み取り
	public synchronized int pendingLength() {
		return cmdLength;
	}
	
	// コマンドキュー取り出し
	public synchronized int drainCommands() {
		int size = 0;
		if (cmdLength == 0) return 0;
		else {
			size = cmdLength;
			// Copies under the lock and clears the count, so producers can keep queueing while the
			// worker reads its own copy.
			for (int i = 0; i < cmdLength; i++) {
				readBuffer[i] = cmdBuffer[i];
			}
			cmdLength = 0;
		}
		return size;
	}
	
	// スレッド終了
	public void stopThread() {
		// Set before the terminate command so an idle worker stops and releases on waking even if
		// it never reads the queue.
		stopRequested = true;
		if (running == true) {
			enqueueCommand(new int[]{2}, true);
			try {
				// Blocks until the worker has released the sound packs, so the caller may tear
				// down afterwards.
				worker.join();
			} catch (InterruptedException e1) {
				System.out.println(e1);
			}
			running = false;
		}
		return;
	}
	
}
