/*
 * Applies the web view settings that every SDK web view starts from: JavaScript on but unable to
 * open windows by itself, no zoom, no scrollbars, and a transparent background.
 */
package com.lorvera.sdk.core.view.util;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebSettings;

import com.lorvera.sdk.core.view.LorveraWebView;

/**
 * Base of the banner, popup and browser makers: the web view settings they share.
 */
public class LorveraWebViewMaker {

    /**
     * JavaScript is on for every campaign, since the image templates call the page's "interface"
     * too. An HTML or MRAID creative also gets DOM storage and inline media playback.
     */
    public static void setupWebViewSetting(LorveraWebView webView, Activity activity, boolean isHtmlCampaign) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        // Transparent so the page's own background, or whatever lies behind the view, shows
        // through instead of WebView's default fill.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (isHtmlCampaign) {
            settings.setDomStorageEnabled(true);
            // Lets an HTML or MRAID creative start audio or video without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
