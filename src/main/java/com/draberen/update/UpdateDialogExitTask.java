/*
 * A TimerTask that kills the process it runs in, through Process.killProcess on that process's own
 * pid, when the timer fires.
 */
package com.draberen.update;

import android.os.Process;

import java.util.TimerTask;

class UpdateDialogExitTask extends TimerTask
{
    final UpdateDialog dialog;

    UpdateDialogExitTask(UpdateDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        Process.killProcess(Process.myPid());
    }
}
