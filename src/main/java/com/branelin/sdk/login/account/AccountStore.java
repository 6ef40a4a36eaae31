/*
 * Keeps one AccountStore per application context in a weak map, so every activity of an app shares
 * the same store and current account. save sets the in-memory current account only when asked, but
 * always overwrites the saved last account with the account's raw JSON. getLastAccount parses that
 * JSON again on every call. from records the store it returns, and that store is what from(null)
 * later gives, which is null before any non-null call.
 */
package com.branelin.sdk.login.account;

import android.content.Context;

import com.base.util.io.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The accounts of one app: the current account in memory and the last saved account in
 * preferences, so the last one outlives a restart. from(null) returns the store last asked for.
 */
public class AccountStore {
    private static final String prefFile = "PrefAccountStore";
    private static final String lastAccountKey = "lastAccount";
    private static final Map<Context, AccountStore> stores = new WeakHashMap<>();
    private static AccountStore lastStore;

    private final Context context;
    private Account currentAccount;

    private AccountStore(Context context) {
        this.context = context;
    }

    public static synchronized AccountStore from(Context context) {
        if (context == null) {
            return lastStore;
        }
        // Keyed by the application context so different activities of one app map to one store. A
        // context with no application context is used as it is.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AccountStore store = stores.get(app);
        if (store == null) {
            store = new AccountStore(app);
            stores.put(app, store);
        }
        lastStore = store;
        return store;
    }

    public void save(Account account, boolean current) {
        if (current) {
            currentAccount = account;
        }
        // Writes even when current is false, so the saved last account can differ from the
        // in-memory current one.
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
            // Corrupt JSON, or a reply missing a required field, gives null, the same as when
            // nothing is saved.
            return Account.parse(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }
}
