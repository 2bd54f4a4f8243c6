/*
 * Routes Handler messages to DmConnectionManager by their what code, casting obj to the type that
 * the matching manager method expects. As a Handler.Callback it runs each manager method on the
 * looper of the Handler it is attached to, so those calls happen one at a time in message order.
 * The sender of each code must put the matching object type in obj, or the cast throws
 * ClassCastException.
 */
package com.brivanix.sdk.connection;

import android.os.Handler;
import android.os.Message;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Command;
import com.brivanix.sdk.task.TaskSequence;

class ControlMessageHandler implements Handler.Callback {

    final DmConnectionManager manager;


    ControlMessageHandler(DmConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what == DmConnectionManager.MSG_USER_ACCEPT) {
            this.manager.handleLogin((DmUserHandle)message.obj);
        } else if(message.what == DmConnectionManager.MSG_SESSION_UPDATE) {
            this.manager.handleSessionUpdate((ControlPacketFactory.UserListResponse)message.obj);
        } else if(message.what == DmConnectionManager.MSG_CONNECT_TASK_GROUP_DONE) {
            this.manager.handleTaskGroupDone((TaskSequence)message.obj);
        } else if(message.what == DmConnectionManager.MSG_CONNECT_TASK_DONE) {
            this.manager.handleTaskDone((BaseTask)message.obj);
        } else if(message.what == DmConnectionManager.MSG_NEW_COMMAND) {
            this.manager.handleNewCommand((Command)message.obj);
        } else if(message.what == DmConnectionManager.MSG_PEER_DISCONNECT) {
            this.manager.handleDisconnect((SocketConnection)message.obj);
        } else if(message.what == DmConnectionManager.MSG_USER_STATUS) {
            this.manager.handleUserStatus((UserProtocol)message.obj);
        } else if(message.what == DmConnectionManager.MSG_USER_LOGOUT) {
            this.manager.handleLogout((DmUserHandle)message.obj);
        } else if(message.what == DmConnectionManager.MSG_WLAN_CONNECT_RES) {
            this.manager.handleWlanUser((DmWlanUser)message.obj);
        }

        // Returns true for every message, including unrecognized codes, so the Handler's own
        // handleMessage is never invoked.
        return true;
    }
}
