/*
 * Shows payment help in a plain alert dialog built on the given activity.
 */
package io.belrero.faithmontessorischool.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;

import io.belrero.faithmontessorischool.R;

public class MoMo_Dialogue {

    /** Shows the steps to make a Vodafone Cash voucher. */
    public static void showVodaCashDetails(final Activity activity, LinearLayout linearLayout) {
        // The steps come from a string resource; OK only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Vodafone Cash Voucher")
                .setMessage(R.string.voda_cash_steps)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
