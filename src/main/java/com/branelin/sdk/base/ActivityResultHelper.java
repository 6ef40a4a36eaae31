/*
 * Routes an activity result to a caller-supplied callback without help from the host activity.
 * startActivityForResult finds, or adds, one fragment tagged on the activity. That fragment gives
 * each launch its own request code and keeps the callback under that code. When the result
 * arrives, the fragment removes the callback and runs it.
 */
package com.branelin.sdk.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an intent for a result on behalf of an activity and hands the result to a callback, so
 * the host activity need not forward its onActivityResult. A headless fragment added to the
 * activity receives the result.
 */
public class ActivityResultHelper {
    private static final String FRAGMENT_TAG = "BranelinActivityResultHelper";

    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Activity activity;

    private ActivityResultHelper(Activity activity) {
        this.activity = activity;
    }

    public static ActivityResultHelper with(Activity activity) {
        return new ActivityResultHelper(activity);
    }

    public void startActivityForResult(Intent intent, ResultCallback callback) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state. executePendingTransactions then attaches the fragment at once, so start
            // can launch from it on the next line and a later call finds it by tag.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        fragment.start(intent, callback);
    }

    public static class ResultFragment extends Fragment {
        private final Map<Integer, ResultCallback> callbacks = new HashMap<>();
        private int nextRequestCode = 1;

        void start(Intent intent, ResultCallback callback) {
            // Codes start at 1 and rise for each launch on this fragment, so two pending launches
            // never share a callback slot.
            int requestCode = nextRequestCode++;
            callbacks.put(requestCode, callback);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // remove rather than get drops the callback once it is used, and a result with a code
            // this fragment did not hand out is ignored.
            ResultCallback callback = callbacks.remove(requestCode);
            if (callback != null) {
                callback.onActivityResult(resultCode, data);
            }
        }
    }
}
