package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import engine.NativeEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GLAdsRulesTest extends AdsTest {

	@Test
	public void postDataSplitsTheFormAndHonoursTimeouts() throws Exception {
		Method post = GLAds.class.getDeclaredMethod("postData", String.class, String.class, int.class);
		post.setAccessible(true);
		// Per the next assertion, the bare b is sent as b=, c=2=3 with two '=' signs is left out,
		// and the empty d= stays.
		assertEquals("{\"status\":\"ok\"}", post.invoke(null, base + "?event=form", "a=1&b&c=2=3&d=", -1));
		assertTrue(AdServer.requests.toString(), serverGot("?event=form | a=1&b=&d= | "));
		// The error campaign gets HTTP 500 with a plain-text body, yet postData still returns that
		// body.
		assertEquals("internal error", post.invoke(null, base + "?ad=banner&location=error_x", "", 5));
		long start = System.currentTimeMillis();
		// The slow campaign answers only after 4000 ms, but with timeout 0 postData gives null in
		// under a second, so 0 is not taken as no limit.
		assertNull(post.invoke(null, base + "?ad=banner&location=slow_x", "", 0));
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void deviceParametersAreFilledInAndCryptedForTheForm() throws Exception {
		GLAds.checkAdAvailable("menu");
		await(() -> serverGot("check=2"));
		String request = AdServer.requests.get(0);
		// The parameters travel as one URL-safe base64 field with enc=1; the last part of the
		// record is their decrypted text.
		assertTrue(request, request.matches(".* \\| data=[A-Za-z0-9_-]+&enc=1 \\| .*"));
		String params = request.substring(request.lastIndexOf(" | ") + 3);
		for (String part : new String[] { "game=ZRHM&os=android&", "&game_lang=en&game_ver=1.6.1&", "&jb=0&",
				"&width=" + GLAds.getParentView().getDisplay().getWidth() + "&", "&google_optout=1&", "&vast=1&mraid=1&",
				"&nt=" + Utils.getConnectionType() + "&igb=1&hd=" })
			assertTrue(part + " in " + params, params.contains(part));
		// Every template placeholder must be replaced before crypting.
		for (String placeholder : new String[] { "FROM", "COUNTRY", "DV_LG", "LANG", "VERSION", "DEVICE_MDL",
				"FIRMWARE_D", "JAILBRAKE", "ANONYMOUS_ACCOUNT", "FACEBOOK_ID", "GLIVE_USERNAME", "GAMECENTER_UID",
				"CLIENT_ID", "DATA_CENTER_GAME", "DVC_PIXEL", "GOOGLE_AD_ID", "GOOGLE_OPT_OUT", "D_HDIDFV", "DEV_DATE",
				"USER_ADULT_CONTENT", "CURRENT_USER_AGE", "NETWORK_TYPE", "USE_IGB" })
			assertFalse(placeholder, params.contains(placeholder));
		assertTrue(Utils.crypt("a=1&b=2&c=é?+/").matches("[A-Za-z0-9_-]+"));
	}

	@Test
	public void hdNeedsTheShortSideAbove800PixelsAndABigScreenSixInches() {
		// 1280x800 dp at mdpi is 800 px on the short side, not above 800, and about 9.4 inches
		// across; 640x360 dp at xxhdpi is 1920x1080 px but only about 4.6 inches.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
		assertFalse(GLAds.isHD());
		assertTrue(GLAds.isBigScreen());
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
		assertTrue(GLAds.isHD());
		assertFalse(GLAds.isBigScreen());
	}

	@Test
	public void willHideIsReportedOnlyWhenADisplayedAdHides() {
		List<Integer> states = new ArrayList<Integer>();
		GLAds.SetFullscreenAdChangeCallback(states::add);
		// As the lists show, LOADING is 0, DISPLAYING 1 and HIDDEN 2.
		GLAds.setFullScreenAdState(GLAds.STATE_LOADING, false);
		GLAds.setFullScreenAdState(GLAds.STATE_HIDDEN, true);
		GLAds.setFullScreenAdState(GLAds.STATE_DISPLAYING, false);
		GLAds.setFullScreenAdState(GLAds.STATE_HIDDEN, true);
		GLAds.setFullScreenAdState(GLAds.STATE_HIDDEN, true);
		GLAds.SetFullscreenAdChangeCallback(null);
		// Each call reaches the callback, repeated HIDDEN included.
		assertEquals("[0, 2, 1, 2, 2]", states.toString());
		// WillDisplay follows DISPLAYING, and WillHide(true) comes only for the first HIDDEN after
		// it, not after LOADING or a repeat.
		assertEquals("[nativeFullScreenAdChangeStateCallback(0), nativeFullScreenAdChangeStateCallback(2), "
				+ "nativeFullScreenAdChangeStateCallback(1), nativeFullScreenAdWillDisplayCallback(), "
				+ "nativeFullScreenAdChangeStateCallback(2), nativeFullScreenAdWillHideCallback(true), "
				+ "nativeFullScreenAdChangeStateCallback(2)]", NativeEngine.received.toString());
	}
}
