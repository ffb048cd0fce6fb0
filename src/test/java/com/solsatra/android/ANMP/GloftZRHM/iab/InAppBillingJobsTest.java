/*
 * Jobs run through InAppBilling. Tests cover initialisation and the running-service check; buys
 * that go unpaid, cancelled or paid; and restoring an owned purchase. They also cover blocked buys
 * and requests 6, 7, 8 and 2. Each test uses the BillingTest helpers: request to ask, result to
 * read the engine's answer by action, buy to pass through GMPActivity and the store screen.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;

import engine.NativeEngine;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

public class InAppBillingJobsTest extends BillingTest {

    /**
     * Makes ActivityManager report one running service whose class is LISTED, which
     * checkRunningServices then finds.
     */
    private void runListedService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.example.patcher", LISTED);
        shadowOf((ActivityManager) game.getSystemService("activity")).setServices(Collections.singletonList(running));
    }

    @Test
    public void initFetchesTheServiceListAndConnectsTheStore() throws Exception {
        assertTrue(NativeEngine.received.contains("nativeInit()"));
        assertEquals(InAppBilling.STATUS_OK, InAppBilling.initialStatus);
        InAppBilling.getInstance().checkRunningServices();
        assertEquals(InAppBilling.STATUS_OK, InAppBilling.resolvedStatus);
        // With the listed service running, the same check resolves to STATUS_DONE instead of
        // STATUS_OK.
        runListedService();
        InAppBilling.getInstance().checkRunningServices();
        assertEquals(InAppBilling.STATUS_DONE, InAppBilling.resolvedStatus);
    }

    @Test
    public void unpaidBuyReportsTheFailureAndFinishes() throws Exception {
        // Neither payNext nor cancelNext is set, so the store does not pay. The action-2 result
        // carries the product id bytes under key(39), 2 under key(36) and -3 under key(35). The
        // activity finishes.
        GMPActivity activity = buy("coins_100");
        Bundle result = result(2);
        assertEquals("coins_100", new String(result.getByteArray(key(39))));
        assertEquals(2, result.getInt(key(36)));
        assertEquals(-3, result.getInt(key(35)));
        assertTrue(NativeEngine.received.get(NativeEngine.received.size() - 1).startsWith("onBillingResult("));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledBuyIsReportedAsCancelled() throws Exception {
        PlayStore.cancelNext();
        GMPActivity activity = buy("coins_100");
        Bundle result = result(2);
        assertEquals(InAppBilling.STATUS_FAILED, result.getInt(key(36)));
        // 7 is the code that BillingResult reads as a user cancel.
        assertEquals(7, result.getInt(key(35)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidBuyKeepsTheOrderAndReportsIt() throws Exception {
        // The paid order's JSON is reported under key(40), kept in cachedOrderData, and the store
        // then owns one item.
        PlayStore.payNext();
        buy("coins_100");
        Bundle result = result(2);
        assertEquals(InAppBilling.STATUS_OK, result.getInt(key(36)));
        String order = new String(result.getByteArray(key(40)));
        assertTrue(order, order.contains("\"productId\":\"coins_100\""));
        assertEquals(order, InAppBilling.cachedOrderData);
        assertEquals(1, PlayStore.ownedCount());
    }

    @Test
    public void storedPurchaseIsRestoredByTheNextBuy() throws Exception {
        PlayStore.payNext();
        buy("coins_100");
        result(2);
        // With the cache cleared, asking for gems_5 does not open the store. It answers action 1
        // with status 3 and restores the owned coins_100 order into currentProductId and
        // cachedOrderData.
        InAppBilling.cachedOrderData = null;
        request(1, 39, "gems_5");
        Bundle status = result(1);
        assertEquals(3, status.getInt(key(36)));
        assertEquals("coins_100", InAppBilling.currentProductId);
        assertTrue(InAppBilling.cachedOrderData.contains("coins_100"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void listedServiceOrMissingListBlocksTheBuy() throws Exception {
        // A running listed service makes action 1 answer status 1 at once.
        runListedService();
        request(1, 39, "coins_100");
        assertEquals(1, result(1).getInt(key(36)));

        // Port 1 on the loopback address has no listener, so the service list cannot be fetched.
        // After restarting billing with no services running, the buy is still refused with status
        // 1 and nothing is started.
        System.setProperty("engine.serviceListUrl", "http://127.0.0.1:1/services");
        startBilling();
        shadowOf((ActivityManager) game.getSystemService("activity")).setServices(Collections.emptyList());
        request(1, 39, "coins_100");
        assertEquals(1, result(1).getInt(key(36)));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void completeRefreshAndResponseRequests() throws Exception {
        PlayStore.payNext();
        buy("coins_100");
        String order = new String(result(2).getByteArray(key(40)));
        // Request 6 reports the kept order as an action-6 result. Request 7 returns the orders as
        // a JSON array straight from getData. Request 8 returns the default locale followed by
        // "@currency=".
        request(6, 0, null);
        assertEquals(order, new String(result(6).getByteArray(key(40))));
        assertEquals("[" + order + "]", new String(request(7, 0, null).getByteArray(key(35))));
        assertEquals(Locale.getDefault() + "@currency=", new String(request(8, 0, null).getByteArray(key(35))));

        // Action 2 with key(42) ends with STATUS_DONE and leaves the store owning nothing, so the
        // same product can be bought again.
        request(2, 42, "order-request");
        assertEquals(InAppBilling.STATUS_DONE, result(2).getInt(key(36)));
        assertEquals(0, PlayStore.ownedCount());
        PlayStore.payNext();
        buy("coins_100");
        assertEquals(InAppBilling.STATUS_OK, result(2).getInt(key(36)));
    }

    @Test
    public void billingKeyIsThePlainKey() {
        // gk must return the key text itself, which starts with this prefix.
        assertTrue(InAppBilling.gk().startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0apk"));
    }
}
