/* Stand-in for the ad service, which is not served here and is not rebuilt: only the members that AppMain calls. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
