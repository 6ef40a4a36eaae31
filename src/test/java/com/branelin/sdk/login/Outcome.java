/*
 * Test callback that captures how a login, bind or logout ended and lets the test thread block
 * until it does. Each callback stores its value in a volatile field and then counts down a latch
 * of one. await() waits on that latch, and finished() reports whether any callback has arrived
 * yet.
 */
package com.branelin.sdk.login;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.account.Account;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records how a login, bind or logout ended; await() waits for it.
 */
public class Outcome implements AccountLoginManager.LoginResultCallback, AccountLoginManager.LoginListenerCallback,
        AdditionLoginProvider.LogoutCallback {
    /**
     * Count 1 means the first callback releases await(). Later callbacks still set their fields,
     * but the count stays at zero.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile Account account;
    public volatile BranelinSDKError error;
    public volatile boolean success;
    public volatile boolean cancelled;

    @Override
    public void onSuccess(Account accountData) {
        account = accountData;
        onSuccess();
    }

    @Override
    public void onSuccess() {
        success = true;
        done.countDown();
    }

    @Override
    public void onFailure(BranelinSDKError e) {
        error = e;
        done.countDown();
    }

    @Override
    public void onFail(BranelinSDKError e) {
        onFailure(e);
    }

    @Override
    public void onCancel() {
        cancelled = true;
        done.countDown();
    }

    public boolean finished() {
        return done.getCount() == 0;
    }

    public Outcome await() throws InterruptedException {
        // Ten seconds with no callback fails the test with an AssertionError rather than hanging.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no outcome");
        }
        return this;
    }
}
