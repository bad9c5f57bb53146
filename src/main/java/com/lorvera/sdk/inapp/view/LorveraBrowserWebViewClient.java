/*
 * Decides, for each URL the in-app browser's WebView tries to load, whether the WebView loads it
 * or the SDK handles it instead. LorveraClickHandler classifies the URL. Normal http, banner
 * action and YouTube links return false, so the WebView loads them in place. Internal links return
 * true and are dropped. External, market, SMS, telephone, video and email links go to
 * LorveraClickHandler with the root activity and return true. Video links also use the
 * LorveraController given to the constructor, and error or unlisted types end in false.
 */
package com.lorvera.sdk.inapp.view;

import android.app.Activity;
import android.webkit.WebView;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.view.LorveraWebViewClient;
import com.lorvera.sdk.utilities.LorveraClickHandler;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

/**
 * This class is the WebViewClient for the in-app browser.
 *
 */
public class LorveraBrowserWebViewClient extends LorveraWebViewClient {

    // ////////////////////////////////////////////////////////////////////////
    // Callback Interface Definitions
    // ////////////////////////////////////////////////////////////////////////
    public interface LorveraBrowserWebViewClientCallback {
    }

    // ////////////////////////////////////////////////////////////////////////
    // Constructor
    // ////////////////////////////////////////////////////////////////////////
    public LorveraBrowserWebViewClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraController lorveraController) {
        // lorveraController must be non-null for video links, which use it to create the broadcast
        // receiver.
        super(rootActivity, bannerCampaignType);
        // Stored in the parent's field; in this class only the video-link branch uses it.
        this.lorveraController = lorveraController;
    }

    // ////////////////////////////////////////////////////////////////////////
    // WebViewClient Methods
    // ////////////////////////////////////////////////////////////////////////
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // The switch needs a non-null result, because switching on a null enum throws
        // NullPointerException.
        LorveraConstant.LorveraWebRequestActionType actionType = LorveraClickHandler.getLorveraWebRequestActionType(url);

        switch (actionType) {
            case LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK:
                LorveraLogController
                        .debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK]" + url);
                // Returning false lets the WebView navigate to the URL itself.
                return false;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK]"
                        + url);
                // Returning true with no other action drops the navigation, and the current page
                // stays.
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK]"
                        + url);
                // The URL opens outside the app, and true stops the WebView from also loading it.
                LorveraClickHandler.openExternalBrowser(url, rootActivity);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK:
                LorveraLogController
                        .debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK]" + url);
                // Banner action links load inside the WebView the same way as normal links.
                return false;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK:
                LorveraLogController
                        .debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK]" + url);
                // lorveraModal comes from the parent class and is passed to the market, SMS, dial
                // and email helpers, but not to the external or video ones.
                LorveraClickHandler.openGooglePlay(url, rootActivity, lorveraModal);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK]"
                        + url);
                LorveraClickHandler.openSMSRequest(url, rootActivity, lorveraModal);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK]"
                        + url);
                LorveraClickHandler.openDialRequest(url, rootActivity, lorveraModal);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK]"
                        + url);
                // The receiver is created before the player opens; with a null controller this
                // line throws and the player never opens.
                lorveraController.createVideoPlayerBroadcastReceiver();
                LorveraClickHandler.openVideoPlayer(url, rootActivity);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK]"
                        + url);
                // YouTube links load inside the WebView rather than going to a separate handler.
                return false;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK]"
                        + url);
                LorveraClickHandler.openEmailRequest(url, rootActivity, lorveraModal);
                return true;
            case LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR:
                LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR]"
                        + url);
                // Breaks to the final return, so an error URL is left to the WebView to load.
                break;
        }

        // Also reached by any action type that has no case above.
        return false;
    }
}
