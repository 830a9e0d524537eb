package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Billing's record of a past purchase, read from its JSON (productIds,
 * purchaseTime). The stand-in's history holds none.
 */
public class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public ArrayList<String> getSkus() {
        return Purchase.skus(json);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }
}
