/*
 * Blocks for up to 15 seconds waiting for a login, or a rejection from the expected user,
 * delivered through SignalListener, and turns the outcome into its TaskResult. timeoutMillis
 * doubles as the outcome: above 0 means still waiting or timed out, 0 means a login, and -1 means
 * a rejection.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.broadcast.DebugLog;

public class WaitSignalTask extends BaseTask implements SignalListener {
    private int timeoutMillis = 15000;
    private Object lock = new Object();
    private DmWlanUser user;
    private boolean cancelled;

    public WaitSignalTask(DmWlanUser user) {
        this.user = user;
    }

    @Override
    public void cancel() {
        cancelWait();
    }

    @Override
    public void onUserLogin(DmUserHandle user) {
        DebugLog.logDebug("WaitSignalTask", "login signal");
        synchronized (lock) {
            // Any user's login counts, and it overrides a rejection that run has not yet read.
            timeoutMillis = 0;
            lock.notify();
        }
    }

    @Override
    public void onUserResponse(DmWlanUser user, boolean accepted) {
        DebugLog.logDebug("WaitSignalTask", "resp signal " + accepted);
        // Accepted responses are ignored, so the wait ends by timeout or login; a rejection from
        // another user, or one after a login, changes nothing.
        if (!accepted) {
            if (user.equals(this.user)) {
                synchronized (lock) {
                    // The incoming equal object replaces the stored one, so the result extra
                    // carries the rejecting instance.
                    this.user = user;
                    if (timeoutMillis != 0) {
                        timeoutMillis = -1;
                        lock.notify();
                    }
                }
            }
        }
    }

    public void cancelWait() {
        synchronized (lock) {
            cancelled = true;
            lock.notify();
        }
    }

    @Override
    public String getName() {
        return "WaitSignalTask";
    }

    @Override
    public void run() {
        synchronized (lock) {
            // A signal or cancel that arrives before run skips the wait, so it is not lost; a
            // spurious wakeup is read as a timeout.
            if (!cancelled && timeoutMillis > 0) {
                try {
                    lock.wait(timeoutMillis);
                } catch (Exception e) {
                }
            }
        }
        if (cancelled) {
            // Cancellation counts as a failure with code 0, so a TaskSequence stops after this
            // task.
            taskResult.setErrorCode(0);
        } else {
            if (timeoutMillis > 0) {
                taskResult.setErrorCode(DmErrorCode.ERROR_TIMED_OUT_REJECTED);
            } else if (timeoutMillis == 0) {
                taskResult.setSuccess();
            } else {
                taskResult.setErrorCode(DmErrorCode.ERROR_MANUAL_REJECTED);
                taskResult.putExtra("wlan_user", user);
            }
        }
    }
}
