package com.calvovo.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from a context's theme attributes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute names, a plain colour or a colour list's default; 0 when unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed down to a final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour: data holds the ARGB value itself.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A plain colour resource also loads as a single-state list, so its default is that
        // colour.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
    }

    /** The theme or style an attribute refers to, 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        // Resolved against the context's theme. The array must be read before recycle hands it
        // back for reuse.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getControlColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half opacity when the theme sets no disabledAlpha.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // RGB is kept and alpha scaled: 0xFF336699 at 0.5 gives round(255 × 0.5) = 128, so
        // 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
