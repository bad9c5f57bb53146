/*
 * Builds the single shared popup web view for a campaign and starts loading its content. All state
 * lives in public static fields, so every call replaces the previous popup web view, client and
 * chrome client, and destroy releases them. createPopupWebView settles the campaign type and then
 * must create the web view before the two setup steps, because each setup and load step does
 * nothing while the web view or client is null. Image campaigns load markup built from the modal's
 * image and link, while HTML and MRAID campaigns load the modal's html value as a URL. The
 * page-finished event then reports back through the maker callback.
 */
package com.lorvera.sdk.core.view.util;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraPopupWebChromeClient;
import com.lorvera.sdk.core.view.LorveraPopupWebView;
import com.lorvera.sdk.core.view.LorveraPopupWebViewClient;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;

public class LorveraPopupWebViewMaker extends LorveraWebViewMaker {

    public interface LorveraPopupWebViewMakerCallback {
        public void didLorveraPopupWebViewCreated();
    }

    /**
     * Shared by every caller: a later createPopupWebView call destroys and replaces the web view,
     * so these fields describe only the most recent popup.
     */
    public static LorveraPopupWebView lorveraPopupWebView;
    public static LorveraPopupWebViewClient lorveraPopupWebViewClient;
    public static LorveraPopupWebChromeClient lorveraPopupWebChromeClient;

    public static void createPopupWebView(LorveraController controller, Activity activity, String adCode,
            LorveraModal lorveraModal, int contentWidth, int contentHeight, LorveraPopupWebViewMakerCallback lorveraPopupWebViewMakerCallback,
            LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback lorveraPopupWebViewClientCallback, boolean forceLandscape) {

        LorveraLogController.debug("[LorveraPopupWebViewMaker] Start createPopupWebView from " + controller.toString());

        LorveraConstant.LorveraBannerCampaignType type;
        boolean isHtmlCampaign = false;
        if (lorveraModal != null) {
            // bannerType is 1-based, as in the banner maker, so "1" selects values()[0].
            type = LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(lorveraModal.bannerType) - 1];
            if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE) {
                isHtmlCampaign = false;
            } else if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML) {
                isHtmlCampaign = true;
            } else if(type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID){
                isHtmlCampaign = true;
            } else {
                // Any other type is resolved by content: a non-blank html string makes it an HTML
                // campaign, and html that is null or only whitespace falls back to image.
                if ( lorveraModal.html != null && lorveraModal.html.trim().length() != 0 ) {
                    isHtmlCampaign = true;
                    type = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML;
                } else {
                    type = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
                }
            }
        } else {
            type = LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE;
        }

        // The web view must exist before both setup calls, and the client must exist before the
        // load calls, which check for it.
        createWebView(activity, isHtmlCampaign);
        setupWebViewClient(activity, adCode, type, controller, lorveraModal, lorveraPopupWebViewMakerCallback, lorveraPopupWebViewClientCallback);
        setupWebChromeClient(activity, type, lorveraModal);

        // The resolution above always leaves image, HTML or MRAID, so exactly one load call runs.
        if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE) {
            loadImageCampaign(lorveraModal, contentWidth, contentHeight, controller);
        } else if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML) {
            loadHtmlCampaign(lorveraModal, controller);
        } else if (type == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
            loadHtmlCampaign(lorveraModal, controller);
        }
    }

    /**
     * Clears all three static fields so that a later createPopupWebView starts from nothing; the
     * null checks let it be called when nothing is set up, and exceptions are ignored.
     */
    public static void destroy() {
        try {
            if ( lorveraPopupWebView != null ) {
                lorveraPopupWebView.destroy();
                lorveraPopupWebView = null;
            }
            if ( lorveraPopupWebViewClient != null ) {
                lorveraPopupWebViewClient = null;
            }
            if ( lorveraPopupWebChromeClient != null ) {
                lorveraPopupWebChromeClient = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Destroys the previous shared web view, ignoring failures, before replacing it. The old
     * clients stay in their fields until setupWebViewClient and setupWebChromeClient overwrite
     * them.
     */
    private static void createWebView(Activity activity, boolean isHtmlCampaign) {
        try {
            if ( lorveraPopupWebView != null ) {
                lorveraPopupWebView.destroy();
            }
        } catch (Exception e) {

        }
        lorveraPopupWebView = new LorveraPopupWebView(activity);
        setupWebViewSetting(lorveraPopupWebView, activity, isHtmlCampaign);
    }

    private static void setupWebViewClient(Activity activity, String adCode, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraController controller, LorveraModal lorveraModal,
            LorveraPopupWebViewMakerCallback lorveraPopupWebViewMakerCallback, LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback lorveraPopupWebViewClientCallback) {
        if ( lorveraPopupWebView != null ) {
            lorveraPopupWebViewClient = new LorveraPopupWebViewClient(activity, campaignType, controller, controller.lorveraControllerListener, lorveraModal) {
                // Each createPopupWebView builds a new client, so this flag starts false for every
                // popup.
                private boolean hasReceivedError = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    LorveraLogController.debug("[LorveraPopupWebViewMaker] onPageFinished( url = [" + url + "] )");
                    // The maker callback fires, and the controller marks the popup activity
                    // active, only if no load error was reported before the page finished; with a
                    // null callback neither happens.
                    if (lorveraPopupWebViewMakerCallback != null && (!hasReceivedError)) {
                        LorveraLogController.debug("[LorveraPopupWebViewMaker] lorveraPopupWebViewMakerCallback.onLorveraPopupLoadPageFinished from " + controller.toString());
                        lorveraPopupWebViewMakerCallback.didLorveraPopupWebViewCreated();
                        controller.setPopupActivityActive(true);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Set after the parent handling, so the next onPageFinished skips the created
                    // callback and the activity flag.
                    hasReceivedError = true;
                }
            };
            // The web view, ad code and client callback are set before the client is installed, so
            // they are ready for the first page event.
            lorveraPopupWebViewClient.setWebView(lorveraPopupWebView);
            lorveraPopupWebViewClient.setAdCode(adCode);
            lorveraPopupWebViewClient.setCallback(lorveraPopupWebViewClientCallback);
            lorveraPopupWebView.setWebViewClient(lorveraPopupWebViewClient);
        }
    }

    private static void setupWebChromeClient(Activity activity, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraModal lorveraModal) {
        if ( lorveraPopupWebView != null ) {
            lorveraPopupWebChromeClient = new LorveraPopupWebChromeClient(activity, campaignType, lorveraModal);
            lorveraPopupWebChromeClient.setLorveraWebView(lorveraPopupWebView);
            lorveraPopupWebView.setWebChromeClient(lorveraPopupWebChromeClient);
        }
    }

    private static void loadImageCampaign(LorveraModal lorveraModal, int contentWidth, int contentHeight, LorveraController controller) {
        LorveraLogController.debug("[LorveraPopupWebViewMaker] loadImageCampaign from " + controller.toString());
        if ( lorveraPopupWebViewClient != null && lorveraPopupWebView != null) {
            // LorveraUtil.makePopup builds the page from the image, the click URL and the content
            // size; the result is loaded as inline HTML, not fetched from a URL.
            String data = LorveraUtil.makePopup(lorveraModal.img, lorveraModal.url, contentWidth, contentHeight);
            // API 14 and later use loadData; older versions load the same markup through
            // loadDataWithBaseURL with no base URL and no history URL.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                lorveraPopupWebView.loadData(data, "text/html", "utf-8");
            } else {
                lorveraPopupWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
        }
    }

    private static void loadHtmlCampaign(LorveraModal lorveraModal, LorveraController controller) {
        LorveraLogController.debug("[LorveraPopupWebViewMaker] loadHTMLCampaign from " + controller.toString());
        if ( lorveraPopupWebView != null && lorveraPopupWebViewClient != null ) {
            // For both HTML and MRAID campaigns the html field goes to loadUrl, so it is treated
            // as a URL, not as markup.
            lorveraPopupWebView.loadUrl(lorveraModal.html);
        }
    }
}
