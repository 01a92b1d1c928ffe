/* Stand-in for the ad service, which is not served here and is not rebuilt: only the members that AppMain calls. */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/** Reports loaded after each load; show() plays a ready video through to its reward and close. */
public class RewardedVideoAd {
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }

	public void loadAd(String adUnitId, AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded = true;
				if (listener != null) listener.onRewardedVideoAdLoaded();
			}
		});
	}

	public boolean isLoaded() { return loaded; }

	/**
	 * This show() fires all events at once, unlike the real ad, which plays first.
	 */
	public void show() {
		if (!loaded) return;
		loaded = false;
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		listener.onRewardedVideoCompleted();
		listener.onRewarded(new RewardItem() {});
		listener.onRewardedVideoAdClosed();
	}

	public void resume(Context context) {}

	public void pause(Context context) {}

	public void destroy(Context context) {}
}
