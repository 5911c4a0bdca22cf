/*
 * Static helpers for the local file system: a recursive delete, directory creation, permission
 * bits, an existence check and a stream copy. Failures are logged under the class tag instead of
 * being thrown. Only copy reports its outcome, as its boolean result, and its finally block passes
 * both streams to closeQuietly.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskIOUtils {
    private static final String TAG = DiskIOUtils.class.getSimpleName();

    public static void deleteFileOrDir(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there and only the path itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children are removed first because a directory that still has entries cannot be deleted.
        // The exists check keeps a path that was never there from being logged as a failure.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "deleteFileOrDir(): can not delete " + file.getPath());
        }
    }

    public static void createDir(String path) {
        File dir = new File(path);
        // mkdirs also creates any missing parents. A path that is already a directory is left
        // alone and nothing is logged.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "createDir(): can not create " + path);
        }
    }

    // mode is octal, e.g. 0755: owner bits go to the owner, "other" bits to everybody
    public static void chmod(File file, int mode) {
        // With ownerOnly false each right is set for everybody, so these three lines apply the
        // "other" bits first; 0755, for example, gives read and execute to all but no write. The
        // owner lines below can only add rights for the owner, never take them away. Group bits
        // (0070) are not looked at.
        file.setReadable((mode & 0004) != 0, false);
        file.setWritable((mode & 0002) != 0, false);
        file.setExecutable((mode & 0001) != 0, false);
        if ((mode & 0400) != 0) file.setReadable(true, true);
        if ((mode & 0200) != 0) file.setWritable(true, true);
        if ((mode & 0100) != 0) file.setExecutable(true, true);
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean copy(String from, String to) {
        InputStream input_stream = null;
        OutputStream output_stream = null;
        boolean return_val = false;
        try {
            input_stream = new FileInputStream(from);
            // FileOutputStream creates or truncates the target, so a copy that fails partway
            // leaves a partial target file behind.
            output_stream = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int read_bytes;
            while ((read_bytes = input_stream.read(buffer)) != -1) {
                output_stream.write(buffer, 0, read_bytes);
            }
            output_stream.flush();
            return_val = true;
        } catch (IOException e) {
            // On any read or write error return_val stays false; the finally block then closes
            // whichever of the two streams had been opened.
            Log.e(TAG, "copy(): failed from " + from + " to " + to + ": " + e);
        } finally {
            closeQuietly(input_stream);
            closeQuietly(output_stream);
        }
        return return_val;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e);
        }
    }
}
