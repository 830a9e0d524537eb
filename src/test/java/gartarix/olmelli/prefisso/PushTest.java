/*
 * Tests the push path from a received data message to the screen that shows it. receive hands a
 * bundle to MyFirebaseMessagingService and reads back the notification posted under id 0. open
 * builds a notifica activity from the same extras that the notification's intent carries. The
 * tests cover three things: the notification's title, text, channel and auto-cancel flag; the
 * message dialog, which closes the screen through an interstitial, or directly once ads are marked
 * removed; and the picture, loaded from a local HTTP server, with the question icon shown when the
 * server answers 404.
 */
package gartarix.olmelli.prefisso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

public class PushTest extends AppTest {

    private Notification receive(String body, String url) {
        Bundle data = new Bundle();
        data.putString("body", body);
        // A null url leaves the key out of the bundle, so the second case checks that no url extra
        // is made up.
        if (url != null) {
            data.putString("url", url);
        }
        // The notification is read right after this call, so the test relies on the service
        // posting it within onMessageReceived.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Id 0 is the id the service is expected to post under; any other id makes getNotification
        // give null here.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void messageBecomesANotificationThatOpensIt() {
        Notification shown = receive("Nuove tariffe", "http://127.0.0.1/a.png");
        assertEquals("default", shown.getChannelId());
        assertEquals("4146 Prefisso", shadowOf(shown).getContentTitle());
        assertEquals("Nuove tariffe", shadowOf(shown).getContentText());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent gives the Intent wrapped by the PendingIntent, so its target and extras
        // are checked without sending it.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(notifica.class.getName(), opens.getComponent().getClassName());
        assertEquals("Nuove tariffe", opens.getStringExtra("messaggio"));
        assertEquals("http://127.0.0.1/a.png", opens.getStringExtra("url"));

        shown = receive("Solo testo", null);
        assertEquals("Solo testo", shadowOf(shown).getContentText());
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    private notifica open(String message, String url) {
        notifica screen = Robolectric.buildActivity(notifica.class, new Intent(app, notifica.class)
                .putExtra("messaggio", message).putExtra("url", url)).setup().get();
        idle();
        return screen;
    }

    @Test
    public void textMessageClosesThroughTheInterstitialAndFinishes() {
        notifica screen = open("Ciao", null);
        AlertDialog message = dialog("4146 Prefisso");
        assertEquals("Ciao", shadowOf(message).getMessage().toString());
        Recorded ad = new Recorded();
        // A Recorded ad in the static interstitial field makes the positive button's effect
        // visible through its shown flag.
        MyApplication.mInterstitialAd = ad;
        press(message, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ad.shown);
        assertTrue(screen.isFinishing());

        // With isRemoved set and a purchase time of now, the ads-removed case is expected to let a
        // back press finish the screen.
        prefs("ads").edit().putBoolean("isRemoved", true).putLong("purchaseTime", System.currentTimeMillis()).commit();
        screen = open("Ciao", null);
        dialog("4146 Prefisso").onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pictureMessageShowsThePictureOrTheQuestionIcon() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] png = new byte[0];
            if (exchange.getRequestURI().getPath().equals("/promo.png")) {
                try (InputStream in = app.getResources().openRawResource(R.drawable.ic_launcherbig)) {
                    png = in.readAllBytes();
                }
            }
            // A length of -1 sends no body, so an unknown path answers an empty 404; /promo.png
            // answers 200 with the launcher icon's bytes.
            exchange.sendResponseHeaders(png.length > 0 ? 200 : 404, png.length > 0 ? png.length : -1);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // Picasso takes its context from this provider, registered under the
            // applicationId-based authority it uses in the manifest.
            Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            notifica screen = open("Offerta", base + "/promo.png");
            assertEquals("Offerta", screen.testo.getText().toString());
            Drawable picture = waitForPicture(screen);
            assertTrue(picture instanceof BitmapDrawable);
            assertEquals(192, ((BitmapDrawable) picture).getBitmap().getWidth());
            Point size = new Point();
            screen.getWindowManager().getDefaultDisplay().getSize(size);
            // The dialog is expected to take 90% of the display height in integer maths, so a
            // 1920-pixel display gives 1728.
            assertEquals(size.y * 9 / 10, dialog("4146 Prefisso").getWindow().getAttributes().height);

            screen = open("Offerta", base + "/missing.png");
            // The 404 makes the load fail, so the drawable must be the one created from
            // questionicon.
            assertEquals(R.drawable.questionicon, shadowOf(waitForPicture(screen)).getCreatedFromResId());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Picasso downloads on a background thread and delivers on the main looper, so each round
     * sleeps 50 ms and then runs main-looper tasks due within 100 ms; after 100 rounds (about 5
     * seconds of sleep) it returns whatever the view holds, which may still be null.
     */
    private static Drawable waitForPicture(notifica screen) throws InterruptedException {
        for (int i = 0; i < 100 && screen.imgpush.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return screen.imgpush.getDrawable();
    }
}
