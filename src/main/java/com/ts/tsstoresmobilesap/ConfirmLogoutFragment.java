/*
 * Shows a non-cancelable alert dialog with a positive and a negative button, and runs one of two
 * caller-supplied callbacks depending on which button is pressed. The callbacks are stored in
 * public fields before the dialog is built. The button listeners read those fields at click time,
 * so reassigning a field afterwards changes what that click runs.
 */
package com.ts.tsstoresmobilesap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConfirmLogoutFragment {
    public Runnable ans_true = null;
    public Runnable ans_false = null;

    public boolean Confirm(final Activity act, String title, String msg, String noButton, String yesButton,
                           final Runnable r_true, final Runnable r_false) {
        this.ans_true = r_true;
        this.ans_false = r_false;

        AlertDialog alert = new AlertDialog.Builder(act).create();
        alert.setTitle(title);
        alert.setMessage(msg);
        // Non-cancelable, so the back key does not close the dialog without either callback
        // running.
        alert.setCancelable(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, yesButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // r_true must be non-null, since it is run here without a check; the same holds
                // for r_false below.
                ans_true.run();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, noButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ans_false.run();
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
        // Returns true once the dialog is shown; the user's answer arrives later through the
        // callbacks, not through this value.
        return true;
    }
}
