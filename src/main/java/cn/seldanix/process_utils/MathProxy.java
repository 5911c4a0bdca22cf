/*
 * Hashes a file with MD5 by streaming it in 8 KB blocks and compares the result with an expected
 * hex string. checkMd5sum relies on getFileMd5, and a null from it (unreadable file or no MD5
 * digest) makes the check fail.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MathProxy {
    private static final String TAG = MathProxy.class.getSimpleName();

    // lower-case hex md5 of the file, null when it can not be read
    public static String getFileMd5(String path) {
        InputStream input_stream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            input_stream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read_bytes;
            // Only the read_bytes filled in this round are fed, so a short last block adds no
            // stale bytes from the previous read.
            while ((read_bytes = input_stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read_bytes);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException e) {
            Log.e(TAG, "getFileMd5(): can not read " + path);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getFileMd5(): no MD5 algorithm");
        } finally {
            if (input_stream != null) {
                try {
                    input_stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getFileMd5(): close failed");
                }
            }
        }
        // Reached only after one of the caught exceptions, since the success path returns inside
        // the try block.
        return null;
    }

    public static boolean checkMd5sum(String path, String md5) {
        String file_md5 = getFileMd5(path);
        Log.i(TAG, "checkMd5sum(): file md5=" + file_md5 + " expected=" + md5);
        // Case is ignored, so an upper-case expected value matches the lower-case hex result. An
        // unreadable file or a null md5 both give false.
        return file_md5 != null && file_md5.equalsIgnoreCase(md5);
    }
}
