/*
 * Abstract runnable task that holds a TaskResult for subclasses to fill in, plus a Command that
 * callers may set and read.
 */
package com.brivanix.sdk.task;

public abstract class BaseTask implements Runnable {
	protected TaskResult taskResult = new TaskResult();
	private Command command;

	public abstract void cancel();

	public void setCommand(Command command) {
		this.command = command;
	}

	public abstract String getName();

	public Command getCommand() {
		return this.command;
	}

	public TaskResult getResult() {
		return this.taskResult;
	}
}
