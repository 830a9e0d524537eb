/*
 * Tests the call history and favourites screens. Calls are stored in "numeri" as Gson JSON keyed
 * by their date string; favourites are stored in "preferiti". Tests seed these stores, open the
 * screens the way MainActivity does or directly, and then check rows, toasts, dialogs, the stored
 * entries and the dialled addresses. Dialogs are found by their title and pressed with the AppTest
 * helpers. The contact picker's data comes from the Rows provider.
 */
package gartarix.olmelli.prefisso;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class ListsTest extends AppTest {

    /**
     * Builds one outgoing call per day offset, at 10:00, with number "06" + day. call(1), for
     * example, has number "061". The day overflows into later months, so consecutive offsets give
     * distinct date strings, which are the "numeri" keys.
     */
    private static Chiamati call(int day) {
        Date date = new GregorianCalendar(2024, 0, 1 + day, 10, 0).getTime();
        return new Chiamati("", "06" + day, "USCITA", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(date), "");
    }

    @Test
    public void historyOpensWithTheHundredNewestCalls() {
        // 102 calls: two more than the history keeps.
        Chiamati[] calls = new Chiamati[102];
        for (int day = 0; day < calls.length; day++) {
            calls[day] = call(day);
        }
        store(calls);
        grant(CALL_PHONE);
        MainActivity main = startMain();
        // Opening the history runs the loading work; idle lets it finish and start ElencoCall.
        main.chiamati.performClick();
        idle();

        assertEquals("Caricamento elenco...", shadowOf(main.dialog).getMessage().toString());
        // The list passed in ARRAYLIST is newest first: index 0 is calls[101] and index 99 is
        // calls[2], so calls[0] and calls[1] are dropped.
        ArrayList<Chiamati> shown = shadowOf(main).getNextStartedActivity().getParcelableArrayListExtra("ARRAYLIST");
        assertEquals(100, shown.size());
        assertEquals(calls[101].getDate(), shown.get(0).getDate());
        assertEquals(calls[2].getDate(), shown.get(99).getDate());
        // The two oldest calls are pruned from the store as well, leaving 100 keys, and calls[0]
        // is gone.
        assertEquals(100, prefs("numeri").getAll().size());
        assertFalse(prefs("numeri").contains(calls[0].getDate()));
    }

    @Test
    public void emptyHistoryShowsItsToast() {
        grant(CALL_PHONE);
        // Nothing stored in "numeri", so opening the history only shows the empty-history toast.
        startMain().chiamati.performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cronologia delle chiamate effettuate con l'App vuota"));
    }

    @Test
    public void progressDialogShowsAtOnceAndCannotBeDismissed() {
        ProgressDialog progress = DialogsUtils.showProgressDialog(startMain(), "Attendere");
        assertTrue(progress.isShowing());
        assertEquals("Attendere", shadowOf(progress).getMessage().toString());
        // Back does not dismiss the progress dialog; it stays showing.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
    }

    /**
     * Builds the view for one adapter position and reads its text, so it relies on each row being
     * a TextView.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void historyRowCallsTheEntryAgainAndCloses() {
        grant(CALL_PHONE);
        // A named entry's row is its toString. An unnamed one shows its number, "061" for call(1),
        // after the Numero label.
        Chiamati named = new Chiamati("Anna", "06 11", "USCITA", "01-01-2024 10:00:00", "");
        ElencoCall screen = history(named, call(1));
        assertEquals(named.toString(), row(screen.rssListView, 0));
        assertTrue(row(screen.rssListView, 1).contains("Numero:   061"));

        // With the default modes (prefix on, abroad off), "06 11" loses its space and is wrapped
        // as 4146 + 0611 + ",1,1". The call is also logged: 2 seeded entries + 1 new entry = 3.
        shadowOf(screen.rssListView).performItemClick(0);
        assertEquals("tel:41460611%2C1%2C1", telecom().getLastOutgoingCall().address.toString());
        assertEquals(3, prefs("numeri").getAll().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void historyRowAsksForTheCallPermissionFirst() {
        // CALL_PHONE is not granted: the click only asks for it, no call is placed, and the screen
        // stays open.
        ElencoCall screen = history(call(1));
        shadowOf(screen.rssListView).performItemClick(0);
        assertEquals(CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void historyEntriesAreDeletedOneByOneOrAll() {
        ElencoCall screen = history(call(1), call(2), call(3));
        ListView list = screen.rssListView;
        // A long press on row 0 opens the delete dialog; the negative button keeps all 3 rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(dialog("Elimina chiamata"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Confirming removes call(2) from both the adapter and the store. This works because its
        // date string is its key.
        press(dialog("Elimina chiamata"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(prefs("numeri").contains(call(2).getDate()));
        assertEquals(2, prefs("numeri").getAll().size());

        // erase asks once, then empties both the list and "numeri".
        screen.erase.performClick();
        press(dialog("Elimina cronologia"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(prefs("numeri").getAll().isEmpty());
    }

    /**
     * Opens the favourites screen with the very intent MainActivity starts, then idles so the
     * loading finishes.
     */
    private ElencoPreferiti favourites() {
        grant(CALL_PHONE);
        MainActivity main = startMain();
        main.preferiti.performClick();
        ElencoPreferiti screen = Robolectric.buildActivity(ElencoPreferiti.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    @Test
    public void favouritesAreListedByNameIgnoringCase() {
        // Stored as name + "06" keys. The expected order anna, Bruno, carlo ignores case; a
        // case-sensitive sort would put Bruno first.
        SharedPreferences.Editor stored = prefs("preferiti").edit();
        for (String name : new String[]{"carlo", "Bruno", "anna"}) {
            stored.putString(name + "06", new Gson().toJson(new Preferiti(name, "06")));
        }
        stored.commit();
        ElencoPreferiti screen = favourites();
        assertEquals("Caricamento Preferiti...", shadowOf(screen.dialog).getMessage().toString());
        assertTrue(row(screen.rssListView, 0).contains("anna"));
        assertTrue(row(screen.rssListView, 1).contains("Bruno"));
        assertTrue(row(screen.rssListView, 2).contains("carlo"));
    }

    @Test
    public void noFavouritesShowsItsToast() {
        favourites();
        assertEquals("Nessun contatto ancora aggiunto ai Preferiti.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedContactBecomesAFavouriteThatCallsAndCanBeDeleted() {
        // The contact row served for any query: its number, its type code and its display name.
        MatrixCursor contact = new MatrixCursor(new String[]{"data1", "data2", "display_name"});
        contact.addRow(new Object[]{"+39 333 1234567", 2, "Mario Rossi"});
        Rows.serve(ContactsContract.AUTHORITY, contact);
        ElencoPreferiti screen = favourites();

        // Adding asks for READ_CONTACTS with request code 2.
        screen.add_pref.performClick();
        Object asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A refusal with "don't ask again" is not asked again.
        screen.onRequestPermissionsResult(2, new String[]{READ_CONTACTS}, new int[]{-1});
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        grant(READ_CONTACTS);
        // A granted result opens the ACTION_PICK contact picker.
        screen.onRequestPermissionsResult(2, new String[]{READ_CONTACTS}, new int[]{0});
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picked Data URI makes the screen read the served row and offer it in a dialog.
        // Confirming stores the favourite under name + number.
        shadowOf(screen).receiveResult(picker, ElencoPreferiti.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        press(dialog("Aggiungi ai Preferiti"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs("preferiti").contains("Mario Rossi+39 333 1234567"));

        // A new screen built from the store must list the added favourite.
        screen = Robolectric.buildActivity(ElencoPreferiti.class).setup().get();
        idle();
        ListView list = screen.rssListView;
        assertTrue(row(list, 0).contains("Mario Rossi"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Confirming the delete dialog empties both the list and "preferiti".
        press(dialog("Elimina Preferito"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(prefs("preferiti").getAll().isEmpty());
    }

    @Test
    public void favouriteCallIsLogged() {
        // One favourite with number "06 12". Clicking it dials with the default modes,
        // tel:41460612%2C1%2C1, and logs the call in "numeri" with the favourite's name and its
        // number exactly as stored.
        prefs("preferiti").edit().putString("Anna06", new Gson().toJson(new Preferiti("Anna", "06 12"))).commit();
        ElencoPreferiti screen = favourites();
        shadowOf(screen.rssListView).performItemClick(0);
        assertEquals("tel:41460612%2C1%2C1", telecom().getLastOutgoingCall().address.toString());
        Chiamati logged = new Gson().fromJson(prefs("numeri").getAll().values().iterator().next().toString(), Chiamati.class);
        assertEquals("Anna", logged.getNome());
        assertEquals("06 12", logged.getphNumber());
    }
}
