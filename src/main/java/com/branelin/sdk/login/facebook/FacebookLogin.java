/*
 * Runs Facebook sign-in as a task and turns its outcome into a FacebookAuth for the caller. login
 * and silentLogin both go through startLogin, which starts FacebookLoginTask through TaskManager
 * and maps a failed, cancelled or successful result to onFail, onCancel or onSuccess. The task
 * reuses an unexpired current access token, fails in silent mode when there is none, and otherwise
 * opens the SDK login screen. For that interactive path the host must forward onActivityResult to
 * this singleton, which holds the CallbackManager the task registered. After a successful
 * interactive login, a Graph "me" request fills the current Profile before the task finishes.
 */
package com.branelin.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.base.util.LogUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.branelin.sdk.task.SDKTask;
import com.branelin.sdk.task.TaskResult;
import com.branelin.sdk.task.TaskManager;
import com.branelin.sdk.task.TaskStartInfo;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLogin extends AdditionLoginProvider<FacebookAuth> {
    /**
     * Set by the task's interactive path and replaced on each such login; it is null until then,
     * which makes onActivityResult return false.
     */
    private CallbackManager callbackManager = null;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static FacebookLogin instance = new FacebookLogin();
    }

    public static FacebookLogin getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void login(Activity activity, LoginCallback<FacebookAuth> callback) {
        startLogin(activity, false, callback);
    }

    @Override
    public void silentLogin(Activity activity, LoginCallback<FacebookAuth> callback) {
        startLogin(activity, true, callback);
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private void startLogin(Activity activity, boolean silent, LoginCallback<FacebookAuth> callback) {
        // The activity becomes the task's context, so a null activity ends as a failed result
        // carrying the contextEmpty error.
        TaskManager.start(FacebookLoginTask.class, new FacebookLoginStart(activity, silent), new TaskManager.Callback<FacebookLoginResult>() {
            @Override
            public void onFinish(TaskResult<FacebookLoginResult> result) {
                // The task still runs without a callback; only its outcome is dropped.
                if (callback == null) {
                    return;
                }
                if (result.isFailed()) {
                    callback.onFail(result.getError());
                }
                else {
                    // A non-failed result is either a cancellation or carries an access token;
                    // cancelled results hold no token, so cancellation is checked first.
                    if (result.getFinishMessage().isCancelled()) {
                        callback.onCancel();
                    }
                    else {
                        callback.onSuccess(new FacebookAuth(result.getFinishMessage().getAccessToken()));
                    }
                }
            }
        });
    }

    /**
     * getTaskClass returns the abstract base rather than the concrete class, so every Facebook
     * task reports the same task class value to SDKTask.
     */
    public abstract static class FacebookTask<StartInfo extends TaskStartInfo, FinishMessage> extends SDKTask<StartInfo, FinishMessage> {
        @Override
        protected Class<? extends SDKTask> getTaskClass() {
            return FacebookTask.class;
        }
    }

    /**
     * silent defaults to false, so the one-argument constructor starts an interactive login.
     */
    static class FacebookLoginStart extends TaskStartInfo {
        boolean silent = false;

        public FacebookLoginStart(Context context, boolean silent) {
            super(context);
            this.silent = silent;
        }

        public FacebookLoginStart(Context context) {
            this(context, false);
        }

        public boolean isSilent() {
            return silent;
        }
    }

    /**
     * The task's finish message: either a token from a login or the cancelled flag, set through
     * the chained with-methods.
     */
    private static class FacebookLoginResult {
        private AccessToken accessToken;
        boolean cancelled = false;

        public FacebookLoginResult() {
        }

        public FacebookLoginResult withAccessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public AccessToken getAccessToken() {
            return accessToken;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public FacebookLoginResult withCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }
    }

    public static class FacebookLoginTask extends FacebookTask<FacebookLoginStart, FacebookLoginResult> {
        @Override
        protected void execute(final FacebookLoginStart start, final TaskManager<FacebookLoginStart, FacebookLoginResult>.Finisher callback) {

            // Both checks finish with error code 4 before any event is logged; the interactive
            // path needs an Activity to launch the login screen.
            if (start.getContext() == null) {
                callback.finish(BranelinSDKError.newBuilder(4)
                        .setClientMessage("contextEmpty")
                        .setDomain("SDKErrorDomainSDKClient")
                        .build());
                return;
            }
            if (!(start.getContext() instanceof Activity)) {
                callback.finish(BranelinSDKError.newBuilder(4)
                        .setClientMessage("contextNotActivity:" + start.getContext().getClass().getName())
                        .setDomain("SDKErrorDomainSDKClient")
                        .build());
                return;
            }

            BranelinSDKEvents.logSDKInfo("SDK_FacebookLogin", new BranelinSDKModuleInfo("sdk", "facebooklogin"));

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // An expired token counts as absent, so it falls through to the silent failure or to
            // the interactive login.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (isLoggedIn) {
                LogUtil.i("Facebook Logged AccessToken");
                callback.finish(new FacebookLoginResult().withAccessToken(accessToken));
            }
            else if (start.isSilent()) {
                // Silent mode never shows UI: with no usable token it finishes with error 10058
                // instead of prompting.
                callback.finish(BranelinSDKError.newBuilder(10058)
                        .setClientMessage("silentLoginFacebookFail_NoAccessToken")
                        .setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
            else {
                // A new CallbackManager is made for each interactive login; registering it on the
                // shared LoginManager routes the SDK result into this task's finisher.
                CallbackManager callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLoginSuccess(loginResult);
                    }

                    public void onLoginSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();

                        LogUtil.i("Facebook Login onSuccess");
                        // The task finishes only after this Graph request completes, so
                        // FacebookAuth.getNickname can see the Profile set here; a null object
                        // still finishes with the token and leaves the Profile as it was.
                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // fill the current Profile from the Graph "me" response
                                if (object != null) {
                                    String id = object.optString("id");
                                    String firstName = object.optString("first_name");
                                    String middleName = object.optString("middle_name");
                                    String lastName = object.optString("last_name");
                                    String name = object.optString("name");
                                    String link = object.optString("link");

                                    Profile.setCurrentProfile(new Profile(id, firstName, middleName, lastName, name, link != null ? Uri.parse(link) : null));
                                }
                                callback.finish(new FacebookLoginResult().withAccessToken(accessToken));
                            }
                        });
                        Bundle parameters = new Bundle();
                        // Field list for the "me" request; only id, name, link and the name parts
                        // are read back above.
                        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,middle_name,last_name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is not an error: it reaches the caller as onCancel through
                        // the cancelled flag.
                        callback.finish(new FacebookLoginResult().withCancelled(true));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        LogUtil.e("Facebook Login onError:" + error.toString());
                        // Uses the same 10058 code as the silent failure, and carries the SDK
                        // exception and its message.
                        callback.finish(BranelinSDKError.newBuilder(10058)
                                .setClientMessage(error.getMessage())
                                .setException(error)
                                .setDomain("SDKErrorDomainSDKClient")
                                .build());
                    }

                });
                // Stored before the login screen opens, so that onActivityResult can deliver the
                // result to the registered callback.
                FacebookLogin.getInstance().setCallbackManager(callbackManager);

                LoginManager.getInstance().logInWithReadPermissions((Activity) start.getContext(), Arrays.asList("public_profile"));
            }
        }

        @Override
        public String getTaskName() {
            return "FacebookLoginTask";
        }
    }

    /**
     * Must be called from the host activity's onActivityResult after an interactive login; it
     * returns false and forwards nothing while no login has registered a CallbackManager.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (callbackManager == null) {
            return false;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    @Override
    public void logout(Activity activity, final LogoutCallback logoutCallback) {
        BranelinSDKEvents.logSDKInfo("SDK_FacebookLogout", new BranelinSDKModuleInfo("sdk", "facebooklogin"));
        // Logs out of the SDK and reports success without waiting, so a later login finds no
        // current token.
        LoginManager.getInstance().logOut();
        if (logoutCallback != null) {
            logoutCallback.onSuccess();
        }
    }

}
