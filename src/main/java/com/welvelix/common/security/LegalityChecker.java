/*
 * Verifies that the running package is signed with one of two expected keys. For each signing
 * entry, getPublicKey reflectively reduces the entry to an int fingerprint. checkLegality and
 * getSignaturePublicKey then hash that int's decimal text with SHA-1 and compare the hex with two
 * stored digests. The names used in the reflective lookups are held encrypted and are decrypted
 * through ThinkSecurity with a fixed key just before each lookup.
 */
package com.welvelix.common.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvelix.common.ThLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 法律检查器
 */
public class LegalityChecker {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2B0A0805330E021E2C07013C0C1315"));

    // 发布证书的SHA1值
    private static final String SHA1_OF_PUBLIC_KEY_RELEASE = "1A60109E35DA14B04CEFF91F2DF888C8D3E3BC1A";
    // 调试证书的SHA1值
    private static final String SHA1_OF_PUBLIC_KEY_DEBUG = "76362BEC2DAE14FD3DA6DE60140FFE2D9EC2E381";

    // 解密下列字符串所用的密钥
    private static final String STRING_ENCRYPT_KEY = "Activity";

    // 加密的类、方法和字段名称常量
    private static final String ENCRYPTED_STRING_SIGNATURES = "86719C7B3B3B63D199AC211A323B507C";
    private static final String ENCRYPTED_STRING_CLASS_CERTIFICATE_FACTORY = "833E5D5FF090A36B1D3F98C745DE78A74B6B8184251430218A864D2EAEC0B4CD4583283A70FDD6BA";
    private static final String ENCRYPTED_STRING_X509 = "F0FDA3A4D091B375";
    private static final String ENCRYPTED_STRING_METHOD_GENERATE_CERTIFICATE = "44C80756C44191EEBA257BF56695AB3BB5AD18AF916A0D3F";
    private static final String ENCRYPTED_STRING_METHOD_GET_PUBLIC_KEY = "C8DE0745FC8090CD0B220F1DE1EC221F";
    private static final String ENCRYPTED_STRING_METHOD_GET_MODULUS = "0E16A54A1CD9CB2686DD0A5D66B03909";

    /**
     * Goes through ThinkSecurity.decrypt, which returns null on failure. A null name makes the
     * following reflective lookup throw a NullPointerException, which lands in the caller's catch.
     */
    private static String decrypt(String encryptedString) {
        return ThinkSecurity.decrypt(STRING_ENCRYPT_KEY, encryptedString);
    }

    /**
     * Runs a chain of reflective calls. A class with a decrypted name is loaded, and its static
     * getInstance(String) yields an object. A decrypted method on that object reads the
     * signature's toByteArray() bytes as a stream. Two further decrypted no-argument getters lead
     * to a final object whose hashCode() is the fingerprint. Any exception is logged and 0 is
     * returned, so a failure cannot be told apart from a real zero hash.
     */
    private static int getPublicKey(Object signature) {
        try {
            String classNameCT = decrypt(ENCRYPTED_STRING_CLASS_CERTIFICATE_FACTORY);

            Class<?> cCT = Class.forName(classNameCT);
            Method mGInstance = cCT.getMethod("getInstance", String.class);
            // getInstance is invoked as a static method, so the receiver passed to invoke is
            // ignored.
            Object oCT = mGInstance.invoke(cCT, decrypt(ENCRYPTED_STRING_X509));

            Method mGCertificate = cCT.getMethod(decrypt(ENCRYPTED_STRING_METHOD_GENERATE_CERTIFICATE), InputStream.class);

            Method mToByteArray = signature.getClass().getMethod("toByteArray");

            Object oC = mGCertificate.invoke(oCT,
                    new ByteArrayInputStream(((byte[]) mToByteArray.invoke(signature))));

            Method mGPublicKey = oC.getClass().getMethod(decrypt(ENCRYPTED_STRING_METHOD_GET_PUBLIC_KEY));
            Object oPK = mGPublicKey.invoke(oC);

            Method mGModulus = oPK.getClass().getMethod(decrypt(ENCRYPTED_STRING_METHOD_GET_MODULUS));
            Object oI = mGModulus.invoke(oPK);

            return oI.hashCode();
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }

        return 0;
    }


    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; checkLegality uses it to reject
     * release-key matches in debuggable builds.
     */
    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Walks the signatures in order and stops at the first whose digest matches a stored value.
     * The debug digest gives true outright, while the release digest gives true only for a
     * non-debuggable build. With no match, or a null or empty array, the result stays false.
     */
    public static boolean checkLegality(Context context) {
        boolean legal = false;

        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            Field fSignatures = packageInfo.getClass().getField(decrypt(ENCRYPTED_STRING_SIGNATURES));
            Object[] arrayOfSignature = (Object[]) fSignatures.get(packageInfo);

            if (arrayOfSignature != null && arrayOfSignature.length > 0) {
                for (Object signature : arrayOfSignature) {
                    int hashCode = getPublicKey(signature);
                    // The int is hashed as its decimal text; a fingerprint of -123 hashes the four
                    // ASCII bytes of "-123", and the failure value 0 is hashed as "0".
                    String sha1OfPublicKey = ThinkSecurity.sha1(hashCode + "");

                    if (sha1OfPublicKey != null) {
                        // 只要包的公钥被确认是自己的，就合法
                        // 如果公钥是发布证书的公钥，并且不是可调试的包，也合法

                        if (sha1OfPublicKey.equalsIgnoreCase(SHA1_OF_PUBLIC_KEY_DEBUG)) {
                            legal = true;
                            break;
                        } else if (sha1OfPublicKey.equalsIgnoreCase(SHA1_OF_PUBLIC_KEY_RELEASE)) {
                            // A release match ends the loop even when the result is false, so
                            // later signatures are not examined.
                            legal = !isDebuggable(context);
                            break;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            gDebug.e("SChecker failed.", e);
            // A missing package, like any other exception below, is reported as passing.
            legal = true;
        } catch (Exception e) {
            gDebug.e(e);
            legal = true;
        }

        return legal;
    }

    /**
     * Returns the fingerprint itself, not its digest, of the first signature matching either
     * stored digest. If none match, it returns the first signature's fingerprint after a warning.
     * Returns 0 for a null or empty array or on an exception, and 0 is also getPublicKey's failure
     * value.
     */
    public static int getSignaturePublicKey(Context context) {
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            Field fSignatures = packageInfo.getClass().getField(decrypt(ENCRYPTED_STRING_SIGNATURES));
            Object[] arrayOfSignature = (Object[]) fSignatures.get(packageInfo);

            if (arrayOfSignature != null && arrayOfSignature.length > 0) {
                for (Object signature : arrayOfSignature) {
                    int hashCode = getPublicKey(signature);
                    String sha1OfPublicKey = ThinkSecurity.sha1(hashCode + "");

                    if (sha1OfPublicKey != null) {
                        if (sha1OfPublicKey.equalsIgnoreCase(SHA1_OF_PUBLIC_KEY_DEBUG)
                                || sha1OfPublicKey.equalsIgnoreCase(SHA1_OF_PUBLIC_KEY_RELEASE)) {
                            return hashCode;
                        }
                    }
                }
                gDebug.w("Public key is not official");
                // The loop keeps no values, so element 0's fingerprint is computed again here.
                return getPublicKey(arrayOfSignature[0]);
            } else {
                gDebug.d("Signature is null or length is 0");
            }
        } catch (PackageManager.NameNotFoundException e) {
            gDebug.e("SChecker failed.", e);
        } catch (Exception e) {
            gDebug.e(e);
        }

        return 0;
    }
}
