/*
 * Checks the store links that the menu item and Googleplay_1595205518_0c6036828b open for each
 * store held in the static MarketLinks.store. It reads the started VIEW intent and the first
 * AnalyticsTracker log line. withSublink wraps the activity so that its application context's
 * resources answer a chosen sublink, which turns the link from the app's own page into another
 * page. The static store is reset after each test so later tests start on Google Play.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String PACKAGE = "com.velvevia.lagu_letto_band.lengkap_offline";

    private final Application application = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // Restores the default store, since the field is static and shared by all tests.
        MarketLinks.store = MarketLinks.GOOGLE_PLAY;
    }

    /**
     * The activity, with the store sublink resource answering the given sublink.
     */
    private Context withSublink(final String sublink) {
        final Resources resources = new Resources(application.getAssets(), application.getResources().getDisplayMetrics(),
                application.getResources().getConfiguration()) {
            @Override
            public String getString(final int id) {
                return id == R.string.Googleplay_1595205518_0c6036828b_sublink ? sublink : super.getString(id);
            }
        };
        final Context applicationContext = new ContextWrapper(application) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return applicationContext;
            }
        };
    }

    private String opened() {
        // Robolectric records activities started anywhere in the app on the application's shadow,
        // in order.
        final Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String tracked() {
        // get(0) is the first line logged under the tag in this test.
        return ShadowLog.getLogsForTag("AnalyticsTracker").get(0).msg;
    }

    @Test
    public void theMenuItemOpensTheAppsGooglePlayPage() throws Exception {
        final AndroidHost host = new AndroidHost();
        host.bindable(AudioCacheService.class);
        final AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        // Drops activities started during setup so that opened returns the one from the menu.
        shadowOf(application).clearNextStartedActivities();

        shadowOf(player).clickMenuItem(0);
        assertEquals("market://details?id=" + PACKAGE, opened());
        assertEquals("Market market://details?id=" + PACKAGE, tracked());
    }

    @Test
    public void googlePlayFallsBackToTheWebWhenNoAppTakesMarketLinks() {
        // With checkActivities on, starting an intent that nothing resolves throws; only the web
        // URL is made resolvable, so the market link fails and the code falls back to the
        // play.google.com address.
        shadowOf(application).checkActivities(true);
        final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1"));
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(web, browser);

        new Googleplay_1595205518_0c6036828b().runIntent(withSublink("dev?id=1"));
        assertEquals("https://play.google.com/store/apps/dev?id=1", opened());
        // The tracker still logs the market link that was tried first.
        assertEquals("Market market://dev?id=1", tracked());
    }

    @Test
    public void amazonOpensItsPathOrToastsWhenThereIsNone() {
        MarketLinks.store = MarketLinks.AMAZON;
        new Googleplay_1595205518_0c6036828b().runIntent(activity);
        // Without a sublink the Amazon link names the package with p=.
        assertEquals("amzn://apps/android?p=" + PACKAGE, opened());
        assertEquals("Market amzn://apps/android?p=" + PACKAGE, tracked());

        new Googleplay_1595205518_0c6036828b().runIntent(withSublink("developer?id=Band"));
        // A developer sublink becomes an s= query on the developer id.
        assertEquals("amzn://apps/android?s=Band", opened());

        // dev?id=1 has no Amazon form, so nothing starts and a toast is shown.
        new Googleplay_1595205518_0c6036828b().runIntent(withSublink("dev?id=1"));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(application.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAlternateStoreOpensItsLinkOrNothing() {
        MarketLinks.store = MarketLinks.ALTERNATE;
        new Googleplay_1595205518_0c6036828b().runIntent(activity);
        // The alternate store link is the resource format filled with the package name.
        assertEquals(String.format(application.getString(R.string.alternate_store_link), PACKAGE), opened());

        new Googleplay_1595205518_0c6036828b().runIntent(withSublink("developer?id=Band"));
        // With a sublink the alternate store opens nothing and shows no toast.
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
