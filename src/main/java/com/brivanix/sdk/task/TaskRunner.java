/*
 * A worker thread that runs the tasks of one TaskSequence at a time. setQueue swaps in a sequence
 * and wakes the thread, which takes tasks under the lock but runs each one outside it, so
 * cancelCurrent and setQueue can act during a task. The listener is told of each finished task and
 * of a sequence that has nothing more to give.
 */
package com.brivanix.sdk.task;

/**
 * 任务运行器
 */
public class TaskRunner extends Thread {
    private TaskSequence currentQueue;
    /**
     * 任务执行完和队列执行完时通过listener进行通知
     */
    private TaskRunnerListener listener;
    private boolean stopped;
    private Object lock;

    public TaskRunner(TaskRunnerListener listener) {
        super("task_runner");
        this.listener = listener;
        lock = new Object();
    }

    public void removeQueue(TaskSequence queue) {
        synchronized (lock) {
            if (currentQueue == queue) {
                currentQueue = null;
            }
        }
    }

    public boolean isIdle() {
        synchronized (lock) {
            return currentQueue == null;
        }
    }

    /**
     * 设置当前任务队列
     *
     * @param queue
     */
    public void setQueue(TaskSequence queue) {
        synchronized (lock) {
            // Replacing a queue mid-run abandons its remaining tasks, with no onQueueDone for it.
            currentQueue = queue;
            lock.notifyAll();
        }
    }

    public void cancelCurrent() {
        synchronized (lock) {
            if (currentQueue != null) {
                currentQueue.cancelAll();
            }
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before the interrupt, so a thread woken from wait sees it on the next
        // pass and returns.
        stopped = true;
        super.interrupt();
    }

    @SuppressWarnings({"InfiniteLoopStatement"})
    @Override
    public void run() {
        for (; ; ) {
            if (stopped) {
                return;
            }

            final BaseTask task;
            synchronized (lock) {
                task = currentQueue != null ? currentQueue.nextTask() : null;

                if (task == null) {
                    // Called while holding the lock; the finished queue stays current, so isIdle
                    // stays false until removeQueue or setQueue is called.
                    if (currentQueue != null) {
                        // Current sequence has done
                        listener.onQueueDone(currentQueue);
                    }
                    // Wait for a new one
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }

            if (task != null) {
                task.run();
                listener.onTaskDone(task);
            }
        }
    }
}
