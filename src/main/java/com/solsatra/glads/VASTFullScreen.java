/*
 * Plays a VAST video ad over GLAds' parent view. show stores the ad's ids, and parse fills the
 * shared static state (media URL, click-through, duration, tracking URLs) and resets progress. The
 * views are then built on the parent's UI thread, and the player callbacks, the progress runnable
 * and resume all share that state. The first prepare fires the start events and marks the ad
 * displayed, and progress fires the quartiles. Completion, a click, the close button and a player
 * error each end with GLAds.cancelFullScreenAd followed by close. A failed parse or a missing
 * parent ends the ad at once and tells the native side it will not display.
 */
package com.solsatra.glads;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VAST video ad played over GLAds' parent view. The inline ad's media file is played; its
 * impression, progress (start, quartiles, complete), click, resume, close and error URLs
 * are fired as it goes; the engine gets the ad's show, click, close and reward events, and a
 * rewarded ad that was watched to the end asks the game to check the profile for the reward.
 * A tap on the video opens its click-through link. GLAds.cancelFullScreenAd ends it.
 */
public class VASTFullScreen {

	/**
	 * Indexed by quartilesFired: entries 0, 1 and 2 fire at a quarter, a half and three quarters
	 * of durationMs. complete is fired separately.
	 */
	private static final String[] QUARTILES = { "firstQuartile", "midpoint", "thirdQuartile" };

	/**
	 * A main-looper handler, so progress and resume touch the views on the UI thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static FrameLayout layout = null;
	private static VideoView videoView = null;
	/**
	 * Maps an event name to its URLs. parse replaces it for each ad, so a new show never fires the
	 * previous ad's URLs.
	 */
	private static Map<String, List<String>> trackingUrls = new HashMap<String, List<String>>();
	private static String mediaUrl;
	private static String clickThrough;
	private static int durationMs;
	/**
	 * The last known playback position in ms. It is restored by seekTo on prepare and on resume,
	 * and it is the source of the duration sent with engine events.
	 */
	private static int position;
	/**
	 * The number of QUARTILES entries already fired, from 0 to 3.
	 */
	private static int quartilesFired;
	/**
	 * Set at the first prepare, so the impression and start events fire once per ad even when the
	 * player prepares again.
	 */
	private static boolean started;
	private static int adCreativeId;
	private static int adCampaignId;
	private static int adLocationId;
	private static boolean adReward;
	private static String adCurrency;

	static void show(String vastXml, int creativeId, int campaignId, int locationId, boolean reward, String currency) {
		adCreativeId = creativeId;
		adCampaignId = campaignId;
		adLocationId = locationId;
		adReward = reward;
		adCurrency = currency;
		final ViewGroup parent = GLAds.getParentView();
		// Without a media file or a parent view, no view is built. The error URLs fire, the timer
		// stops and the state goes to hidden.
		if (!parse(vastXml) || parent == null) {
			fire("error");
			GLAds.stopFullscreenAdTimer();
			GLAds.vastPlaying = false;
			GLAds.setFullScreenAdState(GLAds.STATE_HIDDEN, false);
			// The error is caught, so the Java side still finishes this path when the native
			// method is not linked.
			try {
				GLAds.nativeFullScreenAdWillNotDisplayCallback(1);
			} catch (UnsatisfiedLinkError e) {
			}
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				// Removes any earlier video and its pending progress callbacks before the new
				// views are made.
				close();
				Context context = parent.getContext();
				layout = new FrameLayout(context);
				layout.setBackgroundColor(Color.BLACK);
				layout.setClickable(true);
				videoView = new VideoView(context);
				layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
				Button closeButton = MRAIDFullScreen.closeButton(context, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fire("close");
						// The VAST close URLs fire first, then the engine gets a close event with
						// extra data "0".
						track(GLAds.EVENT_CLOSE, "0");
						GLAds.cancelFullScreenAd(false);
						close();
					}
				});
				layout.addView(closeButton, closeButton.getLayoutParams());
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						// Seeks to position: 0 on the first prepare, and the point where playback
						// stopped on a later prepare.
						videoView.seekTo(position);
						videoView.start();
						// The start events fire only while GLAds.vastPlaying is still set, so an
						// ad cancelled during loading is not counted as shown.
						if (!started && GLAds.vastPlaying) {
							started = true;
							fire("impression");
							fire("creativeView");
							fire("start");
							GLAds.stopFullscreenAdTimer();
							GLAds.setFullScreenAdState(GLAds.STATE_DISPLAYING, false);
							track(GLAds.EVENT_SHOW, "0");
						}
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						complete();
					}
				});
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer player, int what, int extra) {
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						fire("error");
						GLAds.cancelFullScreenAd(false);
						close();
						return true;
					}
				});
				videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fire("click");
						track(GLAds.EVENT_CLICK, "0");
						Utils.openUrl(clickThrough);
						// A click passes true to cancelFullScreenAd, as GLWebViewClient does for a
						// clicked HTML fullscreen ad.
						GLAds.cancelFullScreenAd(true);
						close();
					}
				});
				parent.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				videoView.setVideoURI(Uri.parse(mediaUrl));
				// Polling starts 250 ms after the view is added and stops when close removes the
				// callback.
				handler.postDelayed(progress, 250);
			}
		});
	}

	/**
	 * Reads the inline ad's media file, click-through, duration and tracking URLs; false when it
	 * names no media file.
	 */
	private static boolean parse(String vastXml) {
		// Every per-ad field is reset here, before any early return, so a failed parse leaves no
		// state from the previous ad.
		trackingUrls = new HashMap<String, List<String>>();
		mediaUrl = null;
		clickThrough = null;
		durationMs = 0;
		position = 0;
		quartilesFired = 0;
		started = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(vastXml));
			// Every start tag is matched by name only, wherever it sits in the document. Only the
			// first MediaFile is kept, while later ClickThrough and Duration tags overwrite
			// earlier ones.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("Tracking")) {
					// Keyed by the tag's event attribute, for example start, complete or a
					// quartile name.
					add(parser.getAttributeValue(null, "event"), parser.nextText());
				} else if (name.equals("Impression") || name.equals("Error")) {
					// Keyed as "impression" and "error", the names fire uses.
					add(name.toLowerCase(), parser.nextText());
				} else if (name.equals("ClickTracking")) {
					add("click", parser.nextText());
				} else if (name.equals("ClickThrough")) {
					clickThrough = parser.nextText().trim();
				} else if (name.equals("MediaFile") && mediaUrl == null) {
					mediaUrl = parser.nextText().trim();
				} else if (name.equals("Duration")) {
					// HH:MM:SS with optional fractional seconds: 00:01:30.5 gives 1000 * (0 + 60 +
					// 30.5) = 90500 ms.
					String[] parts = parser.nextText().trim().split(":");
					durationMs = (int) (1000 * (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
							+ Double.parseDouble(parts[2])));
				}
			}
		} catch (Exception e) {
		}
		// An exception while parsing keeps the fields read up to that point. Success depends only
		// on a non-empty media URL.
		return mediaUrl != null && mediaUrl.length() > 0;
	}

	private static void add(String event, String url) {
		// A Tracking tag without an event attribute, or with a blank URL, adds nothing.
		if (event == null || url.trim().length() == 0) {
			return;
		}
		List<String> urls = trackingUrls.get(event);
		if (urls == null) {
			urls = new ArrayList<String>();
			trackingUrls.put(event, urls);
		}
		urls.add(url.trim());
	}

	private static void fire(String event) {
		final List<String> urls = trackingUrls.get(event);
		if (urls == null) {
			return;
		}
		// The URLs are requested one after another on a new thread, away from the UI thread, and
		// their results are ignored.
		new Thread() {
			@Override
			public void run() {
				for (String url : urls) {
					Utils.httpGet(url);
				}
			}
		}.start();
	}

	private static void track(int eventType, String extraData) {
		TrackingEvent event = new TrackingEvent();
		event.eventId = eventType;
		event.creativeId = adCreativeId;
		event.campaignId = adCampaignId;
		event.locationId = adLocationId;
		event.adFormat = "video";
		// Whole seconds, rounded down: a position of 12750 ms gives 12.
		event.durationSeconds = position / 1000;
		event.extraData = extraData;
		GLAds.trackEvent(event);
	}

	private static void complete() {
		// Position is set to the full duration, so the events below report the whole ad length.
		// Quartiles not yet fired stay unfired, because close stops progress.
		position = durationMs;
		fire("complete");
		if (adReward) {
			track(GLAds.EVENT_REWARD, adCurrency);
			// The reward check happens only on completion, never on a click or close.
			GLAds.checkProfileForReward(GLAds.getAnonymous(), true);
		}
		GLAds.cancelFullScreenAd(false);
		close();
	}

	/**
	 * Every 250 ms while the ad is up: ends it once GLAds no longer plays it, keeps the position
	 * for resume and fires the quartiles reached.
	 */
	private static final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (layout == null) {
				return;
			}
			// When GLAds clears vastPlaying, the video is removed within one 250 ms tick.
			if (!GLAds.vastPlaying) {
				close();
				return;
			}
			// Position is updated only while the video plays, so a pause keeps the last value for
			// resume.
			if (videoView.isPlaying()) {
				position = videoView.getCurrentPosition();
			}
			// Fires every quartile passed since the last tick. With durationMs 20000 and position
			// 10300, the thresholds 5000 and 10000 are both reached, so firstQuartile and midpoint
			// fire and quartilesFired becomes 2.
			while (durationMs > 0 && quartilesFired < QUARTILES.length
					&& position >= durationMs * (quartilesFired + 1) / 4) {
				fire(QUARTILES[quartilesFired++]);
			}
			handler.postDelayed(this, 250);
		}
	};

	private static void close() {
		// Callbacks are removed even when no layout exists, so no pending tick runs after close.
		handler.removeCallbacks(progress);
		if (layout == null) {
			return;
		}
		videoView.stopPlayback();
		((ViewGroup) layout.getParent()).removeView(layout);
		layout = null;
		videoView = null;
	}

	/**
	 * The game is back: playback goes on where it was.
	 */
	static void resume() {
		// Runs on the main looper. Only an ad that has started and still has its view resumes, and
		// the resume URLs fire.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoView != null && started) {
					fire("resume");
					videoView.seekTo(position);
					videoView.start();
				}
			}
		});
	}
}
