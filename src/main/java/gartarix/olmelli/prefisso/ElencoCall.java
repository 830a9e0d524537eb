/*
 * Shows the call history passed in through the "ARRAYLIST" intent extra and lets the user redial
 * an entry, delete one entry or wipe all history, with interstitial and banner ads around it.
 * History lives in the "numeri" preferences, keyed by a date string, with a JSON entry as each
 * value; redialing writes a new entry there before placing the call. Ad-removal state lives in the
 * "ads" preferences and in static fields of MyApplication, is reloaded on every resume, and
 * expires after 60 days.
 */
package gartarix.olmelli.prefisso;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements an activity that renders the list of saved calls
 */
public class ElencoCall extends Activity implements OnItemClickListener,
		OnItemLongClickListener {
	Context ctx = this;
	ListView rssListView = null;
	ArrayAdapter<Chiamati> array_adapter = null;
	ArrayList<Chiamati> chiamates = new ArrayList<Chiamati>();
	private TelecomManager telecomManager ;
	private Uri telUri ;
	Button erase ;
	private Bundle bundle ;
	public AdView adView ;
	AdRequest adRequestB ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rssmain);
		Typeface myriadPro = Typeface.createFromAsset(getAssets(), "fonts/copper.ttf");
		rssListView = findViewById(R.id.rssListView);
		rssListView.setOnItemClickListener(this);
		rssListView.setOnItemLongClickListener(this);
		erase = findViewById(R.id.erase);
		erase.setTypeface(myriadPro);
		
		Intent intent = getIntent();
		// The adapter below wraps this same list, so removals through the adapter also change it
		// and the positions used in the click handlers stay aligned.
		chiamates = intent.getParcelableArrayListExtra("ARRAYLIST");
		// A load starts first, but only an ad already held from an earlier load can be shown here;
		// after showing, a second load queues the next one.
		loadInterstitial();
		// Show Interstitial Ads
		if (!MyApplication.remove_ads) {
			if (MyApplication.mInterstitialAd != null) {
				MyApplication.mInterstitialAd.show(ElencoCall.this);
				MyApplication.adRequestInter =  new AdRequest.Builder().build();
				loadInterstitial();
			}
		}
		array_adapter = new ArrayAdapter<Chiamati>(ctx,
				R.layout.list_item, chiamates);

		rssListView.setAdapter(array_adapter);
		array_adapter.notifyDataSetChanged();

		adView = this.findViewById(R.id.adView);

		// Show the banner unless ads have been removed
		if (!MyApplication.remove_ads) {
			adView.setVisibility(View.VISIBLE);
			adRequestB = new AdRequest.Builder().build();
			adView.loadAd(adRequestB);

		} else {
			adView.setVisibility(View.GONE);
			// With ads removed, updateAdsStatus may still make the banner visible again if the
			// removal is 60 days old or more.
			updateAdsStatus();
		}

		erase.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
				adb.setTitle("Elimina cronologia");
				adb.setMessage("Vuoi eliminare tutta la Cronologia ?").setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert)


						.setPositiveButton("SI", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Clearing the whole "numeri" file removes every saved call; the
								// adapter is then emptied so the screen matches.
								SharedPreferences sp = getSharedPreferences("numeri", MODE_PRIVATE);
								SharedPreferences.Editor ed = sp.edit();
								ed.clear().commit();
								if (array_adapter != null) {
									array_adapter.clear();
									array_adapter.notifyDataSetChanged();
								}

								dialog.cancel();
							}
						}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog eliminaDialog = adb.create();
				eliminaDialog.show();
			}
		});
	}

	// *** Ads *** //
	private void loadInterstitial() {
		// Load the interstitial ad, retrying on failure.
		MyApplication.adRequestInter = new AdRequest.Builder().build();
		// Runs asynchronously. On success the ad is kept in MyApplication.mInterstitialAd for the
		// next screen that shows one. On failure the slot is nulled and a new load starts at once,
		// so loading repeats until one succeeds.
		InterstitialAd.load(this,MyApplication.interstitial_id,MyApplication.adRequestInter,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						MyApplication.mInterstitialAd = interstitialAd;
						Log.i(TAG, "onAdLoaded");
					}
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						Log.d(TAG, loadAdError.toString());
						MyApplication.mInterstitialAd = null;
						loadInterstitial();
					}
        });
	}
	
	public void onItemClick(AdapterView<?> av, View view, int i, long l) {
		Chiamati chiamati = chiamates.get(i);
		String numero = chiamati.getphNumber();
		String nome = chiamati.getNome();
		copiaNumero(nome,numero);

	}


	public boolean onItemLongClick(AdapterView<?> av, View view, int i, long l) {
		final Chiamati chiamata = chiamates.get(i);
		// The entry's date text is its key in "numeri", because copiaNumero stores each entry
		// under the same formatted date it puts in the entry.
		final String data_item = chiamata.getDate();

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setTitle("Elimina chiamata");
		adb.setMessage("Vuoi eliminare questa chiamata dalla Cronologia ?").setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)


				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences sp = getSharedPreferences("numeri", MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.remove(data_item);
						ed.apply();

						dialog.cancel();

						// Removal matches by equals, which Chiamati does not override, so only
						// this exact object is removed.
						array_adapter.remove(chiamata);
						array_adapter.notifyDataSetChanged();
					}
				}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog eliminaDialog = adb.create();
		eliminaDialog.show();

		return true;
	}

	/**
	 * Records the call in history, rewrites the number into the dialing form chosen by
	 * MainActivity's flags, URL-encodes it, and places the call on the selected SIM if the
	 * CALL_PHONE permission is held.
	 */
	private void copiaNumero(String nome, String numero) {

		// The history keeps the number as it was given
		String numeroOriginale = numero;
		numero = numero.replace(" ", "");
		Calendar c = Calendar.getInstance();

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		String dir ="USCITA";
		String dur= "";

		// The key has one-second resolution, so two calls saved within the same second share a key
		// and the later JSON replaces the earlier one.
		String key = formattedDate;

		Chiamati chiamato = new Chiamati(nome, numeroOriginale, dir, formattedDate, dur);
		SharedPreferences sp = this.getSharedPreferences("numeri",MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		Gson gsonT = new Gson(); 
		String json = gsonT.toJson(chiamato);
		ed.putString(key, json);
		ed.commit();
		
		if (MainActivity.prefissoState) {
			if (MainActivity.switchState) {
				// With the switch on, international prefixes become a leading 00. For example,
				// "+44 20" loses its space to become "+4420" and then becomes "004420"; a number
				// that already starts with "00" keeps that start.
				if(numero.startsWith("00")) {
					numero = "00" + numero.substring(2);

				}
				else if (numero.startsWith("+")) {
					numero = "00" + numero.substring(1);

				}

				else  {
					// Numbers that already carry "4146" have it stripped, and a "+" right after it
					// is turned into "00", so the prefix is not added twice.
					if (numero.startsWith("4146") && !numero.startsWith("414600") && !numero.startsWith("4146+")) {
						numero = numero.substring(4);
					} else if (numero.startsWith("414600")) {
						numero = "00" + numero.substring(6);
					} else if (numero.startsWith("4146+")) {
						numero = "00" + numero.substring(5);
					}
				}

			} else {

				// With the switch off, the +39 or 0039 country code is dropped, so "+39 333
				// 1234567" becomes "3331234567".
				if (numero.startsWith("0039")) {
					numero = numero.substring(4);


				} else if (numero.startsWith("+39")) {
					numero = numero.substring(3);

				} else  {
					// This is the same stripping of an existing "4146", here also removing a +39
					// or 0039 that follows it.
					if (numero.startsWith("4146") && !numero.startsWith("41460039")&& !numero.startsWith("4146+39")){
						numero = numero.substring(4);
					}
					else if (numero.startsWith("41460039")) {
						numero = numero.substring(8);
					} else if (numero.startsWith("4146+39")) {
						numero = numero.substring(7);
					}
				}
			}
			// For example, "3331234567" ends up as "41463331234567,1,1".
			numero = "4146" + numero + ",1,1";
		}
		
		try {
			// Encoding turns characters such as "," into %2C and "+" into %2B before the number
			// goes into the tel: URI.
			numero = URLEncoder.encode(numero, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		telUri =  Uri.parse("tel:"+numero);
		telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
		List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
			bundle = new Bundle();
		// simSelected is treated as 1-based; with more than one SIM, simSelected 2 picks index 1
		// of the call-capable accounts.
		int sim = MainActivity.simSelected - 1;
		if (MainActivity.simCount >1) {
			PhoneAccountHandle defaultPhoneAccount = phoneAccountHandleList.get(sim);
			if (defaultPhoneAccount != null) {
				bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, defaultPhoneAccount);
			}

		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			int hasCallPhonePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE);

			// Without the permission, only a request with code 1 is made; the call is not placed
			// and the activity stays open.
			if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},1);

			}else {
				telecomManager.placeCall(telUri, bundle);
				finish();
			}

		}else {
			telecomManager.placeCall(telUri, bundle);
			finish();
		}			
	
	}

	/**
	 * Persists the two values that onResume reads back into MyApplication.
	 */
	private void storeRemoveAds(Boolean isRemoved, long purchaseTime) {
		SharedPreferences sp = this.getSharedPreferences("ads", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("isRemoved", isRemoved);
		ed.putLong("purchaseTime", purchaseTime);
		ed.apply();
	}

	private void updateAdsStatus(){

		// A value of -1 means no purchase is recorded. For example, 90 days elapsed gives
		// 7,776,000,000 ms / 86,400,000 = 90, which is 60 or more, so the ads come back and the
		// stored state is reset.
		if(MyApplication.purchaseTime!= -1){
			Calendar calendar = Calendar.getInstance();
			long milisseconds = calendar.getTimeInMillis() - MyApplication.purchaseTime;
			int days = (int) (milisseconds/(1000*60*60*24));
			if(days < 60){
				adView.setVisibility(View.GONE);
			}else {
				adView.setVisibility(View.VISIBLE);
				MyApplication.purchaseTime = -1;
				MyApplication.remove_ads = false;
				storeRemoveAds(MyApplication.remove_ads, MyApplication.purchaseTime);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences adsPref = this.getSharedPreferences("ads",
				Context.MODE_PRIVATE);
		// Reloaded on each resume so that a purchase or expiry saved elsewhere is seen here; the
		// -1 default matches the no-purchase value that updateAdsStatus checks.
		MyApplication.remove_ads = adsPref.getBoolean("isRemoved", false);
		MyApplication.purchaseTime = adsPref.getLong("purchaseTime", -1);
		updateAdsStatus();
	}
}
