package com.android.billingclient.api;

/** Stand-in for Google Play Billing's billing flow parameters. */
public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            // The stand-in's billing flow ends unpaid whatever the product.
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
