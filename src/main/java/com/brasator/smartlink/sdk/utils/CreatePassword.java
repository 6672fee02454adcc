/*
 * Turns a product key, a secret of at least eight digits and a size into an eight-digit string.
 * Encryption seeds eight slots from the number in the key's first two characters and from size. It
 * then runs four passes, all reading the shared static tables: per-slot addition, table
 * substitution, mixing in the secret's digits, and cross-mixing in which each slot alters every
 * other.
 */
package com.brasator.smartlink.sdk.utils;

public class CreatePassword {
    private static char[] ciphertext = new char[]{};
    private static char[] ciphertextAdd = new char[]{};
    private static char[] ciphertextOrx = new char[]{};
    /**
     * Read at i * 80 + value * 8 + j, that is eight blocks of ten values by eight positions, so
     * indexing reaches up to 639.
     */
    private static char[] variationFactor = new char[]{};

    public static String Encryption(String product_key,String secret,int size) {
        int i;
        StringBuffer sb = new StringBuffer();
        char[] encryptedString = "00000000".toCharArray();
        //改编因子
        char Y0 = (char) ((CreatePassword.getDataTime(product_key,"") / 6) % 10);
        char Y1 = (char) ((CreatePassword.getDataTime(product_key,"") - 18) % 10);
        char Y2 = (char) (CreatePassword.getDataTime(product_key,"") % 10);
        char Y3 = (char) (CreatePassword.getDataTime(product_key,"") % 10);
        char Y4 = (char) ((CreatePassword.getDataTime(product_key,"") / 10) << 1);
        char Y5 = (char) (CreatePassword.getDataTime(product_key,"") % 10);
        char Y6 = (char) ((CreatePassword.getDataTime(product_key,"") / 10) << 2 | (CreatePassword.getDataTime(product_key,"") / 10));
        char Y7 = (char) size;
        encryptedString[0] = Y0;
        encryptedString[1] = Y1;
        encryptedString[2] = Y2;
        encryptedString[3] = Y3;
        encryptedString[4] = Y4;
        encryptedString[5] = Y5;
        encryptedString[6] = Y6;
        encryptedString[7] = Y7;

        //1、加改编因子
        for (i = 0; i < 8; i++) {
            // The modulo keeps each slot in 0–9 so it can index ciphertext; values such as Y6 = 20
            // or a large size wrap here.
            encryptedString[i] = (char) ((char) (encryptedString[i] + CreatePassword.ciphertextAdd[i]) % 10);
        }
        //2、据秘钥表处理
        for (i = 0; i < 8; i++) {
            encryptedString[i] = CreatePassword.ciphertext[encryptedString[i]];
        }
        //3、密文与安全码相加、异或
        for (i = 0; i < 8; i++)
            encryptedString[i] = (char) ((char) (encryptedString[i] + Integer.parseInt(secret.substring(i, i + 1))) % 10);
        // The loop above needs secret to hold at least eight decimal digits; XOR with a mask cut
        // to three bits keeps a slot below 8 within 0–7.
        for (i = 0; i < 8; i++) {
            if (encryptedString[i] < 8) {
                encryptedString[i] = (char) (encryptedString[i] ^ CreatePassword.ciphertextOrx[i] & 7);
            }
        }
        //4、编码加密处理
        for (i = 0; i < 8; i++) {
            // Slots are rewritten while later values of i still read them, so the update order
            // matters; odd positions add modulo 10, even ones XOR when below 8.
            for (int j = 0; j < 8; j++) {
                if (i != j) {
                    if (j % 2 == 1) {
                        encryptedString[j] = (char) ((char) (encryptedString[j] + CreatePassword.variationFactor[i * 80 + encryptedString[i] * 8 + j]) % 10);

                    } else if (encryptedString[j] < 8) {
                        encryptedString[j] = (char) (encryptedString[j] ^ CreatePassword.variationFactor[i * 80 + encryptedString[i] * 8 + j] & 7);
                    }
                }

            }
        }

        for (i = 0; i < 8; i++) {
            sb.append((int) (encryptedString[i]));
        }
        return sb.toString();
    }

    //按位置截取日期字符串中的两位数字
    public static int getDataTime(String dataTime, String str) {
        // An empty str parses characters 0–1; any other value falls through to characters 8–9.
        if ("".equals(str)) {
            return Integer.parseInt(dataTime.substring(0, 2));
        } else if ("".equals(str)) {
            return Integer.parseInt(dataTime.substring(2, 4));
        } else if ("".equals(str)) {
            return Integer.parseInt(dataTime.substring(4, 6));
        } else if ("".equals(str)) {
            return Integer.parseInt(dataTime.substring(6, 8));
        } else {
            return Integer.parseInt(dataTime.substring(8, 10));
        }
    }

    public static void main(String[] args){
        String secret="";
        String product_key="";
        System.out.println(Encryption(product_key,secret,0));
    }

}
