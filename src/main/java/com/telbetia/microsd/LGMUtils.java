/*
 * Converts between bytes and upper-case hex text, and between byte runs and unsigned big-endian
 * numbers. The one-argument ba2hexstring calls the four-argument form over the whole array with
 * separators. arrayToString calls the same form from offset 0 without them. Every single byte is
 * turned into text by b2hexstring.
 */
package com.telbetia.microsd;

import java.util.Arrays;

/**
 * Hex and integer conversions of byte arrays. Hex text is upper case; the separated form puts a
 * tab between bytes, which callers strip.
 */
public final class LGMUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private LGMUtils() {
    }

    public static String b2hexstring(byte b) {
        // Masking after the shift keeps the sign bits out of the index. For 0xA5 (-91), >> 4 gives
        // -6, and & 0x0F makes that 10, so the result is "A5".
        return new String(new char[] {HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }

    /**
     * Tab-separated hex of the whole array; null gives "null".
     */
    public static String ba2hexstring(byte[] ba) {
        return ba == null ? "null" : ba2hexstring(ba, true, 0, ba.length);
    }

    /**
     * Hex of length bytes from offset, with a tab between bytes when separated is true.
     */
    public static String ba2hexstring(byte[] ba, boolean separated, int offset, int length) {
        if (ba == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        // There is no bounds check: offset plus length past the end of the array throws
        // ArrayIndexOutOfBoundsException. Length 0 gives an empty string.
        for (int i = offset; i < offset + length; i++) {
            // The tab goes before every byte but the first, so {1, 2, 3} gives 01, tab, 02, tab,
            // 03, with no trailing tab.
            if (separated && i > offset)
                sb.append('\t');
            sb.append(b2hexstring(ba[i]));
        }
        return sb.toString();
    }

    /**
     * Plain hex of the first length bytes.
     */
    public static String arrayToString(byte[] ba, int length) {
        return ba2hexstring(ba, false, 0, length);
    }

    /**
     * Hex text, either case, to bytes. Odd length or a non-hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] encodeHexString(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            // Character.digit returns -1 for a character that is not hex, which is caught below.
            // An empty string gives an empty array.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex string: " + hex);
            // For "8C", high 8 and low 12 give 0x8C, stored as the byte -116.
            ba[i] = (byte) ((high << 4) | low);
        }
        return ba;
    }

    /**
     * Big-endian unsigned value of length bytes from offset.
     */
    public static long ba2integer(byte[] ba, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++)
            value = (value << 8) | (ba[i] & 0xFF);
        return value;
    }

    /**
     * The two low bytes of value, high byte first.
     */
    public static byte[] integer2ba(int value) {
        // Bits above 16 are dropped: 300 gives {0x01, 0x2C}, and 0x12345 gives {0x23, 0x45}.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static boolean compareArrays(byte[] a, byte[] b) {
        // True when both are null, or when both hold the same bytes in the same order.
        return Arrays.equals(a, b);
    }
}
