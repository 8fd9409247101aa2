package com.torrolio.stroke;

/**
 * Base64 using the A-Z, a-z, 0-9, '+', '/' alphabet with '=' padding and no line breaks.
 */
public class Codec {
    private static final String lineSeparator = System.getProperty("line.separator");

    private static final char[] alphabet = new char[64];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i++] = '/';
    }

    public static char[] encode(byte[] buf, int len) {
        return encodeRange(buf, 0, len);
    }

    public static char[] encodeRange(byte[] buf, int offset, int length) {
        // newLength counts the output characters that carry data; the rest of the last group is
        // '='. For example, 1 byte gives 2 data characters plus "==", and 2 bytes give 3 plus "=".
        int newLength = (length * 4 + 2) / 3;
        char[] encoded = new char[(length + 2) / 3 * 4];  // Bigger output array

        int ip = offset;
        int iEnd = offset + length;
        int op = 0;
        
        while (ip < iEnd) {
            // Encode 3 bytes into 4.  First we'll obtain the 3 bytes we intend
            // to encode.

            int i0 = buf[ip++] & 0xff;
            // Bytes past the end read as zero, so the last group still splits into four 6-bit
            // values.
            int i1 = ip < iEnd ? buf[ip++] & 0xff : 0;
            int i2 = ip < iEnd ? buf[ip++] & 0xff : 0;

            // The first of 4 bytes contains the high order 6-bits of the byte.

            int o0 = i0 >>> 2;

            // The second byte contains the low order 2-bits of the first byte
            // plus the high order 4 bits of the second byte.

            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);

            // The third byte contains the 4 low order bits of the second byte
            // and the 2 high order bits of the third byte.

            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);

            // The fourth byte is the low order 6-bits of the third byte.

            int o3 = i2 & 0x3f;

            // Write out the four bytes.

            encoded[op++] = alphabet[o0];
            encoded[op++] = alphabet[o1];
            // op counts from the start of the output, independent of offset.
            encoded[op] = op < newLength ? alphabet[o2] : '=';
            op++;
            encoded[op] = op < newLength ? alphabet[o3] : '=';
            op++;
        }
        return encoded;
    }

    // * * * * * * * * * * * * * Decode Section * * * * * * * * * * * * *

    private static final byte[] decodeTable =
        new byte[128];

    static {
        for (int i = 0; i < decodeTable.length; i++) {
            // -1 marks characters outside the alphabet, '=' included.
            decodeTable[i] = -1;
        }
        for (byte i = 0; i < 64; i++) {
            decodeTable[alphabet[i]] = i;
        }
    }

    public static byte[] decode(String base64String) {
        return decode(base64String.toCharArray());
    }

    public static byte[] decode(char[] s) {
        return decodeRange(s, 0, s.length);
    }

    public static byte[] decodeRange(char[] s, int offset, int byteCount) {
        int byteCount2 = byteCount;
        
        // byteCount is the number of characters read from s, not the number of bytes.
        if (byteCount2 % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Strips trailing '='. An '=' elsewhere decodes to -1 and is rejected.
        while (byteCount2 > 0 && s[offset + byteCount2 - 1] == '=') {
            byteCount2--;
        }

        // For example, "xx==" leaves 2 characters and gives 1 byte; "xxx=" gives 2 bytes.
        int len = (byteCount2 * 3) / 4;
        byte[] out = new byte[len];

        int ip = offset;
        int iEnd = offset + byteCount2;
        int op = 0;
        
        while (ip < iEnd) {
            int i0 = s[ip++];
            int i1 = s[ip++];
            // Characters missing from a short last group decode as 'A' (zero bits); the op < len
            // checks keep them out of the output.
            int i2 = ip < iEnd ? s[ip++] : 'A';
            int i3 = ip < iEnd ? s[ip++] : 'A';

            // Checked before indexing the 128-entry table.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];

            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) { // Sanity check
                throw new IllegalArgumentException("Illegal character in Base64 encoded data: i0:" + i0 + "i1: " + i1 + "i2: " + i2 + "i3: " + i3 + " ip: " + ip + "end: " + iEnd);
            }

            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;

            out[op++] = (byte) o0;
            if (op < len) {
                out[op++] = (byte) o1;
            }
            if (op < len) {
                out[op++] = (byte) o2;
            }
        }
        return out;        
    }
}
