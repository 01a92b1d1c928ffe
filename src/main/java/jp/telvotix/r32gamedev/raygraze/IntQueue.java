/*
 * Passes batches of ints between threads through one synchronized buffer. Each offered item is
 * stored as its length followed by its values, and buffer[0] holds the number of used slots after
 * it.
 */
package jp.telvotix.r32gamedev.raygraze;

/**
 * スレッド同期を取りながら、複数のintを持つリクエストを一度に転送するためのキュー。
 * 先頭に要素数が入る。第一要素0はキューが空の印で、読み取った後は0に戻される。
 */
class IntQueue {
	private int[] buffer;
	public IntQueue() {
		buffer = new int[64];
		buffer[0] = 0;
	}

	/**
	 * キューにあるリクエストを一度ですべて取得する。
	 * @param dest リクエストを格納する配列
	 * @return 読み取った配列の要素数+1(先頭の要素数も含む)
	 */
	public synchronized int drain(int[] dest) {
		if(buffer[0] == 0) { return 0; }
		int count = buffer[0];
		// dest must hold at least count+1 ints.
		for (int i = 0; i < count+1; ++i) { dest[i] = buffer[i]; }
		buffer[0] = 0;          //読み取り終わったら0にして空にする
		return count + 1;
	}

	/**
	 * リクエストをバッファに積む
	 * @param item intのリスト
	 */
	public synchronized void offer(int[] item) {
		int itemCount = item.length;
		int head = buffer[0] + 1;         //読み取っていない要素数+1 = 書き込み開始位置
		int nextHead = head + itemCount; //書き込み後の要素数
		// An item that doesn't fit is dropped; e.g. with buffer[0]=60, a 2-int item gives nextHead
		// 63 and is refused.
		if(nextHead + 1 >= buffer.length) { return; }

		int p = head;
		buffer[p++] = itemCount;
		for (int i = 0; i < itemCount; ++i) { buffer[p++] = item[i]; }

		buffer[0] = nextHead;            //要素数を更新
	}
}
