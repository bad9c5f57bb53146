/*
 * Builds a banner ad web view for one campaign and installs it inside a LorveraBannerView. create
 * works out the campaign type from the modal and replaces the static instance with a new maker.
 * Only when a banner view is passed in does it create the web view and wire a web view client and
 * a chrome client onto it. attachWebViewToBanner then hands those objects to the banner view and
 * swaps the web view into its banner layout. With no banner view passed, no web view is built and
 * a fresh LorveraBannerView is returned instead.
 */
package com.lorvera.sdk.core.view.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.core.view.LorveraBannerWebChromeClient;
import com.lorvera.sdk.core.view.LorveraBannerWebView;
import com.lorvera.sdk.core.view.LorveraBannerWebViewClient;
import com.lorvera.sdk.core.view.LorveraView;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.util.Random;

/**
 * Each call to create uses a new instance, so the fields below hold the objects for the latest
 * banner only.
 */
public class LorveraBannerWebViewMaker extends LorveraWebViewMaker {

    public interface LorveraBannerWebViewMakerCallback {
        void didLorveraBannerViewCreated(LorveraBannerView lorveraBannerView);
    }

    /**
     * Replaced on every create call and kept until the next one.
     */
    private static LorveraBannerWebViewMaker instance;

    private LorveraBannerWebView webView;
    private LorveraBannerWebViewClient webViewClient;
    private LorveraBannerWebChromeClient webChromeClient;
    /**
     * Both are built in attachWebViewToBanner: the web view goes into the banner layout with
     * webLayoutParams, and that layout goes into the banner view with bannerLayoutParams.
     */
    private LinearLayout.LayoutParams bannerLayoutParams;
    private RelativeLayout.LayoutParams webLayoutParams;

    private static final String SCROLLABLE_PROPERTY = "isLorveraViewScrollable";

    private LorveraBannerWebViewMaker() {
    }

    public static LorveraView create(LorveraView lorveraView, final LorveraController controller, Activity activity, String adCode,
            LorveraModal modal, int adWidth,
            LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback callback) {

        LorveraLogController.debug("[LorveraBannerWebViewMaker] Start createBannerWebView from " + controller.toString());

        LorveraConstant.LorveraBannerCampaignType campaignType;
        boolean isHtmlCampaign = false;
        if ( modal != null ) {
            // bannerType is a 1-based number string, so "1" maps to values()[0] and "2" to
            // values()[1]. A non-numeric string throws NumberFormatException, and a number outside
            // the enum range throws ArrayIndexOutOfBoundsException.
            campaignType = LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(modal.bannerType) - 1];
            // Every type other than image, MRAID included, turns on the HTML settings for the web
            // view.
            isHtmlCampaign = campaignType != LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
        } else {
            campaignType = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
        }
        // The old maker is dropped rather than reused, so the new maker's fields start null and
        // createWebView finds no earlier web view of its own to destroy.
        if ( instance != null ) {
            instance = null;
        }
        instance = new LorveraBannerWebViewMaker();
        // The steps run in this order because both clients are attached to the web view made
        // first; each setup method does nothing while webView is null.
        if ( lorveraView != null ) {
            instance.createWebView(activity, isHtmlCampaign, modal);
            instance.setupWebViewClient(activity, adCode, campaignType, controller, modal, callback);
            instance.setupWebChromeClient(activity, campaignType, modal);
        }
        // The cast expects a LorveraBannerView or null; a null takes the creation branch in
        // attachWebViewToBanner.
        return LorveraBannerWebViewMaker.attachWebViewToBanner((LorveraBannerView)lorveraView, instance, activity, modal, adWidth);
    }

    private static LorveraView attachWebViewToBanner(LorveraBannerView lorveraBannerView, LorveraBannerWebViewMaker maker, Activity activity, LorveraModal lorveraModal, int adWidth) {
        if (lorveraBannerView == null) {
            lorveraBannerView = new LorveraBannerView(activity, lorveraModal, adWidth);
        } else {
            lorveraBannerView.setLorveraModal(lorveraModal);
            // Exposes the banner view to page script under the JavaScript name "interface".
            maker.webView.addJavascriptInterface(lorveraBannerView, "interface");
            
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Both layouts start at full screen width and 1 pixel high; on a 1080-pixel-wide
            // screen, for example, the params are 1080 x 1.
            maker.bannerLayoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels, 1);
            maker.bannerLayoutParams.gravity = Gravity.BOTTOM;
            maker.webLayoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, 1);
            lorveraBannerView.setWebView(maker.webView);
            lorveraBannerView.setWebViewClient(maker.webViewClient);
            lorveraBannerView.setWebChromeClient(maker.webChromeClient);
            lorveraBannerView.setWebLayoutParams(maker.webLayoutParams);
            lorveraBannerView.setBannerLayoutParams(maker.bannerLayoutParams);
            
            // Earlier LorveraBannerWebView children are removed so that a reused banner view does
            // not keep an old web view beside the new one; other child views stay.
            final int bannerLayoutChildCount = lorveraBannerView.getBannerLayout().getChildCount();
            for (int i=0; i<bannerLayoutChildCount; i++) {
                final View child = lorveraBannerView.getBannerLayout().getChildAt(i);
                if (child instanceof LorveraBannerWebView) { // Only "LorveraBannerWebView" is accepted. ; )
                    lorveraBannerView.getBannerLayout().removeView(child);
                }
            }
            
            lorveraBannerView.getBannerLayout().addView(maker.webView, maker.webLayoutParams);

            // A view can have only one parent, so the banner layout is detached from its current
            // parent before being added again; otherwise addView throws IllegalStateException.
            if (lorveraBannerView.getBannerLayout().getParent() != null) {
                ((ViewGroup) lorveraBannerView.getBannerLayout().getParent()).removeView(lorveraBannerView.getBannerLayout());
            }
            lorveraBannerView.addView(lorveraBannerView.getBannerLayout(), maker.bannerLayoutParams);

        }
        return lorveraBannerView;
    }

    /**
     * Destroys any web view this maker already holds, logging a failure rather than stopping, then
     * builds a new one that starts invisible. Shared settings come from setupWebViewSetting with
     * the HTML flag.
     */
    private void createWebView(Activity activity, boolean isHtmlCampaign, LorveraModal lorveraModal) {
        try {
            if ( webView != null ) {
                webView.destroy();
            }
        } catch (Exception e) {
            LorveraLogController.error("Error: ", e);
        }
        webView = new LorveraBannerWebView(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }
        };
        setupWebViewSetting(webView, activity, isHtmlCampaign);
        // Without a modal the type is the image type, as in create.
        LorveraConstant.LorveraBannerCampaignType type = lorveraModal == null ? LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE
                : LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(lorveraModal.bannerType) - 1];
        // The software layer applies only on API 21 exactly, and only to image and HTML banners;
        // MRAID and any other type, and all other API levels, keep the default layer type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE || type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML) {
                LorveraLogController.debug("[LorveraBannerWebViewMaker] disable hardware acceleration......");
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        LorveraLogController.debug("[LorveraBannerWebViewMaker] This device is in Android " + Build.VERSION.SDK_INT + ". The hardware acceleration is " + ((webView.getLayerType() != View.LAYER_TYPE_SOFTWARE) ? "Enabled" : "Disabled") + "!");
        // A Random with a fixed seed returns the same first value on every call, so every banner
        // web view gets the same id.
        final int webViewId = new Random(19890616).nextInt();
        webView.setId(webViewId);
        // Starts hidden; this class never shows it.
        webView.setVisibility(View.INVISIBLE);
    }

    private void setupWebViewClient(Activity activity, String adCode, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraController controller, LorveraModal modal,
            LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback callback) {
        if ( webView != null ) {
            // The anonymous subclass only adds a log line before the normal page-finished
            // handling.
            webViewClient = new LorveraBannerWebViewClient(activity, campaignType, controller, controller.lorveraControllerListener, modal) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    LorveraLogController.debug("[LorveraBannerWebViewMaker] onPageFinished( url = [" + url + "] )");
                    super.onPageFinished(view, url);
                }
            };
            // The web view, ad code and callback are set before the client is installed, so they
            // are in place by the time the web view first calls it.
            webViewClient.setWebView(webView);
            webViewClient.setAdCode(adCode);
            webViewClient.setCallback(callback);
            webView.setWebViewClient(webViewClient);
        }
    }

    private void setupWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraModal lorveraModal) {
        if ( webView != null ) {
            // Gets the same campaign type and modal as the web view client.
            webChromeClient = new LorveraBannerWebChromeClient(activity, campaignType, lorveraModal);
            webChromeClient.setLorveraWebView(webView);
            webView.setWebChromeClient(webChromeClient);
        }
    }
}
