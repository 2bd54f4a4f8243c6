package com.brivanix.transfer.api;

/**
 * A command for DmTransferManager.downloadCommand/uploadCommand on the tasks in ids. cmd: 0 resume,
 * 1 pause, 2 delete keeping finished files, 3 delete with files, 4 any network, 5 Wi-Fi only,
 * 6 cancel the cloud category paramString, 7 remove the cloud device paramString.
 */
public class DmTransferCmd {
    public int cmd;
    public int[] ids;
    public String paramString;
    public Listener listener;

    public interface Listener {
        void done(DmTransferCmd cmd, boolean success);
    }
}
