/*
 * An ordered list of tasks run for one Command, each bound to that command when added. Tasks are
 * handed out one by one, and a failed task stops the sequence while staying current, so its result
 * and error code can still be read.
 */
package com.brivanix.sdk.task;

import java.util.ArrayList;
import java.util.List;

public class TaskSequence {
    private List<BaseTask> tasks = new ArrayList<>();
    private int taskIndex = 0;
    private Command command;
    private BaseTask currentTask;

    public TaskSequence(Command cmd) {
        this.command = cmd;
    }

    public Command getCommand() {
        return command;
    }

    public void addTask(BaseTask task) {
        task.setCommand(command);
        tasks.add(task);
    }

    public void cancelAll() {
        for (BaseTask task : tasks) {
            task.cancel();
        }
    }

    public TaskResult getResult() {
        if (currentTask != null) {
            return currentTask.getResult();
        } else {
            // Before any task has started, the result is a fresh successful one.
            return new TaskResult();
        }
    }

    public int getErrorCode() {
        return currentTask != null ? currentTask.getResult().getErrorCode() : 0;
    }

    public BaseTask getCurrentTask() {
        return currentTask;
    }

    public BaseTask nextTask() {
        // A null return means either that all tasks ran or that the current one failed; an empty
        // sequence returns null at once.
        if (currentTask == null || currentTask.getResult().isSuccess()) {
            if (taskIndex < tasks.size()) {
                currentTask = tasks.get(taskIndex++);
                return currentTask;
            }
        }

        return null;
    }
}
