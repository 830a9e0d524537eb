package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's product details query: the product ids. */
public class SkuDetailsParams {
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            // The stand-in sells one type of product.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
