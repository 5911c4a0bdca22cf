/*
 * Holds a bridge object of any type and calls its openRemoteFile, readFileData and closeRemoteFile
 * by name through reflection, needing no compile-time type for it. A file is opened to get a
 * token, read into a caller's buffer through that token, then closed with it. Any lookup, access
 * or call failure comes back as a RemoteException.
 */
package org.chromium.content.browser.service_public;

import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches the file transfer calls of the bridge object the content hands in, by reflection.
 */
public class MainServiceBridgeProxy {
    private static final String TAG = MainServiceBridgeProxy.class.getSimpleName();

    private Object mBridge;

    public MainServiceBridgeProxy(Object bridge) {
        mBridge = bridge;
    }

    public String openRemoteFile(String sub_path) throws RemoteException {
        return (String) invokeBridge("openRemoteFile", new Class<?>[] { String.class }, sub_path);
    }

    // returns the count of bytes read, -1 at the end
    public int readFileData(String file_token, byte[] buffer, int offset, int length)
            throws RemoteException {
        Object read_bytes = invokeBridge("readFileData",
                new Class<?>[] { String.class, byte[].class, int.class, int.class },
                file_token, buffer, offset, length);
        // invoke boxes the bridge's int result, so it is unboxed here.
        return (Integer) read_bytes;
    }

    public void closeRemoteFile(String file_token) throws RemoteException {
        invokeBridge("closeRemoteFile", new Class<?>[] { String.class }, file_token);
    }

    private Object invokeBridge(String method_name, Class<?>[] param_types, Object... args)
            throws RemoteException {
        try {
            // getMethod finds only public methods, inherited ones too, and the types must match
            // exactly, so the bridge must take int, not Integer.
            Method method = mBridge.getClass().getMethod(method_name, param_types);
            method.setAccessible(true);
            return method.invoke(mBridge, args);
        } catch (Exception e) {
            Log.e(TAG, "invokeBridge(): " + method_name + " failed: " + e);
            throw new RemoteException(method_name + " failed");
        }
    }
}
