/*
 * Tests MainActivity end to end under Robolectric: the timed start behind a loading panel, the
 * rating dialog on the third launch, and dialling typed, picked and tel-link numbers, with each
 * call logged in "numeri". It also covers the mode switches saved in "com.example.prefisso", the
 * SIM choice built from the TelephonyManager, SubscriptionManager and TelecomManager shadows, the
 * permission request code of each button, and the tips, invite, banner and call-log features. Most
 * tests go through startMain, which idles two seconds past the start timer.
 */
package gartarix.olmelli.prefisso;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheMainScreenAfterTheLoadingPanel() {
        // Only set up, so the start timer runs under the test's control of the looper clock.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity main = controller.get();
        // After 1 second the loading panel still shows, the main layout is hidden and the buttons
        // are disabled. After 2 seconds all of this has flipped, so the timer ends after the first
        // second and by the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tutto).getVisibility());
        assertFalse(main.componi.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutto).getVisibility());
        for (View button : new View[]{main.lista, main.componi, main.chiamati, main.preferiti, main.idea}) {
            assertTrue(button.isEnabled());
        }
        // The number field stays hidden until componi is pressed.
        assertEquals(View.GONE, main.input.getVisibility());
    }

    @Test
    public void ratingDialogShowsOnTheThirdLaunch() {
        // Each pass is a new launch. Passing shows the launch count survives between activities in
        // the same test and that only the third launch shows a RatingDialog.
        for (int launch = 1; launch <= 3; launch++) {
            startMain();
            boolean shown = ShadowDialog.getLatestDialog() instanceof RatingDialog && ShadowDialog.getLatestDialog().isShowing();
            assertEquals("launch " + launch, launch == 3, shown);
        }
    }

    @Test
    public void typedNumberIsCalledAndLogged() {
        grant(CALL_PHONE);
        MainActivity main = startMain();
        main.componi.performClick();
        assertEquals(View.VISIBLE, main.input.getVisibility());
        assertEquals(View.VISIBLE, main.chiama.getVisibility());

        // With the default modes, "06 1234567" becomes 4146 + 061234567 + ",1,1", encoded as
        // tel:4146061234567%2C1%2C1.
        main.input.setText("06 1234567");
        main.chiama.performClick();
        assertEquals("tel:4146061234567%2C1%2C1", telecom().getLastOutgoingCall().address.toString());
        // Exactly one log entry. Its key equals its own date, and the field is emptied and hidden
        // after the call.
        Map<String, ?> log = prefs("numeri").getAll();
        assertEquals(1, log.size());
        Map.Entry<String, ?> entry = log.entrySet().iterator().next();
        Chiamati logged = new Gson().fromJson(entry.getValue().toString(), Chiamati.class);
        assertEquals("06 1234567", logged.getphNumber());
        assertEquals(entry.getKey(), logged.getDate());
        assertEquals(View.GONE, main.input.getVisibility());
        assertEquals("", main.input.getText().toString());

        // Calling with the empty field places no call and logs nothing, so both counts stay at 1.
        main.componi.performClick();
        main.chiama.performClick();
        assertEquals(1, telecom().getAllOutgoingCalls().size());
        assertEquals(1, prefs("numeri").getAll().size());
    }

    @Test
    public void pickedContactIsCalledAndLoggedWithItsName() {
        grant(CALL_PHONE, READ_CONTACTS);
        MatrixCursor contact = new MatrixCursor(new String[]{"data1", "data2", "display_name"});
        contact.addRow(new Object[]{"+39 333 1234567", 2, "Mario Rossi"});
        Rows.serve(ContactsContract.AUTHORITY, contact);
        MainActivity main = startMain();

        // lista opens a phone-number picker. The returned Data URI makes the activity query the
        // served row and call it: "+39 333 1234567" loses +39 and its spaces. The log entry keeps
        // the contact's name.
        main.lista.performClick();
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
        shadowOf(main).receiveResult(picker, MainActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));

        assertEquals("tel:41463331234567%2C1%2C1", telecom().getLastOutgoingCall().address.toString());
        Chiamati logged = new Gson().fromJson(prefs("numeri").getAll().values().iterator().next().toString(), Chiamati.class);
        assertEquals("Mario Rossi", logged.getNome());
    }

    @Test
    public void telLinkOpensTheNumberField() {
        // A VIEW intent with a tel: URI opens the number field filled with the number. fromParts
        // encodes the + and spaces, and the field gets them back as typed.
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345")));
        assertEquals(View.VISIBLE, main.input.getVisibility());
        assertEquals("0612345", main.input.getText().toString());

        main = startMain(new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", "+39 333 1234567", null)));
        assertEquals("+39 333 1234567", main.input.getText().toString());
    }

    @Test
    public void switchesSaveTheModeAndComeBackAtTheNextStart() {
        MainActivity main = startMain();
        // mySwitch is the abroad mode: it saves service_status, sets switchState and explains
        // itself in a dialog. switchPrefisso likewise saves prefisso_status false.
        main.mySwitch.performClick();
        assertTrue(prefs("com.example.prefisso").getBoolean("service_status", false));
        assertTrue(MainActivity.switchState);
        assertNotNull(dialog("MODALITA' ESTERO"));

        main.switchPrefisso.performClick();
        assertFalse(prefs("com.example.prefisso").getBoolean("prefisso_status", true));
        assertFalse(MainActivity.prefissoState);
        assertNotNull(dialog("DISABILITA PREFISSO"));

        // The statics are reset to their defaults, so the next start must restore both modes from
        // the preferences, not keep them from memory.
        MainActivity.switchState = false;
        MainActivity.prefissoState = true;
        MainActivity again = startMain();
        assertTrue(again.mySwitch.isChecked());
        assertFalse(again.switchPrefisso.isChecked());
        assertTrue(MainActivity.switchState);
        assertFalse(MainActivity.prefissoState);
    }

    @Test
    public void secondSimIsChosenAndCarriesTheCall() {
        // READ_PHONE_STATE lets the start read both subscriptions. Each label shows the display
        // name, a line break, then the carrier name.
        PhoneAccountHandle second = twoSims();
        grant(READ_PHONE_STATE, CALL_PHONE);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.dualSimLayout.getVisibility());
        assertEquals("SIM A\nTIM", main.switchSim.getText().toString());
        assertEquals("SIM B\nVodafone", main.sim2.getText().toString());

        // Choosing the second SIM checks switchSim and stores dualsim_status 2.
        main.sim2.performClick();
        assertTrue(main.switchSim.isChecked());
        assertEquals(2, prefs("com.example.prefisso").getInt("dualsim_status", 1));
        assertNotNull(dialog("CAMBIA SIM"));

        main.componi.performClick();
        main.input.setText("061234");
        main.chiama.performClick();
        // The outgoing call's extras must carry the second registered account.
        assertEquals(second, telecom().getLastOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void oneSimKeepsTheSimChoiceHidden() {
        // Two slots but only one active subscription: the SIM choice stays hidden and simCount is
        // 1.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("SIM A").setCarrierName("TIM").buildSubscriptionInfo());
        grant(READ_PHONE_STATE);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.dualSimLayout.getVisibility());
        assertEquals(1, MainActivity.simCount);

        // No active SIM at all: the list is null.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        main = startMain();
        assertEquals(View.GONE, main.dualSimLayout.getVisibility());
    }

    /**
     * Sets up two slots, two active subscriptions with ids 1 and 2, and two enabled call-provider
     * accounts with ids "1" and "2". It returns the account with id "2", the last one the loop
     * registers.
     */
    private PhoneAccountHandle twoSims() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("SIM A").setCarrierName("TIM").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("SIM B").setCarrierName("Vodafone").buildSubscriptionInfo());
        PhoneAccountHandle second = null;
        for (String id : new String[]{"1", "2"}) {
            second = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
            app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(second, "SIM " + id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }
        return second;
    }

    @Test
    public void eachButtonAsksForItsPermissionUntilGranted() {
        MainActivity main = startMain();
        // At start, the activity asks for a permission with request code 6.
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);

        // The request codes are: lista 2 for READ_CONTACTS, chiamati 3, componi 4 and preferiti 5
        // for CALL_PHONE. After each grant, that button's own action follows.
        askUntilGranted(main, main.lista, 2, READ_CONTACTS);
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        askUntilGranted(main, main.chiamati, 3, CALL_PHONE);
        assertEquals("Caricamento elenco...", shadowOf(main.dialog).getMessage().toString());
        askUntilGranted(main, main.componi, 4, CALL_PHONE);
        assertEquals(View.VISIBLE, main.input.getVisibility());
        askUntilGranted(main, main.preferiti, 5, CALL_PHONE);
        assertEquals(ElencoPreferiti.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A click asks for the permission with its code. A denial that may still show a rationale asks
     * again, as a new request object. A denial with no rationale leaves the last request
     * unchanged. A grant runs the action, and idle lets its posted work finish.
     */
    private static void askUntilGranted(MainActivity main, View button, int code, String permission) {
        button.performClick();
        Object asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(code, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        main.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(code, shadowOf(main).getLastRequestedPermission().requestCode);
        // "Don't ask again": the system refuses at once, so asking again would loop.
        asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        main.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        main.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void callWaitsForItsPermission() {
        // The tel: link fills the field. chiama without CALL_PHONE only asks with code 1, and the
        // grant then dials the waiting number: tel:41460612345%2C1%2C1.
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345")));
        main.chiama.performClick();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
        main.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:41460612345%2C1%2C1", telecom().getLastOutgoingCall().address.toString());
    }

    @Test
    public void tipsOpenTheSoundAndNetworkSettings() {
        MainActivity main = startMain();
        // The tips dialog's text sits in testo_alert. The positive button opens the sound
        // settings; the negative button, pressed on a second opening, opens the network operator
        // settings.
        main.idea.performClick();
        AlertDialog tips = dialog("SUGGERIMENTI");
        assertTrue(((TextView) shadowOf(tips).getView().findViewById(R.id.testo_alert)).getText().toString().startsWith("SENTI UN FASTIDIOSO BEEP"));
        press(tips, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        main.idea.performClick();
        press(dialog("SUGGERIMENTI"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void inviteSharesTheInvitation() {
        MainActivity main = startMain();
        main.invita.performClick();
        // The chooser is read from the application's shadow, not the activity's, and wraps an
        // ACTION_SEND whose text mentions the 4146 prefix.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("prefisso 4146"));
    }

    @Test
    public void appBannerOpensTheStoreOrTheWebPage() {
        MainActivity main = startMain();
        // With no activity checks, the store link starts as is. Once checks are on and only an
        // https handler is registered, the store link has no handler, and the banner opens the web
        // page instead.
        main.bannerApp.performClick();
        assertEquals("market://details?id=com.example.appnews", shadowOf(main).getNextStartedActivity().getDataString());

        ComponentName browser = new ComponentName("org.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        main.bannerApp.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.appnews",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void callLogBecomesHistoryEntries() {
        // The columns are name, number, type, date and duration. The three rows are an outgoing
        // named call, an incoming unnamed one and a missed named one.
        MatrixCursor log = new MatrixCursor(new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION});
        // GregorianCalendar counts months from 0, so month 2 prints as 03 in the dd-MM-yyyy
        // HH:mm:ss text.
        long date = new java.util.GregorianCalendar(2024, 2, 5, 14, 30, 15).getTimeInMillis();
        log.addRow(new Object[]{"Anna", "0611", CallLog.Calls.OUTGOING_TYPE, date, 60});
        log.addRow(new Object[]{null, "0622", CallLog.Calls.INCOMING_TYPE, date, 5});
        log.addRow(new Object[]{"Bea", "0633", CallLog.Calls.MISSED_TYPE, date, 0});
        Rows.serve(CallLog.AUTHORITY, log);

        // Each row becomes one entry, in cursor order. A named entry shows its name and an unnamed
        // one its number, each followed by the type label and the formatted date.
        ArrayList<Chiamati> calls = startMain().getCallDetails();
        assertEquals(3, calls.size());
        assertEquals("\nNome:   Anna \nTipo chiamata:   IN USCITA \nData:   05-03-2024 14:30:15", calls.get(0).toString());
        assertEquals("\nNumero:   0622 \nTipo chiamata:   IN ENTRATA \nData:   05-03-2024 14:30:15", calls.get(1).toString());
        assertTrue(calls.get(2).toString().contains("PERSA"));
    }
}
