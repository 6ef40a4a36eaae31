// Stand-in for the maker's base library (com.base), which no registry serves.
package com.base.id;

import android.content.Context;

import com.base.util.io.PreferencesUtil;

import java.util.UUID;

public class Puid {
    /**
     * A device id made once and kept in the app's preferences.
     */
    public static synchronized String getPuid(Context context) {
        String puid = PreferencesUtil.getString(context, "PrefPuid", "puid", null);
        if (puid == null) {
            puid = UUID.randomUUID().toString();
            PreferencesUtil.putString(context, "PrefPuid", "puid", puid);
        }
        return puid;
    }
}
