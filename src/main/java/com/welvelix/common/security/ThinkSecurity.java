/*
 * Provides DES encryption and decryption of strings and byte arrays under a string key, plus
 * SHA-1, MD5 and HMAC-SHA1 digests of strings, byte arrays and files. Each DES method derives its
 * key through getKey and builds a fresh Cipher per call, and string ciphertext travels as hex
 * through ByteArrayUtils. Caught failures are logged and returned as null, so callers must
 * null-check. The exception is calculateMD5, which wraps read errors in a RuntimeException.
 */
package com.welvelix.common.security;

import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.ByteArrayUtils;
import com.welvelix.common.util.IOUtils;
import com.welvelix.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密相关
 */
public class ThinkSecurity {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("3307060A343413041A1D0D2B1E"));
    
    /**
     * 静态字符串密钥
     */
    private final static String STATIC_STR_KEY = new String(ByteArrayUtils.hexToByte("676F6F645F6776"));

    /**
     * 密钥转换
     */
    private static Key getKey(String strKey) {
        // A null key gives null, which every DES method passes on as a null result.
        if (strKey == null) {
            return null;
        }
        try {
            Key key;
            DESKeySpec ds;
            String newKey;
            // Pads with '0' or truncates to exactly 16 characters, so "abc" becomes
            // "abc0000000000000". DESKeySpec then uses only the first 8 bytes of the
            // default-charset encoding, here "abc00000". Any keys agreeing in those 8 bytes
            // therefore act the same.
            if (strKey.length() < 16) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 16 - strKey.length(); i++) {
                    sb.append("0");
                }
                newKey = strKey + sb.toString();
            } else {
                newKey = strKey.substring(0, 16);
            }
            ds = new DESKeySpec(newKey.getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            key = skf.generateSecret(ds);
            return key;
        } catch (Exception e) {
            // An invalid key spec or an unavailable DES factory yields null instead of throwing.
            return null;
        }
    }

    /**
     * 加密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static String encrypt(String strKey, String src) {
        Key key = getKey(strKey);
        if (key == null) {
            return null;
        }
        try {
            // 得到Cipher对象来实现对源数据的DES加密
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Plaintext is encoded as UTF-8 and the output as hex, matching decrypt, which
            // hex-decodes and reads UTF-8. "DES" names no mode or padding, so both sides rely on
            // the provider's defaults being the same.
            byte[] buf = cipher.doFinal(src.getBytes("UTF8"));
            return ByteArrayUtils.byteToHex(buf);
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 使用固定值密钥加密
     */
    public static String encryptWithDefaultKey(String src) {
        // Pairs with decryptWithDefaultKey, which uses the same fixed STATIC_STR_KEY.
        return encrypt(STATIC_STR_KEY, src);
    }

    /**
     * 加密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static byte[] encryptBytes(String strKey, byte[] buffer) {
        Key key = getKey(strKey);
        if (key == null) {
            return null;
        }
        try {
            // 获取Cipher对象，实现完成加密或解密工作类
            Cipher cipher = Cipher.getInstance("DES");

            // 根据密钥，对Cipher对象进行初始化，ENCRYPT_MODE表示加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Takes raw bytes and returns raw bytes; decryptBytes with the same key reverses it.
            return cipher.doFinal(buffer);
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 加密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static byte[] encryptToBytes(String strKey, String src) {
        Key key = getKey(strKey);
        if (key == null) {
            return null;
        }
        try {
            // 获取Cipher对象，实现完成加密或解密工作类
            Cipher cipher = Cipher.getInstance("DES");
            // 根据密钥，对Cipher对象进行初始化，ENCRYPT_MODE表示加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Same as encrypt but returns raw ciphertext without hex, which decryptFromByte turns
            // back into the string.
            return cipher.doFinal(src.getBytes("UTF8"));
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static String decrypt(String strKey, String src) {
        byte[] buf = null;
        try {
            Key key = getKey(strKey);
            if (key == null) {
                return null;
            }
            // 得到Cipher对象来实现对源数据的DES解密
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // src must be hex text as produced by encrypt. Malformed input or a wrong key can fail
            // in doFinal, which is logged and returns null.
            buf = cipher.doFinal(ByteArrayUtils.hexToByte(src));
            return new String(buf, "UTF8");
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static byte[] decryptBytes(String strKey, byte[] bytes) {
        try {
            Key key = getKey(strKey);
            if (key == null) {
                return null;
            }
            // 得到Cipher对象来实现对源数据的DES解密
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解密
     *
     * @param strKey 密钥，存在的话只取前16位（不足补0）
     */
    public static String decryptFromByte(String strKey, byte[] buf) {
        try {
            Key key = getKey(strKey);
            if (key == null) {
                return null;
            }
            // 得到Cipher对象来实现对源数据的DES解密
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedBytes = cipher.doFinal(buf);
            // Decodes as UTF-8, matching encryptToBytes.
            return new String(decryptedBytes, "UTF8");
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 对字符串使用SHA1方法进行一次hash
     */
    public static String sha1(String password) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Digests length() bytes of the default-charset encoding. For ASCII text, such as
            // LegalityChecker's decimal strings, that covers every byte.
            md.update(password.getBytes(), 0, password.length());
            byte[] sha1hash = md.digest();
            result = ByteArrayUtils.byteToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * 对字节数组使用SHA1方法进行一次hash
     */
    public static byte[] sha1(byte[] src) {
        byte[] result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(src, 0, src.length);
            result = md.digest();
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * 对字节数组使用SHA1方法进行一次hash，返回HEX表示
     */
    public static String sha1String(byte[] src) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(src, 0, src.length);
            byte[] sha1hash = md.digest();
            result = ByteArrayUtils.byteToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * 对字节数组使用MD5方法进行一次hash
     */
    public static byte[] md5(byte[] src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src, 0, src.length);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
            return null;
        }
    }

    /**
     * 对字节数组使用MD5方法进行一次hash，返回HEX表示
     */
    public static String md5String(byte[] src) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src, 0, src.length);
            byte[] md5hash = md.digest();
            result = ByteArrayUtils.byteToHex(md5hash);
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * 对字符串使用MD5方法进行一次hash，返回HEX表示
     */
    @SuppressWarnings("unused")
    public static String md5String(String src) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src.getBytes());
            byte[] md5hash = md.digest();
            result = ByteArrayUtils.byteToHex(md5hash);
        } catch (NoSuchAlgorithmException e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * Reads in 1024-byte chunks until read() returns -1 and skips zero-length reads. Any failure,
     * including a missing file, is logged and gives null. The stream goes to IOUtils.closeQuietly
     * in finally, still null if opening failed.
     */
    public static String md5(File file) {
        String md5String = null;

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

            byte[] bytes = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(bytes);
                if (numRead > 0) {
                    digest.update(bytes, 0, numRead);
                }
            }
            byte[] md5 = digest.digest();
            md5String = ByteArrayUtils.byteToHex(md5);
        } catch (Exception e) {
            gDebug.e(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return md5String;
    }

    /**
     * 以hmac-sha1方式对字符串进行hash，返回HEX表示
     */
    public static String hmacSha1(String value, String key) {
        String result = null;
        SecretKeySpec signingKey;
        try {
            // Both key and value are encoded with the platform default charset.
            signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(value.getBytes());
            result = ByteArrayUtils.byteToHex(rawHmac);
        } catch (Exception e) {
            gDebug.e(e);
        }
        return result;
    }

    /**
     * Compares case-insensitively, so upper- or lower-case hex both match. An empty expected
     * value, a null file or an unopenable file gives false. A read error after opening still
     * escapes from calculateMD5 as a RuntimeException.
     */
    public static boolean checkMD5(String updateMd5, File updateFile) {
        if (TextUtils.isEmpty(updateMd5) || updateFile == null) {
            gDebug.e("MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);

        if (calculatedDigest == null) {
            gDebug.e("calculatedDigest null");
            return false;
        }
        return calculatedDigest.equalsIgnoreCase(updateMd5);
    }

    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            gDebug.e("Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            gDebug.e("Exception while getting FileInputStream", e);
            // A missing file returns null, which checkMD5 reports as failure.
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // The loop ends on a read of 0 as well as -1.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zero digits, so the hex is left-padded to 32 characters. A
            // digest starting with byte 0x0a prints 31 characters, and one '0' is put back in
            // front.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it masks each default-charset byte with the
     * character count mod 128, takes MD5 of the masked bytes, then SHA-1 of that digest, and
     * hex-encodes the result with StringUtils.bytes2Hex.
     */
    public static String thinkHash(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        byte[] bytes = str.getBytes();
        byte[] hashedBytes = new byte[bytes.length];
        // For "abc" the mask is 3, so 'a' (0x61) becomes 0x62; a 130-character string uses mask 2.
        byte key = (byte) (str.length() % 128);
        for (int i = 0; i < bytes.length; i++) {
            // The compound assignment also changes bytes, but that is a local copy from getBytes,
            // so only hashedBytes is used.
            hashedBytes[i] = bytes[i] ^= key;
        }

        return StringUtils.bytes2Hex(ThinkSecurity.sha1(ThinkSecurity.md5(hashedBytes)));
    }

    /**
     * 使用固定的密钥解密
     */
    public static String decryptWithDefaultKey(String strPassword) {
        // strPassword must be hex produced by encryptWithDefaultKey.
        return decrypt(STATIC_STR_KEY, strPassword);
    }
}
