/*
 * Hashes a string with MD5 and returns the digest as hex text, or null when the platform offers no
 * MD5 digest.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static final String TAG = MD5Util.class.getSimpleName();

    // 32 lower-case hex chars of the UTF-8 bytes
    public static String encodeByMD5(String origin_string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5_bytes = digest.digest(origin_string.getBytes(Charset.forName("UTF-8")));
            // BigInteger with signum 1 reads the 16 digest bytes as unsigned, and %032x pads with
            // leading zeros, so a digest whose first byte is zero still gives 32 characters.
            return String.format("%032x", new BigInteger(1, md5_bytes));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "encodeByMD5(): no MD5 algorithm");
            return null;
        }
    }
}
