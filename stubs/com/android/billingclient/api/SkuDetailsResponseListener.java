package com.android.billingclient.api;

/** Stand-in for Google Play Billing's product details listener. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
