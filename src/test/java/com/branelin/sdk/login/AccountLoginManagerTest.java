package com.branelin.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.base.id.Puid;
import com.base.network.HeaderManager;
import com.branelin.sdk.login.account.AccountStore;
import com.branelin.sdk.net.ApiFactory;
import com.branelin.server.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginManagerTest {
    private SdkServer server;
    private Activity activity;
    private final AccountLoginManager manager = AccountLoginManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start(0);
        ApiFactory.getInstance().setServerUrl(server.getUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceLoginSavesAccountAndSetsSession() throws Exception {
        Outcome outcome = new Outcome();
        manager.loginAsDevice(activity, outcome);
        outcome.await();

        assertTrue(String.valueOf(outcome.error), outcome.success);
        assertEquals(LoginInfo.AccountType.DEVICE, outcome.account.getLoginInfo().getAccountType());
        assertEquals(Puid.getPuid(activity), outcome.account.getLoginInfo().getAccountId());
        assertEquals(outcome.account.getId(), AccountStore.from(activity).getLastAccount().getId());
        assertEquals(outcome.account.getSessionToken(), HeaderManager.getInstance().getHeadersMap().get("session-token"));
        assertEquals(LoginInfo.AccountType.DEVICE, manager.getLastLoginType(activity));
    }
}
