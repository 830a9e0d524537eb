package gartarix.olmelli.prefisso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** What the tests share: the app as the host starts it, and the host's parts that they play. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        // The sandbox keeps the app's static fields from one test to the next.
        MainActivity.switchState = false;
        MainActivity.prefissoState = true;
        MainActivity.simSelected = 1;
        MainActivity.simCount = 1;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity from the launcher, past its start timer. */
    MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** Calls as the app logs them in "numeri". */
    void store(Chiamati... calls) {
        SharedPreferences.Editor numeri = prefs("numeri").edit();
        for (Chiamati c : calls) {
            numeri.putString(c.getDate(), new Gson().toJson(c));
        }
        numeri.commit();
    }

    /** The history screen as the main screen opens it, with these calls, also stored in "numeri". */
    ElencoCall history(Chiamati... calls) {
        store(calls);
        return Robolectric.buildActivity(ElencoCall.class, new Intent(app, ElencoCall.class)
                .putParcelableArrayListExtra("ARRAYLIST", new ArrayList<>(Arrays.asList(calls)))).setup().get();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    ShadowTelecomManager telecom() {
        return shadowOf(app.getSystemService(TelecomManager.class));
    }

    static AlertDialog dialog(CharSequence title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle()) ? dialog : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** An interstitial that tells whether it was shown. */
    static class Recorded extends InterstitialAd {
        boolean shown;

        @Override
        public void show(Activity activity) {
            shown = true;
        }
    }

    /** The phone's contacts or call log: answers every query with the rows a test gives it. */
    public static class Rows extends ContentProvider {
        static Cursor rows;

        static void serve(String authority, Cursor cursor) {
            rows = cursor;
            Robolectric.buildContentProvider(Rows.class).create(authority);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
