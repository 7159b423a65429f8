/*
 * Builds and shows a message dialog with a title, text and a single OK button. p_status picks a
 * success or fail icon, and null leaves the dialog without an icon.
 */
package ch.ixvozo.gpstrackerv2.SessionManagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ch.ixvozo.gpstrackerv2.R;

public class AlertDialogManager {

	public void showAlertDialog(Context p_context, String p_title, String p_message, Boolean p_status) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(p_context);

		alertDialogBuilder.setTitle(p_title);
		alertDialogBuilder.setMessage(p_message);

		if(p_status != null){
			alertDialogBuilder.setIcon((p_status) ? R.drawable.success: R.drawable.fail);
		}

		// The handler is empty because a button click already dismisses an AlertDialog.
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Needs a context that can show a window; MainPage passes itself, the activity.
		alertDialogBuilder.show();
	}

}
