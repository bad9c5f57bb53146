/*
 * Chrome client for banners that shows the view a WebView asks to display full screen inside the
 * banner's own WebView. onShowCustomView attaches that view, onHideCustomView detaches it, and
 * customView marks whether one is showing. When the host is a LorveraActivity, it is told to hide
 * and restore its own elements around that span and receives page-load progress. setLorveraWebView
 * must be called before a FrameLayout view is shown, because the WebView's height sizes it and it
 * is added to that WebView.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorvera.sdk.core.activity.LorveraActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant;

public class LorveraWebChromeClient extends WebChromeClient  {
	protected WebChromeClient.CustomViewCallback customViewCallback;
	protected View customView;
	protected LorveraWebView webView;
	protected LorveraModal lorveraModal;
	protected Activity rootActivity;
	protected LorveraConstant.LorveraBannerCampaignType bannerCampaignType;
    protected FrameLayout.LayoutParams videoViewLayoutParams;
    
    
	public LorveraWebChromeClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType) {
		this.rootActivity = rootActivity;
		this.bannerCampaignType = bannerCampaignType;
	}
	
	public LorveraWebChromeClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraModal lorveraModal) {
		this(rootActivity, bannerCampaignType);
		this.lorveraModal = lorveraModal;
	}
	
	public void setLorveraWebView(LorveraWebView webView) {
		this.webView = webView;
	}
	
	public boolean isInCustomView() {
		return customView != null;
	}

	public void setRootActivity(Activity activity) {
		this.rootActivity = activity;
	}
	
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {   

    	// A second request while one view is showing is refused by reporting the new view as
    	// hidden, and the first one stays.
    	if (this.customView != null) {
    		callback.onCustomViewHidden();
    		return;
    	}

    	this.customView = view;
    	
    	customViewCallback = callback; 

    	// Only FrameLayout views are attached. Other views are still stored in customView, so
    	// isInCustomView becomes true with nothing added.
    	if (customView instanceof FrameLayout) {

    		customView.setBackgroundColor(Color.BLACK);
    		// Returning true consumes every touch on the player view.
    		customView.setOnTouchListener(new View.OnTouchListener() {

    			public boolean onTouch(View v, MotionEvent event) {
    				return true;
    			}
    		});

    		if ( videoViewLayoutParams == null ) {

    			// Built once and then reused: full width, WebView height plus 2 pixels, centred.
    			// For example, a 250 px WebView gives a 252 px player.
    			videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webView.getHeight()+2, Gravity.CENTER);
    		}

    		if(this.rootActivity != null && (this.rootActivity instanceof LorveraActivity)) {	
    			((LorveraActivity)this.rootActivity).startHideElementsByCustomView();
    		}
    		this.webView.addView(customView, videoViewLayoutParams);
    	}
    }

    public void onHideCustomView() {  

    	if (this.customView == null) {  
    		return;  
    	}   

    	if(this.rootActivity != null && (this.rootActivity instanceof LorveraActivity)) {	
    		((LorveraActivity)this.rootActivity).endHideElementsByCustomView();
    	}

    	// The view is hidden, detached and cleared before the callback fires, so isInCustomView
    	// already reads false when the WebView reacts.
    	customView.setVisibility(View.GONE);
    	webView.removeView(customView);
    	customView = null;

    	// Hide the custom view.  
    	customViewCallback.onCustomViewHidden();  


    }   

    private ProgressBar videoLoadingProgressBar;  //loading progress for buffering
    @Override
    public View getVideoLoadingProgressView() {    

    	// Created lazily once and reused afterwards; while no activity is set, null is returned.
    	if ( videoLoadingProgressBar == null && this.rootActivity != null ) {

    		videoLoadingProgressBar = new ProgressBar(this.rootActivity);
            videoLoadingProgressBar.setIndeterminate(true);
            videoLoadingProgressBar.setVisibility(View.VISIBLE);

    	}

        return videoLoadingProgressBar;

    }

    @Override
    public void onProgressChanged (WebView view, int progress) {


    	// progress is the WebView's 0 to 100 load value, forwarded unchanged.
    	if (this.rootActivity != null && (this.rootActivity instanceof LorveraActivity) ) {	
    		((LorveraActivity)this.rootActivity).setCustomProgress(progress);
    	}
    }
}
