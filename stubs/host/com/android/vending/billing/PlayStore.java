/*
 * Stand-in for Google Play's billing service and its buy screen, which are not rebuilt. It keeps
 * the owned purchases in memory. Its buy screen answers unpaid (5) unless a test's own call to
 * payNext() or cancelNext() (7) says otherwise for the next buy. install() is the host's part:
 * it makes bindService reach a fresh store.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Shadows;

public final class PlayStore extends IInAppBillingService.Stub {
    public static final int UNPAID = 5;
    public static final int CANCELLED = 7;
    private static final PlayStore instance = new PlayStore();
    private static int nextAnswer = UNPAID;
    private static Intent pendingBuy = null;
    private static int orders = 0;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private Application app;

    // A fresh store on this device: nothing owned, the next buy unpaid.
    public static synchronized void install(Application app) {
        instance.app = app;
        instance.owned.clear();
        nextAnswer = UNPAID;
        pendingBuy = null;
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), instance);
    }

    public static void payNext() {
        nextAnswer = 0;
    }

    public static void cancelNext() {
        nextAnswer = CANCELLED;
    }

    public static synchronized int ownedCount() {
        return instance.owned.size();
    }

    // The buy screen closes: its result for the buy in progress.
    public static synchronized Intent finishBuyScreen() throws Exception {
        Intent result = new Intent();
        int answer = nextAnswer;
        nextAnswer = UNPAID;
        result.putExtra("RESPONSE_CODE", answer);
        if (answer == 0) {
            String sku = pendingBuy.getStringExtra("sku");
            JSONObject purchase = new JSONObject().put("orderId", "order-" + (++orders))
                    .put("packageName", instance.app.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", pendingBuy.getStringExtra("payload"))
                    .put("purchaseToken", UUID.randomUUID().toString());
            // The signature is a bare SHA-256 digest of the purchase JSON, unlike Google Play,
            // which signs purchase data with the app's RSA key.
            String signature = android.util.Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(purchase.toString().getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            instance.owned.put(sku, new String[] { purchase.toString(), signature });
            result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            result.putExtra("INAPP_DATA_SIGNATURE", signature);
        }
        pendingBuy = null;
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 2;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 6);
            return answer;
        }
        pendingBuy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, pendingBuy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[0].contains("\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
