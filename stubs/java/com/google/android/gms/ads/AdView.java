/* Stand-in for the ad service, which is not served here and is not rebuilt: only the members that AppMain calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain grey view of the banner's size; each load is reported done to the listener. */
public class AdView extends View {
	private AdSize adSize = AdSize.BANNER;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
	}

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }

	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener adListener) { this.adListener = adListener; }

	/**
	 * This AdView always reports a load and never a failure, unlike the real one.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
	}
}
