/*
 * Rule tests on the billing parts. They extend BillingTest, so each starts with the store
 * installed and billing initialised. They cover how BillingResult turns codes into messages, how
 * StringEncrypter depends on its salt, and when GMPActivity starts a purchase. They also check
 * which SKU and payload an override config sends.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.BillingConfig;
import com.solsatra.android.ANMP.GloftZRHM.iab.common.StringEncrypter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BillingRulesTest extends BillingTest {

    @Test
    public void billingResultReadsCodesAndMessages() {
        // Code 0 is success and reads "OK" even with a null message. Code 7 with a blank message
        // is both cancelled and a failure and reads "User cancelled". Code 5 keeps its message and
        // adds "(response: Payment declined)". An unmapped code such as 42 reads "Unknown response
        // 42".
        BillingResult ok = new BillingResult(0, null);
        assertTrue(ok.isSuccess());
        assertEquals("OK", ok.getMessage());
        BillingResult cancelled = new BillingResult(7, " ");
        assertTrue(cancelled.isCancelled() && cancelled.isFailure());
        assertEquals("User cancelled", cancelled.getMessage());
        assertEquals("declined (response: Payment declined)", new BillingResult(5, "declined").getMessage());
        assertEquals("Unknown response 42", new BillingResult(42, null).getMessage());
    }

    @Test
    public void storedStateDecryptsOnlyWithItsOwnKey() {
        StringEncrypter encrypter = new StringEncrypter("pass", "salt");
        String stored = encrypter.encrypt("true;false;false");
        assertEquals("true;false;false", encrypter.decrypt(stored));
        // Decrypting with a different salt must not give back the plain text; input that was never
        // encrypted, and null, decrypt to null.
        assertFalse("true;false;false".equals(new StringEncrypter("pass", "other").decrypt(stored)));
        assertNull(encrypter.decrypt("false"));
        assertNull(encrypter.decrypt(null));
    }

    @Test
    public void gmpActivityStartsAPurchaseOnlyWhenLaunchedForOne() throws Exception {
        // With a product id in a2 the activity stays open and nothing is recorded as started from
        // the game yet. Without extras it finishes at once. With GMPHelper.instance cleared and a3
        // set, it also finishes and starts nothing.
        Intent launch = new Intent(game, GMPActivity.class).putExtra("a2", "coins_100");
        assertFalse(Robolectric.buildActivity(GMPActivity.class, launch).setup().get().isFinishing());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(GMPActivity.class, new Intent(game, GMPActivity.class)).setup().get().isFinishing());
        GMPHelper.instance = null;
        assertTrue(Robolectric.buildActivity(GMPActivity.class, launch.putExtra("a3", 1)).setup().get().isFinishing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void overrideSkuIsBoughtWithThePayloadOfTheRequestedProduct() throws Exception {
        // The config's override SKU is what the store buys. The requested id travels in
        // developerPayload as Base64, which is decoded here with NO_WRAP.
        GMPHelper.getInstance().config = new BillingConfig("coins_override");
        PlayStore.payNext();
        buy("coins_100");
        JSONObject order = new JSONObject(new String(result(2).getByteArray(key(40))));
        assertEquals("coins_override", order.getString("productId"));
        assertEquals("coins_100", new String(Base64.decode(order.getString("developerPayload"), Base64.NO_WRAP)));
    }
}
