/*
 * Routes each navigation a popup ad page attempts. URLs beginning with the modal's html string
 * load in place. MRAID and Lorvera command URLs wait until rootActivity is a LorveraPopupActivity,
 * and other links go to click helpers, the browser callback or the video player. rootActivity is
 * shared state: setPopupActivity replaces it, the command runnables poll it, and several link
 * types finish it. The popup activity also drives hiding through readyToHidePopup and
 * didHidePopup, URL opening through openUrl, and script injection through injectJavaScript.
 */
package com.lorvera.sdk.core.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraClickHandler;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LorveraPopupWebViewClient extends LorveraWebViewClient {

	/**
	 * Read by openNewWebViewIntent: once the base class has handled a URL, a match against any
	 * entry finishes the popup activity.
	 */
	private String[] internalUrlPrefixes = LorveraConstant.internalURLprefixList;
	public LorveraController getLorveraController(){
		return this.lorveraController;
	}
	
	public LorveraPopupWebViewClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType campaignType, LorveraController lorveraController, LorveraControllerListener lorveraControllerListener, LorveraModal lorveraModal) {
		
		super(rootActivity,campaignType,lorveraController,lorveraControllerListener, lorveraModal);
	}
	
	/**
	 * Once this makes rootActivity a LorveraPopupActivity, the pending MRAID and Lorvera command
	 * runnables stop retrying and dispatch.
	 */
	public void setPopupActivity(Activity activity) {
		this.rootActivity = activity;
	}

	public interface LorveraPopupWebViewClientCallback extends LorveraWebViewClient.WebViewClientCallback {
		
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view,final String url) {

        // Returning false lets the WebView load the URL itself. A null html skips this check, so
        // every URL is then classified below.
        if ( this.lorveraModal.html != null && url.startsWith(this.lorveraModal.html )) {
            return false;
        }

		// Each case returns true when the URL is handled here and false when the WebView should
		// load it.
		LorveraConstant.LorveraWebRequestActionType actionType = LorveraClickHandler.getLorveraWebRequestActionType(url);
		switch (actionType) {
		case LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION:

			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION] " + url);


			// The Handler is bound to the calling thread's Looper. The first attempt runs after
			// 1000 ms, then it retries every 1000 ms until setPopupActivity makes rootActivity a
			// LorveraPopupActivity. There is no retry limit.
			final Handler mraidHandler = new Handler();


			mraidHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (rootActivity instanceof LorveraPopupActivity) {
						handleMraidCommand(url);
					} else {

						//if not initial finish, make more delay
						mraidHandler.postDelayed(this, 1000);
					}
				}
			}, 1000);

			return true;

		case LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION:


			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION] " + url);


			// Same polling as the MRAID case, but it dispatches to handleLorveraCommand.
			final Handler handler = new Handler();


			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (rootActivity instanceof LorveraPopupActivity) {
						handleLorveraCommand(url);
					} else {

						//if not initial finish, make more delay
						handler.postDelayed(this, 1000);
					}
				}
			}, 1000);

			return true;


		case LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK]" + url);
			// The browser opens first and the popup finishes after it. With no callback the link
			// is still consumed and the popup stays open.
			if (this.webViewClientCallback!=null) {
				this.webViewClientCallback.createLorveraBrowserActivity(url);
				if(this.rootActivity!=null){
					this.rootActivity.finish();
				}
			} 

			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK]" + url);
			if (this.webViewClientCallback!=null) {
				// The callback gets the URL with its internal prefix removed, and
				// defaultPositiveText then closes the popup.
				String urlCropped = LorveraClickHandler.cropInternalPrefix(url);
				this.webViewClientCallback.openInternalCallBack(urlCropped);
				defaultPositiveText();
			}
			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK]" + url);
			LorveraClickHandler.openExternalBrowser(url,this.rootActivity);
			return true;

		case LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK:
			
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK]" + url);

			// The click is reported, but false is returned, so the WebView still loads the banner
			// action URL.
			if (webViewClientCallback != null) {
				webViewClientCallback.webViewDidClick();
			}

			return false;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK]" + url);
			LorveraClickHandler.openGooglePlay(url, rootActivity,lorveraModal);
			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK]" + url);
			LorveraClickHandler.openSMSRequest(url, this.rootActivity,lorveraModal);
			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK]" + url);
			LorveraClickHandler.openDialRequest(url, this.rootActivity,lorveraModal);
			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK]" + url);
			this.lorveraController.createVideoPlayerBroadcastReceiver();
			LorveraClickHandler.openVideoPlayer(url,this.rootActivity);
			return true;
		// YouTube and error URLs, like any unmatched type, are left to the WebView.
		case LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK]" + url);
			return false;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK]" + url);
			LorveraClickHandler.openEmailRequest(url,this.rootActivity,lorveraModal);
			return true;
		case LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR:
			LorveraLogController.debug("[[LorveraPopupWebViewClient] shouldOverrideUrlLoading: LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR]" + url);
			return false;
		default:
			return false;
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {

		LorveraLogController.debug("[LorveraPopupWebViewClient] onPageFinished(), url = " + url, this);
		super.onPageFinished(view, url);

	}
	
	public LorveraControllerListener getLorveraBannerControllerListener() {
		return this.lorveraControllerListener;
	}
	
	/**
	 * The listener hears willHideBanner before the controller is told the popup may hide. Each
	 * step is skipped when its target is null.
	 */
	public void readyToHidePopup() {
		if (lorveraControllerListener!=null) {
			lorveraControllerListener.willHideBanner(this.lorveraController);	
		}
		if (lorveraController!=null) {
		    this.lorveraController.popupIsReadyToHide();
		}
	}
	
	/**
	 * Tells the controller the popup closed, then runs the base didHide. Unlike readyToHidePopup,
	 * this needs lorveraController to be non-null.
	 */
	public void didHidePopup() {
		this.lorveraController.popupWasClosed();
		this.didHide();
	}

	
	/**
	 * Closes the popup after an internal link has been passed on, and does nothing when no
	 * activity is set.
	 */
	private void defaultPositiveText() {
   	 if ( this.rootActivity != null ) {
   		     this.rootActivity.finish();
   	     }
    }
	
	@Override
	protected void openNewWebViewIntent(String url) {
		super.openNewWebViewIntent(url);
		// Stops at the first matching prefix, so finish runs at most once per URL.
		for (int i=0; i< internalUrlPrefixes.length; i++) {
			if (url.startsWith(internalUrlPrefixes[i])) {
				this.rootActivity.finish();
				break;
			}
		}
	}
	
	
	/**
	 * Both command handlers cast rootActivity, so they are called only from the polling runnables
	 * after the instanceof check passes.
	 */
	private void handleMraidCommand(String s) {
		LorveraLogController.debug("[LorveraPopupWebViewClient] parseCommandUrl url :" + s);
		((LorveraPopupActivity)this.rootActivity).handleMRAIDBannerEvent(s);
	}

	private void handleLorveraCommand(String s) {
		LorveraLogController.debug("[LorveraPopupWebViewClient] parseLorveraCommandUrl url :" + s);
		((LorveraPopupActivity)this.rootActivity).handleLorveraBannerEvent(s);
	}

	public void openUrl(String url) {
		LorveraLogController.debug("[LorveraPopupWebViewClient] openUrl()");
		String decodedUrl;
		try {
			// A % that starts no escape stands for itself.
			decodedUrl = URLDecoder.decode(url.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
			LorveraLogController.debug("[LorveraPopupWebViewClient] openUrl() Url :" + decodedUrl);
			// These are plain prefix tests, so "smsto:" also takes the sms branch, and
			// "tel%3A123", decoded to "tel:123", takes the tel branch.
			if(decodedUrl.startsWith("sms")){
				LorveraLogController.debug("[LorveraPopupWebViewClient] openUrl() should open sms request :" + decodedUrl);
				LorveraClickHandler.openSMSRequest(decodedUrl, this.rootActivity,lorveraModal);
				((LorveraPopupActivity)this.rootActivity).handleMRAIDBannerEvent("mraid://close");
			}

			else if(decodedUrl.startsWith("tel")){
				LorveraLogController.debug("[LorveraPopupWebViewClient] openUrl() should open tel request :" + decodedUrl);
				LorveraClickHandler.openDialRequest(decodedUrl, this.rootActivity,lorveraModal);
				((LorveraPopupActivity)this.rootActivity).handleMRAIDBannerEvent("mraid://close");
			}

			else {
				LorveraLogController.debug("[LorveraPopupWebViewClient] openUrl() should open in-app browser request :" + decodedUrl);
				if(this.webViewClientCallback!=null){
					this.webViewClientCallback.createLorveraBrowserActivity(decodedUrl);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to run.
			e.printStackTrace();
		}

	}
	

	
	/**
	 * Runs the script in the WebView stored in the inherited webView field. Null or empty scripts
	 * are ignored.
	 */
	public void injectJavaScript(String js) {
		 
		 this.evaluateJavaScript(webView, js);

	}
	
	@SuppressLint("NewApi") private void evaluateJavaScript(WebView webView, String js) {
		if (TextUtils.isEmpty(js) == false) {
			// evaluateJavascript exists from KitKat (API 19) onward. Older versions run the script
			// by loading a javascript: URL instead.
			if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.KITKAT) {
				LorveraLogController.debug("[LorveraBannerWebViewClient] injectJavaScript js :" + js);					

				 // The script's return value reaches this callback and is discarded.
				 webView.evaluateJavascript(js,new ValueCallback<String>() {
			            @Override
			            public void onReceiveValue(String s) {
			            }
			        }
			    );
			 
			}
			else {
				LorveraLogController.debug("[LorveraBannerWebViewClient] injectJavaScript js :" + js);
			        webView.loadUrl("javascript:" + js);
			}
		}
	}
}
