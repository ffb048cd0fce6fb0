package com.solsatra.glads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.ANMP.GloftZRHM.Game;

import adserver.AdServer;
import engine.NativeEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game and the ad server stand-in, with no ad on screen and the records cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTest {
	static String base;
	Game game;
	final List<Integer> bannerStates = new ArrayList<Integer>();

	@Before
	public void startGame() throws Exception {
		base = AdServer.start();
		game = Robolectric.buildActivity(Game.class).setup().get();
		GLAds.setGLAdsBaseURL(base);
		GLAds.cancelFullScreenAd();
		GLAds.hideBanner();
		GLAds.SetBannerChangeStateCallback(bannerStates::add);
		idle(300);
		NativeEngine.received.clear();
		AdServer.requests.clear();
		bannerStates.clear();
	}

	@After
	public void stopAds() throws InterruptedException {
		GLAds.cancelFullScreenAd();
		GLAds.hideBanner();
		GLAds.setGameLanguage("en");
		idle(300);
		destroyFinishedAds();
		// Downloads still running would write into the next test's files.
		for (int seen = -1; seen != AdServer.requests.size(); idle(100)) {
			seen = AdServer.requests.size();
			Thread.sleep(700);
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the value is there (not null, not false), for up to 10 s. */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle(100);
			T result = value.get();
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static boolean engineGot(String message) {
		return NativeEngine.received.contains(message);
	}

	static boolean serverGot(String part) {
		synchronized (AdServer.requests) {
			for (String request : AdServer.requests)
				if (request.contains(part))
					return true;
		}
		return false;
	}

	/** The last view of the type in the tree. */
	static <T extends View> T find(View root, Class<T> type) {
		T found = type.isInstance(root) ? type.cast(root) : null;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T child = find(((ViewGroup) root).getChildAt(i), type);
				found = child != null ? child : found;
			}
		return found;
	}

	static String page(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	static final List<ActivityController<GLAdFullScreen>> ads = new ArrayList<ActivityController<GLAdFullScreen>>();

	/** Ends the fullscreen activities that finished, as Android would. */
	static void destroyFinishedAds() {
		for (ActivityController<GLAdFullScreen> ad : ads)
			if (ad.get().isFinishing())
				ad.pause().stop().destroy();
		ads.removeIf(ad -> ad.get().isFinishing());
	}

	/** Shows the location's fullscreen ad, starts GLAdFullScreen as Android would and returns its page. */
	static WebView showHtmlFullScreen(String location) throws Exception {
		destroyFinishedAds();
		GLAds.showFullScreenAd(location);
		ActivityController<GLAdFullScreen> ad = Robolectric.buildActivity(GLAdFullScreen.class, nextActivity()).setup();
		ads.add(ad);
		return find(ad.get().getWindow().getDecorView(), WebView.class);
	}

	static Intent nextActivity() throws InterruptedException {
		return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Initialises GLAds and waits for both offline lists to be stored. */
	static void initAndDownload() throws InterruptedException {
		GLAds.initGLAds();
		await(() -> Utils.readFile("glads/banner/en", "assets"));
		await(() -> Utils.readFile("glads/fullscreen/en", "assets"));
	}

	static void assertEngineGot(String... messages) throws InterruptedException {
		for (String message : messages)
			try {
				await(() -> engineGot(message));
			} catch (AssertionError e) {
				throw new AssertionError(message + " not in " + NativeEngine.received);
			}
	}
}
