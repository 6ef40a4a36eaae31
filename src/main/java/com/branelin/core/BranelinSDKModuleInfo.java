package com.branelin.core;

/**
 * Names the part of the SDK that logs an event, e.g. ("sdk", "login").
 */
public class BranelinSDKModuleInfo {
    private final String module;
    private final String subModule;

    public BranelinSDKModuleInfo(String module, String subModule) {
        this.module = module;
        this.subModule = subModule;
    }

    @Override
    public String toString() {
        return module + "/" + subModule;
    }
}
