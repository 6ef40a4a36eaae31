/*
 * Drives the SDK the way a host game would, through a Robolectric activity and a local SdkServer
 * started with port 0, whose real address comes from getUrl. The steps run in a fixed order:
 * device login, email login, device login again, binding a second email, logging in with that
 * bound email, then reading the last login type. Each step waits on its own Result before
 * printing, so no step starts before the previous callback fired. The shared AccountLoginManager
 * singleton carries the current account from one step to the next.
 */
package com.branelin.example;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.AccountLoginManager;
import com.branelin.sdk.login.LoginInfo;
import com.branelin.sdk.login.account.Account;
import com.branelin.sdk.login.email.EmailLogin;
import com.branelin.sdk.net.ApiFactory;
import com.branelin.server.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A host game's part, run under Robolectric: it starts the SDK server stand-in, points the SDK at
 * it, and logs in, binds and reads the last login type as a game would, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostGameExample {

    /** Turns an SDK callback into a printable line. */
    static class Result implements AccountLoginManager.LoginResultCallback, AccountLoginManager.LoginListenerCallback {
        /**
         * The first callback to fire completes the future, and later complete calls are ignored,
         * so each Result answers exactly one SDK call.
         */
        final CompletableFuture<String> line = new CompletableFuture<>();

        public void onSuccess(Account account) {
            line.complete("ok, " + account.getDescription());
        }

        public void onSuccess() {
            line.complete("ok");
        }

        public void onFailure(BranelinSDKError error) {
            line.complete("failed, error " + error.getClientCode() + " " + error);
        }

        public void onCancel() {
            line.complete("cancelled");
        }

        /**
         * Throws a TimeoutException after ten seconds without a callback, so a lost callback fails
         * the run instead of hanging it.
         */
        String await() throws Exception {
            return line.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        SdkServer server = SdkServer.start(0);
        // Must come before the first SDK call, because ApiFactory.buildRequest throws
        // IllegalStateException while no address is set.
        ApiFactory.getInstance().setServerUrl(server.getUrl());
        // setup runs the activity through create, start and resume, so it can host fragments when
        // the SDK is called with it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountLoginManager sdk = AccountLoginManager.getInstance();
        System.out.println("SDK server stand-in at " + server.getUrl());

        Result device = new Result();
        sdk.loginAsDevice(activity, device);
        System.out.println("login as device:        " + device.await());

        EmailLogin.configure(false, "player@example.com", "secret", null);
        Result email = new Result();
        sdk.login2(activity, LoginInfo.AccountType.EMAIL, true, null, email);
        System.out.println("login with email:       " + email.await());

        Result deviceAgain = new Result();
        sdk.loginAsDevice(activity, deviceAgain);
        System.out.println("login as device again:  " + deviceAgain.await());

        EmailLogin.configure(false, "second@example.com", "secret", null);
        Result bind = new Result();
        sdk.bindAdditionAccount(activity, LoginInfo.AccountType.EMAIL, bind);
        // getCurrentAccount is read only after bind.await returns, so it shows the account as it
        // stands once binding has called back.
        System.out.println("bind email:             " + bind.await()
                + ", current " + sdk.getCurrentAccount().getDescription());

        Result boundEmail = new Result();
        sdk.login2(activity, LoginInfo.AccountType.EMAIL, false, null, boundEmail);
        System.out.println("login with bound email: " + boundEmail.await());

        System.out.println("last login type:        " + sdk.getLastLoginType(activity));
        server.stop();
    }
}
