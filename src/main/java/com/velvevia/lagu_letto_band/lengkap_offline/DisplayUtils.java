/*
 * Read the current configuration's orientation and the display width in pixels from a context's
 * resources, each at the moment of the call.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
