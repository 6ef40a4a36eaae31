/*
 * Signs a user in through one of several account providers, exchanges the provider's result for an
 * SDK account at a login endpoint, and links further provider identities to the signed-in account.
 * The public entry points login2, loginWithPhone and loginAsDevice record retention events, then
 * run loginAdditionAccount inside a TaskManager task. That method asks the provider registered for
 * the account type for a LoginInfo, and sendSdkLogin posts a signed JSON request. On success it
 * stores the Account in memory and in AccountStore, sets the session-token header and notifies
 * listeners. Relogin, started by provider error 10012 or server code 5005, replays the stored last
 * account's session token through the same sendSdkLogin path with retry turned off.
 * bindAdditionAccount needs a stored current account and posts the provider's LoginInfo to the
 * link endpoint.
 */
package com.branelin.sdk.login;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.base.id.Puid;
import com.base.network.HeaderManager;
import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.base.util.WebUtil;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.account.Account;
import com.branelin.sdk.login.account.AccountStore;
import com.branelin.sdk.login.email.EmailLogin;
import com.branelin.sdk.login.external.ExternalLoginManager;
import com.branelin.sdk.login.facebook.FacebookLogin;
import com.branelin.sdk.login.google.GoogleLoginManager;
import com.branelin.sdk.login.phone.PhoneLoginManager;
import com.branelin.sdk.login.platform.PlatformLoginManager;
import com.branelin.sdk.login.wechat.WeChatLoginManager;
import com.branelin.sdk.net.ApiFactory;
import com.branelin.sdk.api.LinkApi;
import com.branelin.sdk.api.LoginApi;
import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.ApiCallback;
import com.branelin.sdk.net.http.Response;
import com.branelin.sdk.net.client.ApiClient;
import com.branelin.sdk.net.http.client.ApiResponse;
import com.branelin.sdk.task.SDKTask;
import com.branelin.sdk.task.TaskManager;
import com.branelin.sdk.task.TaskStartInfo;
import com.branelin.sdk.task.TaskResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process through SingletonHolder, so currentAccount, the provider map and the
 * listener list are shared by every caller and every flow; the shown code uses no synchronization
 * around any of them.
 */
public class AccountLoginManager {

    /**
     * Class-holder idiom: INSTANCE is created the first time SingletonHolder is touched, which
     * runs the reflective provider scan in the constructor exactly once.
     */
    public static AccountLoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Preference file and key under which setLastLoginType writes the account type's string value
     * and getLastLoginType reads it back.
     */
    private final String lastLoginTypePrefName = "PrefLastLoginType";
    private final String lastLoginTypeKey = "lastLoginType";
    /**
     * Preference file for recordRetention: two target dates stored as yyyyMMdd strings on the
     * first counted login, and two flags that stop each retention event from being sent more than
     * once.
     */
    private static final String loginPrefFile = "login_pre";
    private static final String firstLoginNextTwoDateKey = "first_login_next_two_date";
    private static final String firstLoginNextSevenDateKey = "first_login_next_seven_date";
    private static final String finishTwoRetentionKey = "finish_two_retention";
    private static final String finishSevenRetentionKey = "finish_seven_retention";
    /**
     * Set from the server reply on each login response that reports success with readable account
     * data; an unreadable one leaves it as it was. Binding reads
     * AccountStore's current account instead, so the two can differ after setCurrentAccount.
     */
    private Account currentAccount = null;
    /**
     * Keyed by AccountType.getValue() and filled only by the constructor; if two registry classes
     * report the same value, the one instantiated later replaces the earlier one.
     */
    private Map<String, AccountProvider> providersByType = new HashMap<>();
    /**
     * Plain ArrayList: duplicates are kept and notified once per entry, and notifyListeners
     * iterates it directly.
     */
    private List<LoginStateListener> listeners = new ArrayList<>();


    /**
     * Builds the provider map by reflection over every class nested in ProviderRegistry. Each must
     * implement AccountProvider and have an accessible no-argument constructor; a class whose
     * instantiation or cast throws is skipped without any trace, and its account type then fails
     * with 10025 on login or bind.
     */
    private AccountLoginManager() {
        Class<?>[] declaredClasses = ProviderRegistry.class.getDeclaredClasses();
        if (declaredClasses != null) {
            for (Class<?> clazz : declaredClasses) {
                try {
                    // Class.newInstance calls the implicit default constructor; the shown registry
                    // classes hold no state, so creating each once here is enough.
                    AccountProvider p = (AccountProvider) clazz.newInstance();
                    providersByType.put(p.getAccountType().getValue(), p);
                } catch (Exception e) {}
            }
        }
    }


    private static class SingletonHolder {
        static AccountLoginManager INSTANCE = new AccountLoginManager();
    }

    /**
     * Resolves the AdditionLoginProvider through the registry entry for the type's value and
     * returns null when no entry exists, which callers turn into error 10025. For DEVICE each call
     * yields a fresh DeviceLoginProvider; the other entries return whatever their getInstance
     * gives.
     */
    private AdditionLoginProvider getProvider(LoginInfo.AccountType accountType) {
        AccountProvider p = providersByType.get(accountType.getValue());
        if (p == null) {
            return null;
        } else {
            return p.getProvider();
        }
    }

    public Account getCurrentAccount() {
        return this.currentAccount;
    }

    /**
     * Only swaps the in-memory reference: nothing is saved to AccountStore and no listener is
     * notified.
     */
    public void setCurrentAccount(Account account) {
        this.currentAccount = account;
    }

    /**
     * Phone login: both the phone number and the code must be non-null, otherwise the callback
     * gets 10060 at once and no task starts. loginCallback must be non-null for that early
     * failure, since it is called without a check. The pair is handed to PhoneLoginManager through
     * a static setter before login2, so it is in place when the PHONE provider's login runs.
     */
    public void loginWithPhone(final Activity activity, final String account, final String credential, String activeCode, final LoginResultCallback loginCallback) {
        if (account == null || credential == null) {
            loginCallback.onFailure(BranelinSDKError.newBuilder(10060).setClientMessage("phoneNumber is null or code is null").build());
            return;
        }

        PhoneLoginManager.setPhoneAndCode(account, credential);
        // isUserRegister is passed as true, which sendSdkLogin sends to the server as
        // create_account 1.
        login2(activity, LoginInfo.AccountType.PHONE, true, activeCode, loginCallback);
    }

    /**
     * 使用指定渠道登录
     *
     * @param isUserRegister 是否使用该渠道注册新用户
     */
    public void login2(final Activity activity, final LoginInfo.AccountType loginType, final boolean isUserRegister, final String activeCode, final LoginResultCallback loginCallback) {
        // Analytics and retention bookkeeping run before the task starts and regardless of its
        // outcome, so every attempt counts, including cancelled and failed ones.
        AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);
        recordRetention(activity);
        // The work runs as LoginAdditionTaskRunner under TaskManager, and onFinish turns its
        // TaskResult back into the caller's three callbacks. A null loginCallback still runs the
        // whole login, including saving the account, but its outcome is dropped.
        TaskManager.start(LoginAdditionTaskRunner.class, new LoginAdditionTask(activity, loginType, isUserRegister, activeCode), new TaskManager.Callback<Account>() {

            @Override
            public void onFinish(TaskResult<Account> result) {
                if (loginCallback != null) {
                    if (!result.isFailed()) {
                        final Account loginResult = result.getFinishMessage();
                        // Anonymous HashMap initializer; accountId is added only when the finished
                        // result is non-null.
                        BranelinSDKEvents.logSDKInfo("SDK_loginAdditionAccountSucceed", new HashMap() {{
                            if (loginResult != null) {
                                put("accountId", loginResult.getId());
                            }
                        }}, new BranelinSDKModuleInfo("sdk", "login"));
                        loginCallback.onSuccess(result.getFinishMessage());
                    } else {
                        BranelinSDKEvents.logSDKError("SDK_loginAdditionAccountFail", new HashMap() {{
                            put("error", result.getError());
                        }}, result.getError(), new BranelinSDKModuleInfo("sdk", "login"));
                        // Client code 2 is the cancel marker built in
                        // LoginAdditionTaskRunner.onCancel, so any error carrying client code 2,
                        // from whatever source, reaches the caller as onCancel; every other error
                        // is passed on as is.
                        if (result.getError().getClientCode() == 2) {
                            loginCallback.onCancel();
                        } else {
                            loginCallback.onFailure(result.getError());
                        }
                    }
                }
            }
        });
    }

    /**
     * Adapter between TaskManager and loginAdditionAccount: each of the three callback outcomes
     * becomes one Finisher.finish call, with a cancel encoded as an error of client code 2.
     */
    public static class LoginAdditionTaskRunner extends SDKTask<LoginAdditionTask, Account> {

        /**
         * The task context is cast back to Activity; LoginAdditionTask's constructor accepts only
         * an Activity, and login2 is the one place here that creates such a task.
         */
        @Override
        protected void execute(LoginAdditionTask params, TaskManager<LoginAdditionTask, Account>.Finisher callback) {

            AccountLoginManager.getInstance().loginAdditionAccount((Activity) params.getContext(), params.getAccountType(), params.isCreateAccount(), params.getActiveCode(), new LoginResultCallback() {
                @Override
                public void onSuccess(Account result) {
                    callback.finish(result);
                }

                @Override
                public void onFailure(BranelinSDKError error) {
                    callback.finish(error);
                }

                @Override
                public void onCancel() {
                    callback.finish(BranelinSDKError.newBuilder(2)
                            .setClientMessage("loginCancel")
                            .build());
                }
            });
        }

        @Override
        public String getTaskName() {
            return "LoginAdditionAccountTask";
        }
    }

    /**
     * Parameters of one login attempt, carried from login2 to the runner; the Activity goes to
     * TaskStartInfo and the other three values are kept here unchanged.
     */
    static class LoginAdditionTask extends TaskStartInfo {
        private LoginInfo.AccountType accountType;
        private boolean createAccount;
        private String activeCode;


        LoginAdditionTask(Activity context, LoginInfo.AccountType accountType, boolean createAccount, String activeCode) {
            super(context);
            this.accountType = accountType;
            this.createAccount = createAccount;
            this.activeCode = activeCode;
        }

        LoginInfo.AccountType getAccountType() {
            return accountType;
        }

        boolean isCreateAccount() {
            return createAccount;
        }

        String getActiveCode() {
            return activeCode;
        }
    }

    /**
     * Signs in through the provider's own channel, then exchanges the resulting LoginInfo with the
     * SDK server through loginWithRequest. Provider error 10012 is not passed on: it switches to
     * reloginFlow, which tries the stored last account of the same type instead. A missing
     * provider fails with 10025 before any provider UI or network work starts.
     */
    private void loginAdditionAccount(final Activity activity, final LoginInfo.AccountType accountType, final boolean createAccount, String activeCode, final LoginResultCallback callback) {
        BranelinSDKEvents.logSDKInfo("SDK_loginAdditionAccount", new HashMap() {{
            put("accountType", accountType == null ? "empty" : accountType.getValue());
        }}, new BranelinSDKModuleInfo("sdk", "login"));

        final AdditionLoginProvider manager = getInstance().getProvider(accountType);
        if (manager == null) {
            if (callback != null) {
                callback.onFailure(BranelinSDKError.newBuilder(10025).setClientMessage("BaseAdditionLoginManager not found for " + accountType).build());
            }
            return;
        }

        manager.login(activity, new AdditionLoginProvider.LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                if (loginInfo != null) {
                    LogUtil.e("testLog CmdLogin onSucceed:" + loginInfo.getUserId());
                }

                // A null loginInfo is passed through, and sendSdkLogin then fails it with 10020;
                // retry is allowed on this path, so server code 5005 may start a relogin.
                loginWithRequest(activity, loginInfo, createAccount, activeCode, callback);
            }

            @Override
            public void onFail(BranelinSDKError error) {
                LogUtil.e("testLog loginAdditionAccount onFail:" + error.toString());
                if (error.getClientCode() == 10012) {
                    reloginFlow(activity, accountType, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            }

            @Override
            public void onCancel() {
                LogUtil.e("testLog loginAdditionAccount onCancel");
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Relogin without an account id, so only the stored account's existence and type are checked,
     * not its id.
     */
    private void reloginFlow(Context context, final LoginInfo.AccountType accountType, final LoginResultCallback callback) {
        startReloginFlow(context, accountType, null, callback);
    }

    /**
     * Signs in again with the stored last account's session token instead of asking the provider.
     * The checks run in order: a stored last account must exist (10021), be of the requested type
     * (10025) and, when accountId is non-blank, match it (10020). Every outcome goes through
     * loginResultCallback, which logs it and then forwards it to the caller.
     */
    private void startReloginFlow(final Context context, final LoginInfo.AccountType accountType, String accountId, final LoginResultCallback callback) {

        LogUtil.e("testLogstartReloginFlow accountType：" + accountType + " accountId：" + accountId);
        BranelinSDKEvents.logSDKInfo("SDK_startReloginFlow", new HashMap() {{
            put("accounttype", accountType == null ? "empty" : accountType.getValue());
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        final LoginResultCallback loginResultCallback = new LoginResultCallback() {
            @Override
            public void onSuccess(Account result) {
                BranelinSDKEvents.logSDKInfo("SDK_startReloginFlowSucceed", new HashMap() {{
                    put("sdkAccountid", result.getId());
                }}, new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(final BranelinSDKError error) {
                BranelinSDKEvents.logSDKError("SDK_startReloginFlowFail", new HashMap() {{
                    put("error", error == null ? "empty" : error.toString());
                }}, error, new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onFailure(error);
                }

            }

            @Override
            public void onCancel() {
                BranelinSDKEvents.logSDKInfo("SDK_startReloginFlowCancel", new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };

        // The last account is read from AccountStore on every call, so relogin uses whatever was
        // stored most recently rather than currentAccount.
        final Account lastAccount = AccountStore.from(context).getLastAccount();
        if (lastAccount == null) {
            loginResultCallback.onFailure(BranelinSDKError.newBuilder(10021).setClientMessage("reloginErrorLastAccountEmpty").build());
            return;
        }

        LogUtil.d("testLoglastAccount:" + lastAccount.getDescription());

        if (!lastAccount.isType(accountType)) {
            loginResultCallback.onFailure(BranelinSDKError.newBuilder(10025).setClientMessage("reloginErrorLastAccountTypeError").build());
            return;
        }

        if (!StringUtil.isBlank(accountId) && !lastAccount.matchesId(accountId)) {
            loginResultCallback.onFailure(BranelinSDKError.newBuilder(10020).setClientMessage("reloginErrorLastAccountIdError").build());
            return;
        }

        // Request info built from the stored account: type and id come from its LoginInfo, params
        // carry only relogin_token, and the auth method is RELOGIN_AUTH. The resulting auth object
        // is {method: RELOGIN_AUTH, params: {relogin_token: stored token}}.
        LoginRequestInfo reloginInfo = new LoginRequestInfo() {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return lastAccount.getLoginInfo().getAccountType();
            }

            @Override
            public JSONObject toJson() {
                JSONObject params = new JSONObject();
                try {
                    params.put("relogin_token", lastAccount.getLoginInfo().getSessionToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getUserId() {
                return lastAccount.getLoginInfo().getAccountId();
            }

            @Override
            public String getAuthKey() {
                return "RELOGIN_AUTH";
            }
        };

        // Sent with createAccount false and no active code. allowRetry is false, so a 5005 reply
        // to this request fails with 10014 instead of starting another relogin, which limits the
        // chain to one round.
        sendSdkLogin(context, reloginInfo, false, null, loginResultCallback, false);
    }

    /**
     * Links another provider identity to the signed-in account. The checks run in this order: the
     * provider must exist (10025); a stored current account already of that type succeeds at once,
     * with no provider UI and no request; no stored current account fails with 10021. Only after
     * these does the provider's login run, and its LoginInfo goes to bindAccountAtSdkServer.
     */
    public void bindAdditionAccount(final Activity activity, final LoginInfo.AccountType accountType, final LoginListenerCallback callback) {
        BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccount", new HashMap() {{
            put("bindAccountType", accountType == null ? "empty" : accountType.getValue());
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        final LoginListenerCallback bindCallback = new LoginListenerCallback() {
            @Override
            public void onSuccess() {
                BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountSucceed", new HashMap() {{
                    put("bindAccountType", accountType == null ? "empty" : accountType.getValue());
                }}, new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountCancel", new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onFailure(BranelinSDKError error) {
                BranelinSDKEvents.logSDKError("SDK_bindAdditionAccountFail", new HashMap() {{
                    put("error", error.toString());
                }}, error, new BranelinSDKModuleInfo("sdk", "login"));
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };

        final AdditionLoginProvider manager = getInstance().getProvider(accountType);
        if (manager == null) {
            bindCallback.onFailure(BranelinSDKError.newBuilder(10025)
                    .setClientMessage("BaseAdditionLoginManager not found for " + accountType)
                    .build());
            return;
        }

        // The type test below guards null itself, so a missing account falls through to the 10021
        // branch. Success on the early path also notifies listeners, as a server bind does.
        Account lastAccount = AccountStore.from(activity).getCurrentAccount();

        //如果已经绑定了匹配的账号
        if (lastAccount != null && lastAccount.isType(accountType)) {
            bindCallback.onSuccess();
            notifyListeners();
            return;
        }

        if (lastAccount == null) {

            bindCallback.onFailure(BranelinSDKError.newBuilder(10021).setClientMessage("had not Login").build());
            return;
        }

        manager.login(activity, new AdditionLoginProvider.LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {

                if (loginInfo != null) {
                    LogUtil.e("testLog bind onSucceed:" + loginInfo.getUserId());
                }

                // A null LoginInfo still reaches bindAccountAtSdkServer, which fails it with 10026
                // before any request.
                bindAccountAtSdkServer(loginInfo, bindCallback);
            }

            @Override
            public void onFail(BranelinSDKError error) {
                bindCallback.onFailure(error);
            }

            @Override
            public void onCancel() {
                bindCallback.onCancel();
            }
        });
    }


    /**
     * Device channel with no UI and no network: login and silentLogin both succeed at once with a
     * LoginInfo holding the Puid for the given activity, and logout reports success at once.
     * Nothing is reported when the callback is null.
     */
    static class DeviceLoginProvider extends AdditionLoginProvider<DeviceLoginInfo> {

        @Override
        public void login(Activity activity, LoginCallback<DeviceLoginInfo> callback) {
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogin", new HashMap() {{
                put("isSilently", false);
            }}, new BranelinSDKModuleInfo("sdk", "login"));
            if (callback != null) {
                callback.onSuccess(new DeviceLoginInfo(Puid.getPuid(activity)));
            }
        }

        @Override
        public void silentLogin(Activity activity, LoginCallback<DeviceLoginInfo> callback) {
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogin", new HashMap() {{
                put("isSilently", true);
            }}, new BranelinSDKModuleInfo("sdk", "login"));
            if (callback != null) {
                callback.onSuccess(new DeviceLoginInfo(Puid.getPuid(activity)));
            }
        }

        @Override
        public void logout(Activity activity, LogoutCallback callback) {
            BranelinSDKEvents.logSDKInfo("SDK_DeviceLogout", new BranelinSDKModuleInfo("sdk", "login"));
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }


    /**
     * Device identity: the device id serves as both user id and token, and the auth params are an
     * empty JSON object, so the request carries only type, id and the auth method.
     */
    static class DeviceLoginInfo extends LoginInfo {
        String deviceId = null;

        public DeviceLoginInfo(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public AccountType getAccountType() {
            return LoginInfo.AccountType.DEVICE;
        }

        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public JSONObject toJson() {
            return new JSONObject();
        }

        @Override
        public String getExtraInfo() {
            return null;
        }

        @Override
        public String getUserId() {
            return deviceId;
        }

        @Override
        public Object getToken() {
            return getDeviceId();
        }
    }

    /**
     * Device login with createAccount true and no active code; it goes through login2, so it also
     * counts toward retention and runs as a task.
     */
    public void loginAsDevice(Activity activity, final LoginResultCallback callback) {
        login2(activity, LoginInfo.AccountType.DEVICE, true, null, callback);

    }

    /**
     * Posts the provider's LoginInfo to the link endpoint as {linked_account: {type, id, auth:
     * {method, params}}, timestamp}. A null loginInfo fails with 10026 and sends nothing. A
     * non-success server state gives 10014, an HTTP error 10013 with status and error body, and a
     * transport failure 10012. Only a server success changes accounts and notifies listeners.
     */
    private void bindAccountAtSdkServer(final LoginInfo loginInfo, final LoginListenerCallback callback) {
        BranelinSDKEvents.logSDKInfo("SDK_bindAdditionAccountAtSdkServer", new HashMap() {{
            if (loginInfo != null) {
                put("additonAccountType", loginInfo.getAccountType());
                put("additonAccountId", loginInfo.getUserId());
            }
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (loginInfo == null) {
            if (callback != null) {
                callback.onFailure(BranelinSDKError.newBuilder(10026)
                        .setClientMessage("BindError AdditionAccountEmpty")
                        .build());
            }
            return;
        }
        JSONObject jsonRequestObject = new JSONObject();

        JSONObject linked_account = new JSONObject();
        JSONObject loginAuthJsonObject = new JSONObject();

        // Each put sits in its own try, so a JSONException in one field is printed and the rest of
        // the request is still built; the request is then sent without that field.
        try {
            loginAuthJsonObject.put("method", loginInfo.getAuthKey());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            loginAuthJsonObject.put("params", loginInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            linked_account.put("type", loginInfo.getAccountType());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            linked_account.put("id", loginInfo.getUserId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            linked_account.put("auth", loginAuthJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonRequestObject.put("linked_account", linked_account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Seconds since the epoch by integer division, for example 12345 ms gives 12.
            jsonRequestObject.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called after every field is in place and before toString, so whatever it does to the
        // object applies to the full request body.
        WebUtil.encryptSHA256(jsonRequestObject);
        // Headers come from HeaderManager, which includes the session-token once a successful
        // sendSdkLogin has put it there.
        final ApiCall<ApiResponse> link_sdk_account_call = ApiFactory.getInstance().create(LinkApi.class)
                .linkAccount(HeaderManager.getInstance().getHeadersMap(), jsonRequestObject.toString());
        link_sdk_account_call.enqueue(new ApiCallback<ApiResponse>() {
            @Override
            public void onResponse(ApiCall<ApiResponse> call, Response<ApiResponse> response) {
                LogUtil.e("testLogbindAccount onResponse 0");
                if (response.isSuccessful()) {
                    LogUtil.e("testLogbindAccount onResponse：" + response.body().toString());
                    if (ApiClient.isSuccess(response.body().getState())) {
                        // On server success the LoginInfo is bound to the in-memory account, when
                        // a login in this process set one, and to the stored current account,
                        // before the caller and listeners are told.
                        if (currentAccount != null) {
                            currentAccount.bindLoginInfo(loginInfo);
                        }
                        AccountStore.from(null).getCurrentAccount().bindLoginInfo(loginInfo);

                        BranelinSDKEvents.logSDKInfo("game_account_link_client", new HashMap() {{
                            put("account_type", loginInfo.getAccountType().toString());
                            put("game_account_id", loginInfo.getUserId());
                        }}, new BranelinSDKModuleInfo("sdk", "login"));

                        if (callback != null) {
                            callback.onSuccess();
                        }
                        notifyListeners();
                    } else {
                        if (callback != null) {
                            // A missing state and a non-success state both use 10014; only the
                            // latter carries the server's code and message.
                            if (response.body().getState() == null) {
                                callback.onFailure(BranelinSDKError.newBuilder(10014)
                                        .setClientMessage("BindError BindSDKStateEmpty")
                                        .build());
                            } else {
                                callback.onFailure(BranelinSDKError.newBuilder(10014)
                                        .setClientMessage("BindError BindSDKCodeError")
                                        .setUnderlyingCode(response.body().getState().getCode())
                                        .setUnderlyingMessage(response.body().getState().getMessage())
                                        .build());
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        // The error body is read once; an IOException or a null string falls back
                        // to the fixed text loginHttpCodeError.
                        String errorBody = null;
                        try {
                            errorBody = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (errorBody == null) {
                            errorBody = "loginHttpCodeError";
                        }
                        callback.onFailure(BranelinSDKError.newBuilder(10013)
                                .setClientMessage("BindError BindHttpCodeError")
                                .setUnderlyingCode(response.code())
                                .setUnderlyingMessage(errorBody)
                                .build());
                    }
                }
            }

            @Override
            public void onFailure(ApiCall<ApiResponse> call, Throwable t) {
                LogUtil.e("testLogloginAccount onFailure");
                t.printStackTrace();
                if (callback != null) {
                    callback.onFailure(BranelinSDKError.newBuilder(10012)
                            .setClientMessage("BindError SDKLoginError")
                            .setException(t)
                            .build());
                }
            }
        });

    }

    /**
     * Provider-driven login: the same request path as relogin, but with retry allowed, so a 5005
     * reply may fall back to the stored last account.
     */
    private void loginWithRequest(final Context context, final LoginRequestInfo loginInfo, final boolean createAccount, final String activeCode, final LoginResultCallback callback) {
        sendSdkLogin(context, loginInfo, createAccount, activeCode, callback, true);
    }

    /**
     * Builds, signs and sends the login request, then turns the reply into one callback outcome.
     * Null request info fails with 10020 and the UNKNOWN type with 10026, both before any request.
     * The body is {link_account: {type, id, auth: {method, params}, active_code when given},
     * timestamp, create_account}. allowRetry decides whether server code 5005 starts
     * startReloginFlow.
     */
    private void sendSdkLogin(final Context context, final LoginRequestInfo loginInfo, final boolean createAccount, final String activeCode, final LoginResultCallback callback, final boolean allowRetry) {
        if (loginInfo == null) {
            if (callback != null) {
                callback.onFailure(BranelinSDKError.newBuilder(10020)
                        .setClientMessage("SdkLoginInfoEmpty")
                        .build());
            }
            return;
        }
        BranelinSDKEvents.logSDKInfo("SDK_loginSdkServer", new HashMap() {{
            put("accountype", loginInfo.getAccountType().getValue());
            put("accountid", loginInfo.getUserId());
        }}, new BranelinSDKModuleInfo("sdk", "login"));

        if (LoginInfo.AccountType.UNKNOWN.equals(loginInfo.getAccountType())) {
            if (callback != null) {
                callback.onFailure(BranelinSDKError.newBuilder(10026)
                        .setClientMessage("cannotLoginWithUnknowAccuntType")
                        .build());
            }
            return;
        }
        JSONObject jsonRequestObject = new JSONObject();
        // 执行Login请求
        JSONObject login_account = new JSONObject();
        JSONObject loginAuthJsonObject = new JSONObject();

        try {
            loginAuthJsonObject.put("method", loginInfo.getAuthKey());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            loginAuthJsonObject.put("params", loginInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            login_account.put("type", loginInfo.getAccountType());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            login_account.put("id", loginInfo.getUserId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            login_account.put("auth", loginAuthJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // active_code is added only when non-blank; a blank or null code leaves the key out of the
        // request.
        if (!StringUtil.isBlank(activeCode)) {
            try {
                login_account.put("active_code", activeCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonRequestObject.put("link_account", login_account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonRequestObject.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Boolean sent as an integer: true becomes 1, false becomes 0.
            jsonRequestObject.put("create_account", createAccount ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebUtil.encryptSHA256(jsonRequestObject);

        LogUtil.e("testLogloginSdkAccount jsonRequestObject built");
        final ApiCall<ApiResponse> login_sdk_account_call = ApiFactory.getInstance().create(LoginApi.class)
                .login(HeaderManager.getInstance().getHeadersMap(), jsonRequestObject.toString());
        login_sdk_account_call.enqueue(new ApiCallback<ApiResponse>() {
            @Override
            public void onResponse(ApiCall<ApiResponse> call, Response<ApiResponse> response) {
                LogUtil.e("testLogloginAccount onResponse 0");
                if (response.isSuccessful()) {
                    LogUtil.e("testLogloginAccount onResponse：" + response.body().toString());
                    if (ApiClient.isSuccess(response.body().getState())) {
                        // A null from Account.parse means the reply data could not be read; that
                        // fails with 10015 and leaves currentAccount, the store and the headers
                        // untouched.
                        Account account = Account.parse(response.body().getData());
                        if (account == null) {
                            callback.onFailure(BranelinSDKError.newBuilder(10015)
                                    .setClientMessage("LoginSDKParseServiceInfoError")
                                    .build());
                        } else {
                            // Order matters: the account is saved and the session-token header set
                            // before the caller hears of success. Requests made from onSuccess or
                            // from listeners therefore already carry the new token, and
                            // AccountStore already holds the new account.
                            currentAccount = account;
                            AccountStore.from(context).save(currentAccount, true);
                            setLastLoginType(context, loginInfo.getAccountType());

                            BranelinSDKEvents.logSDKInfo("game_account_login_client", new HashMap() {{
                                put("account_type", loginInfo.getAccountType().toString());
                                put("game_account_id", loginInfo.getUserId());
                            }}, new BranelinSDKModuleInfo("sdk", "login"));
                            HeaderManager.getInstance().putHeader("session-token", currentAccount.getSessionToken());
                            if (callback != null) {
                                callback.onSuccess(currentAccount);
                            }
                            notifyListeners();
                        }
                    } else {
                        // Same split as in binding: a null state gives 10014 with no underlying
                        // code.
                        if (response.body().getState() == null) {
                            if (callback != null) {
                                callback.onFailure(BranelinSDKError.newBuilder(10014)
                                        .setClientMessage("LoginSDKStateEmpty")
                                        .build());
                            }
                        } else {
                            // 5005 with retry allowed hands off to startReloginFlow with this
                            // request's type and user id, so the stored last account must match
                            // both; that relogin itself runs with retry off.
                            if (allowRetry && (response.body().getState().getCode() == 5005)) {
                                // Pass-through: each outcome of the relogin reaches the original
                                // callback unchanged.
                                startReloginFlow(context, loginInfo.getAccountType(), loginInfo.getUserId(), new LoginResultCallback() {
                                    @Override
                                    public void onSuccess(Account result) {
                                        if (callback != null) {
                                            callback.onSuccess(result);
                                        }
                                    }

                                    @Override
                                    public void onFailure(BranelinSDKError error) {
                                        if (callback != null) {
                                            callback.onFailure(error);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (callback != null) {
                                            callback.onCancel();
                                        }
                                    }
                                });
                            } else {
                                // Any other server code, or 5005 when retry is off, fails with
                                // 10014 carrying the server's code and message.
                                if (callback != null) {
                                    callback.onFailure(BranelinSDKError.newBuilder(10014).setClientMessage("LoginSDKCodeError").setUnderlyingCode(response.body().getState().getCode()).setUnderlyingMessage(response.body().getState().getMessage()).build());
                                }
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        String errorBody = null;
                        try {
                            errorBody = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (errorBody == null) {
                            errorBody = "loginHttpCodeError";
                        }
                        callback.onFailure(BranelinSDKError.newBuilder(10013)
                                .setClientMessage("LoginHttpCodeError")
                                .setUnderlyingCode(response.code())
                                .setUnderlyingMessage(errorBody)
                                .build());
                    }
                }
            }

            @Override
            public void onFailure(ApiCall<ApiResponse> call, Throwable t) {
                LogUtil.e("testLogloginAccount onFailure");
                t.printStackTrace();
                if (callback != null) {
                    // Transport failure uses 10012, the same client code loginAdditionAccount
                    // reads as a provider signal to relogin; here it goes straight to the caller
                    // and starts no relogin.
                    callback.onFailure(BranelinSDKError.newBuilder(10012)
                            .setClientMessage("SDKLoginError")
                            .setException(t)
                            .build());
                }
            }
        });
    }

    /**
     * Any Throwable, including one from a null accountType or the preference write, is swallowed,
     * so a failed write never breaks a login that has just succeeded.
     */
    private void setLastLoginType(Context context, LoginInfo.AccountType accountType) {
        try {
            PreferencesUtil.putString(context, lastLoginTypePrefName, lastLoginTypeKey, accountType.getValue());
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null when context is null or the stored value is missing or blank; otherwise
     * whatever AccountType.fromValue maps the string to. Every call logs the result, with notFound
     * standing for null.
     */
    public LoginInfo.AccountType getLastLoginType(Context context) {
        LoginInfo.AccountType accountType = null;

        if (context != null) {
            String stringValue = PreferencesUtil.getString(context, lastLoginTypePrefName, lastLoginTypeKey, null);

            if (!StringUtil.isBlank(stringValue)) {
                accountType = LoginInfo.AccountType.fromValue(stringValue);
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        if (accountType != null) {
            params.put("lastAccountType", accountType.getValue());
        } else {
            params.put("lastAccountType", "notFound");
        }
        BranelinSDKEvents.logSDKInfo("SDK_getLastLoginType", params, new BranelinSDKModuleInfo("sdk", "login"));

        return accountType;
    }

    /**
     * Runs on the calling thread, in insertion order. Listeners must not add or remove listeners
     * from onAccountChanged, because changing an ArrayList while its for-each iterator runs throws
     * ConcurrentModificationException.
     */
    private void notifyListeners() {
        if (listeners.size() > 0) {
            for (LoginStateListener l : listeners) {
                l.onAccountChanged();
            }
        }
    }

    /**
     * No duplicate check: adding the same listener twice makes it fire twice per change.
     */
    public void addListener(AccountLoginManager.LoginStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first entry equal to the listener.
     */
    public void removeListener(AccountLoginManager.LoginStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Outcome of bindAdditionAccount; it carries no account, because the bound LoginInfo is
     * attached to the existing account instead.
     */
    public interface LoginListenerCallback {
        void onSuccess();

        void onFailure(BranelinSDKError error);

        void onCancel();
    }

    public interface LoginStateListener {
        void onAccountChanged();
    }

    /**
     * Outcome of a login; onSuccess receives the Account the server returned, already saved to
     * AccountStore and set as currentAccount.
     */
    public interface LoginResultCallback {

        void onSuccess(Account accountData);

        void onFailure(BranelinSDKError error);

        void onCancel();
    }

    /**
     * Sends each of two retention events at most once. The first counted login, or any login after
     * either target date has gone missing, stores today+1 and today+6 as yyyyMMdd and sends
     * nothing. Later logins compare today's string with each target. An exact match sets that flag
     * and sends the event; a login on any other day, earlier or later, sends nothing, so a missed
     * day means the event is never sent.
     */
    private void recordRetention(Context context) {
        //查询首次登陆的时间
        String firstLoginNextTwoDate = PreferencesUtil.getString(context, loginPrefFile, firstLoginNextTwoDateKey, null);
        String firstLoginNextSevenDate = PreferencesUtil.getString(context, loginPrefFile, firstLoginNextSevenDateKey, null);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        //获取当前日期
        Date date = new Date(System.currentTimeMillis());
        //当前日期
        String currentDate = simpleDateFormat.format(date);
        // If only one of the two dates is missing, both are rewritten from today, which also moves
        // the other target; the finish flags keep their values.
        if (StringUtil.isBlank(firstLoginNextTwoDate) || StringUtil.isBlank(firstLoginNextSevenDate)) {
            //如果第一次时间为空,则保存第一次登陆的时间
            Calendar nextTwoCalendar = Calendar.getInstance();
            nextTwoCalendar.setTime(date);
            // Calendar is lenient by default, so adding past month end rolls over: day 31 of a
            // 31-day month plus 1 becomes day 1 of the next month, and the formatted string
            // follows.
            nextTwoCalendar.set(Calendar.DATE, nextTwoCalendar.get(Calendar.DATE) + 1);
            PreferencesUtil.putString(context, loginPrefFile, firstLoginNextTwoDateKey, simpleDateFormat.format(nextTwoCalendar.getTime()));

            Calendar nextSevenCalendar = Calendar.getInstance();
            nextSevenCalendar.setTime(date);
            // Adding 6 gives the seventh calendar day when the first login counts as day one; the
            // +1 above gives day two.
            nextSevenCalendar.set(Calendar.DATE, nextSevenCalendar.get(Calendar.DATE) + 6);
            PreferencesUtil.putString(context, loginPrefFile, firstLoginNextSevenDateKey, simpleDateFormat.format(nextSevenCalendar.getTime()));
        } else {
            //查看次留日志是否提交
            boolean finishTwo = PreferencesUtil.getBoolean(context, loginPrefFile, finishTwoRetentionKey, false);
            if (!finishTwo) {
                // String equality on yyyyMMdd in the default time zone, so only a login on that
                // exact local day counts.
                if (firstLoginNextTwoDate.equals(currentDate)) {
                    //记录二留日志
                    PreferencesUtil.putBoolean(context, loginPrefFile, finishTwoRetentionKey, true);
                    LogUtil.i("logAFEvent---eventName:sdk_login_retention_2");
                    AppsFlyerLib.getInstance().trackEvent(context, "sdk_login_retention_2", null);
                } else {
                    LogUtil.i("logAFEvent---no next two");
                }
            } else {
                LogUtil.i("logAFEvent---sdk_login_retention_2 had logged");
            }

            //查看七留日志是否提交
            boolean finishSeven = PreferencesUtil.getBoolean(context, loginPrefFile, finishSevenRetentionKey, false);
            if (!finishSeven) {
                if (firstLoginNextSevenDate.equals(currentDate)) {
                    PreferencesUtil.putBoolean(context, loginPrefFile, finishSevenRetentionKey, true);
                    LogUtil.i("logAFEvent---eventName:sdk_login_retention_7");
                    AppsFlyerLib.getInstance().trackEvent(context, "sdk_login_retention_7", null);
                } else {
                    LogUtil.i("logAFEvent---no next seven");
                }
            } else {
                LogUtil.i("logAFEvent---sdk_login_retention_7 had logged");
            }
        }
    }

    /**
     * One registry entry: the account type it serves and the provider that handles it.
     * Implementations are found by reflection, not referenced by name.
     */
    interface AccountProvider {
        LoginInfo.AccountType getAccountType();

        AdditionLoginProvider getProvider();
    }

    /**
     * Holder for the provider entries the constructor discovers through getDeclaredClasses. A
     * nested static class added here that implements AccountProvider is registered with no other
     * change to the manager.
     */
    static class ProviderRegistry {
        static class GoogleProvider implements AccountProvider {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.GOOGLE;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return GoogleLoginManager.getInstance();
            }
        }

        static class DeviceProvider implements AccountProvider {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.DEVICE;
            }

            /**
             * A new DeviceLoginProvider per lookup; it holds no state, so separate instances
             * behave the same.
             */
            @Override
            public AdditionLoginProvider getProvider() {
                return new AccountLoginManager.DeviceLoginProvider();
            }
        }

        static class WeChatProvider implements AccountProvider {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.WECHAT;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return WeChatLoginManager.getInstance();
            }
        }

        static class FacebookProvider implements AccountProvider {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.FACEBOOK;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return FacebookLogin.getInstance();
            }
        }

        static class EmailProvider implements AccountProvider {

            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.EMAIL;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return EmailLogin.getInstance();
            }
        }

        static class PhoneProvider implements AccountProvider {

            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.PHONE;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return PhoneLoginManager.getInstance();
            }
        }

        static class ExternalProvider implements AccountProvider {

            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.EXTERNAL;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return ExternalLoginManager.getInstance();
            }
        }

        static class PlatformProvider implements AccountProvider {

            @Override
            public LoginInfo.AccountType getAccountType() {
                return LoginInfo.AccountType.PLATFORM;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return PlatformLoginManager.getInstance();
            }
        }
    }
}
