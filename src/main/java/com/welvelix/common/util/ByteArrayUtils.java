/*
 * Static helpers for byte arrays: comparison, all-zero and all-one checks, a repeating-key XOR,
 * hex encoding and decoding, and UTF-8 text conversion. Each method stands alone, except that
 * hexToByte decodes each digit through hexCharToByte and logs the bad input before rethrowing.
 */
package com.welvelix.common.util;

import com.welvelix.common.ThLog;

import java.nio.charset.Charset;

/**
 * 一些关于byte数组的辅助方法。
 */
public class ByteArrayUtils {

    private static final ThLog gDebug = ThLog.createCommonLogger(
            ThLog.getDecryptedLogTag("25161B011E150406163A10360B05")
    );

    /**
     * 判断两个字节数据是否相等。
     *
     * @param ba1 字节数组1
     * @param ba2 字节数组2
     * @return 是否相等
     */
    @Deprecated
    public static boolean isByteArrayEqual(byte[] ba1, byte[] ba2) {
        return equals(ba1, ba2);
    }

    /**
     * 判断两个字节数据是否相等。
     *
     * @param ba1 字节数组1
     * @param ba2 字节数组2
     * @return 是否相等
     */
    public static boolean equals(byte[] ba1, byte[] ba2) {
        // Null or zero-length input on either side yields false, so two empty arrays are not
        // reported equal.
        if (ba1 == null
                || ba2 == null
                || ba1.length <= 0
                || ba2.length <= 0) {
            return false;
        }

        if (ba1.length != ba2.length) {
            return false;
        } else {
            for (int i = 0; i < ba1.length; i++) {
                if (ba1[i] != ba2[i]) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * 判断字节数组中的所有字节是否都是0
     *
     * @param byteArr byte数组
     * @return 是否全0
     */
    public static boolean isAllZero(byte[] byteArr) {
        // True needs at least one byte, all of them 0x00; null or empty input gives false.
        if (byteArr == null
                || byteArr.length <= 0) {
            return false;
        }

        for (byte b : byteArr) {
            if (b != 0x00) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断字节数组中的所有字节是否都是1
     *
     * @param byteArr byte数组
     * @return 是否全1
     */
    public static boolean isAllOne(byte[] byteArr) {
        if (byteArr == null
                || byteArr.length <= 0) {
            return false;
        }

        // Each byte must hold the value 1, not 0xFF: {1, 1} gives true, {-1} gives false.
        for (byte b : byteArr) {
            if (b != 0x01) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对原始数据加密前所获得的一种低等级的加密算法XOR。原始数据和私钥以字节为单位XOR运算。对于原始数据中每一个字节D0-Dn与私钥的Ki与Kj的第k位
     * 做异或运算Dk(Dn为8个bit中的一位)。
     * <p/>
     * 此方法的加密解密参数反得来到的结果一样。
     *
     * @param source 原始码
     * @param key    秘钥
     * @return 结果
     */
    public static byte[] xor(byte[] source, byte[] key) {
        byte[] result = new byte[source.length];
        // The key repeats: a 5-byte source with a 2-byte key uses key indexes 0, 1, 0, 1, 0, and
        // applying the same key again restores the source. An empty key throws ArithmeticException
        // from i % 0.
        for (int i = 0; i < source.length; i++) {
            result[i] = (byte) (source[i] ^ key[i % key.length]);
        }
        return result;
    }

    private static byte hexCharToByte(char c) {
        int x;

        // Accepts 0-9, a-f and A-F, giving 0 to 15; any other char throws NumberFormatException.
        if (c >= '0' && c <= '9') {
            x = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            x = c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            x = c - 'A' + 10;
        } else {
            throw new NumberFormatException("Wrong hex number: " + c);
        }
        return (byte) x;
    }

    public static byte[] hexToByte(String str) {
        // Two chars form one byte and an odd last char is ignored: "1aF" gives one byte, (1 << 4)
        // | 10 = 0x1A.
        int resLen = str.length() / 2;
        byte[] res = new byte[resLen];
        int i = 0;
        while (i < resLen) {
            char c1 = str.charAt(i * 2);
            char c2 = str.charAt(i * 2 + 1);
            try {
                res[i] = (byte) ((hexCharToByte(c1) << 4) | hexCharToByte(c2));
            } catch (Exception e) {
                gDebug.w("hexToByte str:" + str);
                throw e;
            }
            i++;
        }

        return res;
    }

    private static final String HEX = "0123456789ABCDEF";

    public static String byteToHex(byte[] b) {
        if (b == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte aB : b) {
            // The & 0x0F removes the sign bits that >> copies into negative bytes: for -1 (0xFF),
            // -1 >> 4 is still -1 and & 0x0F gives 15, so the output is "FF", always uppercase.
            sb.append(HEX.charAt((aB >> 4) & 0x0F));
            sb.append(HEX.charAt(aB & 0x0F));
        }
        return sb.toString();
    }

    /**
     * 把字符串转化为byte数组
     */
    public static byte[] stringToByte(String str) {
        if (str == null) {
            return null;
        }

        // Both conversions use UTF-8, so text round-trips; null maps to null.
        return str.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * 把byte转化为字符串
     */
    public static String byteToString(byte[] bs) {
        if (bs == null) {
            return null;
        }
        return new String(bs, Charset.forName("UTF-8"));
    }

}
