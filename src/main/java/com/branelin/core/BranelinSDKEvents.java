package com.branelin.core;

import com.base.util.LogUtil;
import com.branelin.core.info.BranelinSDKError;

import java.util.Map;

/**
 * SDK event log: each event is written to the log with its module and parameters.
 */
public class BranelinSDKEvents {

    public static void logSDKInfo(String name, Map params, BranelinSDKModuleInfo moduleInfo) {
        LogUtil.i("[" + moduleInfo + "] " + name + " " + params);
    }

    public static void logSDKInfo(String name, BranelinSDKModuleInfo moduleInfo) {
        logSDKInfo(name, null, moduleInfo);
    }

    public static void logSDKError(String name, Map params, BranelinSDKError error, BranelinSDKModuleInfo moduleInfo) {
        LogUtil.e("[" + moduleInfo + "] " + name + " " + params + " " + error);
    }
}
