package com.solsatra.glads;

import org.json.JSONArray;

/**
 * Offline ads of one kind ("banner" or "fullscreen"): the ads the server lists are downloaded per
 * language into the ads' files and shown in turn when no online ad can be had; the embedded ads
 * ship with the game as raw resources.
 */
class OfflineAds {

	private final String kind;
	private volatile int generation = 0;
	private volatile int langIndex = 0;
	private int next = 0;

	OfflineAds(String kind) {
		this.kind = kind;
	}

	void cancel() {
		generation++;
	}

	void setLangIndex(int lang) {
		langIndex = lang;
	}

	private static String code(int lang) {
		return lang >= 0 && lang < GLAds.languageCodes.length ? GLAds.languageCodes[lang] : "en";
	}

	/**
	 * Runs on the caller's thread. A cancel or a change of language stops it; the list of stored
	 * ads is written only when all were downloaded.
	 */
	void download(JSONArray ids, int lang) {
		int started = generation;
		String dir = "glads/" + kind + "/" + code(lang);
		StringBuilder stored = new StringBuilder();
		for (int i = 0; i < ids.length(); i++) {
			if (started != generation || lang != langIndex) {
				return;
			}
			String id = ids.optString(i);
			String html = Utils.httpGet(GLAds.getGLAdsBaseURL() + "?ad=" + kind + "&offline=1&asset="
					+ android.net.Uri.encode(id) + "&lang=" + code(lang));
			if (html != null && html.length() > 0 && Utils.writeFile(dir, id + ".html", html)) {
				stored.append(id).append('\n');
			}
		}
		if (started == generation && lang == langIndex) {
			Utils.writeFile(dir, "assets", stored.toString());
		}
	}

	/**
	 * The next stored ad for the language, "" when there is none.
	 */
	synchronized String content(int lang) {
		String dir = "glads/" + kind + "/" + code(lang);
		String list = Utils.readFile(dir, "assets");
		if (list == null || list.trim().length() == 0) {
			return "";
		}
		String[] ids = list.trim().split("\n");
		String html = Utils.readFile(dir, ids[next++ % ids.length] + ".html");
		return html == null ? "" : html;
	}

	/**
	 * The embedded ad for the language, the English one when it has none, "" when neither ships.
	 */
	String embedded(int lang) {
		String html = Utils.readRaw("glads_embedded_" + kind + "_" + code(lang));
		return html.length() > 0 ? html : Utils.readRaw("glads_embedded_" + kind + "_en");
	}
}
