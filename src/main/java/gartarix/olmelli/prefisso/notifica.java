/*
 * Shows a pushed message from the launching intent as a dialog over the notificasfondo layout:
 * text only when there is no "url" extra, otherwise an image loaded from that url inside an
 * inflated view. Unless ads are removed it loads an interstitial into the shared
 * MyApplication.mInterstitialAd. Cancelling either dialog shows that ad if loaded, starts another
 * load and finishes the activity. onResume copies the ad-removal flag and purchase time from the
 * "ads" preferences into MyApplication, then updateAdsStatus turns ads back on once 60 days have
 * passed since the purchase.
 */
package gartarix.olmelli.prefisso;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

public class notifica extends Activity {

    ImageView imgpush;
    TextView testo;
    Context ctx = this;

    public String messaggio  =  null, link = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificasfondo);

        // Inflated with no parent and attached only as the image dialog's view, so imgpush and
        // testo live in this layout, not in notificasfondo.
        View layout = getLayoutInflater().inflate(R.layout.notifica, null);

        imgpush = layout.findViewById(R.id.imgpush);
        testo = layout.findViewById(R.id.testo);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen height in pixels, used only to size the image dialog.
        int altezza = size.y;

        // onCreate runs before this activity's onResume, so this reads whatever remove_ads value
        // MyApplication held before the preferences are read again.
        if (!MyApplication.remove_ads) {
            loadInterstitial();
        }
        messaggio = getIntent().getStringExtra("messaggio");
        link = getIntent().getStringExtra("url");
        System.out.println("Messaggio:" + link);
        testo.setText(messaggio);
        testo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        LinearLayout.LayoutParams thumbparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Without an image URL only the text is shown
        if(link == null || link.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
            builder.setTitle("4146 Prefisso");
            builder.setMessage(messaggio).setCancelable(
                    true).setIcon(R.drawable.ic_launcher).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Both dialogs end the same way: an interstitial is shown if one is loaded and
                    // ads are not removed, and the activity finishes.
                    if (MyApplication.mInterstitialAd != null && !MyApplication.remove_ads) {
                        MyApplication.mInterstitialAd.show(notifica.this);
                        MyApplication.adRequestInter = new AdRequest.Builder().build();
                        // The new ad replaces MyApplication.mInterstitialAd only when it finishes
                        // loading, through the callback in loadInterstitial.
                        loadInterstitial();
                        finish();
                    } else {
                        finish();
                    }
                }
            }).setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancel() fires the OnCancelListener above, so the button, back and touches
                    // outside all end through the same path.
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            imgpush.setLayoutParams(thumbparams);
            // Picasso loads asynchronously into imgpush; if the url fails, questionicon is shown
            // instead.
            Picasso.get().load(link).error(R.drawable.questionicon).into(imgpush);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
            builder.setTitle("4146 Prefisso");
            builder.setCancelable(
                    true).setIcon(R.drawable.ic_launcher).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (MyApplication.mInterstitialAd != null && !MyApplication.remove_ads) {
                        MyApplication.mInterstitialAd.show(notifica.this);
                        MyApplication.adRequestInter = new AdRequest.Builder().build();
                        loadInterstitial();
                        finish();
                    } else {
                        finish();
                    }
                }
            }).setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setView(layout);
            AlertDialog alert = builder.create();
            alert.show();
            // Width wraps the content while height is fixed at nine tenths of the screen, e.g.
            // 2000 px gives 2000*9/10 = 1800 px.
            alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, altezza*9/10);

        }
    }


    /**
     * Writes the same keys onResume reads back, and apply() saves in the background.
     */
    private void storeRemoveAds(Boolean removeAdsKey,long time) {
        SharedPreferences prefs = getSharedPreferences("ads", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRemoved", removeAdsKey);
        editor.putLong("purchaseTime",time);
        editor.apply();
    }
    private void updateAdsStatus(){
        // A purchaseTime of -1 means no purchase is recorded, so the expiry check is skipped.
        if(MyApplication.purchaseTime != -1){
            long currentTimestamp = Calendar.getInstance().getTimeInMillis();
            long diff = currentTimestamp - MyApplication.purchaseTime;
            // Integer division by 86,400,000 ms per day truncates, e.g. a diff of 5,183,999,999 ms
            // gives 59 days and ads stay removed until a full 60 days have passed.
            int days = (int) (diff/(24*60*60*1000));
            if(days >= 60){
                MyApplication.purchaseTime = -1;
                MyApplication.remove_ads = false;
                loadInterstitial();
                // Saving false and -1 makes the next onResume read ads as enabled with no purchase
                // time.
                storeRemoveAds(false,-1);
            }
        }
    }
    private void loadInterstitial() {
        MyApplication.adRequestInter = new AdRequest.Builder().build();
        // The result lands asynchronously in MyApplication.mInterstitialAd, which both dialogs'
        // cancel listeners read.
        InterstitialAd.load(this,MyApplication.interstitial_id, MyApplication.adRequestInter,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        MyApplication.mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        // A failed load clears the shared ad and immediately starts another load
                        // with a fresh request.
                        MyApplication.mInterstitialAd = null;
                        loadInterstitial();
                    }
                });
    }
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("ads", MODE_PRIVATE);
        // Missing keys give false and -1, i.e. ads enabled and no purchase recorded.
        MyApplication.remove_ads = prefs.getBoolean("isRemoved", false);
        MyApplication.purchaseTime = prefs.getLong("purchaseTime", -1);
        updateAdsStatus();
    }
}
