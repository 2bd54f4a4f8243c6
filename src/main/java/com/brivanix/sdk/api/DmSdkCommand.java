package com.brivanix.sdk.api;

import com.brivanix.sdk.task.Command;

public class DmSdkCommand extends Command {

	public DmSdkCommand(int id) {
		super(id);
	}

	/**
	 * The group id is the id given to the constructor.
	 */
	public int getGroupId() {
		return _id;
	}
}
