/*
 * Runs once per process to start the mobile ads SDK and to decide from Play Billing purchase
 * history whether ads are removed. After connecting, it sorts the in-app purchase history newest
 * first and looks for the first record containing "remove_ads_60". If that purchase is at most 60
 * days old, it sets the static remove_ads flag and stores it. If it is older, or no such record or
 * history exists, it clears the flag, stores that and loads an interstitial. Other code reads the
 * result through the static fields, and a copy is kept in the "ads" preferences file.
 */
package gartarix.olmelli.prefisso;

import static android.content.ContentValues.TAG;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyApplication extends Application implements PurchasesUpdatedListener {
    public static String interstitial_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Readers must check for null: it stays null when no load has succeeded and is reset to null
     * when a load fails.
     */
    public static InterstitialAd mInterstitialAd;
    public static AdRequest adRequestInter;
    //ads
    public static boolean remove_ads;
    /**
     * -1 means no valid purchase; otherwise it is the time in milliseconds of the newest
     * remove_ads_60 purchase that is still within 60 days.
     */
    public static long purchaseTime = -1;
    BillingClient billingClient;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this,new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
            }
        });

        setUpBillingClient();

    }
    /**
     * Resets both static fields and the stored copy to the ads-shown state, then starts loading an
     * interstitial; it runs only when no valid removal purchase was found.
     */
    private void initializeAds(){
        remove_ads=false;
        purchaseTime = -1;
        loadInterstitial();
        storeRemoveAds(false,-1);
    }


    private void loadInterstitial() {
        adRequestInter = new AdRequest.Builder().build();
        InterstitialAd.load(this, interstitial_id, adRequestInter, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.d(TAG, loadAdError.toString());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * The history query runs only after a successful connection. On any other setup result or on a
     * disconnect nothing happens, so remove_ads keeps its default false and no interstitial is
     * loaded.
     */
    private void setUpBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult results, List<PurchaseHistoryRecord> list) {
                            if (list != null) {
                                // Sorting newest first makes the first remove_ads_60 record the
                                // latest purchase; the return stops at that record whether it is
                                // valid or expired.
                                Collections.sort(list, byDate);
                                for (PurchaseHistoryRecord purchase : list) {
                                    if (purchase.getSkus().contains("remove_ads_60")) {
                                        long now = Calendar.getInstance().getTimeInMillis();
                                        purchaseTime = purchase.getPurchaseTime();
                                        // Counts whole days, truncated: 1000*60*60*24 is one day
                                        // in milliseconds. For example, 60.9 days gives 60 and
                                        // still counts, while 61 days is expired.
                                        int giorni = (int) ((now - purchaseTime) / (1000 * 60 * 60 * 24));
                                        if (giorni <= 60) {
                                            remove_ads=true;
                                            storeRemoveAds(true,purchaseTime);
                                            System.out.println("Ads rimosse da " + giorni + " giorni");
                                            return;
                                        } else {
                                            System.out.println("Ads rimosse da " + giorni + " giorni. - Scaduta");
                                            initializeAds();
                                            return;
                                        }

                                    }

                                }
                                // no remove_ads_60 purchase found in the history
                                initializeAds();
                                System.out.println("Ads mai rimosse");
                            } else {
                                initializeAds();
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Copies the flag and time into the "ads" file under isRemoved and purchaseTime; apply writes
     * in the background.
     */
    private void storeRemoveAds(Boolean removed,long time) {
        SharedPreferences settings = getSharedPreferences("ads", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isRemoved", removed);
        editor.putLong("purchaseTime", time);
        editor.apply();
    }

    /**
     * Sorts by purchase time, newest first: the later of the two times returns -1 and so comes
     * first.
     */
    static final Comparator<PurchaseHistoryRecord> byDate = new Comparator<PurchaseHistoryRecord>() {
        @Override
        public int compare(PurchaseHistoryRecord t1, PurchaseHistoryRecord t2) {
            return t1.getPurchaseTime() > t2.getPurchaseTime() ? -1 : 1;
        }
    };

    /**
     * Purchase updates are ignored; the ad state is decided only from the history at startup.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }
}
