// Stand-in for the download library MTDownloader drives, written from MTDownloader's calls.
package us.shandian.giga.get;

import java.util.Set;

import org.json.JSONObject;

public interface DownloadManager {
    void setTaskLimit(int limit);

    /** Returns the new mission's id (its token), null when the url already has one. */
    String startMission(String url, String name, int thread_count, DownloadMission.MissionListener listener, JSONObject extra);

    void resumeMission(String id);

    void pauseMission(String id);

    void deleteMission(String id);

    void limitMission(String id, boolean limit);

    void setExtraAndSaveMission(String id, JSONObject extra);

    DownloadMission getMission(String id);

    String findIdByUrl(String url);

    Set<String> getIdList();
}
