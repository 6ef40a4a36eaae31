package com.branelin.sdk.task;

import com.branelin.core.info.BranelinSDKError;

/**
 * Outcome of an SDKTask: an error, or the finish message (which may be null).
 */
public class TaskResult<F> {
    private final F finishMessage;
    private final BranelinSDKError error;

    TaskResult(F finishMessage, BranelinSDKError error) {
        this.finishMessage = finishMessage;
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }

    public F getFinishMessage() {
        return finishMessage;
    }

    public BranelinSDKError getError() {
        return error;
    }
}
