package com.solsatra.glads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLAds {

	public static final int AD_UNAVAILABLE = 0;
	public static final int AD_AVAILABLE_OFFLINE = 1;
	public static final int AD_AVAILABLE_ONLINE = 2;

	public static final int STATE_LOADING = 0;
	public static final int STATE_DISPLAYING = 1;
	public static final int STATE_HIDDEN = 2;
	public static final int STATE_FAILED = 3;

	public static boolean adsDisabled = false;
	
	public static boolean vastPlaying = false;
	public static boolean mraidPlaying = false;

	// tracking event types
	public static final int EVENT_INIT = 0;
	public static final int EVENT_SHOW = 1;
	public static final int EVENT_CLICK = 2;
	public static final int EVENT_CLOSE = 3;
	public static final int EVENT_REWARD = 4;

	// banner locations
	public static final int LOCATION_TOP = 0;
	public static final int LOCATION_BOTTOM = 1;
	public static final int LOCATION_CENTER = 2;

	// banner anchors
	public static final int ANCHOR_TOP_LEFT = 0;
	public static final int ANCHOR_TOP_RIGHT = 1;
	public static final int ANCHOR_BOTTOM_LEFT = 2;
	public static final int ANCHOR_BOTTOM_RIGHT = 3;
	public static final int ANCHOR_CENTER = 4;
	public static final int ANCHOR_NONE = 5;

	private static String gameVersion = Utils.getGameVersion();

	private static String igpCode = Utils.getGameCode();

	private static int languageIndex = 0;

	private static String anonymousAccount = "";

	private static String facebookId = "";

	private static String gliveAccount = "";

	private static String facebookAccessToken = "";

	private static String gameCenterUid = "";

	public static boolean paused = false;
	public static boolean resumed = false;

	private static String clientId = "";

	private static String dataCenter = "";

	private static String glAdsBaseUrl = null;

	// ad container view
	private static ViewGroup parentView = null;

	// ad views states
	static int fullScreenAdState = STATE_HIDDEN;
	static int bannerState = STATE_HIDDEN;

	// state listeners
	private static FullScreenStateListener fullScreenCallback = null;
	private static BannerStateListener bannerStateCallback = null;
	private static RewardCheckListener rewardCheckCallback = null;

	// device parameters template
	private static String deviceParamsTemplate = 
			"game=FROM"
			+ "&os=android"
			+ "&device_country=COUNTRY"
			+ "&device_lang=DV_LG"
			+ "&game_lang=LANG"
			+ "&game_ver=VERSION"
			+ "&device_model=DEVICE_MDL"
			+ "&firmware=FIRMWARE_D"
			+ "&jb=JAILBRAKE"
			+ "&anonymous=ANONYMOUS_ACCOUNT"
			+ "&fbid=FACEBOOK_ID"
			+ "&facebook_access_token=FACEBOOK_ACCESS_TOKEN_GAME"
			+ "&gliveusername=GLIVE_USERNAME"
			+ "&gcid=GAMECENTER_UID"
			+ "&clientid=CLIENT_ID"
			+ "&data_center=DATA_CENTER_GAME"
			+ "&width=DVC_PIXEL_WIDTH"
			+ "&height=DVC_PIXEL_HEIGHT"
			+ "&google_adid=GOOGLE_AD_ID"
			+ "&google_optout=GOOGLE_OPT_OUT"
			+ "&hdidfv=D_HDIDFV"
			+ "&device_date=DEV_DATE"
			+ "&adult_content=USER_ADULT_CONTENT"
			+ "&user_age=CURRENT_USER_AGE"
			+ "&vast=1"
			+ "&mraid=1"
			+ "&nt=NETWORK_TYPE"
			+ "&igb=USE_IGB";

	private static String encryptedDataTemplate = "data=ENC_DATA&enc=1";

	private static String initQuery = "?event=init";

	private static String bannerQuery = "?ad=banner&location=LOCATION";

	private static String fullScreenQuery = "?ad=fullscreen&location=LOCATION&notifyrd=1";

	private static String offlineBannerQuery = "?ad=banner&offline=1&timeoutvalue=1";

	private static String offlineFullScreenQuery = "?ad=fullscreen&offline=1&timeoutvalue=1";

	private static String fullScreenCheckQuery = "?ad=fullscreen&location=LOCATION&check=2";

	// banner ad timer
	private static int DEFAULT_BANNER_TIMEOUT = 10;
	// interstitial ad timer
	private static int DEFAULT_INTERSTITIAL_TIMEOUT = 8;
	// extra timeout value
	private static int DEFAULT_EXTRA_TIMEOUT = 15;
	private static int bannerTimeoutValue;
	private static int interstitialTimeoutValue;

	// parental control parameters
	private static boolean allowAdultContent = false;
	private static int userAge = 0;

	// device jailbreak
	private static boolean deviceRooted = isRooted();

	// force a copy of current language idx
	public static int currentLanguageIndexCopy = 0;

	/**
	 * The index in this array is the language index sent as game_lang and passed to the offline
	 * managers.
	 */
	static String[] languageCodes = { "en", "fr", "de", "it", "es", "jp", "kr",
					"zh", "bz", "ru", "tr", "ar", "th", "id", "vi", "zt", "cz", 
					"da", "nl", "et", "fi", "pl", "pt", "ro", "se"
	};

	/**
	 * Positions match languageCodes; this array and closeLabels cover only the first 16 codes.
	 */
	static String[] okLabels = { "OK", "OK", "OK", "OK",
			"Acep.", "OK", "OK", "OK", "OK", "OK",
			"OK", "موافق", "ตกลง", "OK", "OK", "OK" };

	static String[] closeLabels = { "Close", "Fermer", "Schließen",
			"Chiudi", "Cerrar", "閉じる", "닫기", "关闭",
			"Fechar", "Закрыть", "Kapat", "إغلاق", "ปิด",
			"Tutup", "Đóng", "關閉" };

	private static boolean offlineConnectionPending = false;

	// flags for cancelling online connections / offline downloads
	private static boolean bannerOfflineCancelled = false;
	private static boolean fullScreenOfflineCancelled = false;

	private static boolean bannerCancelled = false;
	private static boolean fullScreenCancelled = false;
	private static volatile boolean bannerTimerStopped = false;
	private static volatile boolean fullScreenTimerStopped = false;


	static {
		bannerTimeoutValue = getBannerTimeoutValue();
		interstitialTimeoutValue = getInterstitialTimeoutValue();
	}

	public static void SetBannerChangeStateCallback(BannerStateListener listener) {
		bannerStateCallback = listener;
	}

	public static void SetCheckRewardCallback(RewardCheckListener listener) {
		rewardCheckCallback = listener;
	}

	public static void SetFullscreenAdChangeCallback(FullScreenStateListener listener) {
		fullScreenCallback = listener;
	}

	/**
	 * True when the process could be started. Its exit status is not checked.
	 */
	private static boolean canExecuteCommand(String command) {
		boolean executedSuccesfully;

		try {
			Runtime.getRuntime().exec(command);
			executedSuccesfully = true;
		} catch (Exception e) {
			executedSuccesfully = false;
		}

		return executedSuccesfully;
	}

	private static void cancelCurrentOfflineContentDownload() {
		bannerOfflineCancelled = true;
		fullScreenOfflineCancelled = true;
		GLOfflineAdBannerManager.cancelCurrentDownloads();
		GLOfflineAdFullScreenManager.cancelCurrentDownloads();
	}

	public static void cancelFullScreenAd() {
		cancelFullScreenAd(false);
	}

	public static void cancelFullScreenAd(final boolean isTapped) {
		cancelFullScreenAd(isTapped, true);
	}

	public static void cancelFullScreenAd(final boolean isTapped, final boolean withAnimation) {
		if (adsDisabled) {
			return;
		} else {
			// The cancel flag is raised only while loading or showing, so a hidden ad leaves the
			// next request's flag alone.
			if (fullScreenAdState != STATE_HIDDEN) {
				fullScreenCancelled = true;
			}
			stopFullscreenAdTimer();
			// Views are closed only when something is on screen or loading. The state change below
			// always runs and forwards isTapped to the will-hide callback.
			if (isInFullScreenAd() || fullScreenAdState == STATE_LOADING) {
				GLAdFullScreen.closeFullScreenAd();
				MRAIDFullScreen.closeFullScreenAd();
				MRAIDBanner.closeExpandedBanner();
			}

			setFullScreenAdState(STATE_HIDDEN, isTapped);

			vastPlaying = false;
			mraidPlaying = false;
		}
	}

	public static void checkAdAvailable(final String location) {
		new Thread() {
			@Override
			public void run() {
				if (glAdsBaseUrl == null) {
					return;
				}
				String url = glAdsBaseUrl + fullScreenCheckQuery.replace("LOCATION", location);
				String data = getGameDeviceIdentifiers();
				// timeout value - bannerTimeoutValue
				String responseStr = postData(url, data, bannerTimeoutValue);

				if (responseStr != null) {
					// try to parse the response
					JSONObject response = null;
					try {
						response = new JSONObject(responseStr);
					} catch (JSONException e) {
					}
					if (response != null) {
						// request has succeeded
						if (response.optString("result", "")
								.equals("0")) {
							// NOT available
							try {
								// Native calls catch UnsatisfiedLinkError so the Java side keeps
								// working when the native library is not loaded.
								nativeNotifyAdAvailable(location, AD_UNAVAILABLE);
							} catch (UnsatisfiedLinkError e) {
							}
							return;
						}
						else if (response.optString("result", "")
								.equals("1")) {
							// Online Ad available
							try {
								nativeNotifyAdAvailable(location, AD_AVAILABLE_ONLINE);
							} catch (UnsatisfiedLinkError e) {
							}
							return;
						}
						else if (response.optString("result", "")
								.equals("2")) {
							// Offline Ad available
							try {
								nativeNotifyAdAvailable(location, AD_AVAILABLE_OFFLINE);
							} catch (UnsatisfiedLinkError e) {
							}
							return;
						}
					}
				}

				// request has failed
				try {
					nativeNotifyAdAvailable(location, AD_UNAVAILABLE);
				} catch (UnsatisfiedLinkError e) {
				}
			}
		}.start();
	}

	/**
	 * VAST and MRAID flags take precedence over the HTML fullscreen view.
	 */
	public static boolean checkAdsPlaying() {
		if (vastPlaying) {
			return vastPlaying;
		}
		else if (mraidPlaying) {
			return mraidPlaying;
		}
		else {
			return GLAdFullScreen.checkAdsPlaying();
		}
	}

	public static boolean checkMRAID() {
		return mraidPlaying;
	}

	public static void checkProfileForReward(String profileId, boolean v4vFlow) {
		if (rewardCheckCallback != null) {
			rewardCheckCallback.onCheckReward(profileId);
		}

		try {
			nativeCheckRewardCallback(profileId, v4vFlow);
		} catch (UnsatisfiedLinkError e) {
		}
	}

	static String getAnonymous() {
		return anonymousAccount;
	}

	public static int getBannerState() {
		return bannerState;
	}

	private static int getBannerTimeoutValue() {
		// look for saved timeout value
		String timeoutValueStr = Utils.readFile("glads", "banner.to");
		// A missing or non-numeric saved value falls back to the default. Any parsed integer,
		// including 0 or a negative one, is used as stored.
		if (timeoutValueStr != null) {
			try {
				return Integer.parseInt(timeoutValueStr);
			} catch (Exception e) {
				// just return default value if conversion fails
			}
		}
		return DEFAULT_BANNER_TIMEOUT;
	}

	static String getFbId() {
		return facebookId;
	}

	public static int getFullScreenAdState() {
		return fullScreenAdState;
	}

	public static String getGLAdsBaseURL() {
		if (glAdsBaseUrl != null) {
			return glAdsBaseUrl;
		} else {
			return "";
		}
	}

	private static String getGameDeviceIdentifiers() {
		String paramsStr = deviceParamsTemplate;
		if (isBigScreen()) {
			paramsStr = paramsStr + "&tablet=1";
		}
		if (isHD()) {
			paramsStr = paramsStr + "&hd=1";
		} else {
			paramsStr = paramsStr + "&hd=0";
		}
		// Set the Game Version
		paramsStr = paramsStr.replace("VERSION", gameVersion);

		// Set the IGP Code
		paramsStr = paramsStr.replace("FROM", igpCode);
		String country = Locale.getDefault().getCountry();

		String lang = Locale.getDefault().getLanguage();

		paramsStr = paramsStr.replace("COUNTRY", country);
		paramsStr = paramsStr.replace("DV_LG", lang);
		paramsStr = paramsStr.replace("LANG", languageCodes[languageIndex]);

		// is device rooted ?
		paramsStr = paramsStr.replace("JAILBRAKE", deviceRooted ? "1" : "0");

		// hdidfv
		paramsStr = paramsStr.replace("D_HDIDFV", Utils.getHDIDFV());

		// Width and height are filled in only when a parent view is set. Otherwise the literal
		// placeholders are sent.
		if (parentView != null) {
			// get the defaultDisplay
			Display defaultDisplay = ((WindowManager) Utils
					.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// width
			paramsStr = paramsStr.replace("DVC_PIXEL_WIDTH",
					String.valueOf(defaultDisplay.getWidth()));
			// height
			paramsStr = paramsStr.replace("DVC_PIXEL_HEIGHT",
					String.valueOf(defaultDisplay.getHeight()));
		}

		paramsStr = paramsStr.replace("ANONYMOUS_ACCOUNT", anonymousAccount);

		paramsStr = paramsStr.replace("FACEBOOK_ID", facebookId);

		paramsStr = paramsStr.replace("FACEBOOK_ACCESS_TOKEN_GAME",
				facebookAccessToken);

		paramsStr = paramsStr.replace("GLIVE_USERNAME", gliveAccount);

		paramsStr = paramsStr.replace("GAMECENTER_UID", gameCenterUid);

		paramsStr = paramsStr.replace("CLIENT_ID", clientId);

		paramsStr = paramsStr.replace("DATA_CENTER_GAME", dataCenter);

		String device_mdl = Build.MANUFACTURER + "_" + Build.MODEL;
		// Spaces are removed after joining. For example, manufacturer "Acme" and model "X 1" give
		// "Acme_X1".
		device_mdl = device_mdl.replaceAll(" ", "");
		paramsStr = paramsStr.replace("DEVICE_MDL", device_mdl);

		String firmware_d = Build.VERSION.RELEASE;
		paramsStr = paramsStr.replace("FIRMWARE_D", firmware_d);

		paramsStr = paramsStr.replace("GOOGLE_AD_ID", Utils.getGoogleAdId());

		paramsStr = paramsStr.replace("GOOGLE_OPT_OUT",
				String.valueOf(Utils.getGoogleAdIdStatus()));

		// operator country
		paramsStr = paramsStr + "&op_country=" + Utils.getNetworkCountryIso();
		
		// operator mccmnc
		paramsStr = paramsStr + "&op_mccmnc=" + Utils.getNetworkOperator();

		// device date
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		// Local time, formatted as year-month-day_hour:minute:second.
		paramsStr = paramsStr.replace("DEV_DATE",
				time.format("%Y-%m-%d_%H:%M:%S"));

		// add parental control parameters
		paramsStr = paramsStr
				.replace("USER_ADULT_CONTENT", allowAdultContent ? "1" : "0");
		paramsStr = paramsStr.replace("CURRENT_USER_AGE",
				String.valueOf(userAge));

		// network type param
		paramsStr = paramsStr
				.replace("NETWORK_TYPE", Utils.getConnectionType());

		// @use_igb
		paramsStr = paramsStr.replace("USE_IGB", "1");

		// status 0: user location is available
		if (Utils.getUserLocationStatus() == 0) {
			// add the lat, lng & acc parameters
			paramsStr = paramsStr
					+ "&gps_lat="
					+ Utils.getUserLocationLatitude();

			paramsStr = paramsStr
					+ "&gps_long="
					+ Utils.getUserLocationLongitude();

			paramsStr = paramsStr
					+ "&gps_acc="
					+ Utils.getUserLocationAccuracy();
		}

		// crypt the parameters
		paramsStr = Utils.crypt(paramsStr);

		return encryptedDataTemplate.replace(
				"ENC_DATA", paramsStr);
	}

	static String getGlAcc() {
		return gliveAccount;
	}

	private static int getInterstitialTimeoutValue() {
		// look for saved timeout value
		String timeoutValueStr = Utils.readFile("glads", "interstitial.to");
		if (timeoutValueStr != null) {
			try {
				return Integer.parseInt(timeoutValueStr);
			} catch (Exception e) {
				// just return default value if conversion fails
			}
		}
		return DEFAULT_INTERSTITIAL_TIMEOUT;
	}

	static int getLgIdx() {
		return languageIndex;
	}

	public static ViewGroup getParentView() {
		return parentView;
	}

	public static void handleBackKey() {
		if (parentView != null) {
			// Does nothing until a parent view is set. The back key is handled on the UI thread.
			parentView.post(new Runnable() {
				@Override
				public void run() {
					MRAIDFullScreen.handleBackKey();
				}
			});
		}
	}

	static boolean hasInternetConnection() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) Utils
					.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			// A null network means no active network. Any exception, such as missing network-state
			// permission, also counts as offline.
			if (networkInfo != null) {
				if (networkInfo.isConnected()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static void hideBanner() {
		// Mirrors cancelFullScreenAd: flag the loader, stop the timer, close any banner, then
		// always report HIDDEN.
		if (bannerState != STATE_HIDDEN) {
			bannerCancelled = true;
		}
		stopBannerTimer();
		if (isBannerVisible() || bannerState == STATE_LOADING) {
			GLAdBanner.hideBanner();
			MRAIDBanner.hideBanner();
		}
		// notify state change 
		setBannerState(STATE_HIDDEN);
	}

	public static void ingameRedirectTo(String redirectUrl) {
		try {
			nativeIngameRedirectTo(redirectUrl);
		} catch (UnsatisfiedLinkError e) {
		}
	}

	public static void initGLAds() {
		// GLAds can be initialized only once we have a valid url for requests
		if (glAdsBaseUrl == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				String userUrl = glAdsBaseUrl + initQuery;
				String paramsStr = getGameDeviceIdentifiers();
				// timeout = -1 --> timeout is ignored
				postData(userUrl, paramsStr, -1);
				// start offline connections
				startBannerOfflineConnection();
				startFullScreenAdOfflineConnection();

				// Set only after both blocking offline requests return. resume() then cancels and
				// restarts them once and clears the flag.
				offlineConnectionPending = true;
			}
		}.start();
	}

	public static boolean isBannerVisible() {
		return (GLAdBanner.isBannerVisible() || MRAIDBanner.isBannerVisible());
	}

	static boolean isBigScreen() {
		Display display = ((WindowManager) Utils.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		float width = display.getWidth();
		float height = display.getHeight();
		width = width / xdpi;
		height = height / ydpi;
		// The diagonal in inches is truncated before the compare. For example, 1280x800 at 213 dpi
		// gives about 6.01 by 3.76 inches, a diagonal of about 7.09, so it counts as a tablet. A
		// 5.99-inch diagonal does not.
		if ((int) Math.sqrt((width * width) + (height * height)) >= 6) {
			return true;
		}
		return false;
	}

	static boolean isHD() {
		Display display = ((WindowManager) Utils.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		float width = display.getWidth();
		float height = display.getHeight();
		float smaller = Math.min(width, height);
		// The smaller side must be strictly above 800 px. A 1280x800 screen is not HD; 1920x1080
		// is.
		if (smaller > 800) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInFullScreenAd() {
		return (GLAdFullScreen.isInFullScreenAd()
				|| MRAIDFullScreen.isInFullScreenAd()
				|| MRAIDBanner.isExpanded());
	}

	private static boolean isRooted() {
		// check for build tag
		String buildTags = android.os.Build.TAGS;
		// The device counts as rooted when built with test keys or when a Superuser app file
		// exists.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		// check for the Superuser app
		try {
			if (new File("/system/app/Superuser.apk").exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static native void nativeBannerChangeStateCallback(int state);
	private static native void nativeCheckGLAdsMethods();
	private static native void nativeCheckRewardCallback(String profile_id, boolean v4v_flow);
	private static native void nativeFullScreenAdChangeStateCallback(int state);
	static native void nativeFullScreenAdWillDisplayCallback();
	static native void nativeFullScreenAdWillHideCallback(boolean ad_tapped);
	static native void nativeFullScreenAdWillNotDisplayCallback(int reason);
	private static native void nativeIngameRedirectTo(String url);
	private static native void nativeNotifyAdAvailable(String ad_type, int status);
	private static native void nativeTrackEvent(int groupId, int eventId, int subEventId, int creativeId,
		int campaignId, int locationId, int durationSeconds, String adFormat, String extraData);


	public static void pause() {
		GLAdBanner.hideBanner();

		GLAdFullScreen.pause();

		MRAIDBanner.hideBanner();
		MRAIDFullScreen.pause();
		paused = true;
	}

	private static String postData(String address, String postData,
			int httpConnectionTimeout) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(address);
		// set connection & socket timeout
		if (httpConnectionTimeout >= 0) {
			// One millisecond is added so a timeout of 0 seconds becomes 1 ms instead of 0, which
			// HttpClient treats as no timeout. For example, 10 s becomes 10001 ms. A negative
			// value sets no timeout at all.
			int httpTimeout = (httpConnectionTimeout * 1000) + 1;
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					new Integer(httpTimeout));

			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT,
					new Integer(httpTimeout));
		}
		String responseStr = null;
		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
			// Form pairs are rebuilt by splitting on '&' and '='. A piece with more than one '='
			// is dropped, and a piece with no '=' is sent with an empty value. So no value,
			// including the crypted payload, may contain '&' or '='.
			String[] pairs = postData.split("[&]");
			for (String pair : pairs) {
				String[] nameAndValue = pair.split("[=]");
				if (nameAndValue.length == 2) {
					parameters.add(new BasicNameValuePair(nameAndValue[0], nameAndValue[1]));
				}
				else if (nameAndValue.length == 1) {
					parameters.add(new BasicNameValuePair(nameAndValue[0], ""));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity()
							.getContent()));

			StringBuffer stringBuffer = new StringBuffer("");
			char[] buffer = new char[4096];
			int read;
			// Only the first read characters of the buffer are appended. A full read of 4096 takes
			// the whole buffer.
			while ((read = bufferedReader.read(buffer)) != -1) {
				stringBuffer.append((read == 4096) ? (new String(buffer))
						: (new String(buffer).substring(0, read)));
			}
			bufferedReader.close();
			responseStr = stringBuffer.toString();
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Null only when building, sending or reading throws. A non-success HTTP status still
		// returns its body.
		return responseStr;
	}

	public static void resume() {
		// Banners are hidden on both pause and resume.
		GLAdBanner.hideBanner();
		paused = false;

		// set the flag
		resumed = true;

		GLAdFullScreen.resume();
		VASTFullScreen.resume();
		

		// Restarts offline downloads only if initGLAds finished its first offline pass and no
		// resume has consumed that since.
		if (offlineConnectionPending) {
			// cancel current downloads
			cancelCurrentOfflineContentDownload();
			offlineConnectionPending = false;
			// restart the offline connections
			new Thread() {
				public void run() {
					// start a connection and download available offline content
					startBannerOfflineConnection();
					startFullScreenAdOfflineConnection();
				}
			}.start();
		}

		MRAIDBanner.hideBanner();
		MRAIDFullScreen.resume();
	}

	/**
	 * Updates the in-memory value used by the next request and persists it for the next class
	 * load.
	 */
	private static void saveTimeoutValueForBanner(int timeoutValue) {
		bannerTimeoutValue = timeoutValue;
		Utils.writeFile("glads", "banner.to", String.valueOf(timeoutValue));
	}

	private static void saveTimeoutValueForInterstitial(int timeoutValue) {
		interstitialTimeoutValue = timeoutValue;
		Utils.writeFile("glads", "interstitial.to", String.valueOf(timeoutValue));
	}

	public static void setAllowAdultContent(boolean allowAdultContent) {
		GLAds.allowAdultContent = allowAdultContent;
	}

	public static void setAnonymousAccount(String anonymousUID) {
		anonymousAccount = anonymousUID;
	}

	public static void setBannerPositionAndAnchor(int location, int anchor, int marginPercentage) {
		GLAdBanner.setPositionAndAnchor(location, anchor, marginPercentage);
		MRAIDBanner.setPositionAndAnchor(location, anchor, marginPercentage);
	}

	public static void setBannerState(int bannerState) {
		GLAds.bannerState = bannerState;
		if (bannerStateCallback != null) {
			bannerStateCallback.onBannerStateChanged(bannerState);
		}
		try {
			nativeBannerChangeStateCallback(bannerState);
		} catch (UnsatisfiedLinkError e) {
		}
	}

	public static void setClientID(String clientID) {
		clientId = clientID;
	}

	public static void setDataCenter(String datacentre) {
		dataCenter = datacentre;
	}

	public static void setFacebookAccessToken(String fbAccessToken) {
		facebookAccessToken = fbAccessToken;
	}

	public static void setFacebookID(String facebookID) {
		facebookId = facebookID;
	}

	public static void setFullScreenAdState(final int fullScreenAdState,
			final boolean adTapped) {
		if (fullScreenCallback != null) {
			fullScreenCallback.onFullScreenAdStateChanged(fullScreenAdState);
		}
		try {
			nativeFullScreenAdChangeStateCallback(fullScreenAdState);
			// Listeners always get the new state, even when the native library is missing. The
			// native will-hide and will-display callbacks fire only when native calls link.
			if (fullScreenAdState == STATE_HIDDEN
					&& GLAds.fullScreenAdState == STATE_DISPLAYING) {
				// notify will hide callback
				nativeFullScreenAdWillHideCallback(adTapped);
				
			}
			if (fullScreenAdState == STATE_DISPLAYING) {
				// notify will display callback
				nativeFullScreenAdWillDisplayCallback();
			}
		} catch (UnsatisfiedLinkError e) {
		}
		// The stored state is assigned last on purpose: the will-hide check above compares the new
		// state with the old stored one, so it fires only on a DISPLAYING to HIDDEN change.
		GLAds.fullScreenAdState = fullScreenAdState;
	}

	public static void setGLAdsBaseURL(String url) {
		glAdsBaseUrl = url;
	}

	public static void setGameCenterUID(String gameCenterUID) {
		gameCenterUid = gameCenterUID;
	}

	public static void setGameLanguage(String lang) {
		int newLanguageIndex = 0;
		for (int index = 0; index < languageCodes.length; index++) {
			// An unknown code falls back to index 0, "en".
			if (languageCodes[index].equals(lang)) {
				newLanguageIndex = index;
				break;
			}
		}
		// set the new language index
		GLOfflineAdBannerManager.setLangIndex(newLanguageIndex);
		GLOfflineAdFullScreenManager.setLangIndex(newLanguageIndex);
		if (newLanguageIndex != languageIndex) {
			// cancel current downloads
			cancelCurrentOfflineContentDownload();
			// update language index
			languageIndex = newLanguageIndex;
			currentLanguageIndexCopy = newLanguageIndex;
			// restart downloads
			new Thread() {
				public void run() {
					startBannerOfflineConnection();
					startFullScreenAdOfflineConnection();
				}
			}.start();
		}
	}

	public static void setGameVersion(String gameVersion) {
		GLAds.gameVersion = gameVersion;
	}

	public static void setGliveAccount(String gliveID) {
		gliveAccount = gliveID;
	}

	public static void setIgpCode(String igpcode) {
		igpCode = igpcode;
	}

	public static void setParentView(ViewGroup pView) {
		parentView = pView;
		// pView must not be null, since post is called on it directly. The native check runs later
		// on the view's UI thread.
		parentView.post(new Runnable() {
			@Override
			public void run() {
				try {
					nativeCheckGLAdsMethods();
				} catch (UnsatisfiedLinkError e) {
				}
			}
		});
	}

	public static void setUserAge(int userAge) {
		GLAds.userAge = userAge;
	}

	public static void showBanner(final String location) {
		if (bannerState != STATE_HIDDEN) {
			// banner ad is being loaded or it is visible already
			return;
		}
		bannerCancelled = false;
		// The state is set to LOADING on the caller's thread before the worker starts, so a second
		// call returns at the check above.
		setBannerState(STATE_LOADING);

		new Thread() {
			public void run() {
				// The URL is built before the null check, but the no-connection path uses only
				// offline content and never needs it.
				String url = (glAdsBaseUrl + bannerQuery).replace("LOCATION", location);
				String data = getGameDeviceIdentifiers();

				if (!hasInternetConnection()) {
					if (bannerCancelled) {
						// no need to embed the ad anymore, the banner ad was hidden
						return;
					}
					// try to get offline or embedded banner to fill the space
					showOfflineOrEmbeddedBanner(location);
					return;
				}

				if (glAdsBaseUrl == null) {
					// notify state change if there is no available ad
					setBannerState(STATE_HIDDEN);
					return;
				}

				// bannerCancelled is checked after each step that can take time, so hideBanner
				// during loading stops any display.
				if (bannerCancelled) {
					// no need to embed the ad anymore, the banner ad was hidden
					return;
				}
				// The timer runs alongside the request. If it expires first, it destroys the
				// banner and shows offline or embedded content.
				startBannerTimer(location, bannerTimeoutValue);
				// the bannerTimeoutValue must be updated every time it's used
				String responseStr = postData(url, data, bannerTimeoutValue);
				if (bannerCancelled) {
					// request has been cancelled so don't handle the answer
					return;
				}
				if (responseStr != null) {
					// try to parse the response
					JSONObject response = null;
					try {
						response = new JSONObject(responseStr);
					} catch (JSONException e) {
					}
					if (response != null) {
						// request has succeeded and has not been cancelled
						if (response.optString("action", "")
								.equals("show") && !bannerCancelled) {
							if (response.optString("mraid", "0").equals("1")) {
								// mraid banner
								MRAIDBanner.show(response.optString(
										"content", ""), location);
							} else {
								// html banner
								GLAdBanner.show(response.optString("content", ""), location);
							}
							return;

						} else {
							// ad failed
							if (response.optString("action", "").equals("exit")) {
								// for implementation of error we should inspect this string
								String error = response.optString("error", null);
							}
						}
					}
					// notify state change if there is no available ad
					stopBannerTimer();
					setBannerState(STATE_HIDDEN);

				} else {
					// request failed try to get offline or embedded content
					stopBannerTimer();
					showOfflineOrEmbeddedBanner(location);
				}
			}
		}.start();
	}

	public static void showBanner(final String location, int bannerLocation, int bannerAnchor, int marginPercentage) {
		try {
			setBannerPositionAndAnchor(bannerLocation, bannerAnchor, marginPercentage);
			showBanner(location);
		} catch (Exception e) {
		}
	}

	public static void showFullScreenAd(final String location) {
		showFullScreenAd(location, false);
	}

	public static void showFullScreenAd(final String location, final boolean notifyReason) {
		// if the ad is visible or another is being loaded just exit
		if (fullScreenAdState != STATE_HIDDEN) {
			return;
		}
		fullScreenCancelled = false;
		// update the fullscreen ad state
		setFullScreenAdState(STATE_LOADING, false);
		new Thread() {
			public void run() {
				String url = (glAdsBaseUrl + fullScreenQuery).replace("LOCATION", location);

				String data = getGameDeviceIdentifiers();

				if (!hasInternetConnection()) {
					if (fullScreenCancelled) {
						// request has been cancelled so don't show the ad
						return;
					}
					if (notifyReason) {
						// notify and return
						setFullScreenAdState(STATE_HIDDEN, false);
						try {
							// Reason 2 is reported when there is no connection, no offline or
							// embedded content, or the timer expires with notifyReason set.
							nativeFullScreenAdWillNotDisplayCallback(2);
						} catch (UnsatisfiedLinkError e) {
						}
						return;
					} else {
						// try to get offline or embedded ad to fill the space
						showOfflineOrEmbeddedFullscreenAd(location);
						return;
					}
				}

				if (glAdsBaseUrl == null) {
					// notify state change if there is no available ad
					setFullScreenAdState(STATE_HIDDEN, false);
					return;
				}

				if (fullScreenCancelled) {
					// request has been cancelled so don't show the ad
					return;
				}
				
				// start fullscreen ad timer
				startFullscreenAdTimer(location, interstitialTimeoutValue, notifyReason);
				// the interstitialTimeoutValue must be updated every time
				String responseStr = postData(url, data, interstitialTimeoutValue);
				if (fullScreenCancelled) {
					// request has been cancelled so don't show the ad
					return;
				}

				// request answered
				if (responseStr != null) {
					// notify callbacks for will not display fullscreen ad
					int reason = 1;
					// try to parse the response
					JSONObject response = null;
					try {
						response = new JSONObject(responseStr);
					} catch (JSONException e) {
					}

					if (response != null) {
						// request has succeeded and has not been cancelled
						if (response.optString("action", "").equals("show") && !fullScreenCancelled) {

							boolean isLandscapeOrientation = response
									.optString("orientation", "").equals(
											"landscape");

							if (response.optString("mraid", "0").equals("1")) {
								MRAIDFullScreen.show(
										response.optString(
												"content", ""),
										location,
										isLandscapeOrientation);
								mraidPlaying = true;
							} else if (response.optString("vast", "0").equals("1")) {
								vastPlaying = true;
								int creativeId = 0;
								int campaignId = 0;
								int locationId = 0;
								boolean reward = false;
								String currency = null;

								JSONObject vastInfo = response.optJSONObject("info");
								if (vastInfo != null) {
									creativeId = vastInfo.optInt("creative_id", 0);
									campaignId = vastInfo.optInt("campaign_id", 0);
									locationId = vastInfo.optInt("location_id", 0);
									currency = vastInfo.optString("currency", null);
									// A reward is granted only when the info also names a
									// currency.
									reward = vastInfo.optBoolean("reward", false) && (currency != null);
								}

								VASTFullScreen.show(response.optString("content", ""), creativeId, campaignId, locationId, reward, currency);
							} else {
								GLAdFullScreen.show(response.optString("content", ""), location, isLandscapeOrientation);
							}
							return;

						} else {
							if (response.optString("action", "").equals("exit")) {
								// for implementation of error we should inspect this string
								String error = response.optString("error", null);
							}
							reason = 4;
						}
					}

					// notify state change if there is no available ad
					stopFullscreenAdTimer();
					setFullScreenAdState(STATE_HIDDEN, false);
					// notify callbacks that fullscreen content will not display
					try {
						nativeFullScreenAdWillNotDisplayCallback(reason);
					} catch (UnsatisfiedLinkError e) {
					}

				} else {
					if (!notifyReason) {
						// request failed try to get offline or embedded content
						stopFullscreenAdTimer();
						showOfflineOrEmbeddedFullscreenAd(location);
					} else {
						// notify will not display callback
						stopFullscreenAdTimer();
						setFullScreenAdState(STATE_HIDDEN, false);
						try {
							// Reason 3 means the request itself failed while the caller asked for
							// reasons.
							nativeFullScreenAdWillNotDisplayCallback(3);
						} catch (UnsatisfiedLinkError e) {
						}
					}
				}
			}
		}.start();
	}

	private static void showOfflineOrEmbeddedBanner(String location) {
		// try to get offline content for banner ad
		String adHtml = GLOfflineAdBannerManager.getContentForBanner(languageIndex);
		// An empty string means no content. Offline content is tried before embedded content.
		if (adHtml.length() < 1) {
			// try to get embedded banner
			adHtml = GLOfflineAdBannerManager.getContentForEmbeddedBanner(languageIndex);
			if (adHtml.length() < 1) {
				// embedded banner not available
				// notify state change if there is no available ad
				setBannerState(STATE_HIDDEN);
				return;
			}
			if (bannerCancelled) {
				// banner not needed anymore
				return;
			}
		} else {
			if (bannerCancelled) {
				// banner not needed anymore
				return;
			}
		}
		// show the banner
		GLAdBanner.show(adHtml, location);
	}

	private static void showOfflineOrEmbeddedFullscreenAd(String location) {
		// try to get offline content for fullscreen ad
		boolean isLandscapeOrientation = false;
		String adHtml = GLOfflineAdFullScreenManager.getContentForFullScreenAd(languageIndex);
		if (adHtml.length() < 1) {
			// try to get embedded fullscreen ad content
			adHtml = GLOfflineAdFullScreenManager.getContentForEmbeddedFullScreenAd(languageIndex);
			if (adHtml.length() < 1) {
				// embedded fullscreen not available
				// notify state change if there is no available ad
				setFullScreenAdState(STATE_HIDDEN, false);
				// notify has not shown callback
				try {
					// Same as the banner fallback: when nothing is available, HIDDEN and reason 2
					// are sent regardless of cancellation.
					nativeFullScreenAdWillNotDisplayCallback(2);
				} catch (UnsatisfiedLinkError e) {
				}
				return;
			}
			if (fullScreenCancelled) {
				// fullscreen ad not needed anymore
				return;
			}
			// get the defaultDisplay
			Display defaultDisplay = ((WindowManager) Utils
					.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// A square display counts as portrait.
			if (defaultDisplay.getWidth() > defaultDisplay.getHeight()) {
				// orientation is landscape
				isLandscapeOrientation = true;
			}
		} else {
			if (fullScreenCancelled) {
				// fullscreen ad not needed anymore
				return;
			}
			// get the defaultDisplay
			Display defaultDisplay = ((WindowManager) Utils
					.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (defaultDisplay.getWidth() > defaultDisplay.getHeight()) {
				// orientation is landscape
				isLandscapeOrientation = true;
			}
		}
		// show the fullscreen ad
		GLAdFullScreen.show(adHtml, location, isLandscapeOrientation);
	}

	private static void startBannerOfflineConnection() {
		// Cleared before the blocking request. A cancel that arrives while the request is waiting
		// discards the reply.
		bannerOfflineCancelled = false;
		// Like initGLAds, this assumes the base URL is set; a null base URL would be concatenated
		// as "null".
		String url = glAdsBaseUrl + offlineBannerQuery;
		String data = getGameDeviceIdentifiers();
		// start post method and wait until a reply is received, the timeout must be -1
		String responseStr = postData(url, data, -1);
		if (bannerOfflineCancelled || responseStr == null) {
			// error getting the offline content for banner ad
			return;
		}
		try {
			JSONObject responseObj = new JSONObject(responseStr);

			// get the timeout value for bannerTimeoutValue
			int timeoutValue = responseObj.optInt("timeout", -1);
			if (timeoutValue != -1) {
				// The timeout is persisted before "assets" is read. A reply without assets still
				// updates the timeout, but getJSONArray throws and no download starts.
				saveTimeoutValueForBanner(timeoutValue);
			}
		
			JSONArray bannersId = responseObj.getJSONArray("assets");
			// start downloading banners with the provided ids
			GLOfflineAdBannerManager.downloadBannersWithIdArray(bannersId, languageIndex);
		} catch (JSONException e) {
		}
	}

	static void startBannerTimer(final String location, final int timeoutValueInSeconds) {
		bannerTimerStopped = false;
		// create a thread and start it
		new Thread(new Runnable() {
			public void run() {
				long startingTime = System.currentTimeMillis();
				// Polls every 100 ms, so the timeout fires up to about 100 ms late.
				// stopBannerTimer ends the loop and skips the fallback.
				while (!bannerTimerStopped) {
					try {
						// wait for 100ms
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// do nothing
					}
					long elapsedTime = System.currentTimeMillis() - startingTime;
					// break when the time exceeds specified timeout value
					if (elapsedTime >= timeoutValueInSeconds * 1000) {
						break;
					}
				}
				// if the timer was not stop
				if (!bannerTimerStopped) {
					// destroy the webview
					GLAdBanner.destroyBanner();
					// show the offline/embedded
					showOfflineOrEmbeddedBanner(location);
				}
			}
		}).start();
	}

	private static void startFullScreenAdOfflineConnection() {
		fullScreenOfflineCancelled = false;
		String url = glAdsBaseUrl + offlineFullScreenQuery;
		String data = getGameDeviceIdentifiers();
		// start post method and wait until a reply is received, the timeout must be -1
		String responseStr = postData(url, data, -1);
		if (fullScreenOfflineCancelled || responseStr == null) {
			// error getting the offline content for fullscreen ad
			return;
		}
		try {
			JSONObject responseObj = new JSONObject(responseStr);

			// get the timeout value for interstitialTimeoutValue
			int timeoutValue = responseObj.optInt("timeout", -1);
			if (timeoutValue != -1) {
				// Same as for banners: the timeout is saved even when "assets" is absent.
				saveTimeoutValueForInterstitial(timeoutValue);
			}

			// get the array with ids for fullscreen ads
			JSONArray fullscreenIds = responseObj.getJSONArray("assets");
			// start downloading fullscreen ads with the provided ids
			GLOfflineAdFullScreenManager.downloadAdFullscreenWithIdArray(fullscreenIds, languageIndex);
		} catch (JSONException e) {
		}
	}

	static void startFullscreenAdTimer(final String location, final int timeoutValueInSeconds, final boolean notifyReason) {
		fullScreenTimerStopped = false;
		// create a thread and start it
		new Thread(new Runnable() {
			public void run() {
				long startingTime = System.currentTimeMillis();
				// Polls every 10 ms. stopFullscreenAdTimer ends the loop and skips destroy and
				// fallback.
				while (!fullScreenTimerStopped) {
					try {
						// wait for 10ms
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// do nothing
					}
					long elapsedTime = System.currentTimeMillis() - startingTime;
					// break when the time exceeds specified timeout value
					if (elapsedTime >= timeoutValueInSeconds * 1000) {
						break;
					}
				}
				// if the timer was not stop
				if (!fullScreenTimerStopped) {
					// destroy the webview
					GLAdFullScreen.destroyFullScreenAd();
					// notifyReason is the one showFullScreenAd was called with. When it is false, a
					// resume() during the wait suppresses the fallback once, and this timer clears
					// the resumed flag.
					if (!notifyReason) {
						if (!resumed) {
							// show the offline/embedded ad
							showOfflineOrEmbeddedFullscreenAd(location);
						}
						resumed = false;
					} else {
						setFullScreenAdState(STATE_HIDDEN, false);
						try {
							nativeFullScreenAdWillNotDisplayCallback(2);
						} catch (UnsatisfiedLinkError e) {
						}
					}
				}
			}
		}).start();
	}

	static synchronized void stopBannerTimer() {
		bannerTimerStopped = true;
	}

	static synchronized void stopFullscreenAdTimer() {
		fullScreenTimerStopped = true;
	}
	
	public static void trackEvent(TrackingEvent event) {
		try {
			// Any failure, including a missing native library, is swallowed, so tracking never
			// interrupts the caller.
			nativeTrackEvent(event.groupId, event.eventId, event.subEventId, event.creativeId, event.campaignId,
					event.locationId, event.durationSeconds, event.adFormat, event.extraData);
		} catch (UnsatisfiedLinkError | Exception e) {
		}
	}

}
