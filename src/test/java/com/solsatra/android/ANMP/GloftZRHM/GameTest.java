/*
 * Builds Game through setup. Checks that it registers itself as the activity context, that
 * InAppBilling.queryNativeString answers (0, 34) with "e0_34", and that resources 2131034274 and
 * 2131034287 resolve to "OK" and "Abbrechen".
 */
package com.solsatra.android.ANMP.GloftZRHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solsatra.android.ANMP.GloftZRHM.iab.InAppBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void startsAsTheLauncherAndJoinsTheEngine() {
        Game game = Robolectric.buildActivity(Game.class).setup().get();

        assertSame(game, Game.getActivityContext());
        assertEquals("e0_34", InAppBilling.queryNativeString(0, 34));
        assertEquals("OK", game.getString(2131034274));
        assertEquals("Abbrechen", game.getString(2131034287));
    }
}
