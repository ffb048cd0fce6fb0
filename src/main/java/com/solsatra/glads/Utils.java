package com.solsatra.glads;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.solsatra.android.ANMP.GloftZRHM.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Device and game details for the ad requests, the ads' files and the plain HTTP calls of the
 * offline downloads and tracking.
 */
public class Utils {

	// the key the game shares with the ad server for the device parameters
	private static final String CRYPT_KEY = "GLAdsParams";

	private static Context context = null;
	private static Location userLocation = null;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	static String getGameVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The game code is the capital letters closing the application's package name.
	 */
	static String getGameCode() {
		return R.class.getPackage().getName().replaceAll("^.*?([A-Z0-9]*)$", "$1");
	}

	/**
	 * Null when the file is missing or no context is set.
	 */
	static String readFile(String dir, String name) {
		try {
			return new String(read(new FileInputStream(new File(new File(context.getFilesDir(), dir), name))), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static boolean writeFile(String dir, String name, String text) {
		try {
			File folder = new File(context.getFilesDir(), dir);
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			out.write(text.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Text of a raw resource shipped with the game, "" when there is none.
	 */
	static String readRaw(String name) {
		try {
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			return id == 0 ? "" : new String(read(context.getResources().openRawResource(id)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * GET request; the body of a 2xx answer, null otherwise.
	 */
	static String httpGet(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2) {
					return null;
				}
				return new String(read(connection.getInputStream()), "UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Opens a link outside the game, in the browser or the app that handles it.
	 */
	static void openUrl(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * A random id of this installation, kept in the ads' files.
	 */
	static String getHDIDFV() {
		String id = readFile("glads", "hdidfv");
		if (id == null) {
			id = UUID.randomUUID().toString();
			writeFile("glads", "hdidfv", id);
		}
		return id;
	}

	/**
	 * Without Google Play services there is no advertising id.
	 */
	static String getGoogleAdId() {
		return "";
	}

	/**
	 * 1 (opted out) while no advertising id is known.
	 */
	static int getGoogleAdIdStatus() {
		return getGoogleAdId().length() == 0 ? 1 : 0;
	}

	static String getNetworkCountryIso() {
		try {
			String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
			return iso == null ? "" : iso;
		} catch (Exception e) {
			return "";
		}
	}

	static String getNetworkOperator() {
		try {
			String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			return operator == null ? "" : operator;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * "wifi", "mobile" and the like, or "none" without a connection.
	 */
	static String getConnectionType() {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return info.getTypeName().toLowerCase();
			}
		} catch (Exception e) {
		}
		return "none";
	}

	/**
	 * 0: a last known location was found (kept for the getters below), 1: none known, 2: not
	 * allowed.
	 */
	static int getUserLocationStatus() {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			userLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (Exception e) {
			userLocation = null;
			return 2;
		}
		return userLocation == null ? 1 : 0;
	}

	static double getUserLocationLatitude() {
		return userLocation == null ? 0 : userLocation.getLatitude();
	}

	static double getUserLocationLongitude() {
		return userLocation == null ? 0 : userLocation.getLongitude();
	}

	static float getUserLocationAccuracy() {
		return userLocation == null ? 0 : userLocation.getAccuracy();
	}

	/**
	 * XOR with the shared key, then URL-safe Base64 without padding: the output holds only
	 * letters, digits, '-' and '_', never '&' or '='.
	 */
	static String crypt(String text) {
		byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] key = CRYPT_KEY.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
