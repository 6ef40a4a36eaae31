package com.branelin.sdk.login;

/**
 * A provider's login result, sent to the SDK server to log in or to bind.
 */
public abstract class LoginInfo implements LoginRequestInfo {

    public enum AccountType {
        GOOGLE("GOOGLE"),
        DEVICE("DEVICE"),
        WECHAT("WECHAT"),
        FACEBOOK("FACEBOOK"),
        EMAIL("EMAIL"),
        PHONE("PHONE"),
        EXTERNAL("EXTERNAL"),
        PLATFORM("PLATFORM"),
        UNKNOWN("UNKNOWN");

        private final String value;

        AccountType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns UNKNOWN for a value no type has.
         */
        public static AccountType fromValue(String value) {
            for (AccountType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public abstract Object getToken();

    public String getNickname() {
        return null;
    }

    public String getExtraInfo() {
        return null;
    }

    /**
     * The auth method of a login type that names none of its own, e.g. "DEVICE_AUTH".
     */
    @Override
    public String getAuthKey() {
        return getAccountType().getValue() + "_AUTH";
    }
}
