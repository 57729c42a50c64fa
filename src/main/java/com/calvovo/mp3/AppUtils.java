/*
 * Gives the manifest's label resource id and turns it into the app's name, falling back to the
 * package manager's label when the id is 0.
 */
package com.calvovo.mp3;

import android.content.Context;

/** The app's name, as the manifest gives it. */
final class AppUtils {
    private AppUtils() {
    }

    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return nameResId != 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
