package com.branelin.sdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK settings, read from the host app's manifest meta-data, e.g.
 * &lt;meta-data android:name="branelin.google_play_games_client_id" android:value="..."/&gt;.
 */
public class ConfigHelper {

    public enum ConfigKey {
        KEY_GOOGLE_PLAY_GAMES_CLIENT_ID("branelin.google_play_games_client_id"),
        KEY_WECHAT_APP_ID("branelin.wechat_app_id");

        private final String metaDataName;

        ConfigKey(String metaDataName) {
            this.metaDataName = metaDataName;
        }
    }

    /**
     * Returns defaultValue for a null context or a key the manifest doesn't give.
     */
    public static String getString(ConfigKey key, Context context, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key.metaDataName);
            return value == null ? defaultValue : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
