/*
 * Base banner container: a LinearLayout holding a RelativeLayout banner area, plus references to
 * the WebView, video view, their clients, the controller and its listener, all assigned through
 * setters. Many lifecycle methods here have empty bodies. destroyBanner tears down the video view
 * at once and the WebView on the UI thread, then drops the client and listener references.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.utilities.LorveraLogController;

public class LorveraView extends LinearLayout {

    protected LorveraWebViewClient webViewClient;
    protected LorveraWebChromeClient webChromeClient;
    protected LorveraWebView webView;
    protected LorveraVideoView videoView;
    protected LorveraController lorveraController;
    protected LorveraControllerListener lorveraControllerListener;
    protected Activity rootActivity;
    protected RelativeLayout bannerLayout;

    public LorveraView(Activity mRootActivity) {
        super(mRootActivity);
        this.rootActivity = mRootActivity;
        // bannerLayout exists from construction but joins this view only when
        // addBannerLayoutWithLayoutParams is called.
        bannerLayout = new RelativeLayout(rootActivity);
    }

    public void initViews() {

    }

    public void addBannerLayoutWithLayoutParams(LinearLayout.LayoutParams layoutParams) {
        this.addView(bannerLayout, layoutParams);
    }


    public void setWebView(LorveraWebView mWebView) {
        webView = mWebView;
        // A transparent background lets whatever lies behind the banner show through the WebView.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setVideoView(LorveraVideoView videoView) {
        this.videoView = videoView;
    }

    public LorveraVideoView getVideoView() {
        return videoView;
    }

    public void setWebViewClient(LorveraWebViewClient mWebViewClient) {
        webViewClient = mWebViewClient;
    }

    public void setWebChromeClient(LorveraWebChromeClient mWebChromeClient) {
        webChromeClient = mWebChromeClient;
    }

    public void setLorveraController(LorveraController mController) {
        lorveraController = mController;
    }

    public void setLorveraControllerListener(LorveraControllerListener mLorveraControllerListener) {
        this.lorveraControllerListener = mLorveraControllerListener;
    }

    /**
     * Delegates to the current webViewClient, so setWebViewClient must have run and destroyBanner,
     * which nulls it, must not have.
     */
    public void setPromptMessage(String googlePlayMsg, String dialMsg, String smsMsg, String cancelBtnMsg, String confirmBtnMsg) {
        this.webViewClient.setPromptMessage(googlePlayMsg, dialMsg, smsMsg, cancelBtnMsg, confirmBtnMsg);
    }

    public void loadContent() {

    }

    public void setFadeOutDelay(int delay, int duration) {

    }

    public void stopFadeOutDelay () {

    }

    public void setBannerShown(boolean isShown) {

    }

    public RelativeLayout getBannerLayout () {

    	return this.bannerLayout;

    }

    public void setFadeInAnimation () {

    }

    public void destroyBanner() {
        if (this.videoView != null) {
            videoView.destroy();
            videoView = null;
        }

        if (this.webView != null) {
            // The cache is cleared on the calling thread, and the remaining teardown is posted to
            // the UI thread, where WebView methods must run.
            webView.clearCache(true);

            // When rootActivity is null, the WebView only loses its cache and is neither cleared
            // further nor destroyed.
            if (rootActivity != null) {
                // The runnable reads the webView field when it runs, so a later call that finds it
                // already null does nothing.
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception thrown by a teardown step is caught and ignored, and the
                        // steps after it are skipped.
                        try {
                            if (webView != null) {
                                webView.setTag(null);
                                webView.clearHistory();
                                webView.removeAllViews();
                                webView.clearView();
                                // destroy comes last, after the tag, history, child views and
                                // content have been cleared.
                                webView.destroy();
                                webView = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        // These references are nulled right away, even if the posted WebView teardown has not run
        // yet.
        if (this.webViewClient != null) {
            this.webViewClient = null;
        }
        if (this.webChromeClient != null) {
            this.webChromeClient = null;
        }
        if (this.lorveraControllerListener != null) {
            this.lorveraControllerListener = null;
        }
    }

    public void prepareLoadCampaign() {

    }


    public void resumeTheOverlayView () {

    }

    @Override
    protected void onAttachedToWindow() {
        LorveraLogController.debug("[LorveraView] onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    public void onViewAdded(View child) {
        LorveraLogController.debug("[LorveraView] onViewAdded : " + child.getClass().toString());
        // Each added child triggers a relayout of the WebView, if one is set, before the base
        // callback runs.
        if (webView != null) {
            webView.requestLayout();
        }
        super.onViewAdded(child);
    }

    public void resizeBanner() {

    }
}
