/*
 * A task that does no work: run only marks its result successful, cancel does nothing, and its
 * state is always idle.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmConnectionState;

public class WlanStopTask extends BaseTask implements Task {
    @Override
    public void cancel() {
        
    }

    @Override
    public DmConnectionState getState() {
        return DmConnectionState.STATE_IDLE;
    }

    @Override
    public String getName() {
        return "WlanStopTask";
    }

    @Override
    public void run() {
        taskResult.setSuccess();
    }
}
