package com.solsatra.glads;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * MRAID banner in GLAds' parent view. The creative may expand it over the whole parent view,
 * with the game's close button on top unless the creative draws its own.
 */
public class MRAIDBanner {

	private static WebView webView = null;
	private static Button closeButton = null;
	private static volatile boolean expanded = false;
	private static boolean customClose = false;

	static void show(final String content, String location) {
		final ViewGroup parent = GLAds.getParentView();
		if (parent == null) {
			GLAds.setBannerState(GLAds.STATE_HIDDEN);
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				removeBanner();
				customClose = false;
				webView = GLAdBanner.newWebView(parent.getContext(), GLWebViewClient.MRAID_BANNER_TYPE);
				parent.addView(webView, GLAdBanner.layoutParams());
				webView.loadDataWithBaseURL(GLAds.getGLAdsBaseURL(), MRAIDFullScreen.withBridge(content), "text/html",
						"UTF-8", null);
			}
		});
	}

	static void hideBanner() {
		removeBanner();
	}

	private static void removeBanner() {
		expanded = false;
		final WebView view = webView;
		webView = null;
		if (view != null) {
			GLAdBanner.removeView(view);
		}
		if (closeButton != null) {
			GLAdBanner.removeView(closeButton);
			closeButton = null;
		}
	}

	static boolean isBannerVisible() {
		WebView view = webView;
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	static boolean isExpanded() {
		return expanded;
	}

	/**
	 * The MRAID banner takes GLAdBanner's place, which GLAds sets in the same call.
	 */
	static void setPositionAndAnchor(int location, int anchor, int marginPercentage) {
	}

	/**
	 * Back to the banner's own place and size.
	 */
	static void closeExpandedBanner() {
		if (!expanded) {
			return;
		}
		expanded = false;
		GLAds.getParentView().post(new Runnable() {
			@Override
			public void run() {
				if (closeButton != null) {
					((ViewGroup) closeButton.getParent()).removeView(closeButton);
					closeButton = null;
				}
				if (webView != null) {
					webView.setLayoutParams(GLAdBanner.layoutParams());
					webView.loadUrl("javascript:mraid.setState('default')");
				}
			}
		});
	}

	private static void expand() {
		if (expanded || webView == null) {
			return;
		}
		expanded = true;
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		closeButton = MRAIDFullScreen.closeButton(webView.getContext(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeExpandedBanner();
			}
		});
		closeButton.setVisibility(customClose ? View.GONE : View.VISIBLE);
		GLAds.getParentView().addView(closeButton, closeButton.getLayoutParams());
		webView.loadUrl("javascript:mraid.setState('expanded')");
	}

	/**
	 * The creative's calls through the bridge, on the page's thread. close collapses an expanded
	 * banner and hides a collapsed one.
	 */
	static void command(String command, Uri uri) {
		if (command.equals("close")) {
			if (expanded) {
				closeExpandedBanner();
			} else {
				GLAds.hideBanner();
			}
		} else if (command.equals("expand")) {
			expand();
		} else if (command.equals("open")) {
			Utils.openUrl(uri.getQueryParameter("url"));
		} else if (command.equals("usecustomclose")) {
			customClose = "true".equals(uri.getQueryParameter("value"));
			if (closeButton != null) {
				closeButton.setVisibility(customClose ? View.GONE : View.VISIBLE);
			}
		}
	}
}
