/*
 * Forwards login and response signals to a single listener, each kind gated by its own flag; with
 * the flag off or no listener set, the signal is dropped. All methods synchronize on the
 * dispatcher, so callbacks run on the caller's thread while its monitor is held.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;

public class SignalDispatcher {
    private boolean loginEnabled;
    private boolean responseEnabled;
    private SignalListener listener;

    public SignalDispatcher() {
    }

    /**
     * Returns to the initial state: both gates closed and no listener.
     */
    public synchronized void reset() {
        loginEnabled = false;
        responseEnabled = false;
        listener = null;
    }

    public synchronized void dispatchLogin(DmUserHandle user) {
        if (loginEnabled) {
            if (listener != null) {
                listener.onUserLogin(user);
            }
        }
    }

    public synchronized void dispatchResponse(DmWlanUser user, boolean accepted) {
        if (responseEnabled) {
            if (listener != null) {
                listener.onUserResponse(user, accepted);
            }
        }
    }

    public synchronized void setListener(SignalListener listener) {
        this.listener = listener;
    }

    public synchronized void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    public synchronized void setResponseEnabled(boolean responseEnabled) {
        this.responseEnabled = responseEnabled;
    }
}
