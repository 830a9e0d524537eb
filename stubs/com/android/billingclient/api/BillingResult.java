package com.android.billingclient.api;

/** Stand-in for Google Play Billing's result: a response code and its (empty) debug message. */
public final class BillingResult {
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Always empty in this stub, while the library's result can carry a debug text.
     */
    public String getDebugMessage() {
        return "";
    }
}
