/*
 * A one-method callback that receives the profile id of a reward check.
 */
package com.solsatra.glads;

public interface RewardCheckListener {
	void onCheckReward(String profileId);
}
