/*
 * Keeps two sets of version data in static fields: the coat set, read by the launcher getters, and
 * the core set. The two setters fill them, and the getters ignore their Context argument.
 * getVerName() rebuilds the core name with the coat market code and the core revision through
 * addSuffixToVerName() and caches the result under a lock. getLauncherVerName() builds the coat
 * name the same way on every call. setCoreVersionInfo() has to run before the first successful
 * getVerName(), since a cached name is never rebuilt.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentAppVersion {
    private static final String TAG = "CurrentAppVersion";
    /**
     * Cache for getVerName(), which stays null until a core version name is available.
     */
    private static String mVersionName = null;
    /**
     * Guards the cache and makes the two name builders run one at a time.
     */
    private static ReentrantLock mVersionNameLocker = new ReentrantLock();

    private static String mCoatVersionName = null;
    private static int mCoatVersionCode = 0;
    private static int mCoatCodeRevision = 0;
    private static int mCoatMarketCode = 0;

    private static String mCoreVersionName = null;
    private static int mCoreVersionCode = 0;
    private static int mCoreCodeRevision = 0;

    public static void setCoatVersionInfo(String coat_vername, int coat_vercode, int coat_coderev, int coat_marketcode) {
        mCoatVersionName = coat_vername;
        mCoatVersionCode = coat_vercode;
        mCoatMarketCode = coat_marketcode;
        mCoatCodeRevision = coat_coderev;
    }

    public static void setCoreVersionInfo(String core_vername, int core_vercode, int core_coderev) {
        mCoreVersionName = core_vername;
        mCoreVersionCode = core_vercode;
        mCoreCodeRevision = core_coderev;
    }

    public static int getVerCode(Context context) {
        return mCoreVersionCode;
    }

    public static String getVerName(Context context) {
        String ver_name = "unknow";
        try {
            mVersionNameLocker.lock();
            if (mVersionName == null) {
                String origin_ver_name = getRealVerName(context);
                // With no core name set yet, "unknow" is returned and nothing is cached, so a
                // later call after setCoreVersionInfo() can still build the name. The finally
                // block unlocks on this early return too.
                if (origin_ver_name == null)
                    return ver_name;

                int market_code = getMarketCode(context);
                int version_no = getCodeRevision(context);

                mVersionName = addSuffixToVerName(origin_ver_name, market_code, version_no);
                Log.i(TAG, "getVerName(): build version_name=" + mVersionName);
            }
            ver_name = mVersionName;
        } finally {
            mVersionNameLocker.unlock();
        }
        return ver_name;
    }

    public static int getLauncherVerCode(Context context) {
        return mCoatVersionCode;
    }

    public static String getLauncherVerName(Context context) {
        String ver_name = "unknow";

        try {
            mVersionNameLocker.lock();
            // A null context throws here, and the catch logs it and returns "unknow".
            Context appctx = context.getApplicationContext();
            String origin_ver_name = getLauncherRealVerName(context);
            if (origin_ver_name == null)
                return ver_name;

            int market_code = getMarketCode(appctx);
            // Uses the coat revision, whereas getVerName() uses the core one, and the result is
            // not cached.
            int code_revision = mCoatCodeRevision;

            ver_name = addSuffixToVerName(origin_ver_name, market_code, code_revision);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        } finally {
            mVersionNameLocker.unlock();
        }

        return ver_name;
    }

    public static String getLauncherRealVerName(Context context) {
        return mCoatVersionName;
    }

    public static int getNumberFromVerName(Context context) {
        return getRevisionFromVerName(getVerName(context));
    }

    public static int getRevisionFromVerName(String version_name) {
        // version_name: 2.0.1802.3
        int ver_name_number = 0;
        // For example, "2.0.1802.3" gives 3. No dot, a dot only at index 0, or a non-numeric tail
        // such as in "2.0." gives 0. The "unknow" fallback of getVerName() also gives 0.
        int last_split_index = version_name.lastIndexOf(".");
        if (last_split_index > 0) {
            String revision = version_name.substring(last_split_index + 1);
            try {
                ver_name_number = Integer.parseInt(revision);
            } catch (NumberFormatException e) {
                Log.e(TAG, "getNumberFromVerName(): NumberFormatException");
            }
        }
        return ver_name_number;
    }

    public static int getMarketCode(Context context) {
        return mCoatMarketCode;
    }

    // CodeRevision is the revision number of the core
    public static int getCodeRevision(Context context) {
        return mCoreCodeRevision;
    }

    public static String getRealVerName(Context context) {
        return mCoreVersionName;
    }

    public static String addSuffixToVerName(String origin_ver_name, int market_code, int version_no) {
        int last_split_index = origin_ver_name.lastIndexOf(".");
        if (last_split_index > 0) {
            String[] version_name_parts = origin_ver_name.split("\\.");
            if (version_name_parts.length < 3) {
                Log.i(TAG, "addMarketCodeToVerName(): error, not changed, vername=" + origin_ver_name);
            } else {
                StringBuilder ver_name_sb = new StringBuilder();
                ver_name_sb.append(version_name_parts[0]);
                ver_name_sb.append(".");
                ver_name_sb.append(version_name_parts[1]);
                ver_name_sb.append(".");
                ver_name_sb.append(market_code);
                ver_name_sb.append(".");
                if (version_no > 0) {
                    ver_name_sb.append(version_no);
                } else {
                    ver_name_sb.append(version_name_parts[2]);
                }
                String ver_name = ver_name_sb.toString();
                Log.i(TAG, "addMarketCodeToVerName(): vername=" + ver_name);
                origin_ver_name = ver_name;
            }
        } else {
            Log.i(TAG, "addMarketCodeToVerName(): not changed, vername=" + origin_ver_name);
        }
        return origin_ver_name;
    }
}
