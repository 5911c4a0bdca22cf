package org.chromium.content.browser.service_public;

import android.os.Bundle;

interface ICastLinkerService {
    IBinder GetMessenger();
    void EnableServer(String server_id, String family_id, String app_version_name, String server_listener_name);
    void DisableServer(String server_listener_name);
    void RegisterClient(String Package, IBinder messenger_binder);
    Bundle SetMessage(String ipc_pair_id, in Bundle ipc_obj);
    String GetDeviceName();
    int GetIndex(String ipc_pair_id);
}
