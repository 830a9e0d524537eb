package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK's initialisation status; it carries nothing here. */
public interface InitializationStatus {
}
