package com.branelin.sdk.task;

/**
 * One unit of SDK work. TaskManager creates the task by reflection, so a subclass needs an
 * accessible no-argument constructor; execute ends by calling one of the finisher's finish methods.
 */
public abstract class SDKTask<S extends TaskStartInfo, F> {

    protected abstract void execute(S startInfo, TaskManager<S, F>.Finisher finisher);

    public abstract String getTaskName();

    /**
     * The class the task is logged under.
     */
    protected Class<? extends SDKTask> getTaskClass() {
        return getClass();
    }
}
