/*
 * Completion listener for the Play services silent sign-in task, given the null-checked callback
 * by silentSignIn. A successful task's account is wrapped in a new GoogleAuth and passed to
 * onSuccess. A failed task prints its exception, if any, and reports error 10017 with that
 * exception attached, so the exception is the only way to tell failure causes apart.
 */
package com.branelin.sdk.login.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.AdditionLoginProvider;

class SilentSignInListener implements OnCompleteListener<GoogleSignInAccount> {
    final GoogleLoginManager loginManager;
    final AdditionLoginProvider.LoginCallback callback;

    SilentSignInListener(GoogleLoginManager loginManager, AdditionLoginProvider.LoginCallback callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
            // getResult is read only after isSuccessful, so it returns the account instead of
            // throwing.
            GoogleSignInAccount signInAccount = task.getResult();
            if (callback != null) {
                callback.onSuccess(new GoogleAuth(signInAccount));
            }
        } else {
            Exception signInException = task.getException();
            if (signInException != null) {
                signInException.printStackTrace();
            }
            if (callback != null) {
                callback.onFail(BranelinSDKError.newBuilder(10017)
                        .setClientMessage("silentSignInGoogleFail").setException(signInException).setDomain("SDKErrorDomainSDKClient")
                        .build());
            }
        }
    }


}
