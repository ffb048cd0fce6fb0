package com.solsatra.glads;

/**
 * One tracking event of a fullscreen ad, handed to the engine by GLAds.trackEvent.
 */
public class TrackingEvent {
	public int groupId;
	public int eventId;
	public int subEventId;
	public int creativeId;
	public int campaignId;
	public int locationId;
	public String adFormat = "";
	public int durationSeconds;
	public String extraData = "";
}
