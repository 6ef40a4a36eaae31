/*
 * Holds one signed-in SDK account built from the server's login reply. parse checks the required
 * fields and turns the login account, and each linked account, into LoginRecords. It keeps the raw
 * JSON so AccountStore can save it. The linked list also grows through bindLoginInfo, and isType,
 * matchesId and getDescription read both the login record and that list. Linked records take the
 * account's session token rather than one of their own.
 */
package com.branelin.sdk.login.account;

import com.branelin.sdk.login.LoginInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An SDK account as the server's login reply describes it:
 * {"id","session_token","login_account":{"type","id"},"linked_accounts":[{"type","id"},...]}.
 */
public class Account {
    private final JSONObject data;
    private final String id;
    private final String sessionToken;
    private final LoginRecord loginInfo;
    private final List<LoginRecord> linkedAccounts = new ArrayList<>();

    private Account(JSONObject data, String id, String sessionToken, LoginRecord loginInfo) {
        this.data = data;
        this.id = id;
        this.sessionToken = sessionToken;
        this.loginInfo = loginInfo;
    }

    /**
     * Returns null when the data lacks the id, the session token or the login account.
     */
    public static Account parse(JSONObject data) {
        if (data == null) {
            return null;
        }
        // optString with a null fallback gives null for a missing key, so the check below catches
        // absent fields.
        String id = data.optString("id", null);
        String sessionToken = data.optString("session_token", null);
        JSONObject login = data.optJSONObject("login_account");
        if (id == null || sessionToken == null || login == null) {
            return null;
        }
        // The type goes through fromValue, so an unknown type string becomes UNKNOWN instead of
        // failing the parse. A missing type reads as "" and also maps to UNKNOWN.
        Account account = new Account(data, id, sessionToken, new LoginRecord(
                LoginInfo.AccountType.fromValue(login.optString("type")), login.optString("id", null), sessionToken));
        JSONArray linked = data.optJSONArray("linked_accounts");
        // A missing linked_accounts array leaves the list empty, and entries that are not objects
        // are skipped.
        for (int i = 0; linked != null && i < linked.length(); i++) {
            JSONObject item = linked.optJSONObject(i);
            if (item != null) {
                // Goes through addLinked, so a type and id repeated in the reply are stored once.
                account.addLinked(LoginInfo.AccountType.fromValue(item.optString("type")), item.optString("id", null));
            }
        }
        return account;
    }

    /**
     * Package-private so AccountStore can save the reply exactly as parsed.
     */
    JSONObject getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * The login this account signed in with.
     */
    public LoginRecord getLoginInfo() {
        return loginInfo;
    }

    public String getDescription() {
        StringBuilder types = new StringBuilder();
        for (LoginRecord record : linkedAccounts) {
            types.append(record.accountType).append(' ');
        }
        // Example: login DEVICE with EMAIL and PHONE linked gives "Account{id=..., login=DEVICE,
        // linked=[EMAIL PHONE]}". trim removes the trailing space, and no links give "linked=[]".
        return "Account{id=" + id + ", login=" + loginInfo.accountType + ", linked=[" + types.toString().trim() + "]}";
    }

    /**
     * True when the account signed in with this type or has a login of it bound.
     */
    public boolean isType(LoginInfo.AccountType accountType) {
        if (loginInfo.accountType == accountType) {
            return true;
        }
        for (LoginRecord record : linkedAccounts) {
            if (record.accountType == accountType) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the account's own id or the user id of any of its logins.
     */
    public boolean matchesId(String accountId) {
        if (accountId == null) {
            return false;
        }
        // Calling equals on the argument, which is known to be non-null, keeps null ids on the
        // account side from throwing.
        if (accountId.equals(id) || accountId.equals(loginInfo.accountId)) {
            return true;
        }
        for (LoginRecord record : linkedAccounts) {
            if (accountId.equals(record.accountId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a login bound to this account; binding the same login again changes nothing.
     */
    public void bindLoginInfo(LoginInfo info) {
        addLinked(info.getAccountType(), info.getUserId());
    }

    private void addLinked(LoginInfo.AccountType type, String accountId) {
        for (LoginRecord record : linkedAccounts) {
            // Example: binding EMAIL with id "a" twice adds one record. A null id never matches,
            // so each bind with a null user id, such as a WeChatAuth, adds a new record.
            if (record.accountType == type && accountId != null && accountId.equals(record.accountId)) {
                return;
            }
        }
        linkedAccounts.add(new LoginRecord(type, accountId, sessionToken));
    }

    public static class LoginRecord {
        private final LoginInfo.AccountType accountType;
        private final String accountId;
        private final String sessionToken;

        LoginRecord(LoginInfo.AccountType accountType, String accountId, String sessionToken) {
            this.accountType = accountType;
            this.accountId = accountId;
            this.sessionToken = sessionToken;
        }

        public LoginInfo.AccountType getAccountType() {
            return accountType;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getSessionToken() {
            return sessionToken;
        }
    }
}
