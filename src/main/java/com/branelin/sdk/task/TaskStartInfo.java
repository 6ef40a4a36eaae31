package com.branelin.sdk.task;

import android.content.Context;

/**
 * Input of an SDKTask. Subclasses add their own fields.
 */
public class TaskStartInfo {
    private final Context context;

    public TaskStartInfo(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
