/*
 * Drives a dialing screen that takes a number from the contact picker, a typed field or an
 * incoming tel: link, rewrites it and places the call through TelecomManager on the chosen SIM.
 * The rewrite in copiaNumero depends on two persisted switches: with the prefix on, country codes
 * are normalised, "4146" is put in front and ",1,1" is appended, while foreign mode decides
 * whether international numbers are kept in 00 form or the +39/0039 code is stripped. Each dialed
 * number is also saved as JSON in the "numeri" preferences, which elenco_chiamati later loads,
 * trims to 100 and shows. Every protected action checks its runtime permission and, when that
 * permission is missing, requests it with its own code, so onRequestPermissionsResult can repeat
 * the action after the grant. A 60-day ad-free in-app purchase, banner and interstitial ads, and
 * the SIM labels from dualSimMode are brought back in step in onResume.
 */
package gartarix.olmelli.prefisso;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Registered as the billing client's listener in setUpBillingClient, so results of
 * launchBillingFlow arrive in onPurchasesUpdated on this activity. The static fields switchState,
 * prefissoState, simSelected and simCount hold the current choices for the process, while the
 * saved copies live in the "com.example.prefisso" preferences.
 */
public class MainActivity extends Activity implements PurchasesUpdatedListener {
    /**
     * Call target, telecom service and extras bundle built by copiaNumero are kept in fields so
     * that, when CALL_PHONE has to be requested first, request code 1 in
     * onRequestPermissionsResult can place the same call after the grant. They are null until
     * copiaNumero has run once.
     */
    private Uri telUri ;
    private TelecomManager telecomManager ;
    private Bundle bundle ;
    private ListView listview ;
    private AdView adView3 ;
    ImageView bannerApp ;
    /**
     * Created and connected in setUpBillingClient at the start of onCreate; the remove button
     * starts a purchase query only once isReady() reports true, so taps before the connection
     * completes do nothing.
     */
    BillingClient billingClient;
    Drawable stella ;
    public Button remove ;
    public Button invita ;
    AdRequest adRequest3;
    LinearLayout dualSimLayout ;
    TextView sim2 ;
    /**
     * Visibility toggle for the typed-number field and its call button: 0 means both hidden, 1
     * means both shown. Every branch that changes that visibility also updates this value, and the
     * contact, history and favourites actions reset it to 0.
     */
    public int clickato = 0 ;
    /**
     * Reused by getCallDetails, which clears it on each call and returns this same list instance.
     */
    ArrayList<Chiamati> chiamates = new ArrayList<>();
    public Switch mySwitch;
    public Switch switchPrefisso;
    /**
     * Static copies of the two switches that copiaNumero reads when rewriting a number. They are
     * loaded from preferences in onCreate and changed by the click listeners; the defaults are
     * foreign mode off and prefix on.
     */
    public static boolean switchState = false ;
    public static boolean prefissoState = true ;
    public Switch switchSim;
    /**
     * Either 1 or 2, the SIM chosen with switchSim; copiaNumero uses simSelected - 1 as an index
     * into the call-capable phone accounts. simCount is set by dualSimMode, and a phone account is
     * attached to the call only when it is above 1.
     */
    public static int simSelected = 1 ;
    public static int simCount = 1 ;
    public SharedPreferences prefs;
    /**
     * Progress dialog shown by elenco_chiamati in onPreExecute and dismissed in onPostExecute.
     */
    public ProgressDialog dialog;
    public Button chiama ;
    public ImageView lista,componi,chiamati,preferiti,idea ;
    EditText input;
    AlertDialog.Builder alertDialogBuilder = null ;
    AlertDialog.Builder alertIdeaDialogBuilder = null ;
    /**
     * Call-log cursor opened in getCallDetails and closed in that method's finally block.
     */
    Cursor managedCursor = null ;
    /**
     * Cursor over the picked contact in onActivityResult; it is closed in that method's finally
     * block, and onStop and onDestroy close it again if it is still referenced.
     */
    Cursor c = null;
    /**
     * Assigned when the instance is built, so it refers to this activity; used as the Context for
     * starting activities and looking up services.
     */
    Context ctx = this ;
    private String compagnie="";
    ArrayList <String> arrPackage ;
    /**
     * True only until the first switchSim change callback, so restoring a saved SIM choice at
     * startup does not open changeSimAlert; both that callback and onCreate set it to false.
     */
    private boolean openAppCond = true;
    // SIM SELECT
    private static final String[] simSlotName = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Billing is set up first so the client can connect while the rest of the screen is built;
        // the remove listener checks isReady before it uses the client.
        setUpBillingClient();
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/copper.ttf");
        input = findViewById(R.id.editText);
        // The typed-number field and call button start hidden; componi or an incoming tel: link
        // shows them.
        input.setVisibility(View.GONE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        chiama = findViewById(R.id.chiama); chiama.setTypeface(mTypeface);
        chiama.setVisibility(View.GONE);
        prefs = getSharedPreferences("com.example.prefisso", MODE_PRIVATE);
        mySwitch = findViewById(R.id.switch1); mySwitch.setTypeface(mTypeface);
        switchPrefisso = findViewById(R.id.switchPrefisso); switchPrefisso.setTypeface(mTypeface);
        switchSim = findViewById(R.id.switchSim);
        switchSim.setTypeface(mTypeface); switchSim.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sim2 = findViewById(R.id.sim2);
        sim2.setTypeface(mTypeface); sim2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dualSimLayout = findViewById(R.id.dualSimLayout);
        // Stays hidden unless dualSimMode finds at least two active subscriptions.
        dualSimLayout.setVisibility(View.GONE);
        // SE DUAL ESEGUO SIM-MODE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The SIM list cannot be read without READ_PHONE_STATE, so the permission is requested
            // with code 6. onRequestPermissionsResult then calls dualSimMode, which checks the
            // permission again and does nothing if the user refused it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 6);
        }
        else {
            dualSimMode();
        }
        arrPackage = new ArrayList<>();
        // The token is only checked for null and reported on standard output; it is not stored or
        // sent anywhere here.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        if (token != null) {
                            System.out.println("Token ricevuto");
                        }
                    }
                });
        // Subscribes this install to the "all" messaging topic; the outcome is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Sottoscrizione avvenuta";
                        if (!task.isSuccessful()) {
                            msg = "Sottoscrizione fallita";
                        }
                        Log.d(TAG, msg);
                    }
                });

        // Before Lollipop the star drawable is loaded through the older Resources.getDrawable
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stella= ContextCompat.getDrawable(ctx, R.drawable.star);
        }
        else {
            stella = getResources().getDrawable(R.drawable.star);
        }

        // The rating prompt is built and shown on each onCreate. Its rating and form listeners are
        // empty, so this class does nothing with a rating or a piece of feedback.
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .icon(stella)
                .session(3)
                .threshold(3)
                .title("Valuta l'Applicazione")
                .titleTextColor(R.color.black)
                .positiveButtonText("Non ora")
                .negativeButtonText("No")
                .positiveButtonTextColor(R.color.colorWhite)
                .negativeButtonTextColor(R.color.grey_500)
                .formTitle("Feedback")
                .formHint("Scrivi una valutazione . . .")
                .formSubmitText("Invia")
                .formCancelText("Cancella")
                .positiveButtonBackgroundColor(R.drawable.button_selector_positive)
                .negativeButtonBackgroundColor(R.drawable.button_selector_negative)

                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thanksToBeShown) {
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                    }
                })
                .build();
        ratingDialog.show();
        // An interstitial is preloaded only when ads are not removed, so that one can be ready
        // when a navigation tap wins the 35% chance.
        if (!MyApplication.remove_ads) { loadInterstitial(); }
        remove = findViewById(R.id.remove_ads);
        invita = findViewById(R.id.invita);
        // The tag "appnews" decides which store listing the banner's click handler opens.
        bannerApp = findViewById(R.id.bannerApp); bannerApp.setImageResource(R.drawable.banner_appnews); bannerApp.setTag("appnews");
        remove.setTypeface(mTypeface); invita.setTypeface(mTypeface);
        adView3 = findViewById(R.id.adView3);
        // MyApplication.remove_ads is read here with whatever value it holds when the activity is
        // created; onResume later reloads it from the "ads" preferences and runs updateAdsStatus
        // again.
        if (!MyApplication.remove_ads) {
            remove.setEnabled(true);
            bannerApp.setVisibility(View.VISIBLE);
            adView3.setVisibility(View.VISIBLE);
            adRequest3 = new AdRequest.Builder().build();
            adView3.loadAd(adRequest3);
        } else {
            adView3.setVisibility(View.GONE);
            bannerApp.setVisibility(View.GONE);
            // With ads already removed, updateAdsStatus works out the remaining ad-free days and
            // either keeps the ads hidden or brings them back once 60 days have passed.
            updateAdsStatus();
        }
        // This is a click listener and not a change listener, so the setChecked calls that restore
        // state below do not trigger it. Only a user tap saves the state, and turning foreign mode
        // on also shows esteroAlert.
        mySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Abilito o disabilito mode estera
                boolean on = ((Switch) v).isChecked();
                SharedPreferences sharedPrefs = getSharedPreferences("com.example.prefisso", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("service_status", on);
                // commit writes synchronously, so the value is saved before the alert appears.
                editor.commit();
                switchState = on ;
                if (on) {
                    esteroAlert();
                }
            }
        });
        // Works like the foreign-mode switch: it saves "prefisso_status", updates prefissoState,
        // and shows disablePrefissoAlert when the prefix is turned off.
        switchPrefisso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on = ((Switch) v).isChecked();
                SharedPreferences sharedPrefs = getSharedPreferences("com.example.prefisso", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("prefisso_status", switchPrefisso.isChecked());
                editor.commit();
                prefissoState = on;
                if (!on) {
                    disablePrefissoAlert();
                }
            }
        });
        // Tapping the second SIM's label selects that SIM by checking the switch, which runs the
        // change listener below.
        sim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSim.setChecked(true);
            }
        });
        // This is a change listener, so it also fires when onCreate restores a saved choice of SIM
        // 2 with setChecked(true); openAppCond holds back the alert for that first callback.
        // Unchecked means SIM 1 and checked means SIM 2, and the choice is written to
        // "dualsim_status" and simSelected.
        switchSim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPrefs = getSharedPreferences("com.example.prefisso", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Se sim1 - primary
                // Se sim 2 - secondary
                if (isChecked == false) {
                    editor.putInt("dualsim_status", 1);
                    simSelected = 1 ;
                } else {
                    editor.putInt("dualsim_status", 2);
                    simSelected = 2 ;
                }
                editor.commit();
                // The alert appears only for changes made after startup.
                if (!openAppCond) {
                    changeSimAlert(simSelected);
                }
                openAppCond = false ;
            }
        });
        // Restores the saved state. The defaults are foreign mode off, prefix on and SIM 1, the
        // same as the initial values of the static fields.
        boolean serviceStatus = prefs.getBoolean("service_status", false);
        switchState = serviceStatus ;
        mySwitch.setChecked(serviceStatus);
        boolean prefissoStatus = prefs.getBoolean("prefisso_status", true);
        prefissoState = prefissoStatus ;
        switchPrefisso.setChecked(prefissoStatus);
        int simStatus = prefs.getInt("dualsim_status", 1);
        simSelected = simStatus ;
        // The switch starts unchecked, so this setChecked call fires the switchSim listener only
        // when the saved value is 2.
        switchSim.setChecked(simStatus == 2);
        // setChecked calls the listener only when the state changes: the next change is the user's.
        openAppCond = false ;
        // Purchase flow: queries the "remove_ads_60" in-app product and launches the billing
        // screen for the matching SkuDetails, and the result comes back in onPurchasesUpdated. If
        // the client is not ready, the tap is ignored.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingClient.isReady()) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads_60");
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    if ("remove_ads_60".equals(sku)) {
                                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
                                    }
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "Non ci sono prodotti", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // Sends a plain-text invitation through the system share chooser.
        invita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                share.putExtra(Intent.EXTRA_SUBJECT, "App 4146");
                share.putExtra(Intent.EXTRA_TEXT, "Prova la migliore App per effettuare chiamate aziendali.\n - Gestione automatica del prefisso 4146;\n - Interruzione del messaggio vocale dell'operatore; \n \n https://play.google.com/store/apps/details?id=com.example.prefisso&hl=it");
                ctx.startActivity(Intent.createChooser(share, "Share"));
            }
        });
        // Opens the store app for the tagged package. If no activity handles the market: scheme,
        // the same listing is opened as a web page instead.
        bannerApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempApp = "";
                if (bannerApp.getTag().equals("appnews")) {
                    tempApp = "com.example.appnews";
                } else {
                    tempApp = "com.example.matchchain";
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+tempApp)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+tempApp)));
                }
            }
        });

        lista = findViewById(R.id.lista);
        componi = findViewById(R.id.componi);
        chiamati = findViewById(R.id.chiamati);
        preferiti = findViewById(R.id.preferiti);
        idea = findViewById(R.id.idea);
        // The navigation icons stay disabled until init() runs, which happens after the loading
        // delay when ads are shown.
        lista.setEnabled(false);
        componi.setEnabled(false);
        chiamati.setEnabled(false);
        preferiti.setEnabled(false);
        idea.setEnabled(false);
        System.out.println("Stampo intent : "+getIntent().getAction());
        String dataString = getIntent().getDataString();
        // When the activity starts with a tel: data URI, the field and call button are shown and
        // filled with the number part of the URI, so the user can confirm with chiama. clickato is
        // still 0 at this point, so the first branch is the one that runs.
        if (dataString != null && dataString.startsWith("tel")) {
            if (clickato==0) {
                input.setVisibility(TextView.VISIBLE);
                chiama.setVisibility(TextView.VISIBLE);
                clickato=1;
            } else if (clickato==1) {
                input.setVisibility(TextView.GONE);
                chiama.setVisibility(TextView.GONE);
                clickato=0;
            }
            input.setText(getIntent().getData().getSchemeSpecificPart());
        }
        // Init App
        if (!MyApplication.remove_ads) {
            // With ads, the main layout is hidden behind the loading panel for about two seconds:
            // onTick runs at the start and again after one second, and onFinish calls init.
            // Without ads, init runs at once.
            CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    findViewById(R.id.tutto).setVisibility(View.GONE);
                }
                public void onFinish() {
                    init();
                }
            }.start();
        } else {
            init();
        }
    }  //onCreate

    /**
     * Reveals the main layout, enables the five navigation icons and attaches their listeners.
     * Each protected action requests its permission with its own code when that permission is
     * missing (2 for contacts, 5 for favourites, 3 for history, 4 for compose), so
     * onRequestPermissionsResult can repeat the action after the grant.
     */
    private void init() {
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        findViewById(R.id.tutto).setVisibility(View.VISIBLE);
        lista.setEnabled(true);
        componi.setEnabled(true);
        chiamati.setEnabled(true);
        preferiti.setEnabled(true);
        idea.setEnabled(true);
        lista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setVisibility(TextView.GONE);
                chiama.setVisibility(TextView.GONE);
                clickato=0;
                if ( ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions( MainActivity.this, new String[] {  Manifest.permission.READ_CONTACTS  },  2 );
                }
                else {
                    // Opens the system contact picker for phone numbers with request code 1;
                    // onActivityResult reads the chosen number and dials it through copiaNumero.
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
                    i.setType( ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(i, 1);
                    // nextInt(100) returns 0 to 99, so values 0 to 34 show an interstitial, a
                    // 35-in-100 chance per tap. loadInterstitial runs afterwards and replaces
                    // MyApplication.mInterstitialAd when a new ad loads; if no ad was ready, only
                    // the load happens.
                    int i2 = new Random().nextInt(100);
                    if (i2 < 35 && !MyApplication.remove_ads) {
                        if (MyApplication.mInterstitialAd != null) {
                            MyApplication.mInterstitialAd.show(MainActivity.this);
                        }
                        loadInterstitial();
                    }
                }//else
            }//OnClick
        });//setOnClickListener
        idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ideaAlert();
            }
        });
        preferiti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setVisibility(TextView.GONE);
                chiama.setVisibility(TextView.GONE);
                clickato=0;
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 5);
                } else {
                    // Favourites are shown by the ElencoPreferiti activity, which opens only once
                    // CALL_PHONE is granted.
                    Intent intent=new Intent(MainActivity.this,ElencoPreferiti.class);
                    startActivity(intent);
                    int i2 = new Random().nextInt(100);
                    if (i2 < 35 && !MyApplication.remove_ads) {
                        if (MyApplication.mInterstitialAd != null) {
                            MyApplication.mInterstitialAd.show(MainActivity.this);
                        }
                        loadInterstitial();
                    }
                }//else
            }//OnClick
        });//setOnClickListener
        chiamati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setVisibility(TextView.GONE);
                chiama.setVisibility(TextView.GONE);
                clickato=0;
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 3);
                } else {
                    // Loads the app's own saved call history off the main thread and opens it in
                    // ElencoCall.
                    new elenco_chiamati(MainActivity.this,listview).execute();
                    int i2 = new Random().nextInt(100);
                    if (i2 < 35 && !MyApplication.remove_ads) {
                        if (MyApplication.mInterstitialAd != null) {
                            MyApplication.mInterstitialAd.show(MainActivity.this);
                        }
                        loadInterstitial();
                    }
                }//else
            }//OnClick
        });//setOnClickListener
        chiama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChiama();
            }
        });
        componi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CALL_PHONE is checked before the field is toggled, so a number typed here can
                // actually be dialed.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 4);
                } else {
                    if (clickato==0) {
                        input.setVisibility(TextView.VISIBLE);
                        chiama.setVisibility(TextView.VISIBLE);
                        clickato=1;
                    } else if (clickato==1) {
                        input.setVisibility(TextView.GONE);
                        chiama.setVisibility(TextView.GONE);
                        clickato=0;
                    }
                    int i2 = new Random().nextInt(100);
                    if (i2 < 35 && !MyApplication.remove_ads) {
                        if (MyApplication.mInterstitialAd != null) {
                            MyApplication.mInterstitialAd.show(MainActivity.this);
                        }
                        loadInterstitial();
                    }
                }//else
            }
        });
    }

    /**
     * Only request code 1 from the contact picker with RESULT_OK is handled; code 0 from
     * ideaAlert's settings screens and cancelled picks are ignored. The picked URI is queried for
     * number, type and display name, and the first row goes to copiaNumero, which saves and dials
     * it.
     */
    @Override protected void onActivityResult(int iReqCode, int iResultCode, Intent oIntent) {
        // Nota il numero
        if ( iReqCode == 1 && iResultCode == RESULT_OK) {
            Uri oUri = oIntent.getData();
            if ( oUri != null ) {
                try {
                    ContentResolver cr = getContentResolver();
                    c = cr.query(oUri, new String[] {
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);

                    if ( c != null && c.moveToFirst() )
                    {
                        String sNumber = c.getString(0);
                        int iType = c.getInt(1);
                        String nome = c.getString(2);
                        copiaNumero(nome,sNumber);
                    }
                }
                finally {
                    // Closes the cursor even if the query or copiaNumero throws.
                    if ( c != null )
                        c.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 comes from copiaNumero; the call uses the telUri and bundle it stored before
        // asking for the permission.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        telecomManager.placeCall(telUri,bundle);
                    } else if (shouldShowRequestPermissionRationale(permission)) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    }
                }
            }
        }
        //ELENCO CONTATTI
        if (requestCode == 2) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Code 2 repeats the contact action: it opens the picker with code 1 and
                        // may show an interstitial.
                        Intent i2 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
                        i2.setType( ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(i2, 1);
                        int i3 = new Random().nextInt(100);
                        if (i3 < 35 && !MyApplication.remove_ads) {
                            if (MyApplication.mInterstitialAd != null) {
                                MyApplication.mInterstitialAd.show(MainActivity.this);
                            }
                            loadInterstitial();
                        }
                    } else if (shouldShowRequestPermissionRationale(permission)) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                    }
                }
            }
        }
        //CHIAMATI
        if (requestCode == 3) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Code 3 repeats the history action.
                        new elenco_chiamati(MainActivity.this,listview).execute();
                        int i2 = new Random().nextInt(100);
                        if (i2 < 35 && !MyApplication.remove_ads) {
                            if (MyApplication.mInterstitialAd != null) {
                                MyApplication.mInterstitialAd.show(MainActivity.this);
                            }
                            loadInterstitial();
                        }
                    } else if (shouldShowRequestPermissionRationale(permission)) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
                    }
                }
            }
        }
        //COMPONI
        if (requestCode == 4) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Code 4 repeats the compose toggle.
                        if (clickato==0) {
                            input.setVisibility(TextView.VISIBLE);
                            chiama.setVisibility(TextView.VISIBLE);
                            clickato=1;
                        } else if (clickato==1) {
                            input.setVisibility(TextView.GONE);
                            chiama.setVisibility(TextView.GONE);
                            clickato=0;
                        }
                        int i2 = new Random().nextInt(100);
                        if (i2 < 35 && !MyApplication.remove_ads) {
                            if (MyApplication.mInterstitialAd != null) {
                                MyApplication.mInterstitialAd.show(MainActivity.this);
                            }
                            loadInterstitial();
                        }
                    } else if (shouldShowRequestPermissionRationale(permission)) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 4);
                    }
                }
            }
        }
        //PREFERITI
        if (requestCode == 5) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Code 5 repeats the favourites action.
                        Intent intent=new Intent(MainActivity.this,ElencoPreferiti.class);
                        startActivity(intent);
                        int i2 = new Random().nextInt(100);
                        if (i2 < 35 && !MyApplication.remove_ads) {
                            if (MyApplication.mInterstitialAd != null) {
                                MyApplication.mInterstitialAd.show(MainActivity.this);
                            }
                            loadInterstitial();
                        }
                    } else if (shouldShowRequestPermissionRationale(permission)) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 5);
                    }
                }
            }
        }
        //READ PHONE STATE
        if (requestCode == 6) {
            // Code 6 runs whatever the outcome; dualSimMode checks READ_PHONE_STATE again and
            // leaves the SIM row hidden if the permission was refused.
            dualSimMode();
        }
    }

    /**
     * Reads the device call log, newest first, into chiamates, formats each date as dd-MM-yyyy
     * HH:mm:ss and labels outgoing, incoming and missed calls. Other call types keep a null
     * direction, and a missing cached name becomes an empty string. This lists every call on the
     * device, unlike elenco_chiamati, which lists only calls made through this app.
     */
    public ArrayList<Chiamati> getCallDetails() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Cleared first so that repeated calls do not add the same rows again.
        chiamates.clear();
        try {
            managedCursor =  getContentResolver().query(CallLog.Calls.CONTENT_URI,null,
                    null,null, CallLog.Calls.DATE + " DESC");
            int name = managedCursor.getColumnIndex( CallLog.Calls.CACHED_NAME );
            int number = managedCursor.getColumnIndex( CallLog.Calls.NUMBER );
            int type = managedCursor.getColumnIndex( CallLog.Calls.TYPE );
            int date = managedCursor.getColumnIndex( CallLog.Calls.DATE);
            int duration = managedCursor.getColumnIndex( CallLog.Calls.DURATION);
            Chiamati tempChi;
            while ( managedCursor.moveToNext() && managedCursor!=null) {
                    String dir = null;
                    String nome = managedCursor.getString( name );
                    String phNumber = managedCursor.getString( number );
                    String callType = managedCursor.getString( type );
                    String callDate = managedCursor.getString( date );
                    // The DATE column holds epoch milliseconds; it is read as a string and turned
                    // back into a long.
                    Date callDayTime = new Date(Long.valueOf(callDate));
                    String callDuration = managedCursor.getString( duration );
                    // TYPE is stored as a number and is parsed so it can be compared with the
                    // CallLog.Calls type constants.
                    int dircode = Integer.parseInt( callType );
                    switch( dircode ) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            dir = "IN USCITA";
                            break;

                        case CallLog.Calls.INCOMING_TYPE:
                            dir = "IN ENTRATA";
                            break;

                        case CallLog.Calls.MISSED_TYPE:
                            dir = "PERSA";
                            break;
                    }
                    if (nome==null){
                        nome="";
                    }
                    tempChi = new Chiamati(nome,phNumber,dir,sdf.format(callDayTime),callDuration);
                    chiamates.add(tempChi);
            }//while
        } //try
        finally {
            // Closing in finally releases the cursor even when mapping a row throws.
            if ( managedCursor != null && !managedCursor.isClosed() )
                managedCursor.close();
        }
        return chiamates;
    }

    /**
     * The "CheckItem" preferences hold the don't-show-again flags of the alerts.
     */
    public void storeDialogStatus(String key, boolean isAgree)
    {
        SharedPreferences mSharedPreference = getSharedPreferences("CheckItem", MODE_PRIVATE);

        SharedPreferences.Editor editor = mSharedPreference.edit();

        editor.putBoolean(key, isAgree);
        editor.apply();
    }

    public boolean getDialogStatus(String key)
    {
        // A missing key reads as false, so an alert shows until its checkbox is ticked.
        SharedPreferences mSharedPreference1 = getSharedPreferences("CheckItem", MODE_PRIVATE);
        return mSharedPreference1.getBoolean(key, false);
    }

    /**
     * Also kept in "CheckItem", apart from the "dualsim_status" key in the main preferences that
     * the SIM switch uses.
     */
    public void storeSimStatus(String key, int sim)
    {
        SharedPreferences mSharedPreference = getSharedPreferences("CheckItem", MODE_PRIVATE);

        SharedPreferences.Editor editor = mSharedPreference.edit();

        editor.putInt(key, sim);
        editor.apply();
    }

    public int getSimStatus(String key)
    {
        SharedPreferences mSharedPreference1 = getSharedPreferences("CheckItem", MODE_PRIVATE);
        // A missing key reads as 1.
        return mSharedPreference1.getInt(key, 1);
    }

    /**
     * Help dialog that reuses the shared alert layout with its checkbox hidden. The two buttons
     * open the system sound settings and the network operator settings with request code 0, which
     * onActivityResult ignores.
     */
    public void ideaAlert() {
        final View notifyAgain = getLayoutInflater().inflate(R.layout.dialog_app_updates, null);
        final CheckBox box = notifyAgain.findViewById(R.id.checkBox);    //checkbox
        box.setVisibility(View.GONE);

        alertIdeaDialogBuilder = new AlertDialog.Builder(this);
        alertIdeaDialogBuilder.setTitle("SUGGERIMENTI");
        alertIdeaDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Gestisci suono", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        // Builder references are cleared when a dialog closes; each alert method
                        // builds a new builder.
                        alertIdeaDialogBuilder = null;
                        startActivityForResult(new Intent(Settings.ACTION_SOUND_SETTINGS),0);
                    }
                })
                .setNegativeButton("Gestisci VoLTE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        alertIdeaDialogBuilder = null;
                        startActivityForResult(new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS),0);
                    }
                })
                .setNeutralButton("CHIUDI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                        alertIdeaDialogBuilder = null;
                    }
                }).setView(notifyAgain);
        TextView tv = notifyAgain.findViewById(R.id.testo_alert);
        tv.setTypeface(null, Typeface.BOLD);
        String tempS = "SENTI UN FASTIDIOSO BEEP ?\nSe a inizio chiamata senti dei fastidiosi suoni acustici 'beep' non preoccuparti,sono semplicemente i suoni del tuo tastierino numerico, infatti l'app per interrompere il messaggio dell'operatore simula per 2 volte il tocco di un numero del tastierino. Puoi disabilitare i toni dei tasti dal menu del tuo dispositivo.\n\nATTENZIONE:\nSe l'app non interrompe automaticamente il messaggio vocale nonostante tu abbia disabilitato la modalita' estero, significa che la tua rete sta effettuando una chiamata in modalita' VoLTE (Voice over LTE).\nSu alcuni telefoni e' possibile disabilitare la modalita' VoLTE, controlla se e' disponibile la voce nel tuo menu delle impostazioni di rete.\n\nPuoi comunque interrompere il messaggio manualmente in fase di chiamata cliccando un numero del tastierino del tuo telefono.";
        tv.setText(tempS);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        AlertDialog alertDialog = alertIdeaDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Shown when foreign mode is switched on. Its checkbox stores the "item" flag in "CheckItem",
     * and when that flag is already true the dialog is hidden right after being shown.
     */
    private void esteroAlert() {
        final View notifyAgain = getLayoutInflater().inflate(R.layout.dialog_app_updates, null);
        final CheckBox box = notifyAgain.findViewById(R.id.checkBox);    //checkbox

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("MODALITA' ESTERO");
        alertDialogBuilder
                .setCancelable(true)
                .setNeutralButton("HO CAPITO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                        alertDialogBuilder = null;
                    }
                }).setView(notifyAgain);

        TextView tv = notifyAgain.findViewById(R.id.testo_alert);
        String tempS = "ATTENZIONE :\n\nCon la modalita' estero attiva, le chiamate verranno effettuate utilizzando il 4146+prefisso nazionale ove presente.\nIl prefisso nazionale dei numeri in Rubrica, e dell'Elenco degli Ultimi numeri chiamati tramite l'App verr\u0430 gestito in automatico. Questa modalita' NON permette l'interruzione automatica della voce registrata, e' possibile farlo manualmente cliccando in fase di chiamata uno qualsiasi dei numeri del tastierino del telefono.\nAttivare questa modalita' solo se si devono chiamare numeri da o verso l'estero";
        tv.setText(tempS);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isChecked()) {
                    storeDialogStatus("item", true);
                } else {
                    storeDialogStatus("item", false);
                }
            }
        });

        // Decided after show() has already run: a stored true flag hides the dialog, and otherwise
        // show() is called again on the dialog that is already visible.
        if (getDialogStatus("item")) {
            alertDialog.hide();
        } else {
            alertDialog.show();
        }
    }

    /**
     * Same pattern as esteroAlert, using the "dialogPrefisso" flag; shown when the prefix switch
     * is turned off.
     */
    private void disablePrefissoAlert() {
        final View notifyAgain = getLayoutInflater().inflate(R.layout.dialog_app_updates, null);
        final CheckBox box = notifyAgain.findViewById(R.id.checkBox);    //checkbox

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("DISABILITA PREFISSO");
        alertDialogBuilder
                .setCancelable(true)
                .setNeutralButton("HO CAPITO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                        alertDialogBuilder = null;
                    }
                }).setView(notifyAgain);

        TextView tv = notifyAgain.findViewById(R.id.testo_alert);
        String tempS = "ATTENZIONE :\n\nStai disabilitando il prefisso 4146.\nRicordati di riabilitarlo quando ne hai bisogno.";
        tv.setText(tempS);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isChecked()) {
                    storeDialogStatus("dialogPrefisso", true);
                } else {
                    storeDialogStatus("dialogPrefisso", false);
                }
            }
        });

        if (getDialogStatus("dialogPrefisso")) {
            alertDialog.hide();
        } else {
            alertDialog.show();
        }
    }

    /**
     * Confirms the SIM choice, where sim is 1 or 2 from the switch listener. The checkbox writes
     * "dualsim_status" to the "CheckItem" file, 2 when ticked and 1 when not, and that value
     * decides whether later alerts are hidden. The SIM used for calls is still the one the switch
     * stored in the main preferences.
     */
    private void changeSimAlert(int sim) {
        final View notifyAgain = getLayoutInflater().inflate(R.layout.dialog_app_updates, null);
        final CheckBox box = notifyAgain.findViewById(R.id.checkBox);    //checkbox

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("CAMBIA SIM");
        alertDialogBuilder
                .setCancelable(true)
                .setNeutralButton("HO CAPITO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                        alertDialogBuilder = null;
                    }
                }).setView(notifyAgain);

        TextView tv = notifyAgain.findViewById(R.id.testo_alert);
        String tempS = "Stai impostando la sim "+sim+" come predefinita per effettuare le chiamate all'interno dell'app.\nPuoi ricambiare sim quando vuoi";
        tv.setText(tempS);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (buttonView.isChecked()) {
                    storeSimStatus("dualsim_status", 2);
                } else {
                    storeSimStatus("dualsim_status", 1);
                }
            }
        });

        // A stored 2 here means the checkbox was ticked, not that SIM 2 is selected.
        if (getSimStatus("dualsim_status")==2) {
            alertDialog.hide();
        } else {
            alertDialog.show();
        }
    }

    /**
     * Saves the number in the app's history and dials it. Spaces are removed first. When
     * prefissoState is on, the number is normalised and wrapped as "4146" + number + ",1,1"; when
     * it is off, the number is dialed as typed, without the spaces. The history keeps the original
     * text, spaces included.
     */
    private void copiaNumero ( String nome, String numero) {
        String numberToDial = numero.replace(" ","");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String currentDateandTime = sdf.format(cal.getTime());
        // The record is keyed by the current time to the second, so the key is also the entry's
        // date. Two numbers saved within the same second share a key, and the later one replaces
        // the earlier.
        Chiamati tempChi = new Chiamati(nome, numero, "USCITA", currentDateandTime, "");
        SharedPreferences prefs = getSharedPreferences("numeri", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(tempChi);
        prefsEditor.putString(currentDateandTime, json);
        prefsEditor.commit();
        //CHIAMATA
        if (prefissoState) {
            if (switchState) {
                // Foreign mode keeps international numbers as 00 plus the country code, so "+44 20
                // 1234" becomes "0044201234". "4146+44…" and "414600…" lose the prefix before it
                // is added back, and a bare "4146" prefix is stripped so it does not appear twice.
                if (numberToDial.startsWith("00")) {
                    numberToDial = "00"+numberToDial.substring(2);
                } else if (numberToDial.startsWith("+")) {
                    numberToDial = "00"+numberToDial.substring(1);
                } else if (numberToDial.startsWith("4146") && !numberToDial.startsWith("414600") && !numberToDial.startsWith("4146+")) {
                    numberToDial = numberToDial.substring(4);
                } else if (numberToDial.startsWith("414600")){
                    numberToDial = "00"+numberToDial.substring(6);
                } else if (numberToDial.startsWith("4146+")) {
                    numberToDial = "00"+numberToDial.substring(5);
                }
            } else {
                // Domestic mode drops the +39 or 0039 code and any existing 4146 prefix, so "+39
                // 012 345678" becomes "012345678" and then "4146012345678,1,1". Other forms pass
                // through unchanged before the prefix is added.
                if (numberToDial.startsWith("0039")) {
                    numberToDial = numberToDial.substring(4);
                } else if (numberToDial.startsWith("+39")) {
                    numberToDial = numberToDial.substring(3);
                } else if (numberToDial.startsWith("4146") && !numberToDial.startsWith("41460039") && !numberToDial.startsWith("4146+39")) {
                    numberToDial = numberToDial.substring(4);
                } else if (numberToDial.startsWith("41460039")){
                    numberToDial = numberToDial.substring(8);
                } else if (numberToDial.startsWith("4146+39")) {
                    numberToDial = numberToDial.substring(7);
                }
            }
            // Each comma is a dial pause after which the next digit is sent as a key tone, so the
            // digit 1 is sent twice during the call; ideaAlert describes these two tones. For
            // example, "0044201234" becomes "41460044201234,1,1".
            numberToDial = "4146"+numberToDial+",1,1";
        }
        String safePhone = "" ;
        try {
            // Percent-encodes characters such as "+" and "," (as %2B and %2C) before the number
            // goes into the tel: URI. UTF-8 is a charset the Java platform must support, so the
            // catch is not expected to run.
            safePhone = URLEncoder.encode(numberToDial, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        telUri = Uri.parse("tel:"+safePhone);
        List<PhoneAccountHandle> phoneAccountHandleList;
        telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
        bundle = new Bundle();
        // The selected SIM 1 or 2 maps to account index 0 or 1. The phone-account extra is added
        // only when simCount is above 1; otherwise the bundle stays empty.
        int slotSimCounter = simSelected - 1;
        if (simCount > 1) {
            PhoneAccountHandle handle = phoneAccountHandleList.get(slotSimCounter);
            if (handle != null) {
                bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
        }
        // Without CALL_PHONE the call is deferred: telUri and bundle stay in their fields, and
        // request code 1 places the call once the permission is granted. The history entry has
        // already been saved by this point.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            telecomManager.placeCall(telUri, bundle);
        }
    }

    /**
     * Loads the app's own history in the background: every value in the "numeri" preferences is
     * parsed from JSON, sorted newest first with byDate, and only the first 100 are kept for
     * display. Entries beyond 100 are deleted from the preferences, so at most 100 remain stored
     * after each listing.
     */
    private class elenco_chiamati extends AsyncTask<Void, Void, ArrayList<Chiamati>> {

        /**
         * temp and sorter are filled by a single run; each tap creates a new task, so they start
         * empty.
         */
        ArrayList<Chiamati> temp = new ArrayList<>();
        ArrayList<Chiamati> sorter = new ArrayList<>();
        ListView mGrid;
        Context mContext;
        ArrayAdapter<Chiamati> array_adapter = null;

        public elenco_chiamati(Context context,ListView grid) {

            mGrid = grid;
            mContext = context;

        }

        @Override
        protected void onPreExecute() {

            // Kept in the activity's dialog field so that onPostExecute can dismiss it.
            dialog = DialogsUtils.showProgressDialog(mContext, "Caricamento elenco...");
        }

        @Override
        protected ArrayList<Chiamati>  doInBackground(Void... params) {
            // Every value in "numeri" is a JSON string written by copiaNumero, so toString()
            // returns that JSON.
            SharedPreferences prefs = getSharedPreferences("numeri", MODE_PRIVATE);
            Map<String,?> keys = prefs.getAll();
            Gson gson = new Gson();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                Chiamati chiamato = gson.fromJson(entry.getValue().toString(), Chiamati.class);
                temp.add(chiamato);
            }//for
            Collections.sort(temp, byDate);
            // keep the 100 most recent calls and delete the older ones
            int i = 0, j = temp.size() - 1;
            int count = 0 ;
            while ((i <= j)) {
                count++ ;
                if (count<=100) {
                    sorter.add(temp.get(i));
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("numeri", MODE_PRIVATE ).edit();
                    editor.remove(temp.get(i).getDate()).commit();
                }
                i++;
            }
        return sorter;
        }
        @Override
        protected void onPostExecute(ArrayList<Chiamati> tots) {
            // The list is passed to ElencoCall as a parcelable extra; an empty history shows a
            // toast instead. The progress dialog is dismissed in both cases.
            if (!sorter.isEmpty()) {
                Intent intent=new Intent(ctx,ElencoCall.class);
                intent.putParcelableArrayListExtra("ARRAYLIST", sorter);
                startActivity(intent);
            }
            if (sorter.isEmpty()) { Toast toast = Toast.makeText(mContext, "Cronologia delle chiamate effettuate con l'App vuota.\nEffettua una prima chiamata.",Toast.LENGTH_LONG); toast.show(); }
            dialog.dismiss();
        }
    }

    /**
     * Orders entries newest first by parsing their stored "dd-MM-yyyy HH:mm:ss" strings, so an
     * entry from a later second sorts ahead of one from an earlier second. If a date fails to
     * parse, it keeps its default of the current time. When the first entry is not strictly later,
     * the result is 1.
     */
    static final Comparator<Chiamati> byDate = new Comparator<Chiamati>() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        @Override
        public int compare(Chiamati ord1, Chiamati ord2) {
            Date ord1Date = new Date();
            Date ord2Date = new Date();
            try {
                ord1Date = sdf.parse(ord1.getDate());
                ord2Date = sdf.parse(ord2.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return (ord1Date.getTime() > ord2Date.getTime() ? -1 : 1);     //descending
        }
    };
    /**
     * Both listeners only log the billing debug message.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            String debugMessage = billingResult.getDebugMessage();
            Log.i(TAG, debugMessage);
        }
    };
    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            String debugMessage = billingResult.getDebugMessage();
            Log.i(TAG, debugMessage);
        }
    };
    /**
     * Each purchase in an OK result goes to handlePurchase; a cancellation or any other error
     * leaves the UI as it is.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
        }
    }
    /**
     * Grants the ad-free period when the state is PURCHASED and the first SKU is "remove_ads_60":
     * it disables the button, hides the banner and ad view, and saves the purchase time to the
     * "ads" preferences, from which updateAdsStatus counts 60 days. A pending purchase changes
     * nothing here.
     */
    void handlePurchase(Purchase purchase) {
        if  (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().get(0).equals("remove_ads_60")) {
            // Grant entitlement to the user.
            remove.setEnabled(false);
            bannerApp.setVisibility(View.GONE);
            adView3.setVisibility(View.GONE);
            remove.setText("Hai ancora 60 giorni senza pubblicita'");
            // The saved time is the purchase's own timestamp in milliseconds.
            storeRemoveAds(true, purchase.getPurchaseTime());
            Toast.makeText(getApplicationContext(), "Pubblicita' rimossa", Toast.LENGTH_SHORT).show();
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                // The product is consumed instead of only acknowledged so it can be bought again
                // after the 60 days; consuming a purchase also acknowledges it.
                if(purchase.getSkus().contains("remove_ads_60")){
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, consumeResponseListener);
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are not handled.
        }
    }
    /**
     * enablePendingPurchases lets PENDING purchases reach onPurchasesUpdated. The connection
     * result is not acted on; the remove listener checks isReady() before each query.
     */
    private void setUpBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Counts whole days since MyApplication.purchaseTime, where -1 means no purchase. Under 60
     * days the ads stay hidden and the remaining days are shown: a purchase 10.5 days ago gives
     * days = 10 and 50 remaining, and at 59 days the singular message is used. From 60 days on,
     * the ads return, the static flags are reset and -1 is stored.
     */
    private void updateAdsStatus() {
        long time = MyApplication.purchaseTime;
        if (time != -1) {
            Calendar cal1 = Calendar.getInstance();
            long now = cal1.getTimeInMillis();
            // 1000*60*60*24 is 86,400,000 ms per day and fits in an int; the long division drops
            // partial days.
            int days = (int) ((now - time) / (1000 * 60 * 60 * 24));
            if (days < 60) {
                remove.setEnabled(false);
                bannerApp.setVisibility(View.GONE);
                adView3.setVisibility(View.GONE);
                adView3.destroy();
                int tempInt = 60-days;
                if (tempInt>1) {
                    remove.setText("Hai ancora " + tempInt + " giorni senza pubblicita'");
                } else {
                    remove.setText("Hai ancora un giorno senza pubblicita'");
                }
            } else {
                adView3.setVisibility(View.VISIBLE);
                adView3.loadAd(adRequest3);
                bannerApp.setVisibility(View.VISIBLE);
                MyApplication.purchaseTime = -1;
                MyApplication.remove_ads = false;
                remove.setText("RIMUOVI PUBBLICITA' PER 60 GIORNI a 0.99€");
                remove.setEnabled(true);
                storeRemoveAds(false, -1);
            }
        }
    }
    /**
     * Runs after onCreate and on every return to the screen, so the end of the ad-free period and
     * SIM changes are picked up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get status of the purchase and reflect it in the UI.
        SharedPreferences prefs = getSharedPreferences("ads", Context.MODE_PRIVATE);
        // The "ads" preferences are copied into MyApplication before updateAdsStatus reads them.
        MyApplication.remove_ads = prefs.getBoolean("isRemoved", false);
        MyApplication.purchaseTime = prefs.getLong("purchaseTime", -1);
        if (!MyApplication.remove_ads) { if (adView3 != null) { adView3.resume(); } }
        updateAdsStatus();
        dualSimMode();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the ad view follows the activity lifecycle.
        if (adView3 != null) { adView3.pause(); }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The contact cursor from onActivityResult is closed again if it is still referenced, and
        // the ad view is released.
        if (c != null) { c.close(); }
        if (adView3 != null) { adView3.destroy(); }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (c != null) { c.close(); }
    }
    /**
     * Stores the ad-free flag and purchase time that onResume loads into MyApplication; apply
     * writes asynchronously.
     */
    private void storeRemoveAds(Boolean remove_ad, long time) {
        SharedPreferences prefs = getSharedPreferences("ads", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRemoved", remove_ad);
        editor.putLong("purchaseTime", time);
        editor.apply();
    }
    /**
     * Requests an interstitial with the shared MyApplication ad unit id. On success
     * MyApplication.mInterstitialAd holds the ad for the 35% checks; on failure it is set to null,
     * so those checks skip showing.
     */
    private void loadInterstitial() {
        MyApplication.adRequestInter = new AdRequest.Builder().build();
        InterstitialAd.load(MainActivity.this,MyApplication.interstitial_id,MyApplication.adRequestInter, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        MyApplication.mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.d(TAG, loadAdError.toString());
                        MyApplication.mInterstitialAd = null;
                    }
                });
    }
    /**
     * Does nothing without READ_PHONE_STATE, leaving simCount unchanged. getPhoneCount gives the
     * number of slots, and the SIM row is shown only when there are two or more active
     * subscriptions; otherwise simCount is set to 1 so that copiaNumero attaches no phone account.
     */
    private void dualSimMode() {
        // SE HO 2SIM DUAL CEDO DATI SE NON HO NE FACCIO A MENO
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED) {
            //The app has the permission.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            simCount = telephonyManager.getPhoneCount();
            if (simCount > 1){
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfoList != null && subInfoList.size()>1) {
                    dualSimLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < subInfoList.size(); i++) {
                        SubscriptionInfo sim = subInfoList.get(i);
                        compagnie += sim.getDisplayName()+" "+sim.getCarrierName();
                        if (i==0) {
                            // Index 0 labels the switch itself (SIM 1) and index 1 the sim2 label;
                            // any further subscriptions get no label.
                            switchSim.setText(sim.getDisplayName()+"\n"+sim.getCarrierName());
                        } else if (i==1){
                            sim2.setText(sim.getDisplayName()+"\n"+sim.getCarrierName());
                        }
                    }
                } else {
                    //single sim
                    simCount=1;
                    dualSimLayout.setVisibility(View.GONE);
                }
            } //if > 1
        } // PERMISSION GRANTED
    }
    /**
     * Handles the call button: hides the field, resets clickato, and dials a non-blank entry
     * through copiaNumero with an empty name before clearing the field. A blank entry is dropped
     * without any message.
     */
    private void actionChiama() {
        input.setVisibility(TextView.GONE);
        chiama.setVisibility(TextView.GONE);
        clickato=0;
        if (input.getText().toString().trim().length()>0) {
            copiaNumero ("",input.getText().toString());
            input.getText().clear();
        }//if
    }
}
