/*
 * Dialog fragment that builds a message dialog from its arguments bundle: a title, a message and
 * an OK button that only closes it. If "showNotShowAgainButton" is set, a neutral button is added
 * that writes currentId into the default shared preferences. The key is the type, and only the
 * types "announcement" and "changelog" are written. The arguments must be attached with
 * setArguments before the fragment is shown, because onCreate reads them without a null check.
 */
package com.velnelin.bargains_tw.ui.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velnelin.bargains_tw.R;

public class AlertDialogFragment extends DialogFragment {
    private static final String LOG_TAG = AlertDialogFragment.class.getSimpleName();

    private Activity mActivity;

    private String title;
    private String message;
    /**
     * Defaults to an empty string when the caller passes no id, so the stored preference value is
     * never taken from a missing key.
     */
    private String currentId;
    private String type;
    private boolean showNotShowAgainButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        Bundle params = getArguments();
        title = params.getString("title");
        message = params.getString("message");
        currentId = params.getString("currentId", "");
        type = params.getString("type");
        // getBoolean returns false when the key is absent, so the neutral button appears only when
        // a caller asks for it.
        showNotShowAgainButton = params.getBoolean("showNotShowAgainButton");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });

        // The type and currentId read in onCreate only matter inside this button. A dialog without
        // it never touches preferences.
        if (showNotShowAgainButton) {
            builder.setNeutralButton(R.string.alert_dialog_do_not_show_again,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked neutral button
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            // The preference key equals the type and the value is the id. For
                            // example, type "changelog" with currentId "12" stores changelog=12.
                            // Any other type writes nothing, and the dialog just closes.
                            if (type.equals("announcement")) {
                                editor.putString("announcement", currentId);
                                editor.apply();
                            } else if (type.equals("changelog")) {
                                editor.putString("changelog", currentId);
                                editor.apply();
                            }
                        }
                    });
        }

        return builder.create();
    }
}
