/*
 * Gathers static conversions among strings, numbers and byte arrays. These cover numeric parsing
 * that rejects overflow, packing and unpacking of one to four bytes in either byte order, Euler
 * angles unpacked from 12-bit fields, string truncation, and PNG encoding of an Android Bitmap.
 * parseUnsignedInt hands short inputs to this class's own parseInt and longer ones to
 * Long.parseLong.
 */
package com.brasator.smartlink.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

public class TypeUtil {

    /**
     * String 转 long
     * @param value (String)
     * @return (long)
     */
    public static long string2Long(String value) {
        return Long.parseLong(value);
    }

    /**
     * String 转成 int
     * @param value (String)
     * @return (int)
     */
    public static int string2Int(String value) {
        return Integer.parseInt(value);
    }

    /**
     * String 转成 float
     * @param value (String)
     * @return (float)
     */
    public static float string2Float(String value) {
        return Float.parseFloat(value);
    }

    /**
     * 整型的性别 转成字符串性别
     * @param sex (int)
     * @return (String)
     */
    public static String int2Sex(int sex) {
        return (sex == 2) ? "" : "";
    }

    /**
     * 字符串性别 转成 Int 型数据
     * @param sex (String)
     * @return (int)
     */
    public static int sex2Int(String sex) {
        // A null sex throws NullPointerException; the first matching literal gives 1, the second
        // 2, anything else 0.
        if(sex.equalsIgnoreCase(""))
            return 1;
        else if (sex.equalsIgnoreCase(""))
            return 2;
        else
            return 0;
    }

    /**
     * 字节数组转成int型
     * @param b
     * @return
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        // 由低位到高位
        for (int i = 0; i < b.length; i++) {
            // Little-endian: {0x34, 0x12} gives 0x1234 = 4660; an empty array gives 0, and from
            // the fifth byte on the shift count wraps modulo 32.
            int shift = i * 8;
            // The mask stops sign extension, so byte -1 adds 255.
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * 根据字节组返回欧拉角
     * @param eulerBuf
     * @return
     */
    public static short[] getEuler(byte eulerBuf[]) {
        short[] euler = new short[3];
        euler[0] = eulerBuf[0];

        // Byte 1 and the high nibble of byte 2 form a 12-bit field: 0x12, 0x34 gives 0x1230 / 16 =
        // 0x123. Because the short is signed, a set top bit gives a negative angle, e.g. 0xFFF0 /
        // 16 = -1.
        short temp1 = (short) ((eulerBuf[1] & 0xff) << 8);
        short temp11 = (short) (eulerBuf[2] & 0xff);

        temp1 = (short) (temp1 | temp11);
        temp1 = (short) (temp1 & ~0x0f);
        euler[1] = temp1;
        euler[1] = (short) (euler[1] / 16);

        // The low nibble of byte 2 and byte 3 form the third field: 0x34, 0x56 gives 0x4560 / 16 =
        // 0x456, signed the same way.
        short temp2 = (short) ((eulerBuf[2] & 0x0f) << 12);
        short temp22 = (short) ((eulerBuf[3] & 0xff) << 4);

        temp2 = (short) (temp2 | temp22);
        temp2 = (short) (temp2 & ~0x0f);
        euler[2] = temp2;
        euler[2] = (short) (euler[2] / 16);
        return euler;
    }

    /**
     * 判断该数字是否为质数
     * @param number
     * @return
     */
    public boolean isPrimeNumber(int number) {
        // 2是质数
        if (number == 2)
            return true;
        // 如果偶数或小于2返回false
        if (number < 2 || number % 2 == 0)
            return false;
        // 只需判断到平方根为止的奇数约数
        for (int i = 3; i <= Math.sqrt(number); i = i + 2) {
            // For 25 the loop tests 3, then 5, and returns false here.
            if (number % i == 0)
                return false;
        }
        return true;
    }

    /**
     * 字节数组转换成long
     * @param bytes
     * @param offset
     * @return
     */
    public static long convert4BytesToLong(byte[] bytes, int offset) {
        // Big-endian, reading offset to offset + 3; the long mask drops sign extension, so FF FF
        // FF FF gives 4294967295 rather than -1.
        int b3 = bytes[offset] & 255;
        b3 <<= 24;
        int b2 = bytes[offset + 1] & 255;
        b2 <<= 16;
        int b1 = bytes[offset + 2] & 255;
        b1 <<= 8;
        return (b3 | b2 | b1 | (bytes[offset + 3] & 255)) & 0xFFFFFFFFL;
    }

    /**
     * 返回空数组
     */
    public static byte[] getL3SBOfInt(int value) {
        byte[] finalByte ={};
        return finalByte;
    }

    /**
     * 3个字节转换成int（低位在前）
     */
    public static int set3bytesToInt(byte[] value, int start) {
        // Little-endian from start: 01 02 03 gives 0x030201 = 197121, always within 0 to 16777215.
        int hs = value[start + 1] & 0xff;
        int lls = value[start + 2] & 0xff;
        int lsb = value[start] & 0xff;
        return (lls << 16) | (hs << 8) | lsb;
    }

    /**
     * 获取int类型的低2个字节（高位在前）
     */
    public static byte[] get2ByteOfInt(int value) {
        byte[] finalByte = new byte[2];
        // Keeps only the low 16 bits, high byte first: 0x12345 gives {0x23, 0x45}.
        finalByte[0] = (byte)((value >> 8) & 0xff);
        finalByte[1] = (byte)(value & 0xff);
        return finalByte;
    }

    /**
     * 把byte转称String
     */
    public static String convertByteToString(byte b) {
        // Signed decimal text, so (byte) 0xFF gives "-1".
        return Byte.toString(b);
    }

    public static String getCutOffStr(String source, int size) {
        String mRegex = "";
        int mSize = size;
        // A source that wholly matches mRegex gets half the limit; longer text is cut to the limit
        // plus "..", so "abcdefgh" with limit 5 becomes "abcde..", and a negative size makes
        // substring throw.
        if (Pattern.compile(mRegex).matcher(source).matches()) {
            mSize = size / 2;
        }
        if (source.length() > mSize) {
            return source.substring(0, mSize) + "..";
        } else {
            return source;
        }
    }

    private static byte toByte(char c) {
        // Maps an uppercase hex digit to its value; lowercase or other characters give -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 将字符串按指定进制转成uint32_t,
     */
    public static int parseUnsignedInt(String s, int radix)
            throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        int len = s.length();
        if (len <= 0) {
            throw new NumberFormatException(s);
        }

        char firstChar = s.charAt(0);
        if (firstChar == '-') {
            throw new NumberFormatException(String.format("Illegal leading " +
                    "minus sign on unsigned string %s.", s));
        } else {
            // Such lengths cannot exceed int range in decimal or in any radix up to 36 (36^5 is
            // about 60 million), so parseInt handles them directly.
            if (len <= 5 ||
                    (radix == 10 && len <= 9) /* Integer.MAX_VALUE在10进制下的长度为10*/) {
                return parseInt(s, radix);
            } else {
                // Longer input is parsed as a long and accepted only if its upper 32 bits are
                // zero; the cast then reinterprets, so "4294967295" returns -1.
                long ell = Long.parseLong(s, radix);
                if ((ell & 0xffffffff00000000L) == 0) {
                    return (int) ell;
                } else {
                    throw new NumberFormatException(String.format("String value %s exceeds " +
                            "range of unsigned int.", s));
                }
            }
        }
    }

    public static int parseInt(String s, int radix)
            throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("s == null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException("radix " + radix +
                    " less than Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException("radix " + radix +
                    " greater than Character.MAX_RADIX");
        }

        int result = 0;
        boolean negative = false;
        int i = 0, len = s.length();
        // Digits are accumulated as a negative number bounded by limit, so "-2147483648" parses
        // even though 2147483648 has no positive int form.
        int limit = -Integer.MAX_VALUE;
        int multmin;
        int digit;

        if (len > 0) {
            char firstChar = s.charAt(0);
            if (firstChar < '0') { // Possible leading sign
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else if (firstChar != '+') {
                    throw new NumberFormatException(s);
                }

                if (len == 1) { // Cannot have lone "+" or "-"
                    throw new NumberFormatException(s);
                }
                i++;
            }
            multmin = limit / radix;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(s.charAt(i++), radix);
                if (digit < 0) {
                    throw new NumberFormatException(s);
                }
                // Checking multmin before multiplying and limit + digit before subtracting catches
                // overflow before it happens: "2147483648" reaches -2147483640 after the multiply,
                // which is below -2147483647 + 8, so it throws.
                if (result < multmin) {
                    throw new NumberFormatException(s);
                }
                result *= radix;
                if (result < limit + digit) {
                    throw new NumberFormatException(s);
                }
                result -= digit;
            }
        } else {
            throw new NumberFormatException(s);
        }
        // For positive input the negation cannot overflow, since result stays at or above
        // -Integer.MAX_VALUE.
        return negative ? result : -result;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling after compress leaves the caller's bitmap unusable, so pass true only when it
        // is no longer needed.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /*
     * 任意2个byte转换em int值
     * */
    public static int convert2BytesToInt(byte arg0,byte arg1)
    {
        // Shift binds before & and |, so only arg1 is masked and arg0's sign carries: 0x80, 0x00
        // gives -32768.
        return arg0 << 8 | arg1 & 0xff;
    }
    /*
     * 任意3个byte转换em int值
     * */
    public static int convert3BytesToInt (byte arg0,byte arg1,byte arg2){
        // arg0 keeps its sign: 0xFF, 0x00, 0x01 gives -65535.
        return arg0 << 16 | arg1 << 8 & 0xff00 |arg2 & 0xff;
    }
    /**
     *任意1个byte 转换em int值
     * */
    public static int convertOneBytesToInt1(byte src){
        return src & 0xFF;
    }
    /**
     *任意2个byte 转换int值
     * @param start 高位字节
     * */
    public static int convertTwoBytesToInt1(byte src, byte start){
        // start is the high byte and keeps its sign: src 0x01 with start 0x02 gives 513, and with
        // start 0xFF gives -255.
        return (src & 0xFF) | ((int) start << 8);
    }

    /**
     * Byte 1 of value; bits above 15 are dropped.
     */
    public static byte getHSBOfInt(int value) {
        return (byte)((value >> 8) & 0xFF);
    }
    public static byte getLSBOfInt(int value) {
        return (byte)(value & 0xFF);
    }

    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
}
