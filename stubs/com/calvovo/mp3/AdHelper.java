/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad layout stays
 * empty and out of the way.
 */
package com.calvovo.mp3;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void refresh() {
    }
}
