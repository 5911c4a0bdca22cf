package org.chromium.content.browser.service_public;

import android.os.Bundle;

/**
 * Derives the ids of a content's connection from its content pair id, so the same content always
 * gets the same ids (the service keys its servers and clients by them).
 */
public class IdsGenerator {
    private static final String TAG = IdsGenerator.class.getSimpleName();

    public static final String PIN_ActivityLifeStatus = "ActivityLifeStatus";
    public static final String PIN_ContentsRegistryMap = "ContentsRegistryMap";

    public static String getServicePairId(String content_pair_id) {
        // abc gives abc_service.
        return content_pair_id + "_service";
    }

    public static Bundle getPinPairIds(String content_pair_id) {
        Bundle pin_pair_ids = new Bundle();
        // abc gives abc_pin_activity_life_status and abc_pin_contents_registry_map, keyed by the
        // PIN_ names.
        pin_pair_ids.putString(PIN_ActivityLifeStatus, content_pair_id + "_pin_activity_life_status");
        pin_pair_ids.putString(PIN_ContentsRegistryMap, content_pair_id + "_pin_contents_registry_map");

        return pin_pair_ids;
    }
}
