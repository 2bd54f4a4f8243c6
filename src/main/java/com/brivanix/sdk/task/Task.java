/*
 * Lets a task report the connection state it represents.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmConnectionState;

public interface Task {
	DmConnectionState getState();
}
