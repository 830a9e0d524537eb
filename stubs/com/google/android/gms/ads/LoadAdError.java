package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's load error. The stand-in's loads never fail. */
public final class LoadAdError {
    private LoadAdError() {
    }
}
