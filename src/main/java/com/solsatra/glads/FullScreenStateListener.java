/*
 * A callback told of full-screen ad state changes, given as an int.
 */
package com.solsatra.glads;

public interface FullScreenStateListener {
	void onFullScreenAdStateChanged(int state);
}
