package com.brivanix.sdk.task;

/**
 * Base for runnable tasks. Each task owns its TaskResult, which callers read through getResult()
 * after run().
 */
public abstract class BaseTask implements Runnable {
	protected TaskResult context = new TaskResult();
	private Command listener;

	public abstract void cancel();

	public void setCommand(Command l) {
		this.listener = l;
	}

	public abstract String getName();

	public Command getCommand() {
		return this.listener;
	}

	public TaskResult getResult() {
		return this.context;
	}
}
