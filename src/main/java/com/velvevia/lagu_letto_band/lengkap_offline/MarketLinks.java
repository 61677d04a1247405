package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the store this build is for.
 */
final class MarketLinks {
    static final String GOOGLE_PLAY = "google_play";
    static final String AMAZON = "amazon";
    static final String ALTERNATE = "alternate";

    /**
     * The store this build is for.
     */
    static String store = GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    static boolean isAlternateStore() {
        return ALTERNATE.equals(store);
    }

    /**
     * "details?id=P" gives "android?p=P", "developer?id=N" gives "android?s=N", anything else "".
     */
    static String toAmazonPath(final String sublink) {
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        if (sublink.startsWith("developer?id=")) {
            return "android?s=" + sublink.substring("developer?id=".length());
        }
        return "";
    }

    /**
     * The alternate store's link for the app that a "details?id=" sublink names, or "".
     */
    static String getAlternateStoreLink(final Context context, final String sublink) {
        final String pattern = context.getString(R.string.alternate_store_link);
        if (pattern.length() == 0 || !sublink.startsWith("details?id=")) {
            return "";
        }
        return String.format(pattern, sublink.substring("details?id=".length()));
    }

    /**
     * Views uri, or fallback when no app takes uri.
     */
    static void openUri(final Context context, final String uri, final String fallback) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (final ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
        }
    }
}
