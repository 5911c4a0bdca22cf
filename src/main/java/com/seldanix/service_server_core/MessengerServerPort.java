package com.seldanix.service_server_core;

import android.content.Context;

/**
 * The MessengerServer of one client connection; it also carries the shared activity life status pin.
 */
public class MessengerServerPort extends MessengerServer {

    public MessengerServerPort(Context ctx, String server_id, String family_id, String server_listener_name,
                               MessengerServerHub ms_hub) {
        super(ctx, ms_hub, server_id, family_id, server_listener_name);
        // Uses the hub's pin as it is at this moment, which is null if none was set yet.
        RegisterMessageReceiver(62, ms_hub.getActivityLifeStatusReceiverPin());
    }

    @Override
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        // The receiver learns this port as its MessengerServer.
        message_receiver.SetMessengerServer(this);
    }
}
