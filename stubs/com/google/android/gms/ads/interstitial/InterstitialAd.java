package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads SDK's full-screen ad, an ad service that is not rebuilt
 * here: a load reports a loaded ad on the main thread, as the SDK does, and showing it displays
 * nothing.
 */
public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new InterstitialAd() {
                    @Override
                    public void show(Activity activity) {
                    }
                });
            }
        });
    }

    public abstract void show(Activity activity);
}
