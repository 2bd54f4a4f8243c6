package com.brivanix.sdk.task;

/**
 * Base for runnable tasks. Each task owns its TaskResult, which callers read through getResult()
 * after run().
 */
public abstract class BaseTask implements Runnable {
	protected TaskResult taskResult = new TaskResult();
	private Command listener;

	public abstract void cancel();

	public void setListener(Command l) {
		this.listener = l;
	}

	public abstract String getTaskName();

	public Command getListener() {
		return this.listener;
	}

	public TaskResult getResult() {
		return this.taskResult;
	}
}
