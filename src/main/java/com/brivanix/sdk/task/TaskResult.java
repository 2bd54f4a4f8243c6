/*
 * Records a task's outcome: success by default, an error code that also marks failure, and
 * optional named extras allocated on the first put.
 */
package com.brivanix.sdk.task;

import java.util.HashMap;

public class TaskResult {
    private boolean success;
    private int errorCode;
    private HashMap<String, Object> extras;

    public TaskResult() {
        success = true;
    }

    public Object getExtra(String key) {
        // Returns null when no extra was ever put.
        return extras != null ? extras.get(key) : null;
    }

    /**
     * Does not clear errorCode, so getErrorCode still returns an earlier code after this call.
     */
    public void setSuccess() {
        success = true;
    }

    public void setErrorCode(int code) {
        success = false;
        errorCode = code;
    }

    public void putExtra(String key, Object extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "Result:" + success + " error code:" + errorCode;
    }
}
