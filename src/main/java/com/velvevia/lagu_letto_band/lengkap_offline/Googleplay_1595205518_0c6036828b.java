/*
 * Opens the store page named by a string resource. MarketLinks decides between an Amazon link, an
 * alternate store's link and a Google Play link. The opened URI is logged as a "Market" analytics
 * event.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1595205518_0c6036828b {
    public void runIntent(final Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1595205518_0c6036828b_sublink);
        if (MarketLinks.isAmazonStore()) {
            final String amazonPath = MarketLinks.toAmazonPath(sublink);
            // An empty path means the sublink has no Amazon form. A toast is shown and nothing is
            // tracked.
            if (amazonPath.length() > 0) {
                final String amazonUri = "amzn://apps/" + amazonPath;
                MarketLinks.openUri(context, amazonUri, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
                AnalyticsTracker.trackEvent("Market", amazonUri, null);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternateStore()) {
            final String storeLink = MarketLinks.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link does nothing, without even a toast.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.openUri(context, storeLink, storeLink);
                AnalyticsTracker.trackEvent("Market", storeLink, null);
            }
        }
        else {
            final String marketUri = "market://" + sublink;
            MarketLinks.openUri(context, marketUri, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
            AnalyticsTracker.trackEvent("Market", marketUri, null);
        }
    }
}
