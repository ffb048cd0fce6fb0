/*
 * Resolves the URL of a remote bitmap through a chain of network requests. A config request to the
 * fixed server gives a locator URL, cached under "pandora". A locate request to that URL gives a
 * host, which is joined with SimplifiedAndroidUtils.assetName into an HTTPS URL. GetRemoteAsset
 * runs this chain, starts a RemoteAssetThread and polls the shared volatile fields remoteAsset and
 * assetFailed. Network and parse errors are swallowed, so each step reports failure by returning
 * null.
 */
package com.solsatra.android.ANMP.GloftZRHM.PushNotification;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteImageManager {
	static final String serverUrl = "http://config.example:20001";
	static volatile Bitmap remoteAsset = null;
	static String assetUrl = null;
	static volatile boolean assetFailed = false;
	/**
	 * Created on first use and holds only the "pandora" entry, so once a non-empty value is cached
	 * the config request is skipped.
	 */
	private static HashMap<String, String> environmentCache;
	
	public static Bitmap GetAsset() {
		return remoteAsset;
	}

	private static String GetAssetURL() {
		String url = null;
		// ask the environment's service locator for the asset host
		String pandoraURL = GetEnvironment("YOUR_CLIENT_ID");
		if(pandoraURL != null && !pandoraURL.isEmpty()) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(new HttpGet(pandoraURL + "/locate?service=asset"));
	            HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The response body is used as the host name exactly as received.
					url = "https://" + EntityUtils.toString(entity) + "/assets/YOUR_CLIENT_ID/" + SimplifiedAndroidUtils.assetName;
				}
				httpclient.getConnectionManager().shutdown();
			}
			catch(UnknownHostException e) {}
			catch(Exception e) {}
		}
		return url;
	}

	private static String GetEnvironment(String console) {
		String pandora = null;
		if(console != null && !console.isEmpty()) {
			if(environmentCache == null)
				environmentCache = new HashMap<String, String>();
			pandora = environmentCache.get("pandora");
			// A null or empty cached value counts as a miss, so a failed lookup is tried again on
			// the next call.
			if(pandora == null || pandora.isEmpty()) {
				HttpURLConnection conn = null;
				try
				{
					conn = (HttpURLConnection)(new URL(serverUrl + "/config/" + console)).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream is = conn.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						StringBuffer tempres = new StringBuffer();
						String tempstr;
						while ((tempstr=rd.readLine()) != null)
						{
							tempres.append(tempstr);
							// Lines are joined with '\r', which the JSON parsers skip as
							// whitespace.
							tempres.append('\r');
						}
						rd.close();
						// the response is either an object or an array whose first element is the object
						try {
							JSONObject json = new JSONObject(tempres.toString());
							pandora = json.getString("pandora");
						}
						catch (org.json.JSONException e) {
							try {
								JSONArray jArray = new JSONArray(tempres.toString());
								String temp = jArray.get(0).toString();
								JSONObject json = new JSONObject(temp);
								pandora = json.getString("pandora");
							}
							catch(org.json.JSONException ex) {
							}
						}
						// This runs even when both parses failed and pandora is null; the miss
						// check above then treats the entry as absent.
						environmentCache.put("pandora", pandora);
					}
				}
				catch(UnknownHostException e) {}
				catch(Exception e) {}
				finally {
					if(conn != null)
						conn.disconnect();
				}
			}
		}
		return pandora;
	}

	public static boolean GetRemoteAsset() {
		// Both fields are reset first so that a bitmap or failure flag left by an earlier call
		// cannot end this wait early.
		remoteAsset = null;
		assetFailed = false;
		assetUrl = GetAssetURL();
		if(assetUrl != null && !assetUrl.isEmpty()) {
			RemoteAssetThread assetThread = new RemoteAssetThread();
			assetThread.start();
			// wait at most 10 * 250 ms for the download thread
			int cnt = 0;
			// Each pass checks both fields before it sleeps. After ten sleeps of 250 ms, about 2.5
			// s in all, cnt reaches 10 and the loop exits without a final check.
			do {
				cnt++;
				if(remoteAsset != null)
					break;
				if(assetFailed)
					break;
				try {
					Thread.sleep(250L);
				}
				catch(Exception e) { }
			}while(cnt < 10);
		}
		// The result depends only on remoteAsset at the moment waiting stops, whether it stopped
		// on success, on failure or on timeout.
		return (remoteAsset != null);
	}
}
