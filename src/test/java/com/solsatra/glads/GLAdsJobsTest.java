/*
 * GLAds tests built on AdsTest, which starts the game and the ad server and clears the records
 * before each test. Banners and fullscreen ads are shown by location name, and the name's prefix
 * (mraid_, reward_, none_, error_, slow_, video_, offline_) selects what the server answers.
 * Outcomes are read in three places: calls recorded in NativeEngine.received, requests recorded by
 * AdServer, and views found under GLAds.getParentView() or in GLAdFullScreen. Offline content is
 * fetched by initAndDownload and read back with Utils.readFile.
 */
package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.solsatra.android.ANMP.GloftZRHM.R;

import adserver.AdServer;
import engine.NativeEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class GLAdsJobsTest extends AdsTest {

	/**
	 * field.get(null) only works for static fields, so this reads private static state of GLAds.
	 */
	static Object hidden(String name) throws Exception {
		Field field = GLAds.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Waits until a WebView is attached under the parent view and returns the last one in the
	 * tree.
	 */
	WebView bannerPage() throws InterruptedException {
		return await(() -> find(GLAds.getParentView(), WebView.class));
	}

	@Test
	public void initPostsTheEventAndStoresTheOfflineAdsAndTimeouts() throws Exception {
		initAndDownload();

		// Init posts an init event. It stores the timeouts as text files, which
		// getInterstitialTimeoutValue reads back as the number 2. It also stores each list of
		// offline assets with its HTML under glads/<type>/en.
		assertTrue(serverGot("/glads?event=init | data="));
		assertEquals("3", Utils.readFile("glads", "banner.to"));
		assertEquals("2", Utils.readFile("glads", "interstitial.to"));
		Method read = GLAds.class.getDeclaredMethod("getInterstitialTimeoutValue");
		read.setAccessible(true);
		assertEquals(2, read.invoke(null));
		assertEquals("banner1\nbanner2\n", Utils.readFile("glads/banner/en", "assets"));
		assertTrue(Utils.readFile("glads/fullscreen/en", "fullscreen2.html").contains("Special offer (fullscreen2)"));
	}

	@Test
	public void bannerShowsHtmlAndMraidAndHides() throws Exception {
		// A top banner with no anchor gets top, horizontally centred gravity. It is not visible
		// until its page finishes. The callback then has seen state 0 and then 1, and the engine
		// is told 1.
		GLAds.showBanner("menu_top", GLAds.LOCATION_TOP, GLAds.ANCHOR_NONE, 0);
		WebView view = bannerPage();
		assertTrue(page(view).contains("Special offer (menu_top)"));
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertFalse(GLAds.isBannerVisible());
		client(view).onPageFinished(view, base);
		assertTrue(GLAds.isBannerVisible());
		assertEquals(GLAds.STATE_DISPLAYING, GLAds.getBannerState());
		assertEquals("[0, 1]", bannerStates.toString());
		assertEngineGot("nativeBannerChangeStateCallback(1)");

		// Hiding removes the banner's web view, and the engine is told state 2.
		GLAds.hideBanner();
		idle(100);
		assertNull(find(GLAds.getParentView(), WebView.class));
		assertEngineGot("nativeBannerChangeStateCallback(2)");

		// An MRAID banner page begins with the injected script; once loaded it is told
		// fireReady('inline').
		GLAds.showBanner("mraid_menu");
		view = bannerPage();
		assertTrue(page(view).startsWith("<script>(function () {"));
		client(view).onPageFinished(view, base);
		assertEquals("javascript:mraid.fireReady('inline')", shadowOf(view).getLastLoadedUrl());
		// expand turns the banner into a fullscreen ad with a Close button. The first close
		// collapses it and removes the button. A second close on the collapsed banner hides it.
		client(view).shouldOverrideUrlLoading(view, "mraid://expand");
		assertTrue(GLAds.isInFullScreenAd());
		assertEquals("Close", find(GLAds.getParentView(), Button.class).getText().toString());
		client(view).shouldOverrideUrlLoading(view, "mraid://close");
		idle(100);
		assertFalse(MRAIDBanner.isExpanded());
		assertNull(find(GLAds.getParentView(), Button.class));
		client(view).shouldOverrideUrlLoading(view, "mraid://close");
		assertEquals(GLAds.STATE_HIDDEN, GLAds.getBannerState());
	}

	@Test
	public void bannerFallsBackToEmbeddedThenOfflineContent() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the banner uses the embedded content.
		shadowOf(manager).setActiveNetworkInfo(null);
		GLAds.showBanner("menu_top");
		assertTrue(page(bannerPage()).contains("Visit the shop"));
		GLAds.hideBanner();
		idle(100);

		shadowOf(manager).setActiveNetworkInfo(network);
		initAndDownload();
		// The base URL now points at a port with no listener, so the banner falls back to the
		// offline banner1 stored by initAndDownload.
		GLAds.setGLAdsBaseURL("http://127.0.0.1:1/glads");
		GLAds.showBanner("menu_top");
		assertTrue(page(bannerPage()).contains("Special offer (banner1)"));
	}

	@Test
	public void fullScreenHtmlAdShowsAndItsLinksReachTheGame() throws Exception {
		WebView view = showHtmlFullScreen("level_end");
		assertTrue(page(view).contains("Special offer (level_end)"));
		// The fullscreen page stays GONE until onPageFinished; then it is VISIBLE, the state is
		// DISPLAYING and the private fullScreenTimerStopped flag reads true.
		assertEquals(View.GONE, view.getVisibility());
		WebViewClient client = client(view);
		client.onPageFinished(view, base);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(GLAds.STATE_DISPLAYING, GLAds.getFullScreenAdState());
		assertEquals(true, hidden("fullScreenTimerStopped"));
		assertEngineGot("nativeFullScreenAdChangeStateCallback(1)", "nativeFullScreenAdWillDisplayCallback()");

		// The track link's JSON ids 7, 8 and 9 and its ad name go into nativeTrackEvent. v4v=1
		// makes the reward callback report true. redirect passes its url to
		// nativeIngameRedirectTo, records a second track event and hides the ad with true.
		client.shouldOverrideUrlLoading(view, "glads://track?data="
				+ Uri.encode("{\"creative_id\":7,\"campaign_id\":8,\"location_id\":9,\"ad\":\"interstitial\"}"));
		client.shouldOverrideUrlLoading(view, "glads://reward?profile=p1&v4v=1");
		client.shouldOverrideUrlLoading(view, "glads://redirect?url=shop");
		assertEngineGot("nativeTrackEvent(165062, 165063, 0, 7, 8, 9, 0, interstitial, 0)",
				"nativeCheckRewardCallback(p1, true)", "nativeIngameRedirectTo(shop)",
				"nativeTrackEvent(165062, 165064, 165090, 7, 8, 9, 0, interstitial, 0)",
				"nativeFullScreenAdWillHideCallback(true)");
		assertEquals(GLAds.STATE_HIDDEN, GLAds.getFullScreenAdState());

		view = showHtmlFullScreen("level_end");
		client(view).onPageFinished(view, base);
		// Back does not close the ad; it shows the English warning toast.
		GLAdFullScreen.handleBackKey();
		assertEquals(game.getString(R.string.NO_BACK_WARNING_EN), ShadowToast.getTextOfLatestToast());
		// A click link opens its decoded url as an activity, and close records a third kind of
		// track event.
		client(view).shouldOverrideUrlLoading(view, "glads://click?url=" + Uri.encode(base + "/landing"));
		assertEquals(base + "/landing", nextActivity().getDataString());
		client(view).shouldOverrideUrlLoading(view, "glads://close");
		assertEngineGot("nativeTrackEvent(165062, 165065, 0, 7, 8, 9, 0, interstitial, 0)");

		// The system destroys the ad's activity: the ad is hidden and the next one gets fresh views.
		view = showHtmlFullScreen("level_end");
		client(view).onPageFinished(view, base);
		// Cleared so the hide report below can only come from destroying the activity.
		NativeEngine.received.clear();
		ads.remove(ads.size() - 1).pause().stop().destroy();
		assertEngineGot("nativeFullScreenAdWillHideCallback(false)");
		assertTrue(page(showHtmlFullScreen("level_end")).contains("Special offer (level_end)"));
	}

	@Test
	public void fullScreenMraidAndVastAds() throws Exception {
		// An MRAID fullscreen ad is shown in the game's parent view, not in GLAdFullScreen, which
		// is why bannerPage finds it.
		GLAds.showFullScreenAd("mraid_break");
		WebView view = bannerPage();
		client(view).onPageFinished(view, base);
		assertTrue(GLAds.checkMRAID() && GLAds.isInFullScreenAd());
		assertEngineGot("nativeFullScreenAdChangeStateCallback(1)");
		// With custom close on, the Close button is GONE; back still closes the ad, and the engine
		// is told it hid with false.
		client(view).shouldOverrideUrlLoading(view, "mraid://usecustomclose?value=true");
		assertEquals(View.GONE, find(GLAds.getParentView(), Button.class).getVisibility());
		GLAds.handleBackKey();
		idle(100);
		assertNull(find(GLAds.getParentView(), WebView.class));
		assertEngineGot("nativeFullScreenAdWillHideCallback(false)");

		NativeEngine.received.clear();
		GLAds.showFullScreenAd("reward_break");
		// A reward_ location plays a video from the server's /media/ path. onPrepared starts it
		// and the state becomes DISPLAYING.
		VideoView video = await(() -> find(GLAds.getParentView(), VideoView.class));
		ShadowVideoView player = shadowOf(video);
		assertTrue(player.getVideoURIString().startsWith(base.replace("/glads", "/media/")));
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(GLAds.STATE_DISPLAYING, GLAds.getFullScreenAdState());
		// Completion reports impression, start and complete to the server. The reward callback
		// gets an empty profile, one engine call ends with "coins", and the video view is removed.
		player.getOnCompletionListener().onCompletion(null);
		await(() -> serverGot("event=impression") && serverGot("event=start") && serverGot("event=complete"));
		assertEngineGot("nativeCheckRewardCallback(, true)", "nativeFullScreenAdWillHideCallback(false)");
		assertTrue(NativeEngine.received.toString().contains(", coins)"));
		idle(100);
		assertNull(find(GLAds.getParentView(), VideoView.class));
	}

	@Test
	public void fullScreenWithoutAnAdReportsOrFallsBack() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		// Without network, this call reports 2 and the state stays HIDDEN.
		GLAds.showFullScreenAd("level_end", true);
		assertEngineGot("nativeFullScreenAdWillNotDisplayCallback(2)");
		assertEquals(GLAds.STATE_HIDDEN, GLAds.getFullScreenAdState());
		shadowOf(manager).setActiveNetworkInfo(network);

		// A none_ location reports 4.
		GLAds.showFullScreenAd("none_break");
		assertEngineGot("nativeFullScreenAdWillNotDisplayCallback(4)");
		await(() -> Utils.readFile("glads/fullscreen/en", "assets"));
		// With the server unreachable and offline content stored, the call reports 3 but still
		// shows an offline fullscreen page. Cancelling reports state 2 and finishes that activity.
		GLAds.setGLAdsBaseURL("http://127.0.0.1:1/glads");
		GLAds.showFullScreenAd("level_end", true);
		assertEngineGot("nativeFullScreenAdWillNotDisplayCallback(3)");
		assertTrue(page(showHtmlFullScreen("level_end")).contains("Special offer (fullscreen"));
		GLAds.cancelFullScreenAd();
		assertEngineGot("nativeFullScreenAdChangeStateCallback(2)");
		assertTrue(await(() -> ads.get(ads.size() - 1).get().isFinishing()));

		GLAds.setGLAdsBaseURL(base);
		initAndDownload();
		// With resumed false, slow_break still shows an offline fullscreen page in less than
		// AdServer.SLOW_MS.
		GLAds.resumed = false;
		long start = System.currentTimeMillis();
		assertTrue(page(showHtmlFullScreen("slow_break")).contains("Special offer (fullscreen"));
		assertTrue(System.currentTimeMillis() - start < AdServer.SLOW_MS);
	}

	@Test
	public void checkAdAvailableReportsTheServersAnswer() throws Exception {
		// The answers for offline_, none_ and video_ map to 1, 0 and 2; a server error for error_
		// is reported as 0.
		GLAds.checkAdAvailable("offline_shop");
		GLAds.checkAdAvailable("none_shop");
		GLAds.checkAdAvailable("video_shop");
		assertEngineGot("nativeNotifyAdAvailable(offline_shop, 1)", "nativeNotifyAdAvailable(none_shop, 0)",
				"nativeNotifyAdAvailable(video_shop, 2)");
		GLAds.checkAdAvailable("error_shop");
		assertEngineGot("nativeNotifyAdAvailable(error_shop, 0)");
	}

	@Test
	public void gameLanguageSwitchesOfflineAdsAndTheBackWarning() throws Exception {
		// French gives index 1. Lists and assets are fetched again for fr with lang=fr, the stored
		// banner is in French, and the back warning switches to the French string.
		GLAds.setGameLanguage("fr");
		assertEquals(1, GLAds.getLgIdx());
		assertEquals("banner1\nbanner2\n", await(() -> Utils.readFile("glads/banner/fr", "assets")));
		await(() -> Utils.readFile("glads/fullscreen/fr", "assets"));
		assertTrue(serverGot("?ad=fullscreen&offline=1&asset=fullscreen1&lang=fr"));
		assertTrue(Utils.readFile("glads/banner/fr", "banner1.html").contains("Offre spéciale"));
		GLAdFullScreen.handleBackKey();
		assertEquals(game.getString(R.string.NO_BACK_WARNING_FR), ShadowToast.getTextOfLatestToast());

		// An unknown language falls back to index 0 and the English warning, and the English lists
		// are fetched again.
		GLAds.setGameLanguage("xx");
		assertEquals(0, GLAds.getLgIdx());
		GLAdFullScreen.handleBackKey();
		assertEquals(game.getString(R.string.NO_BACK_WARNING_EN), ShadowToast.getTextOfLatestToast());
		await(() -> Utils.readFile("glads/fullscreen/en", "assets"));
	}

	@Test
	public void pauseAndResumeTellThePageAndRestartOfflineDownloadsOnce() throws Exception {
		initAndDownload();
		// Waits until the private offlineConnectionPending flag is set (not null, not false).
		// hidden throws checked exceptions, which a Supplier cannot, so they are rethrown as
		// AssertionError.
		await(() -> {
			try {
				return hidden("offlineConnectionPending");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		WebView view = showHtmlFullScreen("level_end");
		client(view).onPageFinished(view, base);
		// Pause and resume reach the shown page as javascript:onPause() and javascript:onResume().
		// The first resume also restarts both offline downloads with timeoutvalue=1.
		GLAds.pause();
		idle(100);
		assertEquals("javascript:onPause()", shadowOf(view).getLastLoadedUrl());
		AdServer.requests.clear();
		GLAds.resume();
		await(() -> "javascript:onResume()".equals(shadowOf(view).getLastLoadedUrl()));
		await(() -> serverGot("?ad=banner&offline=1&timeoutvalue=1") && serverGot("?ad=fullscreen&offline=1&timeoutvalue=1"));
		Thread.sleep(500);
		AdServer.requests.clear();
		// A second resume must not request offline content again.
		GLAds.resume();
		Thread.sleep(500);
		assertFalse(serverGot("offline=1"));
	}
}
