/*
 * Requests ads through the two adapter objects it owns, each with a listener that logs under its
 * own name. A banner's view is kept in bannerViews and added to the layout. Which ads are
 * requested depends only on which extras are present, and onDestroy checks the same extras, so
 * only the adapters that were used are destroyed. onStart and onStop forward to LorveraHandler.
 */
package com.lorvera.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.lorvera.mediation.LorveraCustomEventBanner;
import com.lorvera.mediation.LorveraCustomEventInterstitial;
import com.lorvera.sdk.handler.LorveraHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the Google Mobile Ads host's part, which needs Google's servers to pick the adapter: it
 * creates the adapters, requests a banner (extra "bannerAdCode") and an interstitial (extra
 * "popupAdCode") with serverParameter "adCode=CODE", shows the interstitial once it loads, and
 * destroys both. Each callback is printed and kept in events.
 */
public class MediationExampleActivity extends Activity {

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<View> bannerViews = new CopyOnWriteArrayList<>();
    private final LorveraCustomEventBanner banner = new LorveraCustomEventBanner();
    private final LorveraCustomEventInterstitial interstitial = new LorveraCustomEventInterstitial();
    private LinearLayout content;

    private void log(String event) {
        events.add(event);
        System.out.println("[MediationExampleActivity] " + event);
    }

    /**
     * Shared bodies for the callbacks both listener interfaces have; each subclass adds only the
     * interface and its own onAdLoaded.
     */
    private abstract class Listener {
        final String name;
        Listener(String name) { this.name = name; }
        public void onAdFailedToLoad(int error) { log(name + " onAdFailedToLoad " + error); }
        public void onAdOpened() { log(name + " onAdOpened"); }
        public void onAdClicked() { log(name + " onAdClicked"); }
        public void onAdClosed() { log(name + " onAdClosed"); }
        public void onAdLeftApplication() { log(name + " onAdLeftApplication"); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        setContentView(content);

        String bannerAdCode = getIntent().getStringExtra("bannerAdCode");
        if (bannerAdCode != null) {
            // Local classes let each listener extend Listener and implement its adapter interface,
            // whose onAdLoaded differs: the banner's takes the ad's View.
            class BannerListener extends Listener implements CustomEventBannerListener {
                BannerListener() { super("banner"); }
                @Override public void onAdLoaded(View view) {
                    log("banner onAdLoaded");
                    bannerViews.add(view);
                    content.addView(view);
                }
            }
            // AdSize.BANNER fills the size argument; the last two arguments, the mediation ad
            // request and the custom event extras, are null.
            banner.requestBannerAd(this, new BannerListener(), "adCode=" + bannerAdCode, AdSize.BANNER, null, null);
        }
        String popupAdCode = getIntent().getStringExtra("popupAdCode");
        if (popupAdCode != null) {
            class InterstitialListener extends Listener implements CustomEventInterstitialListener {
                InterstitialListener() { super("interstitial"); }
                @Override public void onAdLoaded() {
                    log("interstitial onAdLoaded");
                    // The interstitial is shown as soon as it loads, with no user step in between.
                    interstitial.showInterstitial();
                }
            }
            // Uses the same adCode=CODE serverParameter as the banner, with null for the ad
            // request and the extras.
            interstitial.requestInterstitialAd(this, new InterstitialListener(), "adCode=" + popupAdCode, null, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LorveraHandler.getInstance(this).onStart();
    }

    @Override
    protected void onStop() {
        LorveraHandler.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The same checks as in onCreate, so an adapter that was never requested is not destroyed.
        if (getIntent().getStringExtra("bannerAdCode") != null) banner.onDestroy();
        if (getIntent().getStringExtra("popupAdCode") != null) interstitial.onDestroy();
        super.onDestroy();
    }
}
