/*
 * WebChromeClient for the in-app browser: it sends page progress to LorveraBrowserActivity and
 * shows HTML5 fullscreen video views inside the web view. It uses rootActivity, webView,
 * customView, customViewCallback and videoViewLayoutParams from LorveraWebChromeClient.
 * onShowCustomView stores the view and callback, asks the browser activity to hide its elements,
 * and adds the view. onHideCustomView removes the view, tells the callback, and restores those
 * elements. At most one custom view is held at a time.
 */
package com.lorvera.sdk.inapp.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorvera.sdk.core.activity.LorveraActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraWebChromeClient;
import com.lorvera.sdk.inapp.activity.LorveraBrowserActivity;
import com.lorvera.sdk.utilities.LorveraConstant;

/**
 * This class is the WebChromeClient for the in-app browser.
 *
 */
public class LorveraBrowserWebChromeClient extends LorveraWebChromeClient {

    // ////////////////////////////////////////////////////////////////////////
    // Constructor
    // ////////////////////////////////////////////////////////////////////////
    public LorveraBrowserWebChromeClient(LorveraActivity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType) {
        super(rootActivity, bannerCampaignType);
    }

    public LorveraBrowserWebChromeClient(LorveraActivity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraModal lorveraModal) {
        super(rootActivity, bannerCampaignType, lorveraModal);
    }

    // ////////////////////////////////////////////////////////////////////////
    // WebChromeClient Methods
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        // When the host is the browser activity, progress drives its own indicator, and the
        // parent's handling is skipped.
        if (rootActivity != null && rootActivity instanceof LorveraBrowserActivity) {
            ((LorveraBrowserActivity) rootActivity).setCustomProgress(newProgress);
        } else {
            super.onProgressChanged(webView, newProgress);
        }
    }

    @Override
    public void onHideCustomView() {
        // With nothing shown, repeat calls such as closeVideoFullScreen after the page already hid
        // the view do nothing.
        if (customView == null) {
            return;
        }
        customView.setVisibility(View.GONE);
        webView.removeView(customView);
        // Clearing customView here is what lets the next onShowCustomView be accepted.
        customView = null;
        customViewCallback.onCustomViewHidden();

        if (rootActivity != null && rootActivity instanceof LorveraBrowserActivity) {
            ((LorveraBrowserActivity) rootActivity).endHideElementsByCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // A second request is refused and its callback is told at once that it is hidden, so
            // the first view stays.
            customViewCallback.onCustomViewHidden();
            return;
        }

        customView = view;
        this.customViewCallback = customViewCallback;

        // Only FrameLayout views are styled and attached; any other view is stored but never
        // added, and later show requests are refused until hide runs.
        if (customView instanceof FrameLayout) {
            customView.setBackgroundColor(Color.BLACK);
            // Returning true consumes every touch on the video view.
            customView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Built once from the web view height at the first show plus 10 px (an 800 px web view
            // gives 810), and reused on later shows even after a resize.
            if (videoViewLayoutParams == null) {
                videoViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, webView.getHeight() + 10, Gravity.CENTER);
            }

            if (rootActivity != null && rootActivity instanceof LorveraBrowserActivity) {
                ((LorveraBrowserActivity) rootActivity).startHideElementsByCustomView();
            }
            webView.addView(customView, videoViewLayoutParams);
        }
    }

    public void closeVideoFullScreen() {
        onHideCustomView();
    }
}
