/*
 * Records content sessions and appends each start, log and end event as one JSON line to a single
 * app-private file. LogSessionManager keeps every session in memory twice: by sid, so end can
 * close it, and in a list that checkIdle scans. checkIdle merges the session spans that overlap a
 * time window to find any gap. SystemInAppLog adds the current uuid to every record and writes it
 * under a lock shared by all instances.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session logs of contents (LogServerSite): the sessions themselves and the file they are written to.
 */
public class LogSession {

    private static final String TAG = LogSession.class.getSimpleName();

    /** Writes each session record as one JSON line, stamped with the uuid, to a file in the files folder. */
    public static class SystemInAppLog {
        /**
         * A bare name, so openFileOutput puts it in the app's private files folder.
         */
        private static final String LOG_FILE = "system_in_app_log.txt";

        private Context mContext;
        private String mUuid;

        public SystemInAppLog(Context ctx, String uuid) {
            mContext = ctx;
            mUuid = uuid;
        }

        public void updateUuid(String uuid) {
            mUuid = uuid;
        }

        public void write(JSONObject record) {
            // every server's site writes to the same file
            synchronized (SystemInAppLog.class) {
                try {
                    // Put into the caller's record itself, so the uuid in force at write time is
                    // the one stored.
                    record.put("uuid", mUuid);
                    // MODE_APPEND keeps earlier lines; the stream is opened and closed for each
                    // record, so nothing stays buffered between writes.
                    FileOutputStream fos = mContext.openFileOutput(LOG_FILE, Context.MODE_APPEND);
                    fos.write((record.toString() + "\n").getBytes("UTF-8"));
                    fos.close();
                } catch (JSONException e) {
                    Log.e(TAG, "SystemInAppLog.write(): JSON error");
                } catch (IOException e) {
                    Log.e(TAG, "SystemInAppLog.write(): IO error");
                }
            }
        }
    }

    /** Open and ended sessions, in seconds; end is -1 while a session is open. */
    public static class LogSessionManager {
        private static class Session {
            long start;
            long end = -1;
        }

        private SystemInAppLog mSystemInAppLog;
        /**
         * A repeated sid replaces the map entry, but the older session stays in mAllSessions and
         * still counts in checkIdle; neither collection is ever cleared.
         */
        private Map<String, Session> mSessionsBySid = new HashMap<String, Session>();
        private List<Session> mAllSessions = new ArrayList<Session>();

        public LogSessionManager(Context ctx, SystemInAppLog system_in_app_log, String uuid) {
            // the uuid stamps records in system_in_app_log, which was made with it
            mSystemInAppLog = system_in_app_log;
        }

        public synchronized void start(String sid, String type, String details) {
            long now = nowSeconds();
            Session session = new Session();
            try {
                // A "start" field in the details JSON sets the session start; details that are not
                // valid JSON, or have no such field, start it now.
                session.start = new JSONObject(details).optLong("start", now);
            } catch (JSONException e) {
                session.start = now;
            }
            mSessionsBySid.put(sid, session);
            mAllSessions.add(session);
            JSONObject record = buildRecord("start", sid, session.start);
            putRecord(record, "type", type);
            putRecord(record, "details", details);
            mSystemInAppLog.write(record);
        }

        public synchronized void log(String sid, String details) {
            JSONObject record = buildRecord("log", sid, nowSeconds());
            putRecord(record, "details", details);
            mSystemInAppLog.write(record);
        }

        public synchronized void end(String sid) {
            long now = nowSeconds();
            Session session = mSessionsBySid.get(sid);
            // Only the first end of a known session sets its end; an unknown sid or a second end
            // still writes an end record.
            if ((session != null) && (session.end < 0)) {
                session.end = now;
            }
            mSystemInAppLog.write(buildRecord("end", sid, now));
        }

        /** True when some moment of [start, end] had no session open; an open session counts up to now. */
        public synchronized boolean checkIdle(long start, long end) {
            long now = nowSeconds();
            List<long[]> spans = new ArrayList<long[]>();
            for (Session session : mAllSessions) {
                long session_end = (session.end < 0) ? now : session.end;
                // Spans that only touch the window count, e.g. a session ending exactly at start.
                if ((session_end >= start) && (session.start <= end)) {
                    spans.add(new long[] {session.start, session_end});
                }
            }
            // Sorting by start lets one pass grow the covered prefix from left to right.
            Collections.sort(spans, new Comparator<long[]>() {
                @Override
                public int compare(long[] a, long[] b) {
                    return Long.compare(a[0], b[0]);
                }
            });
            if (spans.isEmpty()) {
                return true;
            }
            // covered_to: [start, covered_to] had a session open all along
            long covered_to = start;
            for (long[] span : spans) {
                // A span beginning past the covered prefix leaves a gap: window [10,50] with spans
                // [5,20] and [25,60] gives covered_to 20, then 25 > 20, so the window is idle.
                if (span[0] > covered_to) {
                    return true;
                }
                // Math.max keeps a span nested inside an earlier one from shrinking the coverage.
                covered_to = Math.max(covered_to, span[1]);
            }
            // With spans [5,30] and [25,60], covered_to reaches 60, which is not below 50, so the
            // window is not idle.
            return covered_to < end;
        }

        public synchronized void updateUuid(String uuid) {
            mSystemInAppLog.updateUuid(uuid);
        }

        private JSONObject buildRecord(String event, String sid, long time) {
            JSONObject record = new JSONObject();
            putRecord(record, "event", event);
            putRecord(record, "sid", sid);
            putRecord(record, "time", time);
            return record;
        }

        private void putRecord(JSONObject record, String key, Object value) {
            try {
                record.put(key, value);
            } catch (JSONException e) {
                Log.e(TAG, "LogSessionManager: JSON error, key=" + key);
            }
        }

        /**
         * Seconds, the same unit as the "start" values read from details.
         */
        private static long nowSeconds() {
            return System.currentTimeMillis() / 1000;
        }
    }
}
