/* Stand-in for the ad service, which is not served here and is not rebuilt: only the members that AppMain calls. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		// This initialize() calls back at once, unlike the real, asynchronous one.
		listener.onInitializationComplete(new InitializationStatus() {});
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd();
	}
}
