/*
 * Wraps a giga DownloadManager in a process-wide singleton that callers drive by URL or by mission
 * id (token). initial() must run first. Until it builds the manager, the methods that need it
 * return RETCODE_Uninitialized or null, or do nothing. Most mission operations look up the id and
 * act on it while holding the MTDownloader.class monitor, so the lookup and the action are not
 * interleaved with other such calls. start(url, ...) reuses a live mission for the same URL, or
 * else checks the URL and asks the manager for a new mission.
 */
package cn.seldanix.mtdownloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cedarsoftware.util.io.JsonWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.json.JSONObject;

import us.shandian.giga.get.DownloadManager;
import us.shandian.giga.get.DownloadManagerImpl;
import us.shandian.giga.get.DownloadMission;
import us.shandian.giga.util.Utility;

public class MTDownloader {
    /**
     * Negative results of the int-returning methods, with 0 meaning success. start can yield
     * RETCODE_Uninitialized, RETCODE_UrlMalform or RETCODE_Unknown, and setGlobalTaskLimit can
     * yield RETCODE_Uninitialized.
     */
    public static final int RETCODE_ServerUnsupported = -10;
    public static final int RETCODE_CheckMd5 = -11;
    public static final int RETCODE_Unknown = -12;
    public static final int RETCODE_RetryOutofLimit = -13;
    public static final int RETCODE_Exists = -20;
    public static final int RETCODE_UrlMalform = -21;
    public static final int RETCODE_Uninitialized = -23;

    /**
     * Lazily created by getInstance() with double-checked locking.
     */
    private static volatile MTDownloader mDownloader = null;
    private Context mContext = null;
    private String mTempDir = null;
    /**
     * Stays null until initial() constructs a manager without throwing, and every null check below
     * keys off it.
     */
    private DownloadManager mManager = null;

    private MTDownloader() {
        mContext = null;
        // Default working directory, kept unless initial() receives a non-null tmpdir.
        mTempDir = Environment.getExternalStorageDirectory() + "/SeldaNixDownload";
        mManager = null;
    }

    public static MTDownloader getInstance() {
        // The volatile field lets this unlocked check see a fully built instance, and the second
        // check inside the lock stops two threads from both constructing one.
        if (mDownloader == null) {
            synchronized (MTDownloader.class) {
                if (mDownloader == null)
                    mDownloader = new MTDownloader();
            }
        }
        return mDownloader;
    }

    public void initial(Context context, String tmpdir, long expired_time) {
        mContext = context;
        if (tmpdir != null)
            mTempDir = tmpdir;
        try {
            // If the constructor throws, the exception is logged and mManager keeps its earlier
            // value (null on a first call), so the caller sees no failure here. Calling initial()
            // again replaces the manager.
            mManager = new DownloadManagerImpl(mContext, mTempDir, expired_time);
        } catch (Exception e) {
            Log.e("MTDownloader", "Failed to initial MTDownloader.");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("MTDownloader", sw.toString());
        }
    }

    public void setGlobalSpeedLimit(int limit_kb_s) {
        // Goes straight to SpeedBucket, so unlike setGlobalTaskLimit it works before initial().
        SpeedBucket.setLimit(limit_kb_s);
    }

    public int setGlobalTaskLimit(int limit) {
        if (mManager == null) return RETCODE_Uninitialized;
        mManager.setTaskLimit(limit);
        return 0;
    }

    public int start(String url, String local_name, int thread_count, Listener listener, JSONObject extra) {
        // Returns:
        //     < 0: failed with error code
        //       0: start downloading or resume
        if (mManager == null) return RETCODE_Uninitialized;
        synchronized (MTDownloader.class) {
            String id = mManager.findIdByUrl(url);
            if (id != null) {
                DownloadMission mission = mManager.getMission(id);
                // A mission that failed (negative errCode) or finished without an md5 is discarded
                // and downloaded anew. Any other mission, whether running, paused or finished with
                // an md5, is kept and resumed. For example, a mission left with errCode -13 is
                // deleted and control falls through to startDownload.
                if (mission.errCode < 0 || (mission.md5 == null && mission.finished)) {
                    mManager.deleteMission(id);
                } else {
                    // reset listener and resume
                    mission.setListener(listener);
                    mission.extra = extra;
                    mManager.resumeMission(id);
                    return 0;
                }
            }
            // Reached when no mission exists for the URL or the old one was just deleted.
            return startDownload(url, local_name, thread_count, listener, extra);
        }
    }

    public void start(String id, Listener listener) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                // Re-enters the URL-based start with the stored url, name, thread count and extra,
                // so the same reuse-or-restart rule applies, and its return code is dropped. The
                // nested lock on the same class is reentrant.
                DownloadMission mission = mManager.getMission(id);
                if (mission == null)
                    Log.e("MTDownloader", "can't found mission: token=" + id);
                else
                    start(mission.url, mission.name, mission.threadCount, listener, mission.extra);
            }
        }
    }

    public void delete(String id) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                // Here and in pause, resume, limitSpeed and setExtraAndSave, an unknown id is
                // silently ignored.
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    mManager.deleteMission(id);
            }
        }
    }

    public void pause(String id) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    mManager.pauseMission(id);
            }
        }
    }

    public void resume(String id) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    mManager.resumeMission(id);
            }
        }
    }

    public Info stat(String id) {
        if (mManager == null) return null;
        synchronized (MTDownloader.class) {
            DownloadMission mission = mManager.getMission(id);
            return mission == null ? null : new Info(mission);
        }
    }

    public void limitSpeed(String id, boolean limit) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    mManager.limitMission(id, limit);
            }
        }
    }

    public void setExtraAndSave(String id, JSONObject extra) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    mManager.setExtraAndSaveMission(id, extra);
            }
        }
    }

    public Set<String> getIdList() {
        // Returns null, not an empty set, before initial().
        return mManager == null ? null : mManager.getIdList();
    }

    public String findTokenByUrl(String url) {
        return mManager == null ? null : mManager.findIdByUrl(url);
    }

    public MTDownloader.Listener getListener(String id) {
        if (mManager != null) {
            synchronized (MTDownloader.class) {
                DownloadMission mission = mManager.getMission(id);
                if (mission != null)
                    return (MTDownloader.Listener) mission.getListener();
            }
        }
        return null;
    }

    public static void printVerbose(boolean print){
        // Sets the library-wide Utility.DEBUG flag, which affects every mission.
        Utility.DEBUG = print;
    }
    
    public static String serializeObjectToJSON(Object object) {
        return JsonWriter.objectToJson(object);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private int startDownload(String url, String local_name, int thread_count, Listener listener, JSONObject extra) {
        if (!checkURL(url)) return RETCODE_UrlMalform;
        String id = mManager.startMission(url, local_name, thread_count, listener, extra);
        // A null id means the manager did not create the mission, and that is reported as
        // RETCODE_Unknown.
        return id == null ? RETCODE_Unknown : 0;
    }

    private boolean checkURL(String url) {
        boolean valid = false;
        try {
            // The URL constructor rejects bad syntax or an unknown protocol. openConnection() only
            // creates the connection object without contacting the server, so this checks form,
            // not reachability. For example, "example" throws MalformedURLException and gives
            // false.
            URL conn_url = new URL(url);
            conn_url.openConnection();
            valid = true;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        return valid;
    }

    public interface Listener extends DownloadMission.MissionListener {
    }

    /**
     * Inner (non-static) class, so each instance belongs to an MTDownloader. The constructor
     * overwrites every field default.
     */
    public class Info {
        public String token = "";
        public String origin_name = "";
        public String name = "";
        public String url = "";
        public String location = "";
        public String md5 = "";
        public long length = -1;
        public long downloaded = -1;
        public int threadCount = -1;
        public boolean running = false;
        public boolean pending = false;
        public boolean finished = false;
        public boolean fallback = false;
        public int errCode = 0;
        public boolean chunked = false;
        public float speed = 0.0f;
        public JSONObject extra = null;

        public Info(DownloadMission mission){
            token= mission.token;
            origin_name= mission.origin_name;
            name= mission.name;
            url= mission.url;
            location= mission.location;
            md5= mission.md5;
            length= mission.length;
            downloaded= mission.done;
            threadCount= mission.threadCount;
            running= mission.running;
            pending= mission.pending;
            finished= mission.finished;
            fallback= mission.fallback;
            errCode= mission.errCode;
            chunked= mission.chunked;
            speed= mission.speed;
            // Same JSONObject reference the mission holds, so changes made through either one show
            // in both.
            extra= mission.extra;
        }
    }

}
