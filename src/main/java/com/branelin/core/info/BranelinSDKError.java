/*
 * Carries one SDK failure: a client code fixed at construction, plus optional context fields that
 * only the nested Builder sets. newBuilder creates the error at once, and each setter writes
 * straight into it, so build hands back that same object. A setter called after build still
 * changes the error already returned. toString prints every field, showing unset ones as null or
 * 0.
 */
package com.branelin.core.info;

/**
 * SDK error: the client code the SDK reports, with the message, domain, and the underlying code,
 * message and exception of whatever failed beneath it (HTTP status, server state, provider status).
 */
public class BranelinSDKError {
    private final int clientCode;
    private String clientMessage;
    private String domain;
    private int underlyingCode;
    private String underlyingMessage;
    private Throwable exception;

    /**
     * Private, so errors are made only through newBuilder.
     */
    private BranelinSDKError(int clientCode) {
        this.clientCode = clientCode;
    }

    public static Builder newBuilder(int clientCode) {
        return new Builder(clientCode);
    }

    public int getClientCode() {
        return clientCode;
    }

    public int getUnderlyingCode() {
        return underlyingCode;
    }

    @Override
    public String toString() {
        return "BranelinSDKError{clientCode=" + clientCode
                + ", clientMessage=" + clientMessage
                + ", domain=" + domain
                + ", underlyingCode=" + underlyingCode
                + ", underlyingMessage=" + underlyingMessage
                + ", exception=" + exception + "}";
    }

    public static class Builder {
        private final BranelinSDKError error;

        private Builder(int clientCode) {
            error = new BranelinSDKError(clientCode);
        }

        public Builder setClientMessage(String clientMessage) {
            error.clientMessage = clientMessage;
            return this;
        }

        public Builder setDomain(String domain) {
            error.domain = domain;
            return this;
        }

        public Builder setException(Throwable exception) {
            error.exception = exception;
            return this;
        }

        public Builder setUnderlyingCode(int underlyingCode) {
            error.underlyingCode = underlyingCode;
            return this;
        }

        public Builder setUnderlyingMessage(String underlyingMessage) {
            error.underlyingMessage = underlyingMessage;
            return this;
        }

        /**
         * Returns the same instance on every call, not a copy, so one Builder cannot produce two
         * independent errors.
         */
        public BranelinSDKError build() {
            return error;
        }
    }
}
