/*
 * A callback told of banner state changes, given as an int.
 */
package com.solsatra.glads;

public interface BannerStateListener {
	void onBannerStateChanged(int state);
}
