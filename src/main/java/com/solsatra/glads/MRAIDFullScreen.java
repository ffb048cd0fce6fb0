/*
 * Shows an MRAID interstitial over GLAds' parent view and removes it again. show sets shown at
 * once and builds the views later on the parent's UI thread. closeFullScreenAd clears shown and
 * posts removeViews, which also restores the orientation the game had requested before show.
 * command, handleBackKey and the game's close button all close through GLAds.cancelFullScreenAd,
 * and pause and resume tell the page whether it can be seen.
 */
package com.solsatra.glads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solsatra.android.ANMP.GloftZRHM.R;

/**
 * MRAID interstitial: the creative runs in a page over the whole parent view with the MRAID
 * bridge (res/raw/glads_mraid.js) in front of it and the game's close button on top, unless the
 * creative asks for its own.
 */
public class MRAIDFullScreen {

	/**
	 * Written on the caller's thread before the views are posted, so isInFullScreenAd reports the
	 * ad as up before the views exist.
	 */
	private static volatile boolean shown = false;
	private static FrameLayout layout = null;
	private static WebView webView = null;
	private static Button closeButton = null;
	/**
	 * The orientation the activity requested before show forced landscape or portrait; removeViews
	 * puts it back.
	 */
	private static int gameOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	static void show(final String content, String location, final boolean landscape) {
		final ViewGroup parent = GLAds.getParentView();
		if (parent == null) {
			return;
		}
		shown = true;
		parent.post(new Runnable() {
			@Override
			public void run() {
				// Any interstitial still up is removed first. This also restores its saved
				// orientation before the next line reads it again, so a second show does not save
				// the forced orientation as the game's.
				removeViews();
				Context context = parent.getContext();
				if (context instanceof Activity) {
					gameOrientation = ((Activity) context).getRequestedOrientation();
					((Activity) context).setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				layout = new FrameLayout(context);
				layout.setBackgroundColor(Color.BLACK);
				// A clickable layout takes the touches on the black area, so they do not reach the
				// game views below it.
				layout.setClickable(true);
				webView = GLAdBanner.newWebView(context, GLWebViewClient.MRAID_FULLSCREEN_TYPE);
				layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				closeButton = closeButton(context, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GLAds.cancelFullScreenAd(false);
					}
				});
				// The button is added after the web view, so the FrameLayout draws it on top.
				layout.addView(closeButton, closeButton.getLayoutParams());
				parent.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The page loads only after the views are in place. GLWebViewClient's
				// page-finished handling then marks the ad as displayed.
				webView.loadDataWithBaseURL(GLAds.getGLAdsBaseURL(), withBridge(content), "text/html", "UTF-8", null);
			}
		});
	}

	static void closeFullScreenAd() {
		if (!shown) {
			return;
		}
		// shown is cleared before posting, so a repeated call returns at once instead of posting
		// another removal.
		shown = false;
		GLAds.getParentView().post(new Runnable() {
			@Override
			public void run() {
				removeViews();
			}
		});
	}

	private static void removeViews() {
		if (layout == null) {
			return;
		}
		// The page is told it is hidden before the view is detached and destroyed.
		webView.loadUrl("javascript:mraid.setState('hidden')");
		((ViewGroup) layout.getParent()).removeView(layout);
		webView.destroy();
		layout = null;
		webView = null;
		closeButton = null;
		Context context = GLAds.getParentView().getContext();
		if (context instanceof Activity) {
			((Activity) context).setRequestedOrientation(gameOrientation);
		}
	}

	/**
	 * Back closes the interstitial.
	 */
	static void handleBackKey() {
		if (shown) {
			GLAds.cancelFullScreenAd(false);
		}
	}

	static boolean isInFullScreenAd() {
		return shown;
	}

	static void pause() {
		tellPage("mraid.setViewable(false)");
	}

	static void resume() {
		tellPage("mraid.setViewable(true)");
	}

	/**
	 * The web view is checked again in the posted run, because removeViews may clear it between
	 * the post and the run.
	 */
	private static void tellPage(final String script) {
		if (webView != null) {
			GLAds.getParentView().post(new Runnable() {
				@Override
				public void run() {
					if (webView != null) {
						webView.loadUrl("javascript:" + script);
					}
				}
			});
		}
	}

	/**
	 * The creative's calls through the bridge, on the page's thread.
	 */
	static void command(String command, Uri uri) {
		if (command.equals("close")) {
			GLAds.cancelFullScreenAd(false);
		} else if (command.equals("open")) {
			Utils.openUrl(uri.getQueryParameter("url"));
		} else if (command.equals("usecustomclose") && closeButton != null) {
			closeButton.setVisibility("true".equals(uri.getQueryParameter("value")) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The creative with the MRAID bridge in front of it.
	 */
	static String withBridge(String content) {
		// The bridge script comes before the creative, so mraid is defined when the creative's own
		// scripts run. A missing raw resource gives an empty script tag.
		return "<script>" + Utils.readRaw("glads_mraid") + "</script>" + content;
	}

	/**
	 * The game's close button, labelled in the game's language, at the top right.
	 */
	static Button closeButton(Context context, View.OnClickListener listener) {
		Button button = new Button(context);
		int lang = GLAds.getLgIdx();
		// A language index at or past the end of closeLabels falls back to entry 0.
		button.setText(GLAds.closeLabels[lang < GLAds.closeLabels.length ? lang : 0]);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setBackgroundResource(R.drawable.glads_close);
		button.setOnClickListener(listener);
		// 8 dp in pixels: on a screen with density 3 this is 24 px on each side.
		int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		params.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(params);
		return button;
	}
}
