// Stand-in for the download library MTDownloader drives, written from MTDownloader's calls.
package us.shandian.giga.get;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Missions by token; each is saved as location/.missions/<token>.json and loaded again on start. */
public class DownloadManagerImpl implements DownloadManager {
    private static final String TAG = DownloadManagerImpl.class.getSimpleName();
    private final String mLocation;
    private final File mMissionDir;
    private final Map<String, DownloadMission> mMissions = new LinkedHashMap<String, DownloadMission>();
    private final List<DownloadMission> mPendingList = new ArrayList<DownloadMission>();
    private int mTaskLimit = 3;

    public DownloadManagerImpl(Context context, String location, long expired_time) {
        mLocation = location;
        mMissionDir = new File(location, ".missions");
        mMissionDir.mkdirs();
        loadMissions(expired_time);
    }

    private void loadMissions(long expired_time) {
        File[] files = mMissionDir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File mission_file : files) {
            if (!mission_file.getName().endsWith(".json")) continue;
            try {
                DownloadMission mission = DownloadMission.fromJson(new JSONObject(readText(mission_file)), this, mLocation);
                if (now - mission.timestamp > expired_time) {
                    Log.i(TAG, "loadMissions(): drop expired mission " + mission.token + " " + mission.name);
                    new File(mLocation, mission.name).delete();
                    mission_file.delete();
                } else {
                    mMissions.put(mission.token, mission);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "loadMissions(): can not read " + mission_file + ": " + e);
            }
        }
    }

    private static String readText(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read_len;
            while ((read_len = in.read(buffer)) != -1) out.write(buffer, 0, read_len);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    void saveMission(DownloadMission mission) {
        synchronized (mission) {
            if (mission.mDeleted) return;
            File tmp_file = new File(mMissionDir, mission.token + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(tmp_file);
                try {
                    out.write(mission.toJson().toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!tmp_file.renameTo(new File(mMissionDir, mission.token + ".json")))
                    Log.e(TAG, "saveMission(): rename failed for " + mission.token);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "saveMission(): " + mission.token + ": " + e);
            }
        }
    }

    synchronized void onMissionEnd(DownloadMission mission) {
        saveMission(mission);
        startPending();
    }

    private int runningCount() {
        int count = 0;
        for (DownloadMission mission : mMissions.values())
            if (mission.running) count++;
        return count;
    }

    private void schedule(DownloadMission mission) {
        if (runningCount() < mTaskLimit) {
            mission.startWorker();
        } else {
            mission.pending = true;
            mPendingList.add(mission);
        }
    }

    private void startPending() {
        while (!mPendingList.isEmpty() && runningCount() < mTaskLimit)
            mPendingList.remove(0).startWorker();
    }

    private String uniqueName(String name, String url, String token) {
        if (name == null) name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) name = token;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String unique_name = name;
        for (int idx = 1; isNameUsed(unique_name); idx++)
            unique_name = base + "(" + idx + ")" + ext;
        return unique_name;
    }

    private boolean isNameUsed(String name) {
        for (DownloadMission mission : mMissions.values())
            if (mission.name.equals(name)) return true;
        return false;
    }

    @Override
    public synchronized void setTaskLimit(int limit) {
        mTaskLimit = limit;
        startPending();
    }

    @Override
    public synchronized String startMission(String url, String name, int thread_count,
                                            DownloadMission.MissionListener listener, JSONObject extra) {
        if (findIdByUrl(url) != null) return null;
        DownloadMission mission = new DownloadMission(this);
        mission.token = UUID.randomUUID().toString();
        mission.url = url;
        mission.origin_name = name;
        mission.name = uniqueName(name, url, mission.token);
        mission.location = mLocation;
        mission.threadCount = thread_count;
        mission.extra = extra;
        mission.timestamp = System.currentTimeMillis();
        mission.setListener(listener);
        mMissions.put(mission.token, mission);
        Log.i(TAG, "startMission(): token=" + mission.token + " url=" + url + " name=" + mission.name);
        saveMission(mission);
        schedule(mission);
        return mission.token;
    }

    @Override
    public synchronized void resumeMission(String id) {
        DownloadMission mission = mMissions.get(id);
        if (mission == null) return;
        if (mission.finished)
            mission.notifyFinishAsync();
        else if (!mission.running && !mission.pending)
            schedule(mission);
    }

    @Override
    public synchronized void pauseMission(String id) {
        DownloadMission mission = mMissions.get(id);
        if (mission == null) return;
        mPendingList.remove(mission);
        mission.stopWorker();
        saveMission(mission);
        startPending();
    }

    @Override
    public synchronized void deleteMission(String id) {
        DownloadMission mission = mMissions.remove(id);
        if (mission == null) return;
        mPendingList.remove(mission);
        mission.stopWorker();
        synchronized (mission) {
            mission.mDeleted = true;
            new File(mMissionDir, mission.token + ".json").delete();
            new File(mLocation, mission.name).delete();
        }
        Log.i(TAG, "deleteMission(): token=" + id);
        startPending();
    }

    @Override
    public synchronized void limitMission(String id, boolean limit) {
        DownloadMission mission = mMissions.get(id);
        if (mission == null) return;
        mission.limited = limit;
        saveMission(mission);
    }

    @Override
    public synchronized void setExtraAndSaveMission(String id, JSONObject extra) {
        DownloadMission mission = mMissions.get(id);
        if (mission == null) return;
        mission.extra = extra;
        saveMission(mission);
    }

    @Override
    public synchronized DownloadMission getMission(String id) {
        return mMissions.get(id);
    }

    @Override
    public synchronized String findIdByUrl(String url) {
        for (DownloadMission mission : mMissions.values())
            if (mission.url.equals(url)) return mission.token;
        return null;
    }

    @Override
    public synchronized Set<String> getIdList() {
        return new LinkedHashSet<String>(mMissions.keySet());
    }
}
