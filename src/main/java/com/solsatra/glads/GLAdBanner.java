package com.solsatra.glads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * HTML banner shown in GLAds' parent view. The page stays invisible until it has loaded.
 */
public class GLAdBanner {

	private static WebView webView = null;
	private static int bannerLocation = GLAds.LOCATION_BOTTOM;
	private static int bannerAnchor = GLAds.ANCHOR_NONE;
	private static int bannerMargin = 0;

	static void show(final String html, String location) {
		final ViewGroup parent = GLAds.getParentView();
		if (parent == null) {
			GLAds.setBannerState(GLAds.STATE_HIDDEN);
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				removeBanner();
				webView = newWebView(parent.getContext(), GLWebViewClient.BANNER_TYPE);
				parent.addView(webView, layoutParams());
				webView.loadDataWithBaseURL(GLAds.getGLAdsBaseURL(), html, "text/html", "UTF-8", null);
			}
		});
	}

	static void hideBanner() {
		removeBanner();
	}

	static void destroyBanner() {
		removeBanner();
	}

	static boolean isBannerVisible() {
		WebView view = webView;
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	static void setPositionAndAnchor(int location, int anchor, int marginPercentage) {
		bannerLocation = location;
		bannerAnchor = anchor;
		bannerMargin = marginPercentage;
		final WebView view = webView;
		if (view != null) {
			GLAds.getParentView().post(new Runnable() {
				@Override
				public void run() {
					view.setLayoutParams(layoutParams());
				}
			});
		}
	}

	/**
	 * Forgets the banner at once and takes its view down on the parent view's thread.
	 */
	private static void removeBanner() {
		final WebView view = webView;
		webView = null;
		if (view != null) {
			removeView(view);
		}
	}

	static void removeView(final View view) {
		GLAds.getParentView().post(new Runnable() {
			@Override
			public void run() {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				if (view instanceof WebView) {
					((WebView) view).destroy();
				}
			}
		});
	}

	/**
	 * A transparent, hidden ad page with JavaScript on and the client of the given type.
	 */
	static WebView newWebView(Context context, int clientType) {
		WebView view = new WebView(context);
		view.setVisibility(View.INVISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDefaultTextEncodingName("UTF-8");
		view.setWebViewClient(new GLWebViewClient(clientType));
		return view;
	}

	/**
	 * The banners' place: 320x50 dp (728x90 dp on a big screen) placed by the anchor, or by the
	 * location when the anchor is ANCHOR_NONE; the margin is a percentage of the screen's size.
	 */
	static FrameLayout.LayoutParams layoutParams() {
		DisplayMetrics metrics = Utils.getContext().getResources().getDisplayMetrics();
		boolean big = GLAds.isBigScreen();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) ((big ? 728 : 320) * metrics.density),
				(int) ((big ? 90 : 50) * metrics.density));
		int[] anchors = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
				Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };
		int[] locations = { Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				Gravity.CENTER };
		if (bannerAnchor >= 0 && bannerAnchor < anchors.length) {
			params.gravity = anchors[bannerAnchor];
		} else {
			params.gravity = locations[bannerLocation >= 0 && bannerLocation < locations.length ? bannerLocation
					: GLAds.LOCATION_BOTTOM];
		}
		int marginX = metrics.widthPixels * bannerMargin / 100;
		int marginY = metrics.heightPixels * bannerMargin / 100;
		params.setMargins(marginX, marginY, marginX, marginY);
		return params;
	}
}
