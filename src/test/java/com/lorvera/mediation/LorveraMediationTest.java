/*
 * Runs the mediation adapters the way the Google Mobile Ads host calls them, through
 * MediationExampleActivity, against the StandInServer rule's ad server. Each test starts the host
 * with an intent extra that names the format and the ad code. It then waits on the activity's
 * recorded event strings, which show which host callbacks fired, and tears the host down through
 * pause, stop and destroy.
 */
package com.lorvera.mediation;

import static com.lorvera.sdk.testing.StandInServer.closeWithBackAfterTimer;
import static com.lorvera.sdk.testing.StandInServer.finishPage;
import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.lorvera.example.MediationExampleActivity;
import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.testing.StandInServer;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The adapters as the Google Mobile Ads host calls them (MediationExampleActivity plays the host),
 * against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class LorveraMediationTest {

    @Rule
    public StandInServer stub = new StandInServer();

    /**
     * The extra's key chooses the format (bannerAdCode or popupAdCode) and its value is the ad
     * code requested. setup runs create, start and resume, so the ad request is already under way
     * when this returns.
     */
    private static ActivityController<MediationExampleActivity> host(String extra, String adCode) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(extra, adCode);
        return Robolectric.buildActivity(MediationExampleActivity.class, intent).setup();
    }

    @Test
    public void bannerLoadsTheBannerViewOrReportsNoFill() {
        ActivityController<MediationExampleActivity> withAd = host("bannerAdCode", "banner-image");
        waitFor(() -> withAd.get().events.contains("banner onAdLoaded"));
        ViewGroup loaded = (ViewGroup) withAd.get().bannerViews.get(0);
        assertTrue(loaded.getChildAt(0) instanceof LorveraBannerView);
        withAd.pause().stop().destroy();

        // An ad code the server has no ad for must reach the host as AdRequest.ERROR_CODE_NO_FILL,
        // not as a loaded banner.
        ActivityController<MediationExampleActivity> withoutAd = host("bannerAdCode", "no-such-ad");
        waitFor(() -> withoutAd.get().events.contains("banner onAdFailedToLoad " + AdRequest.ERROR_CODE_NO_FILL));
        withoutAd.pause().stop().destroy();
    }

    @Test
    public void interstitialLoadsOpensAndCloses() {
        ActivityController<MediationExampleActivity> host = host("popupAdCode", "popup-image");
        MediationExampleActivity activity = host.get();
        // The loaded callback and the static popup web view are set separately, so the test waits
        // for both. Reading lorveraPopupWebView any earlier could give null.
        waitFor(() -> activity.events.contains("interstitial onAdLoaded") && LorveraPopupWebViewMaker.lorveraPopupWebView != null);
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        // The popup activity is started only after the page finishes, so finishPage has to come
        // before the check on the started activity.
        finishPage(webView);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraPopupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.events.contains("interstitial onAdOpened"));
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
        closeWithBackAfterTimer(popup);
        // Exact matches are counted so that a close reported from more than one closing path would
        // fail the test.
        assertEquals(1, activity.events.stream().filter("interstitial onAdClosed"::equals).count());
        host.pause().stop().destroy();
        // the host may destroy an adapter that made no controller
        new LorveraCustomEventInterstitial().onDestroy();
    }
}
