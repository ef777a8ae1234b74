/*
 * Holds language, dialog and window helpers used by several screens. All dialogs are built on a
 * device-default dialog theme wrapper, and language choices become stored locales through
 * LocaleManager.
 */
package com.mibera.whitenoise.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;
import com.medio.locale.LocaleManager;
import com.mibera.whitenoise.LangListAdapter;
import com.mibera.whitenoise.Languages;
import com.mibera.whitenoise.R;

import java.util.Locale;

/**
 * Language, dialog and window helpers shared by the screens.
 */
public class Utilities {

    /**
     * Holds the language and country finally chosen, which the caller uses in place of those it
     * passed in.
     */
    public static class LocaleHolder {
        public String lang;
        public String country;

        LocaleHolder(String lang, String country) {
            this.lang = lang;
            this.country = country;
        }
    }

    /**
     * Maps the given (stored or system) language to an offered one; entry 0 is used when none is
     * offered. The entry becomes languages.selectedItem, and a changed choice is stored.
     */
    public static LocaleHolder checkAndPrepareLanguage(Context context, Tracker tracker, Languages languages, String lang, String country) {
        int position = languages.checkLanguagePosition(lang, country);
        // Falls back to entry 0 for an unknown language. For example, an unoffered "xx" maps to
        // the first listed locale.
        if (position < 0)
            position = 0;
        languages.selectedItem = position;

        Locale locale = languages.langList.get(position).langListLocale;
        // The locale is stored only when the entry differs from the input in language or country,
        // so an input that is already offered causes no write.
        if (!locale.getLanguage().equals(lang) || !locale.getCountry().equals(country))
            LocaleManager.setNewLocale(context, locale.getLanguage(), locale.getCountry());
        return new LocaleHolder(locale.getLanguage(), locale.getCountry());
    }

    /**
     * The picked language is stored and the activity recreated, so its texts and flag follow.
     */
    public static void showLanguageDialog(final Activity activity, final Languages languages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(activity));
        builder.setTitle(R.string.jezyk);
        // The list opens with the current selectedItem checked.
        builder.setSingleChoiceItems(new LangListAdapter(activity, R.layout.lang_list_item, languages), languages.selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                languages.selectedItem = item;
                Locale locale = languages.langList.get(item).langListLocale;
                LocaleManager.setNewLocale(activity, locale.getLanguage(), locale.getCountry());
                // The dialog is dismissed before recreate, so the dialog is not left attached to
                // the activity that is being replaced.
                dialog.dismiss();
                activity.recreate();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    public static Context getContextThemeWrapper(Context context) {
        // Uses the device-default dialog theme whatever the calling activity's theme is.
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog);
    }

    /**
     * Shows the same texts as the first-start terms dialog, but this one can be cancelled and
     * stores nothing; OK only closes it.
     */
    public static void showTermsOfUseDialog(Activity activity) {
        new AlertDialog.Builder(getContextThemeWrapper(activity))
                .setTitle(R.string.terms_of_use)
                .setMessage(R.string.terms_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Lets the layout draw under a transparent status bar.
     */
    public static void setStatusbarTransparent(Activity activity) {
        // Below API 21 the method does nothing. From API 21 on, the layout-fullscreen flags let
        // the content extend under the status bar, so the layout must leave room for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
