/*
 * Holds one favourite contact's name and number. Gson turns it into JSON for storage, and it can
 * also travel as a Parcelable, which writes and reads the two strings in the same order.
 */
package gartarix.olmelli.prefisso;

import android.os.Parcel;
import android.os.Parcelable;

public class Preferiti implements Parcelable {
    private String nome;
    private String phNumber;

    public Preferiti(String nome, String phNumber) {
        this.nome = nome;
        this.phNumber = phNumber;
    }

    /**
     * Gives Gson a no-argument constructor for building instances from JSON; both fields start as
     * null.
     */
    public Preferiti() {
    }

    protected Preferiti(Parcel in) {
        nome = in.readString();
        phNumber = in.readString();
    }

    public static final Creator<Preferiti> CREATOR = new Creator<Preferiti>() {
        @Override
        public Preferiti createFromParcel(Parcel in) {
            return new Preferiti(in);
        }

        @Override
        public Preferiti[] newArray(int size) {
            return new Preferiti[size];
        }
    };

    public String getphNumber() {
        return phNumber;
    }

    public String getNome() {
        return nome;
    }


    @Override
    public String toString() {
        // ArrayAdapter shows toString as the row text, so this is what each list row displays; an
        // empty name shows only the number.
        if (!nome.equals(""))
            return "\nNome:   "+nome+" \nNumero:   "+phNumber;
        else return "\nNumero:   "+phNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome);
        dest.writeString(phNumber);
    }
}
