// Stand-in for the download library MTDownloader drives, written from MTDownloader's calls.
package us.shandian.giga.get;

import android.util.Log;

import cn.seldanix.mtdownloader.MTDownloader;
import cn.seldanix.mtdownloader.SpeedBucket;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import us.shandian.giga.util.Utility;

/** One download: a single HTTP connection on its own thread into location/name. */
public class DownloadMission {
    private static final String TAG = DownloadMission.class.getSimpleName();
    private static final int MAX_RETRY = 3;

    public interface MissionListener {
        void onProgressUpdate(String token, long done, long total);
        void onFinish(String token);
        void onError(String token, int errCode);
    }

    public String token = "";
    public String origin_name = "";
    public String name = "";
    public String url = "";
    public String location = "";
    public String md5 = null;
    public volatile long length = -1;
    public volatile long done = 0;
    public int threadCount = 1;
    public volatile boolean running = false;
    public volatile boolean pending = false;
    public volatile boolean finished = false;
    public volatile boolean fallback = false;
    public volatile int errCode = 0;
    public volatile boolean chunked = false;
    public volatile float speed = 0.0f;
    public JSONObject extra = null;
    public long timestamp = 0;
    public volatile boolean limited = false;

    private volatile MissionListener mListener = null;
    private final DownloadManagerImpl mManager;
    private Thread mWorker = null;
    boolean mDeleted = false;

    DownloadMission(DownloadManagerImpl manager) {
        mManager = manager;
    }

    public void setListener(MissionListener listener) {
        mListener = listener;
    }

    public MissionListener getListener() {
        return mListener;
    }

    synchronized void startWorker() {
        running = true;
        pending = false;
        errCode = 0;
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorker();
            }
        }, "DownloadMission-" + token);
        mWorker.start();
    }

    synchronized void stopWorker() {
        running = false;
        pending = false;
        speed = 0.0f;
        mWorker = null;
    }

    void notifyFinishAsync() {
        final MissionListener listener = mListener;
        if (listener == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(token);
            }
        }).start();
    }

    private synchronized boolean isCurrent(Thread worker) {
        return mWorker == worker;
    }

    private void runWorker() {
        Thread me = Thread.currentThread();
        int ret_code = 0;
        int retry_count = 0;
        while (isCurrent(me)) {
            long done_before = done;
            try {
                ret_code = transfer(me);
                break;
            } catch (IOException e) {
                Log.w(TAG, "runWorker(): token=" + token + " " + e);
                if (done > done_before) retry_count = 0;
                if (++retry_count > MAX_RETRY) {
                    ret_code = MTDownloader.RETCODE_RetryOutofLimit;
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    ret_code = MTDownloader.RETCODE_Unknown;
                    break;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "runWorker(): token=" + token + " " + e);
                ret_code = MTDownloader.RETCODE_Unknown;
                break;
            }
        }
        String file_md5 = null;
        if (ret_code == 0 && isCurrent(me)) {
            file_md5 = MathProxy.getFileMd5(location + "/" + name);
            if (file_md5 == null) ret_code = MTDownloader.RETCODE_CheckMd5;
        }
        synchronized (this) {
            if (mWorker != me) return; // paused or deleted meanwhile
            mWorker = null;
            running = false;
            speed = 0.0f;
            if (ret_code == 0) {
                md5 = file_md5;
                finished = true;
            } else {
                errCode = ret_code;
            }
        }
        Log.i(TAG, "runWorker(): token=" + token + " ended, errCode=" + ret_code + " md5=" + file_md5);
        mManager.onMissionEnd(this);
        MissionListener listener = mListener;
        if (listener == null) return;
        if (ret_code == 0)
            listener.onFinish(token);
        else
            listener.onError(token, ret_code);
    }

    /** 0 when the file is complete or the mission was stopped; a RETCODE_ when the server can't serve it. */
    private int transfer(Thread me) throws IOException {
        if (!chunked && length > 0 && done >= length) return 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
        int http_code = conn.getResponseCode();
        if (http_code == HttpURLConnection.HTTP_OK) {
            if (done > 0) {
                // the server ignored the Range request: start again from 0
                fallback = true;
                done = 0;
            }
        } else if (http_code != HttpURLConnection.HTTP_PARTIAL) {
            Log.e(TAG, "transfer(): token=" + token + " http code " + http_code);
            conn.disconnect();
            return MTDownloader.RETCODE_ServerUnsupported;
        }
        String length_str = conn.getHeaderField("Content-Length");
        chunked = length_str == null;
        length = chunked ? -1 : done + Long.parseLong(length_str.trim());
        if (Utility.DEBUG) Log.v(TAG, "transfer(): token=" + token + " http " + http_code + " from " + done + " length " + length);

        InputStream in = conn.getInputStream();
        RandomAccessFile raf = new RandomAccessFile(new File(location, name), "rw");
        try {
            raf.setLength(done);
            raf.seek(done);
            byte[] buffer = new byte[8192];
            long report_time = 0;
            long mark_time = System.currentTimeMillis();
            long mark_done = done;
            int read_len;
            while ((read_len = in.read(buffer)) != -1) {
                if (limited) SpeedBucket.consume(read_len);
                synchronized (this) {
                    if (mWorker != me) return 0;
                    raf.write(buffer, 0, read_len);
                    done += read_len;
                }
                long now = System.currentTimeMillis();
                if (now - report_time >= 1000) {
                    if (now > mark_time) speed = (done - mark_done) / 1024.0f * 1000 / (now - mark_time);
                    mark_time = now;
                    mark_done = done;
                    report_time = now;
                    mManager.saveMission(this);
                    notifyProgress();
                }
            }
        } finally {
            raf.close();
            in.close();
            conn.disconnect();
        }
        if (!chunked && done < length) throw new IOException("connection closed at " + done + "/" + length);
        notifyProgress();
        return 0;
    }

    private void notifyProgress() {
        if (Utility.DEBUG) Log.v(TAG, "progress: token=" + token + " " + done + "/" + length + " " + speed + "KB/s");
        MissionListener listener = mListener;
        if (listener != null) listener.onProgressUpdate(token, done, length);
    }

    JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("token", token);
        obj.put("origin_name", origin_name);
        obj.put("name", name);
        obj.put("url", url);
        obj.put("md5", md5);
        obj.put("length", length);
        obj.put("done", done);
        obj.put("threadCount", threadCount);
        obj.put("finished", finished);
        obj.put("fallback", fallback);
        obj.put("errCode", errCode);
        obj.put("chunked", chunked);
        obj.put("limited", limited);
        obj.put("timestamp", timestamp);
        obj.put("extra", extra);
        return obj;
    }

    static DownloadMission fromJson(JSONObject obj, DownloadManagerImpl manager, String location) {
        DownloadMission mission = new DownloadMission(manager);
        mission.token = obj.optString("token");
        mission.origin_name = obj.optString("origin_name", null);
        mission.name = obj.optString("name");
        mission.url = obj.optString("url");
        mission.location = location;
        mission.md5 = obj.optString("md5", null);
        mission.length = obj.optLong("length", -1);
        mission.done = obj.optLong("done");
        mission.threadCount = obj.optInt("threadCount", 1);
        mission.finished = obj.optBoolean("finished");
        mission.fallback = obj.optBoolean("fallback");
        mission.errCode = obj.optInt("errCode");
        mission.chunked = obj.optBoolean("chunked");
        mission.limited = obj.optBoolean("limited");
        mission.timestamp = obj.optLong("timestamp");
        mission.extra = obj.optJSONObject("extra");
        return mission;
    }
}
