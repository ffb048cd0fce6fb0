/*
 * Shows an HTML full-screen ad in a WebView. show() stores the markup in a static field and starts
 * this Activity, whose onCreate builds the views. If starting the Activity throws, the views are
 * laid over GLAds' parent view instead. All state is static, so one ad at a time is shared by the
 * Activity instance, the static close/pause/resume/back entry points, the nested WebView client
 * and the JavaScript bridge. closePending orders a close against the next show: show() waits while
 * it is set, and onDestroy clears it after a short delay.
 */
package com.solsatra.glads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.solsatra.android.ANMP.GloftZRHM.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points are called from GLAds and from the Activity lifecycle, and they all act on
 * the single ad held in the static fields below.
 */
public class GLAdFullScreen extends Activity {
	
	/**
	 * The ad page. It is null when no ad is built, which checkAdsPlaying and both close paths
	 * test.
	 */
	private static WebView webView = null;
	private static ViewGroup.LayoutParams webLayoutParams;
	/**
	 * Holds webView and any video overlay. It is the Activity's content view when hosted,
	 * otherwise a child of GLAds.getParentView().
	 */
	private static FrameLayout rootLayout = null;
	private static RelativeLayout videoContainer = null;
	private static VideoView videoView = null;
	/**
	 * Makes setup() build its views once. Both close paths reset it so the next ad rebuilds from
	 * scratch.
	 */
	private static boolean setupDone = false;
	private static long touchGuardStart = 0;
	/**
	 * True from onCreate until onDestroy. Closing then finishes the Activity instead of detaching
	 * rootLayout from the parent view.
	 */
	private static boolean hostedInActivity = false;
	private static Activity hostActivity;
	/**
	 * Volatile because the waiting thread in show() reads it while the UI thread and onDestroy's
	 * delayed thread write it.
	 */
	private static volatile boolean closePending = false;
	
	/**
	 * Markup handed from show() to onCreate. It is cleared after loading, so an onCreate that
	 * finds it null finishes at once.
	 */
	private static String pendingHtml;
	
	/**
	 * True while the playVideo overlay is on screen. The back key then goes to
	 * JSInterface.handleBackKey.
	 */
	private static boolean videoPlaying = false;
	/**
	 * The page's answer to checkBackPressed. It is reset to false on every page finish until the
	 * page answers again.
	 */
	private static boolean pageBackEnabled = false;
	
	/**
	 * Set from the tracking JSON. A value of -1 suppresses every tracking event below.
	 */
	public static int creativeId = -1;
	public static int campaignId = -1;
	public static int locationId = -1;
	/**
	 * 1 for a video ad, 0 otherwise. It picks the back-key behaviour and the adFormat string.
	 */
	private static int adType = 0;
	/**
	 * Millisecond timestamp set when tracking JSON arrives and again on each page finish. Event
	 * durations count from it.
	 */
	private static long adStartTime = 0;
	

	public static int lastAdType = 0;
	
	/**
	 * Identifiers put into each TrackingEvent. The pause event reuses the click eventId and
	 * differs only in subEventId.
	 */
	private static int eventGroupId   = 165062;
	private static int openEventId    = 165063;
	private static int clickEventId   = 165064;
	private static int finishEventId  = 165065;
	private static int dismissEventId = 165089;
	private static int pauseEventId   = 165088;
	private static int clickTargetId  = 165090;
	
	/**
	 * Compared with GLAds.currentLanguageIndexCopy to pick the back-warning string. Any other
	 * value falls back to English.
	 */
	public static int noLanguage = 0;
	public static int langFrench = 1;
	public static int langGerman = 2;
	public static int langItalian = 3;
	public static int langSpanish = 4;
	public static int langJapanese = 5;
	public static int langKorean = 6;
	public static int langChinese = 7;
	public static int langBrazilian = 8;
	public static int langRussian = 9;
	
	/**
	 * subEventId for the open and finish events. It is private and stays 0 here.
	 */
	private static int eventKindId = 0;
	/**
	 * Assigned here only in onCreate, where it copies the just-reset click flag.
	 */
	public static boolean wasClicked = false;
	/**
	 * Set by sendClickEvent. While set, pause() skips its pause event. It is reset before each new
	 * page load.
	 */
	private static boolean clickTracked = false;
	
	public static Toast currentToast;

	
	/**
	 * Stays true until a close path has nulled all three views.
	 */
	public static boolean checkAdsPlaying() {
		return webView != null || rootLayout != null || videoView != null;
		
	}
	
	/**
	 * Runs on the parent view's thread. The video is stopped first, then the page's onHide() is
	 * requested before the WebView is destroyed, then rootLayout is detached. Each step has its
	 * own try, so one failure does not skip the rest. setupDone is reset outside the try so the
	 * next ad always rebuilds. closePending is set before finish() so onDestroy does not cancel
	 * the ad again.
	 */
	static void closeFullScreenAd() {
		GLAds.getParentView().post(
			new Runnable() {
				@Override
				public void run() {
					try {
						if (videoPlaying && videoView != null) {
							try {
								videoPlaying = false;
								rootLayout.removeView(videoContainer);
								videoView.stopPlayback();
								videoView = null;
							} catch (Exception e) {}
						}
						
						if (webView != null) {
							try {
								webView.loadUrl("javascript:onHide()");
								rootLayout.removeView(webView);
								webView.destroy();
								webView = null;
								webLayoutParams = null;
							} catch (Exception e) {}
						}
						
						// The null check lets a second close run harmlessly after the views are
						// gone.
						if (rootLayout != null) {
							rootLayout.removeAllViews();
							if (!hostedInActivity) {
								GLAds.getParentView().removeView(rootLayout);
							}
							rootLayout = null;
						}
					} catch (Exception e) {}
					setupDone = false;
					if (hostedInActivity) {
						closePending = true;
						hostActivity.finish();
					}
				}
			}
		);
	}
	
	
	/**
	 * Same teardown as closeFullScreenAd but without the rootLayout null check. If the ad is
	 * already gone, removeAllViews throws and the outer catch skips straight to resetting
	 * setupDone.
	 */
	static void destroyFullScreenAd() {
		GLAds.getParentView().post(
			new Runnable() {
				@Override
				public void run() {
					try {
						if (videoPlaying && videoView != null) {
							try {
								videoPlaying = false;
								rootLayout.removeView(videoContainer);
								videoView.stopPlayback();
								videoView = null;
							} catch (Exception e) {}
						}
						
						if (webView != null) {
							try {
								webView.loadUrl("javascript:onHide()");
								rootLayout.removeView(webView);
								webView.destroy();
								webView = null;
								webLayoutParams = null;
							} catch (Exception e) {}
						}
						
						rootLayout.removeAllViews();
						if (!hostedInActivity) {
							GLAds.getParentView().removeView(rootLayout);
						}
						rootLayout = null;
					} catch (Exception e) {}
					setupDone = false;
					if (hostedInActivity) {
						closePending = true;
						hostActivity.finish();
					}
				}
			}
		);
	}
	
	private static Bitmap fetchImage(String url) {
		return null;
	}
	
	
	/**
	 * Three routes. While a video plays, back stops it. For an interstitial (adType 0), back only
	 * shows a warning toast and the ad stays. For a video ad, back goes to the page's
	 * onBackPressed() if the page declared support, else the ad is cancelled. Example: adType 1
	 * with pageBackEnabled false calls GLAds.cancelFullScreenAd(false, false).
	 */
	static void handleBackKey() {
		if (videoPlaying == false) {
			if (adType == 0) {
				// Only makes a new toast when none is on screen, so repeated presses don't queue
				// toasts. Text toasts have no view from Android 11 on: a new one is made each time.
				if (currentToast == null || currentToast.getView() == null || currentToast.getView().getWindowVisibility() != View.VISIBLE) {
					// An index outside 1..9, such as 10, reaches the final else and gets the
					// English string.
					if (GLAds.currentLanguageIndexCopy != noLanguage) {
						if (GLAds.currentLanguageIndexCopy == langFrench)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_FR, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langGerman)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_DE, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langItalian)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_IT, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langSpanish)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_SP, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langJapanese)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_JP, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langKorean)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_KR, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langChinese)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_CN, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langBrazilian)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_BR, Toast.LENGTH_SHORT);
						else if (GLAds.currentLanguageIndexCopy == langRussian)
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_RU, Toast.LENGTH_SHORT);
						else
							currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_EN, Toast.LENGTH_SHORT);
					} else
						currentToast = Toast.makeText(Utils.getContext(), R.string.NO_BACK_WARNING_EN, Toast.LENGTH_SHORT);
					currentToast.setGravity(Gravity.TOP, 0, 0);
					currentToast.show();
				}
			} else {
				if (pageBackEnabled && webView != null)
					webView.loadUrl("javascript:onBackPressed()");
				else {
					GLAds.cancelFullScreenAd(false, false);
				}
			}
		} else {
			JSInterface.handleBackKey();
		}
	}
	
	
	/**
	 * Malformed JSON leaves jsonObj null and changes nothing. "ad":"video" gives adType 1;
	 * anything else, including a missing key, gives 0. Example: {"creative_id":5,"ad":"video"}
	 * sets campaignId and locationId to -1 and sends an open event with adFormat "video". Without
	 * creative_id the fields still update but no event is sent.
	 */
	static void handleTrackEvent(String json) {
		final TrackingEvent event = new TrackingEvent();
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {}
		
		if (jsonObj != null) {
			creativeId = jsonObj.optInt("creative_id", -1);
			campaignId = jsonObj.optInt("campaign_id", -1);
			locationId = jsonObj.optInt("location_id", -1);
			String adTypeStr = jsonObj.optString("ad", "");
			if (adTypeStr.equals("video"))
				adType = 1;
			else
				adType = 0;
			lastAdType = adType;
			adStartTime = System.currentTimeMillis();
			
			if (creativeId != -1) {
				event.groupId = eventGroupId;
				event.eventId = openEventId;
				event.subEventId = eventKindId;
				event.creativeId = creativeId;
				event.campaignId = campaignId;
				event.locationId = locationId;
				event.adFormat = adType == 1 ? "video" : "interstitial";
				event.durationSeconds = 0;
				event.extraData = "0";
				GLAds.trackEvent(event);
			}
		}
	}
	
	
	/**
	 * Any state other than hidden counts as in an ad. An exception while reading the state also
	 * yields true.
	 */
	static boolean isInFullScreenAd() {
		try {
			if (GLAds.fullScreenAdState == GLAds.STATE_HIDDEN)
				return false;
		} catch (Exception e) {}
		return true;
	}
	

	@SuppressLint("NewApi")
    static void pause() {
		if (GLAds.fullScreenAdState != GLAds.STATE_DISPLAYING) {
			return;
		}
		
		if (!clickTracked) {
			sendPauseEvent();
		}
		
		if (videoPlaying && videoView != null) {
			try {
				videoView.suspend();
			} catch (Exception e) {}
		}
		if (webView != null) {
			GLAds.getParentView().post(new Runnable() {
				@Override
				public void run() {
					try {
						webView.loadUrl("javascript:onPause()");
					} catch (Exception e) {}
				}
			});
		}
	}
	
	
	@SuppressLint("NewApi")
	static void resume() {
		if (GLAds.fullScreenAdState != GLAds.STATE_DISPLAYING) {
			return;
		}
		
		new Thread() {
			@Override
			public void run() {
				KeyguardManager kgManager = (KeyguardManager)Utils.getContext().getSystemService(Context.KEYGUARD_SERVICE);
				if (Build.VERSION.SDK_INT >= 16) {
					while (kgManager.isKeyguardLocked()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {}
					}
				} else {
					while (kgManager.inKeyguardRestrictedInputMode()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {}
					}
				}
				
				GLAds.getParentView().post(new Runnable() {
					@Override
					public void run() {
						if (videoPlaying && videoView != null) {
							try {
								videoView.resume();
							} catch (Exception e) {}
						}
						if (webView != null) {
							GLAds.getParentView().post(new Runnable() {
								@Override
								public void run() {
									try {
										webView.loadUrl("javascript:onResume()");
									} catch (Exception e) {}
								}
							});
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * durationSeconds is whole seconds since adStartTime, truncated. Example: 2900 ms gives 2.
	 */
	static void sendClickEvent() {
		if (creativeId == -1)
			return;
		
		final TrackingEvent event = new TrackingEvent();
		event.groupId = eventGroupId;
		event.eventId = clickEventId;
		event.subEventId = clickTargetId;
		event.creativeId = creativeId;
		event.campaignId = campaignId;
		event.locationId = locationId;
		event.adFormat = adType == 1 ? "video" : "interstitial";
		event.extraData = "0";
		event.durationSeconds = (int)((System.currentTimeMillis() - adStartTime) / 1000L);
		GLAds.trackEvent(event);
		
		clickTracked = true;
	}
	
	/**
	 * Like the click event but with the finish id and eventKindId. It leaves clickTracked
	 * unchanged.
	 */
	static void sendFinishEvent() {
		if (creativeId == -1)
			return;
		
		final TrackingEvent event = new TrackingEvent();
		event.groupId = eventGroupId;
		event.eventId = finishEventId;
		event.subEventId = eventKindId;
		event.creativeId = creativeId;
		event.campaignId = campaignId;
		event.locationId = locationId;
		event.adFormat = adType == 1 ? "video" : "interstitial";
		event.extraData = "0";
		event.durationSeconds = (int)((System.currentTimeMillis() - adStartTime) / 1000L);
		GLAds.trackEvent(event);
	}
	
	
	/**
	 * Also needs adStartTime to be non-zero, that is, tracking JSON has arrived or a page has
	 * finished loading.
	 */
	static void sendPauseEvent() {
		if (creativeId == -1 || adStartTime == 0)
			return;
		
		final TrackingEvent event = new TrackingEvent();
		event.groupId = eventGroupId;
		event.eventId = clickEventId;
		event.subEventId = pauseEventId;
		event.creativeId = creativeId;
		event.campaignId = campaignId;
		event.locationId = locationId;
		event.adFormat = adType == 1 ? "video" : "interstitial";
		event.extraData = "0";
		event.durationSeconds = (int)((System.currentTimeMillis() - adStartTime) / 1000L);
		GLAds.trackEvent(event);
	}
	
	/**
	 * The host is this Activity when hosted, otherwise Utils.getContext() cast to an Activity.
	 * With no parent view it returns before building anything and leaves setupDone false.
	 * pendingHtml must be non-null here; both callers set it first. Markup containing "</video>"
	 * gets a black background, anything else a transparent one.
	 */
	@SuppressLint("NewApi")
	private static void setup() {
		if (setupDone) {
			return;
		}
		
		Activity rootActivity = hostedInActivity?hostActivity:((Activity)Utils.getContext());
		
		if (GLAds.getParentView() == null) {
			return;
		}
		rootLayout = new FrameLayout(rootActivity);
		if (pendingHtml.contains("</video>")) {
			rootLayout.setBackgroundColor(Color.BLACK);
		} else {
			rootLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		if (hostedInActivity) {
			hostActivity.setContentView(rootLayout);
		} else {
			GLAds.getParentView().addView(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		webView = new WebView(rootActivity);
		webView.setVisibility(View.GONE);
		webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// ignore touches during the first second after the page finished loading
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// touchGuardStart is set in onPageFinished, so touches in the first 1000 ms are
				// swallowed. Resetting to 0 afterwards makes every later touch pass this check.
				if (System.currentTimeMillis() - touchGuardStart < 1000) {
					return true;
				} else {
					touchGuardStart = 0;
				}
				return false;
			}
		});
		
		// Each setting applies only at or above its API gate; older devices keep defaults.
		// Dropping the user-gesture requirement lets page media start without a tap.
		if (Build.VERSION.SDK_INT >= 21)
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		if (Build.VERSION.SDK_INT >= 19)
			webView.getSettings().setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= 17)
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// If one of these three page functions is reported undefined while there is no
				// internet connection, the ad is torn down through destroyFullScreenAd. Other
				// messages only pass to the default handler.
				if ((cm.message().equalsIgnoreCase("Uncaught ReferenceError: imageLoadError is not defined") && !GLAds.hasInternetConnection()) ||
					(cm.message().equalsIgnoreCase("Uncaught ReferenceError: isBackPressed is not defined") && !GLAds.hasInternetConnection()) ||
					(cm.message().equalsIgnoreCase("Uncaught ReferenceError: onHide is not defined") && !GLAds.hasInternetConnection())) {
					GLAdFullScreen.destroyFullScreenAd();
				}
			    return super.onConsoleMessage(cm);
			}
		});
		webView.setWebViewClient(new FullScreenWebViewClient(GLWebViewClient.FULLSCREEN_TYPE));
		
		// Exposed to the page as window.Android, which onPageFinished uses to ask for
		// isBackPressed.
		webView.addJavascriptInterface(new JSInterface(rootActivity, rootLayout), "Android");

		webLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		rootLayout.addView(webView, webLayoutParams);
		
		setupDone = true;
	}
	
	
	/**
	 * Ignored while an ad is displaying or when there is no parent view. A thread waits in 10 ms
	 * steps while a previous close is pending, then after 100 ms stores the markup and starts this
	 * Activity, whose onCreate loads it. If startActivity throws, the fallback builds the overlay
	 * in the parent view and loads the markup directly.
	 */
	static void show(final String html, String location, final boolean isLandscape) {
		if (GLAds.fullScreenAdState == GLAds.STATE_DISPLAYING || GLAds.getParentView() == null) {
			return;
		}
		
		new Thread() {
			@Override
			public void run() {
				while (closePending == true) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {}
				}
				GLAds.getParentView().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							pendingHtml = html;
							
							Intent intent = new Intent(Utils.getContext(), GLAdFullScreen.class);
							intent.putExtra("landscape", isLandscape);
							Utils.getContext().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							
							// setup() reads pendingHtml, which was assigned above before the
							// failed start.
							setup();
							clickTracked = false;
							webView.loadDataWithBaseURL(GLAds.getGLAdsBaseURL(), html, "text/html", "UTF-8", null);
						}
					}
				}, 100);
			}
		}.start();
	}
	
	
	/**
	 * Replaces the default finish, so back never closes the Activity directly.
	 */
	@Override
	public void onBackPressed() {
		handleBackKey();
	}

    
 // ================ Activity management ================
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostedInActivity = true;
        hostActivity = this;
        
        Intent intent = getIntent();

        if (pendingHtml == null) {
        	closePending = true;
        	this.finish();
        } else {
	        setRequestedOrientation(intent.getBooleanExtra("landscape", false) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        
	        setup();
	        
            // The click flags are reset before loading so pause events count for the new ad.
            clickTracked = false;
            GLAdFullScreen.wasClicked = clickTracked;
	        webView.loadDataWithBaseURL(GLAds.getGLAdsBaseURL(), pendingHtml, "text/html", "UTF-8", null);
	        
	        // Cleared so a later onCreate without a fresh show() finishes at once.
	        pendingHtml = null;
        }
    }

	
    @Override
    protected void onPause() {
    	pause();
    	super.onPause();
    }
    
    
    @Override
    protected void onResume() {
    	resume();
    	super.onResume();
    }
    
    
    @Override
	protected void onDestroy() {
    	
    	// The host is cleared first, so a cancel triggered below does not finish this Activity
    	// again.
    	hostedInActivity = false;
    	hostActivity = null;
    	// Destroyed by the system rather than through a close method: the ad is cancelled, which
    	// releases its views and lets the next show() build fresh ones.
    	if (!closePending && setupDone) {
    		GLAds.cancelFullScreenAd(false, false);
    	}
    	super.onDestroy();
    		
        // clear the pending-close flag after a short delay
        (new Thread() {
        	@Override
        	public void run() {
	            try {
	                Thread.sleep(100);
	            } catch (InterruptedException ie) {}
	            closePending = false;
        	}
        }).start();
	}


	/**
	 * Passes the full-screen type constant to GLWebViewClient and adds timing and back-support
	 * setup on each page load.
	 */
	private static class FullScreenWebViewClient extends GLWebViewClient {
		
		FullScreenWebViewClient(int clientType) {
			super(clientType);
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			adStartTime = System.currentTimeMillis();
			touchGuardStart = System.currentTimeMillis();
			pageBackEnabled = false;
			view.loadUrl("javascript:window.Android.checkBackPressed(isBackPressed)");
			
			super.onPageFinished(view, url);
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
		}
		
	}

	
	/**
	 * Annotated methods are called by the page. The static handleBackKey is called from Java code.
	 */
	private static class JSInterface {
		
		Context hostContext;
		ViewGroup rootView;
		/**
		 * Name of the page function given as the error callback of the last playVideo. Back during
		 * a video also calls it.
		 */
		private static String errorCallback;

		JSInterface(Context context, ViewGroup root) {
			hostContext = context;
			rootView = root;
		}
		
		
		/**
		 * No-op unless a video plays. It removes the overlay and calls the error callback, so the
		 * page gets the same call as for a failed or closed video.
		 */
		public static void handleBackKey() {
			if (videoPlaying) {
				videoPlaying = false;
				videoView.stopPlayback();
				videoView = null;
				videoContainer.removeAllViews();
				rootLayout.removeView(videoContainer);
				videoContainer = null;
				webView.loadUrl("javascript:" + errorCallback + "()");
			}
		}
		

		@JavascriptInterface
		public void checkBackPressed(String backPressedStatus) {
			pageBackEnabled = backPressedStatus != null && backPressedStatus.equals("true");
		}
		
		
		@JavascriptInterface
		public void playVideo(final String videoUrl, String callbackOnComplete, final String callbackOnError, String imageUrl) {
			if (videoPlaying == true)
				return;
			
			JSInterface.errorCallback = callbackOnError;
			
			final Bitmap closeButton = fetchImage(imageUrl);
			
			Activity rootActivity = (Activity)hostContext;
			final String onComplete = callbackOnComplete;
			final String onError = callbackOnError;
			
			rootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoPlaying = true;
					videoContainer = new RelativeLayout(hostContext);
					rootLayout.addView(videoContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					videoView = new VideoView(hostContext);
					RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					videoContainer.addView(videoView, videoParams);
					videoView.setMediaController(null);
					videoView.setVideoURI(Uri.parse(videoUrl));
					videoView.requestFocus();
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							videoView.start();
						}
					});
					videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer player, int what, int extra) {
							// Returning true keeps MediaPlayer from also invoking the completion
							// listener, so the page gets only the error callback.
							videoPlaying = false;
							videoView = null;
							videoContainer.removeAllViews();
							rootLayout.removeView(videoContainer);
							videoContainer = null;
							webView.loadUrl("javascript:" + onError + "()");
							return true;
						}
					});
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							videoPlaying = false;
							videoView = null;
							videoContainer.removeAllViews();
							rootLayout.removeView(videoContainer);
							videoContainer = null;
							webView.loadUrl("javascript:" + onComplete + "()");
						}
					});
					videoView.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								JSInterface.handleBackKey();
								return true;
							}
							return false;
						}
					});
					
					if (closeButton != null) {
						ImageButton closeBt = new ImageButton(hostContext);
						closeBt.setImageBitmap(closeButton);
						closeBt.setBackgroundColor(Color.TRANSPARENT);
						closeBt.setScaleType(ImageView.ScaleType.FIT_XY);
						closeBt.setPadding(0, 0, 0, 0);

				        // 70 dp converted to pixels; at density 2.0 that is 140 px, pinned to the
				        // top-right.
				        int sizeDp = 70;
				        Resources r = hostContext.getResources();
						int buttonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, r.getDisplayMetrics());

						RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
						bParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						bParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						videoContainer.addView(closeBt, bParams);
						closeBt.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								float x = event.getX();
								float y = event.getY();
								// The button darkens on press and clears when the finger leaves
								// its bounds. It closes only if released inside. Example: on a 140
								// px button, a release at x = 150 only clears the tint.
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										((ImageButton)view).setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
										return true;
									
									case MotionEvent.ACTION_MOVE:
										if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight())
											((ImageButton)view).setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
										else
											((ImageButton)view).setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
										return true;
										
									case MotionEvent.ACTION_UP:
										if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
											((ImageButton)view).setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
											return true;
										}
										
										// Tears down the overlay as the error path does and calls
										// the page's error callback.
										videoPlaying = false;
										videoView = null;
										videoContainer.removeAllViews();
										rootLayout.removeView(videoContainer);
										videoContainer = null;
										webView.loadUrl("javascript:" + onError + "()");
										return true;
								}
								return false;
							}
						});
					}
				}
			});
		}
		
	}
	
}
