package com.android.billingclient.api;

/** Stand-in for Google Play Billing's listener of a billing flow's outcome. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
