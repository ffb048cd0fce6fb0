/*
 * Wraps one bound billing-service connection behind a lazily made singleton. connect must run and
 * its callback must arrive before the other calls, since they use the service field, which is null
 * until then and again after disconnect. launchPurchaseFlow and handleActivityResult share the
 * pending request code and callback: the first stores them when the buy screen starts, and the
 * second claims them once. Every result is a bundle with the store's code under "a4".
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * The connection to Google Play's billing service: the buy flow, consumption and owned purchases.
 */
public class GMPUtils {
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";
    /**
     * Indexed by the store's response code, so 0 is "OK" and 7 is "User cancelled"; any code
     * outside 0 to 8 gets "Unknown response" followed by the number.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
        "OK", "Service unavailable", "Billing unavailable", "Item unavailable", "Developer error",
        "Payment declined", "Item already owned", "User cancelled", "Item not owned"
    };
    private static GMPUtils instance = null;
    private IInAppBillingService service = null;
    private ServiceConnection connection = null;
    private Context context = null;
    private int pendingRequestCode = -1;
    private ResponseCallback pendingCallback = null;

    public static GMPUtils getInstance() {
        if (instance == null)
            instance = new GMPUtils();
        return instance;
    }

    public String getResponseDescription(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
            return RESPONSE_DESCRIPTIONS[code];
        return "Unknown response " + code;
    }

    // Binds the billing service; listener runs once it is connected, with whether in-app billing
    // is supported.
    boolean connect(Context ctx, final ResponseCallback listener) {
        // The application context is kept so that disconnect unbinds from the same context that
        // bound, whatever activity was passed.
        context = ctx.getApplicationContext();
        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                Bundle result = new Bundle();
                // A null interface is reported as code 3 instead of being called through.
                result.putInt("a4", service == null ? 3 : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE));
                listener.onResponse(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Returns false when the service could not be bound, and then the listener is never
        // called.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    void disconnect() {
        if (connection != null && context != null)
            context.unbindService(connection);
        connection = null;
        service = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, ResponseCallback callback, String payload) {
        Bundle result = new Bundle();
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, payload);
            int code = buy.getInt("RESPONSE_CODE");
            if (code == 0) {
                // Stored before the screen starts. A refusal by the store skips this step and
                // answers the callback at once.
                pendingRequestCode = requestCode;
                pendingCallback = callback;
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A store refusal passes on its own code. An exception, including one from a null
            // service, becomes code 1 with its text in "a5".
            result.putInt("a4", code);
        } catch (Exception e) {
            result.putInt("a4", 1);
            result.putString("a5", e.toString());
        }
        callback.onResponse(result);
    }

    // Claims the buy screen's result and answers the purchase's callback with it.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no flow waits, are left to the
        // caller's other handlers.
        if (requestCode != pendingRequestCode || pendingCallback == null)
            return false;
        ResponseCallback callback = pendingCallback;
        // Cleared before the callback runs, so a second result for the same code is not claimed
        // again.
        pendingCallback = null;
        pendingRequestCode = -1;
        Bundle result = new Bundle();
        if (data == null) {
            // With no data, a cancelled screen maps to 7 and any other result code to 5; with
            // data, a missing RESPONSE_CODE counts as 0.
            result.putInt("a4", resultCode == Activity.RESULT_CANCELED ? 7 : 5);
        } else {
            result.putInt("a4", data.getIntExtra("RESPONSE_CODE", 0));
            result.putString("a7", data.getStringExtra("INAPP_PURCHASE_DATA"));
            result.putString("a8", data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        callback.onResponse(result);
        return true;
    }

    // The purchase of the request was dropped: its buy flow no longer waits for a result.
    public void reportCancellation(Context ctx, String purchaseRequest) {
        pendingCallback = null;
        pendingRequestCode = -1;
    }

    // Consumes the purchase at the store; listener, if any, gets "a4" = the store's code.
    public void finishPurchase(Context ctx, final PurchaseData purchase, final ResponseCallback listener) {
        Bundle result = new Bundle();
        try {
            // A null service or token throws and is reported as code 1; with no listener the
            // result is dropped.
            result.putInt("a4", service.consumePurchase(API_VERSION, ctx.getPackageName(), purchase.purchaseToken));
        } catch (Exception e) {
            result.putInt("a4", 1);
        }
        if (listener != null)
            listener.onResponse(result);
    }

    ArrayList<PurchaseData> getOwnedPurchases() throws Exception {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<PurchaseData> purchases = new ArrayList<PurchaseData>();
        // A null data list yields an empty list, and each signature is paired by index with its
        // data entry.
        for (int i = 0; data != null && i < data.size(); i++)
            purchases.add(new PurchaseData(data.get(i), signatures.get(i)));
        return purchases;
    }
}
