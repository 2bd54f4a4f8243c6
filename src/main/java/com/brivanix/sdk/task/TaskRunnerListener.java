package com.brivanix.sdk.task;

public interface TaskRunnerListener {
    /**
     * 任务被执行完时将会调用该回调
     *
     * @param task
     */
    void onTaskDone(BaseTask task);

    /**
     * 整个任务队列执行完将会回调
     *
     * @param queue
     */
    void onQueueDone(TaskSequence queue);
}
