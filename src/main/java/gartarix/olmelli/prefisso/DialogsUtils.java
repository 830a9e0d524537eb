/*
 * Builds and immediately shows a spinner progress dialog that the user cannot cancel; the caller
 * gets it back and must dismiss it itself.
 */
package gartarix.olmelli.prefisso;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogsUtils {

	public static ProgressDialog showProgressDialog(Context context, String msg){
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(msg);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.show();
		return progress;
	}

}
