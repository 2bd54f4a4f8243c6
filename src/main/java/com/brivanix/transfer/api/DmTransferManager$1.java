package com.brivanix.transfer.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.transfer.io.ControlMessage;

/**
 * Routes the SDK broadcasts registered in DmTransferManager.start() to the download and upload
 * managers.
 */
class DmTransferManager$1 extends BroadcastReceiver {

	DmTransferManager$1(DmTransferManager parm) {
		super();
		this.manager = parm;
	}

	final DmTransferManager manager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("trans_msg".equals(action)) {
	        String impt = intent.getStringExtra("msg");
	        // A null parse result is logged and dropped. Each valid message goes to the download
	        // manager first, then to the upload manager.
	        ControlMessage msg = ControlMessage.fromJson(impt);
	        DebugLog.logDebug(manager.logTag, "recv transfer msg = " + impt);
	        if (msg != null) {
                manager.downloadManager.handleControlMessage(msg);
                manager.uploadManager.handleCompletedMessage(msg);
	            
	        }
	    } else if ("sdk_state_changed".equals(action)) {
	        // Only this action is ignored after stop(). A missing sdk_state reads as -1 and, like
	        // any value other than 0 and 1, changes nothing.
	        if (!manager.started) {
	            return;
	        }
	        int state = intent.getIntExtra("sdk_state", -1);
	        if (state == 0) {
	            manager.uploadManager.ensureFileDaemon();
	        } else if (state == 1) {
	            manager.uploadManager.stopFileDaemon();
	        }
	    } else if ("user_changed".equals(action)) {
	        String deviceId = intent.getStringExtra("user_imei");
	        // A missing user_op reaches both managers as -1.
	        int op = intent.getIntExtra("user_op", -1);
            manager.downloadManager.onDeviceStatus(deviceId, op);
            manager.uploadManager.postDeviceEvent(deviceId, op);
	    }else if("con_state_changed".equals(action)){
	    	DmConnectionState state = (DmConnectionState)intent.getSerializableExtra("con_state");
	    	DmConnectionState pre =(DmConnectionState) intent.getSerializableExtra("con_pre_state");
	    	// Starts the local service only on a move to idle from any state except init. A
	    	// missing extra reads as null and starts nothing.
	    	if(state==DmConnectionState.STATE_IDLE && pre != DmConnectionState.STATE_INIT){
	    		manager.uploadManager.startLocalService();
	    	}
	    }
	}
}
