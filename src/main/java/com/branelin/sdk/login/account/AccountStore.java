package com.branelin.sdk.login.account;

import android.content.Context;

import com.base.util.io.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current account in memory and the last saved account in preferences, so the last one
 * outlives a restart. from(null) returns the store with the context it was last given.
 */
public class AccountStore {
    private static final String prefFile = "PrefAccountStore";
    private static final String lastAccountKey = "lastAccount";
    private static final AccountStore instance = new AccountStore();

    private Context context;
    private Account currentAccount;

    private AccountStore() {
    }

    public static AccountStore from(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
        }
        return instance;
    }

    public void save(Account account, boolean current) {
        if (current) {
            currentAccount = account;
        }
        PreferencesUtil.putString(context, prefFile, lastAccountKey, account.getData().toString());
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public Account getLastAccount() {
        String stored = PreferencesUtil.getString(context, prefFile, lastAccountKey, null);
        if (stored == null) {
            return null;
        }
        try {
            return Account.parse(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }
}
