/*
 * Static entry points for banner offline ads. Every call goes to one shared OfflineAds of kind
 * "banner", so a cancel or language change here stops a download started through this class.
 */
package com.solsatra.glads;

import org.json.JSONArray;

public class GLOfflineAdBannerManager {

	private static final OfflineAds banners = new OfflineAds("banner");

	static void cancelCurrentDownloads() {
		banners.cancel();
	}

	static void downloadBannersWithIdArray(JSONArray ids, int lang) {
		banners.download(ids, lang);
	}

	static String getContentForBanner(int lang) {
		return banners.content(lang);
	}

	static String getContentForEmbeddedBanner(int lang) {
		return banners.embedded(lang);
	}

	static void setLangIndex(int lang) {
		banners.setLangIndex(lang);
	}
}
