/*
 * Posted by TransferEventHandler.sendMessage, it turns a ControlMessage into JSON and sends it to
 * userId through the SDK on manager.handler's thread.
 */
package com.brivanix.transfer.download;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.io.ControlMessage;

class SendMessageTask implements Runnable {
    final TransferEventHandler handler;
    private final ControlMessage message;
    private final String userId;

    SendMessageTask(TransferEventHandler handler, ControlMessage message, String userId) {
        this.handler = handler;
        this.message = message;
        this.userId = userId;
    }

    @Override
    public void run() {
        final DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
        // getWeakInstance may return null, and then the message is silently dropped.
        if (sdk != null) {
            sdk.sendMessage(message.toJson(), userId);
        }
    }
}
