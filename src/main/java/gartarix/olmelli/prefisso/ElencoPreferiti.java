/*
 * Shows the saved favourite contacts and calls one when it is tapped. On start, an AsyncTask reads
 * every entry of the "preferiti" SharedPreferences file, decodes each JSON value into a Preferiti,
 * sorts them by name and attaches a new adapter to the list. The add button gets contacts
 * permission if needed and opens the contact picker. After the user confirms, the picked name and
 * number are stored as JSON under a key made of the name followed by the number, and the activity
 * is recreated so the task loads the list again. A tap logs an outgoing call, rewrites the number
 * using MainActivity's static flags and places the call; a long press deletes the entry.
 */
package gartarix.olmelli.prefisso;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ElencoPreferiti extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    Context ctx=this;
    ListView rssListView = null;
    ArrayAdapter<Preferiti> array_adapter=null;
    /**
     * The loading task replaces this list with its own when any favourites exist. Click handlers
     * index into whichever list is current, so it must be the same object the attached adapter
     * holds.
     */
    ArrayList<Preferiti> listaPreferiti = new ArrayList<>();
    Button add_pref;
    private TelecomManager telecomManager;
    private Uri telUri;
    private Bundle bundle;

    /**
     * Kept as a field only for the single query in onActivityResult, where the finally block
     * closes it.
     */
    Cursor c=null;
    public ProgressDialog dialog;
    /**
     * Set from the picked contact in onActivityResult and read later by the confirm dialog's
     * listener, so they always hold the last contact picked.
     */
    String numberP ="";
    String nameP ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_preferiti);

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/copper.ttf");

        rssListView = findViewById(R.id.rssListView);
        rssListView.setOnItemClickListener(this);
        rssListView.setOnItemLongClickListener(this);
        add_pref = findViewById(R.id.add);

        // The list view gets its adapter in the loading task's onPostExecute, not here.
        array_adapter = new ArrayAdapter<>(ctx, R.layout.list_item, listaPreferiti);

        add_pref.setTypeface(myFont);

        // Loads the favourites off the main thread; the task shows a progress dialog until the
        // list is filled.
        new elenco_added_pref(ElencoPreferiti.this,rssListView).execute();

        add_pref.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {

                // From API 23 contacts access is a runtime permission. Without it, request code 2
                // is sent and onRequestPermissionsResult opens the picker once access is granted.
                // With it, or on older versions, the picker opens at once with request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ElencoPreferiti.this, Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED){ActivityCompat.requestPermissions(ElencoPreferiti.this,new String[]{Manifest.permission.READ_CONTACTS}, 2);}
                    else{
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Restricting the type to phone entries makes the picker return a phone
                        // data row, so the query in onActivityResult can read NUMBER and
                        // DISPLAY_NAME from it.
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(intent, 1);}}
                else{
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 1);}

            }});
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data){
        // Only picker results (code 1) with RESULT_OK and a non-null URI are handled; a cancel or
        // an empty result does nothing.
        if (reqCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                if (contactData != null) {
                    // The column order here fixes the indices read below: 0 is the number, 1 the
                    // type, 2 the display name.
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    try {
                        c = getContentResolver().query(contactData, projection, null, null, null);
                        // Only the first row is used; a null cursor or an empty one shows no
                        // dialog.
                        if (c != null && c.moveToFirst()) {
                            numberP = c.getString(0);
                            c.getInt(1);
                            nameP = c.getString(2);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("Aggiungi ai Preferiti");
                            builder.setMessage("Vuoi aggiungere questo contatto ai Preferiti ?")
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            Preferiti preferiti = new Preferiti(nameP,numberP);
                                            SharedPreferences pref = getSharedPreferences("preferiti",MODE_PRIVATE);
                                            SharedPreferences.Editor editor = pref.edit();
                                            String json = new Gson().toJson(preferiti);
                                            // The key is the name and number joined together, e.g.
                                            // "Anna" and "333 1" give "Anna333 1". Saving the same
                                            // contact again overwrites that entry instead of
                                            // adding a duplicate, and the long-press delete
                                            // rebuilds the same key to remove it.
                                            editor.putString(nameP+ numberP, json);
                                            // commit writes synchronously, so the entry is on disk
                                            // before recreate restarts the activity and the
                                            // loading task reads the file again.
                                            editor.commit();
                                            dialog.cancel();
                                            recreate();
                                        }
                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                            // The name and number are already copied into fields, so closing the
                            // cursor in finally right after showing the dialog does not affect the
                            // listener.
                            builder.create().show();
                        }} finally {if (c != null) {c.close();}}
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 is the contacts request from the add button. A grant opens the picker, and a
        // refusal asks again unless the user chose not to be asked again.
        if (requestCode == 2) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(intent, 1);}
                    else if (shouldShowRequestPermissionRationale(permission)) {requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);}}}}
    }


    /**
     * listaPreferiti is the list backing the adapter, so position i matches the row shown.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Preferiti preferito = listaPreferiti.get(i);
        // Kept as finals for the delete listener, which rebuilds the same name-plus-number key
        // used when the entry was saved.
        final String nomePref = preferito.getNome();
        final String numPref = preferito.getphNumber();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Elimina Preferito");
        builder.setMessage("Vuoi eliminare questa contatto dai Preferiti ?")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences pref = getSharedPreferences("preferiti",MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove(nomePref+ numPref);
                        // apply writes in the background; the visible list is updated directly
                        // below instead of being reloaded from the file.
                        editor.apply();

                        dialog.cancel();
                        // Removing from the adapter also removes from listaPreferiti, which keeps later
                        // positions aligned with the rows.
                        array_adapter.remove(preferito);
                        array_adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
        // Returning true consumes the long press, so onItemClick does not also fire and dial the
        // entry.
        return true;

    }

    /**
     * Uses the same position-to-list mapping as the long press and passes the entry to
     * copiaNumero, which logs and dials it.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Preferiti preferiti = listaPreferiti.get(i);
        String numberToDial = preferiti.getphNumber();
        String nome = preferiti.getNome();

        copiaNumero(nome,numberToDial);

    }

    /**
     * Logs the call, rewrites the number and places the call. Spaces are stripped only from the
     * copy being dialed; the log keeps the number as it was saved.
     */
    private void copiaNumero(String nome, String numero) {
        String numberToDial = numero.replace(" ","");

        //aggiunge a data uscita
        Calendar cal = Calendar.getInstance();
        // The timestamp, down to the second, is both the log entry's date and its key in the
        // "numeri" file, so two calls within the same second overwrite each other.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String formattedDate = sdf.format(cal.getTime());

        // Records the call with the label "USCITA" and the timestamp; the last argument is left
        // empty.
        Chiamati chiamati = new Chiamati(nome,numero,"USCITA",formattedDate,"");

        SharedPreferences pref = getSharedPreferences("numeri",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String json = new Gson().toJson(chiamati);
        editor.putString(formattedDate, json);
        editor.commit();

        // The number is rewritten only when MainActivity.prefissoState is set; otherwise the
        // stripped number is dialed unchanged. switchState chooses between two rule sets, and in
        // both a number that matches no rule keeps its digits before the prefix is added.
        if (MainActivity.prefissoState) {
            if (MainActivity.switchState) {
                // In this set, international forms become a leading 00 and an existing prefix is
                // removed, e.g. "+41791234567" becomes "0041791234567", "414600331" becomes
                // "00331" and "41461234" becomes "1234". The 00 case rebuilds the same string.
                if(numberToDial.startsWith("00")){
                    numberToDial= "00"+numberToDial.substring(2);
                }else if(numberToDial.startsWith("+")){
                    numberToDial= "00"+numberToDial.substring(1);
                }else if(numberToDial.startsWith("4146") && !numberToDial.startsWith("414600") && !numberToDial.startsWith("4146+")){
                    numberToDial= numberToDial.substring(4);
                }else if(numberToDial.startsWith("414600")){
                    numberToDial= "00"+numberToDial.substring(6);
                }else if(numberToDial.startsWith("4146+")){
                    numberToDial= "00"+numberToDial.substring(5);
                }

            }
            else{
                // In this set, 0039 or +39 is stripped, also after a leading 4146, e.g.
                // "+393331234" becomes "3331234" and "41460039333" becomes "333"; other numbers
                // starting with 4146 just lose those four digits.
                if(numberToDial.startsWith("0039")){
                    numberToDial= numberToDial.substring(4);}
                else if(numberToDial.startsWith("+39")) {
                    numberToDial = numberToDial.substring(3);
                }else if(numberToDial.startsWith("4146") && !numberToDial.startsWith("41460039") && !numberToDial.startsWith("4146+39")) {
                    numberToDial= numberToDial.substring(4);}
                else if(numberToDial.startsWith("41460039")){
                    numberToDial= numberToDial.substring(8);}
                else if(numberToDial.startsWith("4146+39")){
                    numberToDial= numberToDial.substring(7);}

            }

            // Every rewritten number gets 4146 in front and ",1,1" at the end, e.g. "3331234"
            // becomes "41463331234,1,1". Android's dialer treats commas as pauses, so the trailing
            // digits are sent after a pause.
            numberToDial= "4146"+numberToDial+",1,1";
        }

        String tel ="";
        try {
            // Encoding turns "+" into "%2B" and "," into "%2C" so they survive Uri.parse. UTF-8 is
            // always supported, so the catch is not expected to run.
            tel = URLEncoder.encode(numberToDial, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        telUri = Uri.parse("tel:"+tel);

        telecomManager = (TelecomManager)ctx.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();

        bundle = new Bundle();
        // simSelected counts from 1 while the account list counts from 0, e.g. SIM 2 picks index
        // 1. A handle is attached only when more than one SIM is present; otherwise the bundle
        // stays empty and placeCall uses the default account.
        int phone=MainActivity.simSelected -1;

        if (MainActivity.simCount > 1) {
            PhoneAccountHandle handle = phoneAccountHandleList.get(phone);
            if (handle != null) {
                bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
        }

        // Without CALL_PHONE, the permission is requested and this tap places no call; with it,
        // the call starts and the activity closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
            }
            else{
                telecomManager.placeCall(telUri, bundle);
                finish();}}
        else{
            telecomManager.placeCall(telUri, bundle);
            finish();}
    }


    /**
     * Reads, decodes and sorts the favourites on a worker thread, then puts them into the list on
     * the main thread. It collects them in its own temp list, so the activity's list is replaced
     * only in onPostExecute.
     */
    private class elenco_added_pref extends AsyncTask<Void,Void, ArrayList<Preferiti>> {
        ArrayList<Preferiti> temp = new ArrayList<>();
        ListView mGrid;
        Context mContext;

        public elenco_added_pref(Context context, ListView mGrid) { this.mGrid= mGrid;
            this.mContext=context;}
        protected void onPreExecute() {
            // The progress dialog is stored in the activity field so onPostExecute can dismiss it.
            dialog = DialogsUtils.showProgressDialog(mContext, "Caricamento Preferiti...");}

        protected ArrayList<Preferiti> doInBackground(Void... params) {
            SharedPreferences pref = getSharedPreferences("preferiti",MODE_PRIVATE);
            Gson gson = new Gson();
            Map<String,?> keys = pref.getAll();
            for (Map.Entry<String,?> entry : keys.entrySet()) {
                // Each stored value is a JSON string, which toString returns unchanged. The keys
                // are not read, because the name and number are inside the value.
                Preferiti preferiti = gson.fromJson(entry.getValue().toString(), Preferiti.class);
                temp.add(preferiti);}

            // Sorts by name ignoring case, e.g. "anna" comes before "Bruno". The map from getAll
            // has no defined order, so sorting gives the list a stable display order.
            Collections.sort(temp, new Comparator<Preferiti>(){
                public int compare(Preferiti s1, Preferiti s2) {
                    return s1.getNome().compareToIgnoreCase(s2.getNome());
                }
            });

            return temp;
        }

        protected void onPostExecute(ArrayList<Preferiti> result) {
            // With no favourites, the list view gets no adapter and a toast says the list is
            // empty; in both cases the progress dialog is dismissed.
            if (!temp.isEmpty()) {
                listaPreferiti = temp;
                array_adapter = new ArrayAdapter<>(mContext, R.layout.list_item, listaPreferiti);
                rssListView.setAdapter(array_adapter);
                array_adapter.notifyDataSetChanged();
            }
            if (temp.isEmpty()) {Toast.makeText(mContext,"Nessun contatto ancora aggiunto ai Preferiti.",Toast.LENGTH_LONG).show();}
            dialog.dismiss();}

    }

}
