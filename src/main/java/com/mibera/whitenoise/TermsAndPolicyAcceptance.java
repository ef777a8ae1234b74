/*
 * Shows the terms of use on start until the user accepts them. The acceptance is stored as a
 * boolean in the app's private preferences.
 */
package com.mibera.whitenoise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.MyUtilities;
import com.mibera.whitenoise.util.Utilities;

/**
 * Shows the terms of use on the first start, until they are accepted. The acceptance is stored,
 * so the dialog does not come back.
 */
public class TermsAndPolicyAcceptance {

    public static final String TERMS_ACCEPTED = "termsAccepted";

    public static void CheckTermsAccepted(final Context context, Tracker tracker) {
        final SharedPreferences preferences = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Once the flag is true the method returns without building a dialog.
        if (preferences.getBoolean(TERMS_ACCEPTED, false))
            return;

        try {
            // The dialog cannot be cancelled by the back key or by a touch outside it, so only the
            // accept button closes it.
            AlertDialog dialog = new AlertDialog.Builder(Utilities.getContextThemeWrapper(context))
                    .setTitle(R.string.terms_of_use)
                    .setMessage(R.string.terms_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.terms_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // apply writes asynchronously. The flag stays false if building or
                            // showing the dialog fails, so the dialog is shown again on the next
                            // call.
                            preferences.edit().putBoolean(TERMS_ACCEPTED, true).apply();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            // The failure is reported to analytics and swallowed, so the caller carries on without
            // the dialog.
            MyUtilities.sendExceptionToAnalytics(context, tracker, e);
        }
    }
}
