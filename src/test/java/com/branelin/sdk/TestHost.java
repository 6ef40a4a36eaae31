package com.branelin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.Robolectric;

/**
 * The host game in tests: an activity whose app manifest carries the given meta-data (name, value
 * pairs) beside the Play services version that a host's merged manifest always has.
 */
public class TestHost {
    public static Activity activity(String... metaData) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        for (int i = 0; i + 1 < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = bundle;
        return activity;
    }
}
