/*
 * Tests the paid removal of ads. A Robolectric shadow answers the app's BillingClient history
 * query and consume calls from two static lists that the tests fill and read. Tests fill the
 * history, rerun the application's onCreate, and check MyApplication's static fields, the "ads"
 * preferences, the loaded interstitial and which ad views are visible. Purchases and stored
 * removals are built with an age counted back from now, so every check is relative to the clock.
 * The @After clears both lists because the next test's application is created before its @Before
 * runs.
 */
package gartarix.olmelli.prefisso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registering the shadow on the class makes every application start in these tests query
 * PaidStore, including the start that happens before each test.
 */
@Config(shadows = AdsTest.PaidStore.class)
public class AdsTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000. Ages below are multiples of it: 60 * DAY + DAY / 2 is
     * sixty and a half days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Test code alone makes the billing stand-in paid: a store with a history that the test fills. */
    @Implements(BillingClient.class)
    public static class PaidStore {
        /**
         * Static, so a test can fill it without a reference to the shadow instance behind the
         * app's client. It starts empty, which means "not paid".
         */
        static List<PurchaseHistoryRecord> history = new ArrayList<>();
        /**
         * Tokens passed to consumeAsync, in call order, so a test can check what the app consumed
         * and how many times.
         */
        static List<String> consumed = new ArrayList<>();

        /**
         * Answers at once, inside the app's own call, with a BillingResult built with no fields
         * set. It passes a new list, so a later clear of history does not change what the listener
         * received.
         */
        @Implementation
        protected void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            listener.onPurchaseHistoryResponse(BillingResult.newBuilder().build(), new ArrayList<>(history));
        }

        /**
         * Only records the token. The listener is never called.
         */
        @Implementation
        protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken());
        }
    }

    @After
    public void emptyTheStore() {
        // The next test's application starts before its @Before: leave the store unpaid.
        PaidStore.history.clear();
        PaidStore.consumed.clear();
    }

    /**
     * Builds the purchase JSON that both PurchaseHistoryRecord and Purchase parse: product
     * remove_ads_60, purchaseState 1, token t1, and purchaseTime set age milliseconds before now.
     * For example, age = DAY gives a purchase made one day ago.
     */
    private static String purchase(long age) {
        return "{\"productIds\":[\"remove_ads_60\"],\"purchaseState\":1,\"purchaseToken\":\"t1\",\"purchaseTime\":"
                + (System.currentTimeMillis() - age) + "}";
    }

    /**
     * Replaces the history with one record per age, in the order given, and starts the existing
     * application again. An empty ages array leaves the history empty.
     */
    private void startAppWithHistory(long... ages) throws Exception {
        PaidStore.history.clear();
        for (long age : ages) {
            // The signature is empty; nothing in the shadow reads it.
            PaidStore.history.add(new PurchaseHistoryRecord(purchase(age), ""));
        }
        // Cleared first, so a non-null interstitial after the start proves this start loaded it,
        // not an earlier one.
        MyApplication.mInterstitialAd = null;
        ((MyApplication) app).onCreate();
        // Runs the main-looper tasks the start posted, so their results exist before the asserts.
        idle();
    }

    @Test
    public void newestRemovalUpTo60WholeDaysRemovesAds() throws Exception {
        // With no history: no removal, and an interstitial is loaded.
        startAppWithHistory();
        assertFalse(MyApplication.remove_ads);
        assertNotNull(MyApplication.mInterstitialAd);

        // A 100-day record alone would be expired, so passing shows the newest record decides. At
        // 60.5 days it still counts as removed.
        startAppWithHistory(100 * DAY, 60 * DAY + DAY / 2);
        assertTrue(MyApplication.remove_ads);
        assertTrue(prefs("ads").getBoolean("isRemoved", false));
        // The stored purchaseTime must equal the static field, so the two cannot disagree after a
        // start.
        assertEquals(MyApplication.purchaseTime, prefs("ads").getLong("purchaseTime", -1));
        assertNull(MyApplication.mInterstitialAd);

        // At 61 days the removal is over. The default of true in the read proves isRemoved was
        // written false, not just left out. purchaseTime falls back to -1, and an ad is loaded
        // again.
        startAppWithHistory(61 * DAY);
        assertFalse(MyApplication.remove_ads);
        assertEquals(-1, MyApplication.purchaseTime);
        assertFalse(prefs("ads").getBoolean("isRemoved", true));
        assertNotNull(MyApplication.mInterstitialAd);
    }

    @Test
    public void adsShowUntilRemovedAndThenTheStartHasNoWait() throws Exception {
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.bannerApp.getVisibility());
        assertNotNull(main.findViewById(R.id.adView3).getBackground());
        // Put in place before the history screen opens, so shown tells whether that screen
        // displays the interstitial.
        Recorded ad = new Recorded();
        MyApplication.mInterstitialAd = ad;
        ElencoCall history = history();
        assertTrue(ad.shown);
        assertNotNull(history.adView.getBackground());

        // A one-day-old purchase. The activity is only set up, with no looper idling, yet tutto is
        // already visible: with ads removed, the start does not wait on its timer.
        startAppWithHistory(DAY);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutto).getVisibility());
        assertEquals(View.GONE, main.bannerApp.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView3).getVisibility());
    }

    @Test
    public void paidRemovalHidesAdsAndIsConsumed() throws Exception {
        MainActivity main = startMain();
        // The click only starts the billing flow. With no purchase result yet, the button stays
        // enabled and nothing is stored.
        main.remove.performClick();
        assertTrue(main.remove.isEnabled());
        assertFalse(prefs("ads").getBoolean("isRemoved", false));

        // Delivers the purchase result directly, as the billing callback would, for a purchase
        // with age 0.
        main.onPurchasesUpdated(BillingResult.newBuilder().build(),
                Collections.singletonList(new Purchase(purchase(0), "")));
        assertEquals(View.GONE, main.bannerApp.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView3).getVisibility());
        assertFalse(main.remove.isEnabled());
        // An age-0 purchase leaves the full 60 days in the label.
        assertEquals("Hai ancora 60 giorni senza pubblicita'", main.remove.getText().toString());
        assertTrue(prefs("ads").getBoolean("isRemoved", false));
        assertTrue(prefs("ads").getLong("purchaseTime", -1) > 0);
        // The token t1 must be consumed exactly once.
        assertEquals(Collections.singletonList("t1"), PaidStore.consumed);
        assertEquals("Pubblicita' rimossa", ShadowToast.getTextOfLatestToast());
    }

    private void removedFor(long age) {
        // commit writes synchronously, so the next activity already reads this removal.
        prefs("ads").edit().putBoolean("isRemoved", true).putLong("purchaseTime", System.currentTimeMillis() - age).commit();
    }

    @Test
    public void removalCountsTheDaysLeft() {
        // Ten days old: 60 - 10 = 50 days left. The button stays disabled while the removal runs.
        removedFor(10 * DAY);
        MainActivity main = startMain();
        assertEquals("Hai ancora 50 giorni senza pubblicita'", main.remove.getText().toString());
        assertFalse(main.remove.isEnabled());
        assertEquals(View.GONE, main.bannerApp.getVisibility());

        // Half a day short of 60 days old, the label uses its one-day wording.
        removedFor(59 * DAY + DAY / 2);
        main = startMain();
        assertEquals("Hai ancora un giorno senza pubblicita'", main.remove.getText().toString());
        // The history screen also hides its ad view while the removal lasts.
        ElencoCall history = history();
        assertEquals(View.GONE, history.adView.getVisibility());
    }

    @Test
    public void removalExpiresAt60DaysOnEveryScreen() {
        // At exactly 60 days, the main screen ends the removal: the buy label comes back, the
        // button is enabled, the banner shows and isRemoved is written false.
        removedFor(60 * DAY);
        MainActivity main = startMain();
        assertTrue(main.remove.isEnabled());
        assertEquals("RIMUOVI PUBBLICITA' PER 60 GIORNI a 0.99€", main.remove.getText().toString());
        assertEquals(View.VISIBLE, main.bannerApp.getVisibility());
        assertFalse(prefs("ads").getBoolean("isRemoved", true));

        // Each screen must end the removal on its own. The removal is rewritten before each one,
        // so a screen that clears it cannot hide another screen that does not. The intent carries
        // the extras the screens are started with.
        for (Class<? extends Activity> screen : List.of(ElencoCall.class, notifica.class)) {
            removedFor(60 * DAY);
            Robolectric.buildActivity(screen, new Intent(app, screen).putParcelableArrayListExtra("ARRAYLIST",
                    new ArrayList<Chiamati>()).putExtra("messaggio", "x")).setup();
            assertFalse(screen.getSimpleName(), prefs("ads").getBoolean("isRemoved", true));
            // The default 0 read back as -1 proves purchaseTime was written -1, not removed.
            assertEquals(-1, prefs("ads").getLong("purchaseTime", 0));
        }
    }
}
