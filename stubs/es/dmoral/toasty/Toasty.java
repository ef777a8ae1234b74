// Stand-in for the Toasty library: plain short toasts with the given text, no styling.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Untinted toasts without icons, unlike Toasty's styled error, success and info toasts.
 */
public class Toasty {
    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
