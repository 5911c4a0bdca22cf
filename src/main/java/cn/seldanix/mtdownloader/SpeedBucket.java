package cn.seldanix.mtdownloader;

import android.util.Log;

/**
 * One bucket shared by every speed-limited mission: consume() hands out time slots so that all of
 * them together stay under the limit.
 */
public class SpeedBucket {
    private static final String TAG = SpeedBucket.class.getSimpleName();
    private static int mLimitKbs = 0;
    private static long mNextFreeNs = 0;

    /** KB/s for all limited missions together; 0 or less: no limit. */
    public static synchronized void setLimit(int limit_kb_s) {
        Log.d(TAG, "setLimit(): " + limit_kb_s + " KB/s");
        mLimitKbs = limit_kb_s;
    }

    /** Blocks until the given bytes may pass under the limit. */
    public static void consume(int bytes) {
        long wait_ns;
        synchronized (SpeedBucket.class) {
            if (mLimitKbs <= 0) return;
            long now_ns = System.nanoTime();
            // After an idle spell the schedule restarts at now, so unused time never builds up
            // into a burst.
            if (mNextFreeNs < now_ns) mNextFreeNs = now_ns;
            wait_ns = mNextFreeNs - now_ns;
            // Each call waits only for earlier reservations, and its own bytes push back the next
            // caller. For example, 65536 bytes at 128 KB/s add 500,000,000 ns.
            mNextFreeNs += bytes * 1000000000L / (mLimitKbs * 1024L);
        }
        // The sleep is outside the lock so other threads can book slots in the meantime.
        if (wait_ns <= 0) return;
        try {
            Thread.sleep(wait_ns / 1000000L, (int) (wait_ns % 1000000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
