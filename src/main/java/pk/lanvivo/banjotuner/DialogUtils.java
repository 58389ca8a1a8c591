/*
 * Shows a modal alert with the given title and message and a single OK button, then returns at
 * once without waiting for the user.
 */
package pk.lanvivo.banjotuner;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void quickDialog(Context context, String title, String message) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
