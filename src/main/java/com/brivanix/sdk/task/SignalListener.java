/*
 * Receives a user's login and a user's accept-or-reject response, as forwarded by
 * SignalDispatcher.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;

public interface SignalListener {
    void onUserLogin(DmUserHandle user);

    void onUserResponse(DmWlanUser user, boolean accepted);
}
