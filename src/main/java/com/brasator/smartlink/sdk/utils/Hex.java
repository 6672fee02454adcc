/*
 * Converts bytes to uppercase hex, optionally dash-grouped, and parses hex text back to bytes.
 */
package com.brasator.smartlink.sdk.utils;

import java.io.ByteArrayOutputStream;

public class Hex {
    private static final char[] DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String encodeHex(byte[] data) {
        return encodeHex(data, 0);
    }

    public static String encodeHex(byte[] data, int len) {
        int l = data.length;
        // 每len个字节之间插入一个'-'
        char[] out = new char[(l << 1) + ((len > 0 && l > 0) ? (l - 1) / len : 0)];
        int i, j;
        for (i = 0, j = 0; i < l; i++) {
            if (len > 0 && i % len == 0 && j > 0)
                out[j++] = '-';
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    public static byte[] decodeHex (String hex ) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads two characters per byte, so odd-length input throws on the last pair.
        for ( int i = 0; i < hex.length(); i += 2 ) {
            baos.write( Integer.parseInt( hex.substring( i, i + 2 ), 16 ) );
        }
        return baos.toByteArray();
    }

}
