/*
 * Reads a pack file's index and maps one-based entry numbers to a byte offset and size in that
 * pack. loadFile reads the first 4096 bytes, and parse decodes a nine-int header followed by one
 * packed int per entry. getOffset and getSize unpack that int, so a loader must run before them.
 */
package jp.telvotix.r32gamedev.raygraze;

import java.io.IOException;
import java.io.InputStream;

class ArchiveIndex {

	int count = 0;
	int offsetUnit;
	int sizeUnit;
	int offsetShift;
	int sizeMask;
	int[] offsets;

	int getCount() { return count; }

	/**
	 * Returns 1 only for 1..count and 0 for every other number.
	 */
	int checkIndex(int index){
		if (index <= 0) { return 0; }
		if (index >= count + 1) { return 0; }
		return 1;
	}

	/**
	 * Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
	 */
	int readInt(byte[] src, int pos) {
		int v0 = src[pos + 0] & 0xff;
		int v1 = src[pos + 1] & 0xff;
		int v2 = src[pos + 2] & 0xff;
		int v3 = src[pos + 3] & 0xff;
		return (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
	}

	void loadFile(String fileName) {
		byte[] indexBuffer = new byte[4 * 1024];

		try {
			InputStream ifs;
			ifs = AppGlobals.app.openFileInput(fileName);
			try {
				ifs.read(indexBuffer);
			} finally {
				ifs.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		parse(fileName, indexBuffer);
	}

	void parse(String file, byte[] indexBuffer) {
		int pos = 0;
		count = readInt(indexBuffer, pos); pos += 4;
		offsetUnit = readInt(indexBuffer, pos); pos += 4;
		sizeUnit = readInt(indexBuffer, pos); pos += 4;
		offsetShift = readInt(indexBuffer, pos); pos += 4;
		sizeMask = readInt(indexBuffer, pos); pos += 4;
		// 未使用の4フィールドを読み飛ばす
		pos += 4;
		pos += 4;
		pos += 4;
		pos += 4;

		offsets = new int[count + 1];
		for (int i = 1; i < count+1; ++i) {
			offsets[i] = readInt(indexBuffer, pos);
			pos += 4;
		}
	}

	long getOffset(int index) {
		long ofs = offsets[index] & 0xffffffffL;
		// Masked to unsigned first; e.g. word 0x3005 with offsetShift 12 and offsetUnit 2048 gives
		// 3 * 2048 = 6144.
		return (ofs >> offsetShift) * offsetUnit;
	}

	long getSize(int index) {
		long ofs, sz;
		ofs = offsets[index] & 0xffffffffL;
		// With sizeMask 0xFFF the same word 0x3005 gives 5 * sizeUnit.
		sz = ofs & sizeMask;
		return sz * sizeUnit;
	}

	void close() {
	}
}
