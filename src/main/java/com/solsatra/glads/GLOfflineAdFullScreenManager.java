/*
 * Static entry points for fullscreen offline ads. Every call goes to one shared OfflineAds of kind
 * "fullscreen", so a cancel or a new language index here stops a download started through
 * downloadAdFullscreenWithIdArray.
 */
package com.solsatra.glads;

import org.json.JSONArray;

public class GLOfflineAdFullScreenManager {

	private static final OfflineAds fullScreenAds = new OfflineAds("fullscreen");

	static void cancelCurrentDownloads() {
		fullScreenAds.cancel();
	}

	static void downloadAdFullscreenWithIdArray(JSONArray ids, int lang) {
		fullScreenAds.download(ids, lang);
	}

	static String getContentForFullScreenAd(int lang) {
		return fullScreenAds.content(lang);
	}

	static String getContentForEmbeddedFullScreenAd(int lang) {
		return fullScreenAds.embedded(lang);
	}

	static void setLangIndex(int lang) {
		fullScreenAds.setLangIndex(lang);
	}
}
