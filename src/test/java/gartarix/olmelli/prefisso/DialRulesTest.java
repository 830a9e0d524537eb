/*
 * Checks that the main screen, the history and the favourites all turn the same typed number into
 * the same dialled address under each combination of the prefix and abroad switches. Each case is
 * dialled three times: from the main number field, from a one-row history screen and from a
 * one-row favourites screen. Each time, the TelecomManager shadow's last outgoing call must match.
 * The modes are MainActivity's static fields, set before each screen.
 */
package gartarix.olmelli.prefisso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

/** The 4146 rules, the same on the main screen, in the history and in the favourites. */
public class DialRulesTest extends AppTest {
    /**
     * Each row holds the prefix switch, the abroad switch, the typed number, and the expected dial
     * string before URL encoding.
     */
    private static final String[][] CASES = {
            // prefix on, abroad mode off: the Italian country code and any 4146 wrap come off
            {"on", "off", "333 1234567", "41463331234567,1,1"},
            {"on", "off", "0039 333 1234567", "41463331234567,1,1"},
            {"on", "off", "+39 333 1234567", "41463331234567,1,1"},
            {"on", "off", "4146 333 1234567", "41463331234567,1,1"},
            {"on", "off", "41460039 3331234567", "41463331234567,1,1"},
            {"on", "off", "4146+39 3331234567", "41463331234567,1,1"},
            // prefix on, abroad mode on: + becomes 00 and the country code stays
            {"on", "on", "+44 20 1234", "41460044201234,1,1"},
            {"on", "on", "0044 20 1234", "41460044201234,1,1"},
            {"on", "on", "4146 06 1234", "4146061234,1,1"},
            {"on", "on", "414600 44201234", "41460044201234,1,1"},
            {"on", "on", "4146+44 201234", "41460044201234,1,1"},
            // prefix off: as typed, without spaces
            {"off", "on", "+39 333 1234567", "+393331234567"},
    };

    @Test
    public void everyScreenDialsByTheSameRules() throws Exception {
        grant(android.Manifest.permission.CALL_PHONE);
        MainActivity main = startMain();
        for (String[] c : CASES) {
            // The URL encoding turns commas into %2C and + into %2B. So "41463331234567,1,1"
            // becomes "41463331234567%2C1%2C1", and "+393331234567" becomes "%2B393331234567".
            String expected = "tel:" + URLEncoder.encode(c[3], "UTF-8");

            // Set again before each of the three screens, so every check starts from this row's
            // modes whatever the previous screen left in the static fields.
            setModes(c);
            // componi shows the number field; chiama dials its text.
            main.componi.performClick();
            main.input.setText(c[2]);
            main.chiama.performClick();
            assertEquals("main screen, " + c[2], expected, telecom().getLastOutgoingCall().address.toString());

            setModes(c);
            // The history screen gets one unnamed outgoing call with this number. The call is also
            // stored in "numeri".
            clickFirstRow(history(new Chiamati("", c[2], "USCITA", "01-01-2024 10:00:00", "")).rssListView);
            assertEquals("history, " + c[2], expected, telecom().getLastOutgoingCall().address.toString());

            setModes(c);
            // Cleared first, so this case's number is the only favourite and is row 0.
            prefs("preferiti").edit().clear().putString("x", new Gson().toJson(new Preferiti("Anna", c[2]))).commit();
            clickFirstRow(Robolectric.buildActivity(ElencoPreferiti.class).setup().get().rssListView);
            assertEquals("favourites, " + c[2], expected, telecom().getLastOutgoingCall().address.toString());
        }
    }

    private static void setModes(String[] c) {
        MainActivity.prefissoState = c[0].equals("on");
        MainActivity.switchState = c[1].equals("on");
    }

    /**
     * Idling lets the screen finish loading its list before row 0 is clicked.
     */
    private static void clickFirstRow(ListView list) {
        idle();
        shadowOf(list).performItemClick(0);
    }
}
