/*
 * Holds one call-history entry (name, number, call type, date text and duration, all as strings)
 * and passes it between components as a Parcelable. ElencoCall receives a list of these through an
 * Intent extra, builds new ones when dialing and stores them as JSON. toString is what the list
 * shows for each row.
 */
package gartarix.olmelli.prefisso;

import android.os.Parcel;
import android.os.Parcelable;

public class Chiamati implements Parcelable {

	private String nome;
	private String phNumber;
	private String dir;
	private String data;
	private String callDuration;

	public static final Creator<Chiamati> CREATOR = new Creator<Chiamati>() {
		@Override
		public Chiamati createFromParcel(Parcel in) {
			return new Chiamati(in);
		}

		@Override
		public Chiamati[] newArray(int size) {
			return new Chiamati[size];
		}
	};

	public Chiamati(String nome, String phNumber, String dir, String data, String callDuration){
		this.nome = nome ;
		this.phNumber = phNumber ;
		this.dir = dir ;
		this.data = data ;
		this.callDuration = callDuration ;
	}

	public Chiamati(){
	}
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every value into the wrong field.
	 */
	protected Chiamati(Parcel in) {
		nome = in.readString();
		phNumber = in.readString();
		dir = in.readString();
		data = in.readString();
		callDuration = in.readString();
	}
	public String getphNumber() {
		return phNumber;
	}
	public String getDate() {
		return data;
	}
	public String getNome() {
		return nome;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An empty name switches the row to show the number instead.
		if(!nome.equals("")){
			sb.append("\n")
					.append("Nome:   ").append(nome).append(" \n")
					.append("Tipo chiamata:   ").append(dir).append(" \n")
					.append("Data:   ").append(data).append("");
		}else {
			sb.append("\n")
					.append("Numero:   ").append(phNumber).append(" \n")
					.append("Tipo chiamata:   ").append(dir).append(" \n")
					.append("Data:   ").append(data).append("");
		}

		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nome);
		dest.writeString(phNumber);
		dest.writeString(dir);
		dest.writeString(data);
		dest.writeString(callDuration);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
