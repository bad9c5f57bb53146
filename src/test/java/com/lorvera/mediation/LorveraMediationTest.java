package com.lorvera.mediation;

import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.lorvera.example.MediationExampleActivity;
import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.testing.StandInServer;

import java.time.Duration;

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

        ActivityController<MediationExampleActivity> withoutAd = host("bannerAdCode", "no-such-ad");
        waitFor(() -> withoutAd.get().events.contains("banner onAdFailedToLoad " + AdRequest.ERROR_CODE_NO_FILL));
        withoutAd.pause().stop().destroy();
    }

    @Test
    public void interstitialLoadsOpensAndCloses() {
        ActivityController<MediationExampleActivity> host = host("popupAdCode", "popup-image");
        MediationExampleActivity activity = host.get();
        waitFor(() -> activity.events.contains("interstitial onAdLoaded") && LorveraPopupWebViewMaker.lorveraPopupWebView != null);
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraPopupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.events.contains("interstitial onAdOpened"));
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        popup.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        popup.pause().stop().destroy();
        assertEquals(1, activity.events.stream().filter("interstitial onAdClosed"::equals).count());
        host.pause().stop().destroy();
    }
}
