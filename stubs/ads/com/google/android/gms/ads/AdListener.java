// Stand-in for the ad SDK's AdListener (the ad service is not served here): the callbacks
// that DirectFragment overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
