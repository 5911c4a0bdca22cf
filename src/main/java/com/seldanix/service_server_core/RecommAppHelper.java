package com.seldanix.service_server_core;

import android.content.Context;

/**
 * Made by the hub and kept by the activity life status pin; nothing calls into it yet.
 */
public class RecommAppHelper {

    private Context mContext;

    /**
     * Keeps only the context it is given; there is no other state.
     */
    public RecommAppHelper(Context ctx) {
        mContext = ctx;
    }
}
