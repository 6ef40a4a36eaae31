/*
 * Builds the task from its class, runs execute on the calling thread and hands it a Finisher tied
 * to a new manager for that run. A build failure goes straight to the callback as a failed result,
 * and execute never runs. Only the first finish of a run reaches the callback; the finished flag,
 * tested and set under the manager's lock, drops any later one.
 */
package com.branelin.sdk.task;

import com.base.util.LogUtil;
import com.branelin.core.info.BranelinSDKError;

/**
 * Starts SDKTasks. The task runs on the calling thread; its result reaches the callback once,
 * whenever the task finishes.
 */
public class TaskManager<S extends TaskStartInfo, F> {

    public interface Callback<F> {
        void onFinish(TaskResult<F> result);
    }

    private final SDKTask<S, F> task;
    private final Callback<F> callback;
    /**
     * Set by the first finish and never reset, since each start makes a new manager.
     */
    private boolean finished = false;

    private TaskManager(SDKTask<S, F> task, Callback<F> callback) {
        this.task = task;
        this.callback = callback;
    }

    public static <S extends TaskStartInfo, F> void start(Class<? extends SDKTask<S, F>> taskClass, S startInfo, Callback<F> callback) {
        SDKTask<S, F> task;
        try {
            java.lang.reflect.Constructor<? extends SDKTask<S, F>> constructor = taskClass.getDeclaredConstructor();
            // Lets a private no-argument constructor be used; a missing constructor, or one that
            // throws, lands in the catch below.
            constructor.setAccessible(true);
            task = constructor.newInstance();
        } catch (Exception e) {
            // With a null callback, a build failure is reported nowhere.
            if (callback != null) {
                callback.onFinish(new TaskResult<F>(null, BranelinSDKError.newBuilder(1)
                        .setClientMessage("taskCreateFail:" + taskClass.getName()).setException(e)
                        .setDomain("SDKErrorDomainSDKClient").build()));
            }
            return;
        }
        TaskManager<S, F> manager = new TaskManager<S, F>(task, callback);
        LogUtil.d("task start " + task.getTaskClass().getSimpleName() + ":" + task.getTaskName());
        // An exception thrown by execute itself is not caught here and goes to the caller of
        // start.
        task.execute(startInfo, manager.new Finisher());
    }

    /**
     * Tested and set under one lock, so two finishes racing on different threads can't both return
     * true.
     */
    private synchronized boolean markFinished() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    public class Finisher {

        public void finish(F finishMessage) {
            deliver(new TaskResult<F>(finishMessage, null));
        }

        /**
         * A null error finishes the task successfully with a null message.
         */
        public void finish(BranelinSDKError error) {
            deliver(new TaskResult<F>(null, error));
        }

        private void deliver(TaskResult<F> result) {
            if (!markFinished()) {
                LogUtil.e("task finished twice " + task.getTaskName());
                return;
            }
            LogUtil.d("task finish " + task.getTaskName() + (result.isFailed() ? " failed" : ""));
            if (callback != null) {
                callback.onFinish(result);
            }
        }
    }
}
