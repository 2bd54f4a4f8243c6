package com.brivanix.sdk.api;

import com.brivanix.sdk.task.Command;

public class DmSdkCommand extends Command {

	public DmSdkCommand(int cmd) {
		super(cmd);
	}

	/**
	 * The group id is the command's own id, drawn from a counter when it is made.
	 */
	public int getGroupId() {
		return id;
	}
}
