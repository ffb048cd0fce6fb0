/*
 * Before each test, installs PlayStore in the application, serves a service list naming LISTED,
 * and resets InAppBilling's static state before building a new Game. It then waits until
 * checkRunningServices resolves to STATUS_OK. request sends a bundle to InAppBilling.getData,
 * result takes the engine's next result bundle for an action, and buy carries a purchase through
 * GMPActivity to the store's answer.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.solsatra.android.ANMP.GloftZRHM.Game;

import engine.NativeEngine;
import gameserver.ServiceList;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the game with the store installed and the service list served and fetched, billing initialised anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTest {
    /**
     * The name in the served service list; a running service with this class name blocks
     * purchases.
     */
    static final String LISTED = "com.example.patcher.PatchService";
    Game game;

    @Before
    public void startGame() throws Exception {
        PlayStore.install(RuntimeEnvironment.getApplication());
        ServiceList.start(LISTED);
        startBilling();
        // checkRunningServices is called on every poll, because resolvedStatus is read only after
        // it runs.
        await(() -> {
            InAppBilling.getInstance().checkRunningServices();
            return InAppBilling.resolvedStatus == InAppBilling.STATUS_OK;
        });
    }

    void startBilling() throws Exception {
        // InAppBilling keeps its instance and statuses in static fields, which outlive a test.
        // Without this reset, initialStatus could already be STATUS_OK and the wait below would
        // pass before the new Game initialised anything.
        InAppBilling.instance = null;
        InAppBilling.nativeInitialized = false;
        InAppBilling.initialStatus = InAppBilling.STATUS_INVALID;
        // Cleared so later assertions see only the calls and bundles from this start.
        NativeEngine.received.clear();
        NativeEngine.bundles.clear();
        game = Robolectric.buildActivity(Game.class).setup().get();
        await(() -> InAppBilling.initialStatus == InAppBilling.STATUS_OK);
    }

    /**
     * Up to 100 tries, 50 ms apart, idling the main looper before each check. A value counts when
     * it is not null and not Boolean.FALSE, so the same helper waits on conditions and on objects
     * that appear later, and returns the object.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Bundle key names are not fixed strings here; they come from NativeEngine.lookup(0, type).
     * For example, key(34) is where request stores the action.
     */
    static String key(int type) {
        return NativeEngine.lookup(0, type);
    }

    /**
     * getData answers synchronously, so requests 7 and 8 read their reply from the bundle returned
     * here. Other actions report later through NativeEngine.bundles, read by result.
     */
    static Bundle request(int action, int keyType, String value) {
        Bundle request = new Bundle();
        request.putInt(key(34), action);
        request.putString(key(keyType), value);
        return InAppBilling.getData(request);
    }

    /** The engine's next result bundle with this action. */
    static Bundle result(int action) throws InterruptedException {
        // The list is locked while it is scanned and changed. The method returns right after
        // remove, so iteration never continues over a modified list.
        return await(() -> {
            synchronized (NativeEngine.bundles) {
                for (Bundle bundle : NativeEngine.bundles)
                    if (bundle.getInt(key(34), -1) == action) {
                        NativeEngine.bundles.remove(bundle);
                        return bundle;
                    }
            }
            return null;
        });
    }

    /** Asks to buy, opens GMPActivity as Android would and closes the store's buy screen. */
    GMPActivity buy(String productId) throws Exception {
        // Action 1 with the product under key(39) makes the game start GMPActivity; await takes
        // that start off the record.
        request(1, 39, productId);
        Intent started = await(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(GMPActivity.class.getName(), started.getComponent().getClassName());
        GMPActivity activity = Robolectric.buildActivity(GMPActivity.class, started).setup().get();
        // Setting up GMPActivity starts the store's buy screen, which is the next start recorded.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(game).getNextStartedActivity().getAction());
        // The store's answer here is paid or cancelled depending on whether payNext or cancelNext
        // was called before buy.
        activity.onActivityResult(GMPActivity.requestCode, Activity.RESULT_OK, PlayStore.finishBuyScreen());
        return activity;
    }
}
