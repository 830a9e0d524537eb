package com.android.billingclient.api;

/** Stand-in for Google Play Billing's purchase history listener. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> records);
}
