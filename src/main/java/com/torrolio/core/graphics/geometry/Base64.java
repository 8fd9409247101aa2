/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes, with no
 * encoder. Static blocks build the 64-symbol alphabet and then invert it into a 128-entry ASCII
 * lookup table. All three decode overloads end in the offset/length variant.
 */
package com.torrolio.core.graphics.geometry;

public class Base64 {

	private final static String lineSeparator = System.getProperty("line.separator");

	private final static char[] alphabet = new char[64];

	static {
		// A - Z
		int pos = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			alphabet[pos++] = c;
		}

		// a - z
		for (char c = 'a'; c <= 'z'; c++) {
			alphabet[pos++] = c;
		}

		// 0 - 9
		for (char c = '0'; c <= '9'; c++) {
			alphabet[pos++] = c;
		}

		// +
		alphabet[pos++] = '+';

		// /
		alphabet[pos++] = '/';
	}

	private final static byte[] decodeTable;

	static {
		// Every ASCII code starts at -1, so characters outside the alphabet, '=' included, are
		// rejected as illegal.
		decodeTable = new byte[128];
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}

		for (int i = 0; i < 64; i++) {
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	public static byte[] decode(String s) {
		return decode(s.toCharArray());
	}

	public static byte[] decode(char[] in){
		return decode(in, 0, in.length);
	}

	public static byte[] decode(char[] in, int iOff, int iLen) {
		if (iLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}

		// Trailing '=' padding is dropped before sizing; e.g. an 8-char input ending in '=='
		// leaves iLen 6, so oLen = 18/4 = 4 bytes.
		while (iLen > 0 && in[iOff + iLen - 1] == '=') {
			iLen--;
		}

		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];

		int ip = iOff;
		int iEnd = iOff + iLen;
		int op = 0;

		while (ip < iEnd) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// A short final group is filled with 'A', which decodes to 0 and so adds no bits.
			int i2 = ip < iEnd ? in[ip++] : 'A';
			int i3 = ip < iEnd ? in[ip++] : 'A';

			// Checked before indexing so that chars above 127 never run past the 128-entry table.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			int b0 = decodeTable[i0];
			int b1 = decodeTable[i1];
			int b2 = decodeTable[i2];
			int b3 = decodeTable[i3];

			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data: i0:" + i0 + "i1: " + i1 + "i2: " + i2 + "i3: " + i3 + " ip: " + ip + "end: " + iEnd);
			}

			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;

			out[op++] = (byte) o0;

			// The last group may yield only one or two bytes, so writes stop once oLen is reached.
			if (op < oLen) {
				out[op++] = (byte) o1;
			}

			if (op < oLen) {
				out[op++] = (byte) o2;
			}
		}

		return out;
	}
}
