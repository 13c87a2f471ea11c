/*
 * Reads two screen facts from the context's resources on every call: the display width in pixels
 * and whether the configuration counts as adaptive. Because nothing is cached, the answers follow
 * rotation and other configuration changes.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static int getScreenWidth(Context context) {
        // This is the width of the whole display in pixels, not the width of any view placed on
        // it.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True on a screen of 600dp or more across its smaller side, or in landscape.
     */
    static boolean isAdaptiveLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ||
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
