package com.brivanix.sdk.connection;

import android.os.Handler;
import android.os.Message;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Command;
import com.brivanix.sdk.task.TaskSequence;

/**
 * Routes queued messages by what to the manager on the handler's looper thread. message.obj must
 * have the type its case casts to, else ClassCastException.
 */
class ControlMessageHandler implements Handler.Callback {

    final DmConnectionManager sdk;


    ControlMessageHandler(DmConnectionManager manager) {
        this.sdk = manager;
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what == 1000) {
            this.sdk.handleLogin((DmUserHandle)message.obj);
        } else if(message.what == 1001) {
            this.sdk.handleSessionUpdate((ControlPacketFactory.UserListResponse)message.obj);
        } else if(message.what == 2001) {
            this.sdk.handleTaskGroupDone((TaskSequence)message.obj);
        } else if(message.what == 2000) {
            this.sdk.handleTaskDone((BaseTask)message.obj);
        } else if(message.what == 2002) {
            this.sdk.handleNewCommand((Command)message.obj);
        } else if(message.what == 1002) {
            this.sdk.handleDisconnect((SocketConnection)message.obj);
        } else if(message.what == 1003) {
            this.sdk.handleUserStatus((UserProtocol)message.obj);
        } else if(message.what == 1004) {
            this.sdk.handleLogout((DmUserHandle)message.obj);
        } else if(message.what == 2004) {
            this.sdk.handleWlanUser((DmWlanUser)message.obj);
        }

        // Any other what is ignored. Returning true marks every message handled, so
        // Handler.handleMessage is never reached.
        return true;
    }
}
