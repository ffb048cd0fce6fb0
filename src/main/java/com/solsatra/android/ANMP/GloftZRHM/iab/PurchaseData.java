/*
 * Parses one purchase's JSON once and keeps it with its signature. productId and purchaseToken
 * must be present or the constructor throws JSONException, while the other fields default to "" or
 * 0.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it.
 */
public class PurchaseData {
    final String originalJson;
    final String signature;
    final String orderId;
    final String productId;
    final String purchaseToken;
    final String developerPayload;
    final long purchaseTime;

    public PurchaseData(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.originalJson = json;
        this.signature = signature;
        this.orderId = o.optString("orderId");
        this.productId = o.getString("productId");
        this.purchaseToken = o.getString("purchaseToken");
        this.developerPayload = o.optString("developerPayload");
        this.purchaseTime = o.optLong("purchaseTime");
    }
}
