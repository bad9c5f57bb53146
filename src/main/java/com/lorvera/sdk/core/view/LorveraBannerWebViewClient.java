/*
 * Web view client for a banner that decides, for each URL the banner page tries to load, whether
 * the SDK handles it or the WebView loads it. The decision uses the action type from
 * LorveraClickHandler. Handled links open a browser, another app or the video player, or pass
 * MRAID and SDK commands to the banner view, and several of them first stop the controller's auto
 * reload. Page completion and load errors go back to the owner through the callback, gated by two
 * flags kept in this class. openUrl and injectJavaScript let the banner view open a link or run
 * script in the same web view.
 */
package com.lorvera.sdk.core.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraClickHandler;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LorveraBannerWebViewClient extends LorveraWebViewClient {

	private LorveraBannerView bannerView;
	
	/**
	 * bannerClicked and loadFailed only ever become true in this class. Once either is set,
	 * onPageFinished stops reporting page completion through the callback.
	 */
	private boolean bannerClicked = false;
	private boolean loadFailed = false;
	private boolean bannerShown = false;
	
	/**
	 * Optional: every use checks for null, and without it the link, click and error events routed
	 * through it are dropped.
	 */
	public LorveraBannerWebViewClientCallback bannerWebViewClientCallback;
	
	public LorveraBannerWebViewClient(Activity rootActivity,
			LorveraConstant.LorveraBannerCampaignType campaignType, LorveraController controller,
			LorveraControllerListener lorveraControllerListener,
			LorveraModal lorveraModal) {
		super(rootActivity, campaignType, controller, lorveraControllerListener,
				lorveraModal);
	}
	
	public void setBannerView(LorveraBannerView bannerView) {
		this.bannerView = bannerView;
	}
	
	public void setBannerShown(boolean bannerShown) {
		this.bannerShown = bannerShown;
	}
	
	public void setCallback(LorveraBannerWebViewClientCallback lorveraWebViewClientCallback) {
		this.bannerWebViewClientCallback = lorveraWebViewClientCallback;
	}
	
	/**
	 * Returning true means the SDK handled the URL and the WebView must not load it. Returning
	 * false lets the WebView load the URL itself.
	 */
	@SuppressWarnings("static-access")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		LorveraLogController.debug("[LorveraBannerWebViewClient] shouldOverrideUrlLoading url : " + url);
		
		// URLs that begin with the ad's own html address, such as that address plus a query
		// string, load in place before any classification.
		if (lorveraModal.html != null && url.startsWith(lorveraModal.html)) {
			return false;
		}
		
		LorveraConstant.LorveraWebRequestActionType webRequestActionType = LorveraClickHandler.getLorveraWebRequestActionType(url);
		
		switch (webRequestActionType) {
		
		// MRAID and SDK command URLs are passed to the banner view and never loaded.
		case LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION" + "] " + url);
			handleMraidUrl(url);
			return true;

		case LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION" + "] " + url);
			handleLorveraUrl(url);
			return true;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK" + "] " + url);
			if (bannerWebViewClientCallback != null) {
				bannerWebViewClientCallback.createLorveraBrowserActivity(url);
			}
			return true;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK" + "] " + url);
			if (bannerWebViewClientCallback != null) {
				bannerWebViewClientCallback.openInternalCallBack(LorveraClickHandler.cropInternalPrefix(url));
			}
			return true;
		
		case LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK" + "] " + url);
			// Links that leave the app first stop the banner's auto reload, through the controller
			// held by the banner view.
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			LorveraClickHandler.openExternalBrowser(url, rootActivity);
			return true;
			
		// A banner action link is reported as a click but still loaded by the WebView. The
		// bannerClicked flag then keeps the resulting page finish from being reported as a fresh
		// load.
		case LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK" + "] " + url);
			if (bannerWebViewClientCallback != null) {
				bannerWebViewClientCallback.webViewDidClick();
			}
			bannerClicked = true;
			return false;
		
		case LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK" + "] " + url);
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			LorveraClickHandler.openGooglePlay(url, rootActivity, lorveraModal);
			return true;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK" + "] " + url);
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			LorveraClickHandler.openSMSRequest(url, rootActivity, lorveraModal);
			return true;
		
		case LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK" + "] " + url);
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			LorveraClickHandler.openDialRequest(url, rootActivity, lorveraModal);
			return true;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK" + "] " + url);
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			// A video link also registers the controller's player broadcast receiver before the
			// player opens.
			lorveraController.createVideoPlayerBroadcastReceiver();
			LorveraClickHandler.openVideoPlayer(url, rootActivity);
			return true;
		
		// YouTube links, error results and unknown types all fall through to the WebView.
		case LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK" + "] " + url);
			return false;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK" + "] " + url);
			bannerView.lorveraController.stopLorveraBannerAutoReload();
			LorveraClickHandler.openEmailRequest(url, rootActivity, lorveraModal);
			return true;
			
		case LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR:
			LorveraLogController.debug("[[LorveraBannerWebViewClient] shouldOverrideUrlLoading: " + "LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR" + "] " + url);
			return false;
			
		default:
			return false;
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		LorveraLogController.debug("[LorveraBannerWebViewClient] onPageFinished(), url = " + url);
		super.onPageFinished(view, url);
		
		// Reapplied after every finished page, so each newly loaded page also leaves the web view
		// non-clickable and non-focusable.
		webView.setClickable(false);
		webView.setFocusable(false);
		
		if (bannerWebViewClientCallback != null && !bannerClicked && !loadFailed) {
			bannerWebViewClientCallback.bannerWebViewDidPageFinished();
		}
		
		// Resizing and server settings run for every finished page, whether or not the callback
		// was told. MRAID handling runs only for MRAID campaigns.
		bannerView.resizeHeight();
		bannerView.applyServerSetting();
		
		if (bannerView.bannerCampaignType == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
			LorveraLogController.debug("[LorveraBannerWebViewClient] handleMRAIDBanner ");
			bannerView.handleMRAIDBanner();
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		// loadFailed is set and the view hidden only when a callback exists; without one, an error
		// changes nothing here.
		if (bannerWebViewClientCallback != null) {
			loadFailed = true;
			bannerWebViewClientCallback.webViewLoadFailed();
			
			bannerView.setVisibility(View.GONE);
		}
	}
	
	private void handleMraidUrl(String url)
	{
		LorveraLogController.debug("[LorveraBannerWebViewClient] parseCommandUrl url :" + url);
		
		// handle MRAID
		bannerView.handleMRAIDBannerEvent(url);
	}
	
	private void handleLorveraUrl(String url)
	{
		LorveraLogController.debug("[LorveraBannerWebViewClient] parseLorveraCommandUrl url :" + url);
		
		// handle Lorvera command
		bannerView.handleLorveraBannerEvent(url);
	}
	
	public void openUrl(String url)
	{
		LorveraLogController.debug("[LorveraBannerWebViewClient] openUrl()");
		
		// Example: "50%off%20now" becomes "50%25off%20now" and then decodes to "50%off now".
		// Without the rewrite, URLDecoder throws IllegalArgumentException on "%of". URLDecoder
		// also turns + into a space.
		try {
			// A % that starts no escape stands for itself.
			url = URLDecoder.decode(url.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
			// The prefixes below are compared case-sensitively on the decoded URL. After an SMS or
			// dial request, the banner closes itself by passing its own handler the same close
			// event an MRAID command URL would send.
			LorveraLogController.debug("[LorveraBannerWebViewClient] openUrl() Url :" + url);
	
			// sms
	        if (url.startsWith("sms"))
	        {
	        	LorveraLogController.debug("[LorveraBannerWebViewClient] openUrl() should open sms request :" + url);
	        	LorveraClickHandler.openSMSRequest(url, rootActivity, lorveraModal);
	        	bannerView.handleMRAIDBannerEvent("mraid://close");
	        }
	        // tel
	        else if (url.startsWith("tel"))
	        {
	        	LorveraLogController.debug("[LorveraBannerWebViewClient] openUrl() should open tel request :" + url);
	        	LorveraClickHandler.openDialRequest(url, rootActivity, lorveraModal);
	        	bannerView.handleMRAIDBannerEvent("mraid://close");
	        }
	        else
	        {
	        	// Anything else goes to the in-app browser and is dropped when no callback is set.
	        	LorveraLogController.debug("[LorveraBannerWebViewClient] openUrl() should open in-app browser request :" + url);
				if (bannerWebViewClientCallback != null) {
					bannerWebViewClientCallback.createLorveraBrowserActivity(url);
				}
	        }
		} catch (UnsupportedEncodingException e) {
			// Only logged; UTF-8 is always supported on Java platforms, so this branch is not
			// expected to run.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the script in the inherited webView field.
	 */
	public void injectJavaScript(String js)
	{
		runJavaScript(webView, js);
    }
	
	@SuppressLint("NewApi")
	private void runJavaScript(WebView webView, String js)
	{
		// Null or empty script is ignored. On KitKat and later, evaluateJavascript runs the script
		// and its returned value is discarded. Older versions load it as a javascript: URL, which
		// returns nothing.
		if (!TextUtils.isEmpty(js))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				LorveraLogController.debug("[LorveraBannerWebViewClient] injectJavaScript js :" + js);
				webView.evaluateJavascript(js, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						onEmptyResult(s);
					}
					
					public void onEmptyResult(String s) {
						
					}
				});
			}
			else
			{
				LorveraLogController.debug("[LorveraBannerWebViewClient] injectJavaScript js :" + js);
				webView.loadUrl("javascript:" + js);
			}
		}
	}
	
	/**
	 * Adds page-finished notification to the base callback. It fires only while neither
	 * bannerClicked nor loadFailed is set.
	 */
	public interface LorveraBannerWebViewClientCallback extends WebViewClientCallback {
		public void bannerWebViewDidPageFinished();
	}

}
