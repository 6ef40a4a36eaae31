/*
 * Google Play Games sign-in and sign-out, run as TaskManager tasks. login and silentLogin queue a
 * LoginTask, which checks the context and logs an event. It then runs silentSignIn alone, or
 * silentSignIn with a fallback to the interactive sign-in intent. logout queues a LogoutTask that
 * calls googleLogout. Each Google client here is built from the configured games client ID, and a
 * blank ID turns each flow into an error. The interactive flow keeps its callback in the shared
 * pendingCallback field until onActivityResult, called with request code 111111, reads and clears
 * it.
 */
package com.branelin.sdk.login.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.base.ActivityResultHelper;
import com.branelin.sdk.config.ConfigHelper;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.branelin.sdk.login.AdditionLoginProvider.LoginCallback;
import com.branelin.sdk.login.AdditionLoginProvider.LogoutCallback;
import com.branelin.sdk.task.SDKTask;
import com.branelin.sdk.task.TaskManager;
import com.branelin.sdk.task.TaskResult;
import com.branelin.sdk.task.TaskStartInfo;

import java.util.HashMap;

public class GoogleLoginManager extends AdditionLoginProvider<GoogleAuth> {
    private GoogleLoginManager() {

    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and JVM class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        static GoogleLoginManager instance = new GoogleLoginManager();
    }

    public static GoogleLoginManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Points the Play Games client for this account at the activity's decor view, so games popups
     * can be drawn over this activity; a null activity only logs.
     */
    private void showGoogleLoginTips(final Activity context, GoogleSignInAccount currentAccount) {
        if (context == null) {
            LogUtil.d("testLoggoogleLogin showGoogleLoginTips context empty");
            return;
        }
        LogUtil.d("testLoggoogleLogin showGoogleLoginTips show");
        GamesClient gamesClient = Games.getGamesClient(context, currentAccount);
        gamesClient.setViewForPopups(context.getWindow().getDecorView());
    }

    @Override
    public void login(final Activity context, final LoginCallback<GoogleAuth> callback) {
        // Tries silentSignIn first; when it fails, a valid activity goes on to the interactive
        // sign-in screen. Without a configured client ID it gets error 10028 instead.
        startLoginTask(context, false, callback);
    }

    @Override
    public void silentLogin(final Activity context, final LoginCallback<GoogleAuth> callback) {
        // Never shows UI: the silent sign-in's account, or onFail with 10016 (expired last
        // account), 10017 (silent sign-in failed) or 4 earlier for a null or non-activity context.
        startLoginTask(context, true, callback);
    }

    /**
     * Start info for LoginTask: silent runs silentSignIn alone, otherwise silent sign-in with the
     * interactive fallback. The one-argument constructor means a non-silent login.
     */
    static class LoginRequest extends TaskStartInfo {
        public LoginRequest(Context context) {
            this(context, false);
        }

        public LoginRequest(Context context, boolean silent) {
            super(context);
            this.silent = silent;
        }

        boolean silent = false;

        public boolean isSilent() {
            return silent;
        }
    }

    /**
     * Non-error outcome of LoginTask: either an account, which may be null, or a cancelled flag.
     * Errors travel through the finisher instead and never reach this object.
     */
    private static class LoginResult {
        GoogleSignInAccount account;
        boolean cancelled = false;

        public GoogleSignInAccount getAccount() {
            return account;
        }

        public LoginResult setAccount(GoogleSignInAccount account) {
            this.account = account;
            return this;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public LoginResult setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }
    }

    public static class LoginTask extends TaskBase<LoginRequest, LoginResult> {
        @Override
        protected void execute(final LoginRequest loginRequest, final TaskManager<LoginRequest, LoginResult>.Finisher finisher) {
            // Context checks come first and fail with error 4 before any event is logged; for a
            // non-activity context the message names its class.
            if (loginRequest.getContext() == null) {
                finisher.finish(BranelinSDKError.newBuilder(4).setClientMessage("contextEmpty")
                        .setDomain("SDKErrorDomainSDKClient").build());
                return;
            }
            if (!(loginRequest.getContext() instanceof Activity)) {
                finisher.finish(BranelinSDKError.newBuilder(4).setClientMessage("contextNotActivity:" + loginRequest.getContext().getClass().getName())
                        .setDomain("SDKErrorDomainSDKClient").build());
                return;
            }
            // Anonymous HashMap subclass filled in its initializer with the single isSilently flag
            // for the SDK_GoogleLogin event.
            HashMap<String, Object> eventParams = new HashMap<String, Object>() {
                {
                    put("isSilently", loginRequest.isSilent());
                }
            };
            BranelinSDKEvents.logSDKInfo("SDK_GoogleLogin", eventParams, new BranelinSDKModuleInfo("sdk", "googlelogin"));
            // Both branches map the provider callback onto the finisher the same way: a success
            // keeps the account, a null GoogleAuth yields a null account, and a cancel becomes a
            // cancelled LoginResult.
            if (!loginRequest.isSilent()) {
                getInstance().silentLoginWithFallback((Activity) loginRequest.getContext(), new LoginCallback<GoogleAuth>() {
                    @Override
                    public void onSuccess(GoogleAuth result) {
                        finisher.finish(new LoginResult().setAccount(result != null ? result.getAccount() : null));
                    }

                    @Override
                    public void onFail(BranelinSDKError error) {
                        finisher.finish(error);
                    }

                    @Override
                    public void onCancel() {
                        finisher.finish(new LoginResult().setCancelled(true));
                    }
                });
            } else {
                getInstance().silentSignIn((Activity) loginRequest.getContext(), new LoginCallback<GoogleAuth>() {
                    @Override
                    public void onSuccess(GoogleAuth result) {
                        finisher.finish(new LoginResult().setAccount(result != null ? result.getAccount() : null));
                    }

                    @Override
                    public void onFail(BranelinSDKError error) {
                        finisher.finish(error);
                    }

                    @Override
                    public void onCancel() {
                        finisher.finish(new LoginResult().setCancelled(true));
                    }
                });
            }
        }


        @Override
        public String getTaskName() {
            return "GoogleLoginTask";
        }
    }

    /**
     * Bridges the task result back to the caller. A failed result goes to onFail; otherwise the
     * cancelled flag is checked before the account, and a success wraps the account, possibly
     * null, in a new GoogleAuth. A null callback still lets the task run but drops its outcome.
     */
    private void startLoginTask(final Activity context, boolean silent, final LoginCallback<GoogleAuth> callback) {
        TaskManager.start(LoginTask.class, new LoginRequest(context, silent), new TaskManager.Callback<LoginResult>() {

            @Override
            public void onFinish(TaskResult<LoginResult> result) {
                if (callback == null) return;
                if (result.isFailed()) {
                    callback.onFail(result.getError());
                } else {
                    if (result.getFinishMessage().isCancelled()) {
                        callback.onCancel();
                    } else {
                        callback.onSuccess(new GoogleAuth(result.getFinishMessage().getAccount()));
                    }
                }
            }
        });
    }

    // Tries a silent sign-in first and falls back to the interactive flow on failure or cancel.
    private void silentLoginWithFallback(final Activity context, final LoginCallback<GoogleAuth> callback) {
        // Only LoginTask calls this, after it has rejected null and non-activity contexts, so this
        // early return, which fires no callback, is not reached from there.
        if (context == null) return;
        if (context instanceof Activity) {
            // A silent success shows the games popup view before the caller hears of it. Any
            // silent failure or cancel, including 10016 for an expired account, moves on to the
            // interactive screen, so the caller never sees the silent error.
            silentSignIn(context, new LoginCallback<GoogleAuth>() {
                @Override
                public void onSuccess(GoogleAuth result) {
                    LogUtil.d("testLoggoogleLogin silent onSucceed");
                    if (result != null) {
                        LogUtil.d("testLoggoogleLogin showGoogleLoginTips");
                        showGoogleLoginTips(context, result.getAccount());
                    }
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    LogUtil.d("testLoggoogleLogin silent onFail");
                    startInteractiveLogin(context, callback);
                }

                @Override
                public void onCancel() {
                    LogUtil.d("testLoggoogleLogin silent onCancel");
                    startInteractiveLogin(context, callback);
                }
            });
        }
    }

    /**
     * A null activity fails at once with error 4 and logs no event; otherwise the SDK_GoogleLogout
     * event is logged before the client is built.
     */
    private void googleLogout(Activity context, final LogoutCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onFail(BranelinSDKError.newBuilder(4).setClientMessage("activity null").setDomain("SDKErrorDomainSDKClient").build());
            }
            return;
        }
        BranelinSDKEvents.logSDKInfo("SDK_GoogleLogout", new BranelinSDKModuleInfo("sdk", "googlelogin"));
        GoogleSignInClient gsClient = buildSignInClient(context);
        if (gsClient != null) {
            // The listener is tied to the activity, so Play services drops it if the activity
            // stops before sign-out completes.
            gsClient.signOut().addOnCompleteListener(context, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (callback != null) {
                        if (task.isSuccessful()) {
                            callback.onSuccess();
                        } else {
                            callback.onFail(BranelinSDKError.newBuilder(10017).setClientMessage("GooglePlayGamesLogoutFail").setDomain("SDKErrorDomainSDKClient")
                                    .build());
                        }
                    }

                }
            });
        } else {
            // A blank configured client ID lands here and is reported as 10017 with its own
            // message, with no sign-out attempted.
            if (callback != null) {
                callback.onFail(BranelinSDKError.newBuilder(10017).setClientMessage("GooglePlayGamesLogoutFailGoogleSignInClientEmpty").setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
        }
    }

    /**
     * Returns null for a null activity or a blank client ID. Each caller turns that null into its
     * own error: 10028 for the interactive flow, 10017 for silent sign-in and logout.
     */
    private GoogleSignInClient buildSignInClient(Activity context) {
        if (context == null) return null;
        GoogleSignInOptions gso = buildSignInOptions(context);
        if (gso == null) {
            return null;
        }
        return GoogleSignIn.getClient(context, gso);
    }

    /**
     * Reads the games client ID with an empty default, so a missing key and a blank value both
     * give null. A non-blank ID requests an ID token for that client on top of the default games
     * sign-in and the profile.
     */
    private GoogleSignInOptions buildSignInOptions(Context context) {
        String clientId = ConfigHelper.getString(ConfigHelper.ConfigKey.KEY_GOOGLE_PLAY_GAMES_CLIENT_ID, context, "");
        if (StringUtil.isBlank(clientId)) {
            return null;
        }
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestProfile().requestIdToken(clientId).build();
    }

    // Callback of the interactive sign-in still waiting for its activity result.
    LoginCallback<GoogleAuth> pendingCallback = null;

    private void startInteractiveLogin(final Activity context, final LoginCallback<GoogleAuth> callback) {
        // Replaces any earlier pending callback, so only the latest interactive login is answered
        // by onActivityResult. The wrapper shows the games popup view after a successful sign-in
        // and null-checks the caller's callback.
        pendingCallback = new LoginCallback<GoogleAuth>() {
            @Override
            public void onSuccess(GoogleAuth result) {
                if (result != null) {
                    LogUtil.d("testLoggoogleLogin showGoogleLoginTips 1");
                    showGoogleLoginTips(context, result.getAccount());
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(BranelinSDKError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };
        GoogleSignInClient client = buildSignInClient(context);
        if (client == null) {
            // The config error goes through the same wrapper, so the caller's callback is
            // null-checked in one place.
            pendingCallback.onFail(BranelinSDKError.newBuilder(10028).setClientMessage("Google Game ConfigError").setDomain("SDKErrorDomainSDKClient")
                    .build());
            return;
        }
        Intent intent = client.getSignInIntent();
        // ActivityResultHelper hands back only the result code and data, so the request code
        // 111111 is supplied here to pass the check in onActivityResult.
        ActivityResultHelper.with(context).startActivityForResult(intent, new ActivityResultHelper.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                getInstance().onActivityResult(context, 111111, resultCode, data);
            }
        });
    }


    // Silent sign-in: an expired last account is signed out and reported as 10016; otherwise the
    // client's silent sign-in runs and SilentSignInListener hands its result on.
    private void silentSignIn(final Activity context, final LoginCallback<GoogleAuth> callback) {
        // The wrapper null-checks callback once, so every path below, including
        // LastAccountExpiredCallback and SilentSignInListener, can call it without checking.
        final LoginCallback<GoogleAuth> silentCallback = new LoginCallback<GoogleAuth>() {
            @Override
            public void onSuccess(GoogleAuth result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(BranelinSDKError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };
        // A null activity and a missing client both fail with 10017; the client message tells
        // them apart.
        if (context == null) {
            silentCallback.onFail(BranelinSDKError.newBuilder(10017)
                    .setClientMessage("silentSignInGoogleFail_ActivityNull").setDomain("SDKErrorDomainSDKClient")
                    .build());
            return;
        }
        // hasLastSignedInAccount runs first so isExpired is never called on a null account. An
        // expired account is signed out, and whatever the sign-out result, the login fails with
        // 10016 without trying a fresh silent sign-in.
        if (hasLastSignedInAccount(context) && GoogleSignIn.getLastSignedInAccount(context).isExpired()) {
            googleLogout(context, new LastAccountExpiredCallback(this, silentCallback));
            return;
        }
        GoogleSignInClient client = buildSignInClient(context);
        if (client == null) {
            silentCallback.onFail(BranelinSDKError.newBuilder(10017)
                    .setClientMessage("silentSignInGoogleFail_ClientEmpty").setDomain("SDKErrorDomainSDKClient")
                    .build());
            return;
        }
        // The listener is bound to the activity; it turns the task's account into onSuccess and
        // any failure into 10017.
        client.silentSignIn().addOnCompleteListener(context, new SilentSignInListener(this, silentCallback));
    }

    /**
     * Returns false, touching nothing, for any other request code, so the caller can route that
     * result elsewhere. For 111111 it takes and clears pendingCallback before reporting, so each
     * pending callback is answered at most once. It returns true even when no callback is pending.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != 111111) {
            return false;
        }
        final LoginCallback<GoogleAuth> cbNow = pendingCallback;
        pendingCallback = null;
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // A null result fails with 10017 and underlying code 0.
        if (result == null) {
            if (cbNow != null) {
                cbNow.onFail(BranelinSDKError.newBuilder(10017).setClientMessage("SignInGoogleOnActivityFailResultIsNull").setUnderlyingCode(0).setUnderlyingMessage("google sign result is null").setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
            return true;
        }
        if (result.isSuccess()) {
            if (cbNow != null) {
                cbNow.onSuccess(new GoogleAuth(result.getSignInAccount()));
            }
        } else {
            // Either cancel code becomes onCancel. NETWORK_ERROR becomes 10018 and any other
            // status 10017, both carrying the status code and its message. For example, status 8
            // with an empty message gets the underlying message "sign in Google game
            // error-2--statusCode:8".
            if (cbNow != null) {
                int statusCode = result.getStatus().getStatusCode();
                LogUtil.e("Google---onActivityResult:" + statusCode);
                if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                        || statusCode == CommonStatusCodes.CANCELED) {
                    cbNow.onCancel();
                } else if (statusCode == CommonStatusCodes.NETWORK_ERROR) {
                    String errorMessage = result.getStatus().getStatusMessage();
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = "sign in Google game error-1--statusCode:" + statusCode;
                    }
                    cbNow.onFail(BranelinSDKError.newBuilder(10018).setClientMessage("SignInGoogleOnActivityFail").setUnderlyingCode(statusCode).setUnderlyingMessage(errorMessage)
                            .setDomain("SDKErrorDomainSDKClient").build());
                } else {
                    String errorMessage = result.getStatus().getStatusMessage();
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = "sign in Google game error-2--statusCode:" + statusCode;
                    }
                    cbNow.onFail(BranelinSDKError.newBuilder(10017).setClientMessage("SignInGoogleOnActivityFail").setUnderlyingCode(statusCode).setUnderlyingMessage(errorMessage)
                            .setDomain("SDKErrorDomainSDKClient").build());
                }
            }
        }
        return true;
    }

    /**
     * True when Play services still holds a last signed-in account for this app; a null context
     * returns false without asking.
     */
    private boolean hasLastSignedInAccount(Context context) {
        if (context == null) {
            return false;
        }
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Runs googleLogout for the task's context cast to Activity. A successful sign-out finishes
     * with null rather than an error, which logout turns into onSuccess.
     */
    public static class LogoutTask extends TaskBase<TaskStartInfo, Object> {
        @Override
        protected void execute(TaskStartInfo startInfo, final TaskManager<TaskStartInfo, Object>.Finisher finisher) {
            getInstance().googleLogout((Activity) startInfo.getContext(), new LogoutCallback() {
                @Override
                public void onSuccess() {
                    finisher.finish(null);
                }

                @Override
                public void onFail(BranelinSDKError error) {
                    finisher.finish(error);
                }
            });
        }


        @Override
        public String getTaskName() {
            return "GoogleLogoutTask";
        }
    }

    @Override
    public void logout(final Activity context, final LogoutCallback callback) {
        TaskManager.start(LogoutTask.class, new TaskStartInfo(context), new TaskManager.Callback<Object>() {
            @Override
            public void onFinish(TaskResult<Object> result) {
                // As in startLoginTask, a null callback lets the sign-out run but drops its
                // outcome.
                if (callback == null) return;
                if (result.isFailed()) {
                    callback.onFail(result.getError());
                } else {
                    callback.onSuccess();
                }
            }
        });
    }


    /**
     * Shared base for LoginTask and LogoutTask; both report TaskBase.class as their task class to
     * SDKTask.
     */
    public abstract static class TaskBase<StartInfo extends TaskStartInfo, FinishMessage> extends SDKTask<StartInfo, FinishMessage> {

        @Override
        protected Class<? extends SDKTask> getTaskClass() {
            return TaskBase.class;
        }


    }
}
