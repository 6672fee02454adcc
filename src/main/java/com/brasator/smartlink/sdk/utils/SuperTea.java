/*
 * Runs mixing rounds that follow the XXTEA structure, in place over an int array with a four-word
 * key. A positive n encodes the first n words and a negative n decodes the first -n. Either way
 * the first two words are then returned as eight little-endian bytes. convert reinterprets an
 * int's decimal digits as hex.
 */
package com.brasator.smartlink.sdk.utils;

public class SuperTea {
    //到数字的转换
    public static int convert(int nb){
        // For example, 10 gives 16 and 255 gives 597.
        return Integer.valueOf(String.valueOf(nb), 16);
    }
    //加密解密
    public static byte[] btea(int[] v, int n, int[] k) {
        long sum = 0, DELTA = 0x9e3779b9;
        long e;
        int z, y, p, q;
        if (n > 1) {              /* Coding Part */
            // The round count shrinks as n grows; n = 2 gives 32 rounds.
            q = 6 + 52 / n;
            z = v[n - 1];
            do {
                sum += DELTA;
                // e comes from bits 2–3 of sum and is combined with p & 3 to pick a key word, so k
                // needs four entries.
                e = (sum >>> 2) & 3;
                for (p = 0; p < n - 1; p++) {
                    y = v[p + 1];
                    z = (int) (v[p] + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ k[(int) (p & 3 ^ e)])));
                    v[p] = z;
                }
                y = v[0];
                z = (int) (v[n - 1] + ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ k[(int) (p & 3 ^ e)])));
                v[n - 1] = z;
            } while (--q > 0);
        } else {        /* Decoding Part */
            n = -n;
            q = 6 + 52 / n;
            // Decoding starts sum at its final encoding value and steps it down, undoing the
            // rounds in reverse.
            sum = q * DELTA;
            y = v[0];
            do {
                e = (sum >>> 2) & 3;
                for (p = n - 1; p > 0; p--) {
                    z = v[p - 1];
                    y = (int) (v[p] - ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (k[(int) (p & 3 ^ e)] ^ z)));
                    v[p] = y;
                }
                z = v[n - 1];
                y = (int) (v[0] - ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ k[(int) (p & 3 ^ e)])));
                v[0] = y;

                sum -= DELTA;
            } while (--q > 0);
        }

        byte[] bytes = new byte[8];
        // Needs at least two words in v; v[0] = 0x01020304 yields bytes 04 03 02 01.
        bytes[3] = (byte) (v[0] >> 24 & 0xff);
        bytes[2] = (byte) (v[0] >> 16 & 0xff);
        bytes[1] = (byte) (v[0] >> 8 & 0xff);
        bytes[0] = (byte) (v[0] & 0xff);

        bytes[7] = (byte) (v[1] >> 24 & 0xff);
        bytes[6] = (byte) (v[1] >> 16 & 0xff);
        bytes[5] = (byte) (v[1] >> 8 & 0xff);
        bytes[4] = (byte) (v[1] & 0xff);
        return bytes;
    }

}
