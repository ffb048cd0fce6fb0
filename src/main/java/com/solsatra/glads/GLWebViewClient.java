package com.solsatra.glads;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The ad pages' WebViewClient. A loaded page shows its ad (its timer stopped, the state moved to
 * DISPLAYING), and the page's links reach the ads:
 * <ul>
 * <li>glads://track?data=JSON - the fullscreen ad's ids (creative_id, campaign_id, location_id, ad)</li>
 * <li>glads://click?url=URL - a click: the link opens outside the game and an HTML fullscreen ad
 * closes</li>
 * <li>glads://redirect?url=URL - a link inside the game, handed to the engine; a fullscreen ad closes</li>
 * <li>glads://close - the ad is closed</li>
 * <li>glads://reward?profile=ID&amp;v4v=1 - the game is asked to check the profile for a reward</li>
 * <li>mraid://COMMAND?... - the MRAID bridge (close, expand, open, usecustomclose)</li>
 * </ul>
 * Any other link counts as a click on it. The fullscreen ad's tracking events are sent for HTML
 * fullscreen ads only.
 */
public class GLWebViewClient extends WebViewClient {

	public static final int BANNER_TYPE = 0;
	public static final int FULLSCREEN_TYPE = 1;
	public static final int MRAID_BANNER_TYPE = 2;
	public static final int MRAID_FULLSCREEN_TYPE = 3;

	private final int type;

	public GLWebViewClient(int type) {
		this.type = type;
	}

	private boolean isBanner() {
		return type == BANNER_TYPE || type == MRAID_BANNER_TYPE;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (isBanner()) {
			if (GLAds.getBannerState() == GLAds.STATE_LOADING) {
				GLAds.stopBannerTimer();
				view.setVisibility(View.VISIBLE);
				GLAds.setBannerState(GLAds.STATE_DISPLAYING);
			}
		} else if (GLAds.getFullScreenAdState() == GLAds.STATE_LOADING) {
			GLAds.stopFullscreenAdTimer();
			view.setVisibility(View.VISIBLE);
			GLAds.setFullScreenAdState(GLAds.STATE_DISPLAYING, false);
		}
		if (type == MRAID_BANNER_TYPE || type == MRAID_FULLSCREEN_TYPE) {
			view.loadUrl("javascript:mraid.fireReady('" + (isBanner() ? "inline" : "interstitial") + "')");
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String command = uri.getHost() == null ? "" : uri.getHost();
		if ("mraid".equals(uri.getScheme())) {
			if (type == MRAID_BANNER_TYPE) {
				MRAIDBanner.command(command, uri);
			} else {
				MRAIDFullScreen.command(command, uri);
			}
		} else if (!"glads".equals(uri.getScheme())) {
			click(url);
		} else if (command.equals("track")) {
			GLAdFullScreen.handleTrackEvent(uri.getQueryParameter("data"));
		} else if (command.equals("click")) {
			click(uri.getQueryParameter("url"));
		} else if (command.equals("redirect")) {
			GLAds.ingameRedirectTo(uri.getQueryParameter("url"));
			if (type == FULLSCREEN_TYPE) {
				GLAdFullScreen.sendClickEvent();
			}
			if (!isBanner()) {
				GLAds.cancelFullScreenAd(true);
			}
		} else if (command.equals("close")) {
			if (isBanner()) {
				GLAds.hideBanner();
			} else {
				if (type == FULLSCREEN_TYPE) {
					GLAdFullScreen.sendFinishEvent();
				}
				GLAds.cancelFullScreenAd(false);
			}
		} else if (command.equals("reward")) {
			GLAds.checkProfileForReward(uri.getQueryParameter("profile"), "1".equals(uri.getQueryParameter("v4v")));
		}
		return true;
	}

	/**
	 * A click on an HTML fullscreen ad is tracked and closes the ad; banners and MRAID ads stay.
	 */
	private void click(String url) {
		Utils.openUrl(url);
		if (type == FULLSCREEN_TYPE) {
			GLAdFullScreen.sendClickEvent();
			GLAdFullScreen.wasClicked = true;
			GLAds.cancelFullScreenAd(true);
		}
	}
}
