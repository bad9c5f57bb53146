/*
 * Decides what happens when an ad web view fails to load, meets a bad certificate, or hands over a
 * clicked URL that should leave the page. The constructors and setters store the host activity,
 * controller, listener, callback and dialog texts. isLoadInNewIntent uses the URL lists from
 * LorveraConstant to decide whether a URL leaves the web view. openNewWebViewIntent then routes
 * it: handle prefixes get a confirm dialog before an ACTION_VIEW intent, internal prefixes go to
 * the controller listener, and the rest go to the video player or an external intent. Dialog texts
 * come from three sources in order: the modal, then setPromptMessage, then manifest meta-data,
 * with built-in defaults last.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.video.activity.LorveraVideoPlayerActivity;

public class LorveraWebViewClient extends WebViewClient
{
	/**
	 * Callback the host supplies through setCallback. Within this class only webViewLoadFailed is
	 * called, from onReceivedError, and only when a callback has been set.
	 */
	interface WebViewClientCallback
	{
		public void webViewDidClick();
		public void openInternalCallBack(final String url);
		public void webViewLoadFailed();
		public void createLorveraBrowserActivity(final String url);
	}

	protected String adCode;
	protected Activity rootActivity;
	protected LorveraWebView webView;
	protected LorveraConstant.LorveraBannerCampaignType campaignType;
	protected WebViewClientCallback webViewClientCallback;
	protected LorveraControllerListener lorveraControllerListener;
	protected LorveraController lorveraController;
	protected LorveraModal lorveraModal;

	/**
	 * The five URL lists are read from LorveraConstant when the object is created. They drive both
	 * isLoadInNewIntent and the routing in openNewWebViewIntent.
	 */
	private String[] directLoadUrls = LorveraConstant.directLoadList;
	private String[] newIntentLoadUrls = LorveraConstant.newIntentLoadList;
	private String[] externalPrefixes = LorveraConstant.externalURLprefixList;
	private String[] internalPrefixes = LorveraConstant.internalURLprefixList;
	private String[] externalSuffixes = LorveraConstant.externalURLSuffixList;

	/**
	 * Second-tier dialog texts, set through setPromptMessage. They are used only when the modal
	 * gives no non-blank content.
	 */
	private String googlePlayMessage;
	private String dialMessage;
	private String smsMessage;
	private String cancelButtonMessage;
	private String confirmButtonMessage;

	/**
	 * First-tier dialog texts, copied from the modal in the five-argument constructor. A non-blank
	 * alertContent here wins over every other source.
	 */
	private String alertContent;
	private String positiveButtonText;
	private String negativeButtonText;

	public LorveraWebViewClient()
	{
		super();
	}

	public LorveraWebViewClient(final Activity activity, final LorveraConstant.LorveraBannerCampaignType campaignType)
	{
		super();
		this.rootActivity = activity;
		this.campaignType = campaignType;
	}

	/**
	 * A null modal leaves the first-tier texts null, so the dialog text falls back to the prompts,
	 * meta-data or defaults.
	 */
	public LorveraWebViewClient(
		final Activity activity,
		final LorveraConstant.LorveraBannerCampaignType campaignType,
		final LorveraController lorveraController,
		final LorveraControllerListener lorveraControllerListener,
		final LorveraModal lorveraModal)
	{
		super();
		this.rootActivity = activity;
		this.campaignType = campaignType;
		this.lorveraControllerListener = lorveraControllerListener;
		this.lorveraModal = lorveraModal;
		this.lorveraController = lorveraController;

		if (lorveraModal != null) {
			this.alertContent = lorveraModal.content;
			this.negativeButtonText = lorveraModal.cancel;
			this.positiveButtonText = lorveraModal.confirm;
		}
	}

	public void setAdCode(final String code) {
		adCode = code;
	}

	public void setWebView(final LorveraWebView webView) {
		this.webView = webView;
	}

	public void setCallback(final WebViewClientCallback lorveraWebViewClientCallback) {
		webViewClientCallback = lorveraWebViewClientCallback;
	}

	public void setLorveraController(final LorveraController controller) {
		lorveraController = controller;
	}

	public LorveraConstant.LorveraBannerCampaignType getCampaignType() {
		return campaignType;
	}

	/**
	 * The dial, SMS and Google Play messages must all be non-null for these prompts to be used.
	 * Blank or null button labels given here fall back to "Confirm" and "Cancel".
	 */
	public void setPromptMessage(final String googlePlayMsg, final String dialMsg, final String smsMsg, final String cancelBtnMsg, final String confirmBtnMsg) {
		this.googlePlayMessage = googlePlayMsg;
		this.dialMessage = dialMsg;
		this.smsMessage = smsMsg;
		this.cancelButtonMessage = cancelBtnMsg;
		this.confirmButtonMessage = confirmBtnMsg;
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/**
	 * Logs the error and shows a dialog whose text depends on the primary error. The handler is
	 * never told to proceed, so the page never loads over the failing certificate; it stays
	 * pending until a button is tapped.
	 */
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);

		String message = "Certificate error.";

		LorveraLogController.error("[LorveraWebViewClient] onReceivedSslError\n error.toString(): " + error.toString());

		// The certificate can be null, so its details are logged only when it is present.
		if(error.getCertificate() != null)
		{
			LorveraLogController.error("[LorveraWebViewClient] onReceivedSslError \n getCertificate().toString(): " + error.getCertificate().toString() +
									  "\n getCertificate().getValidNotAfterDate(): " + error.getCertificate().getValidNotAfterDate().toString() +
									  "\n getCertificate().getValidNotBeforeDate(): " + error.getCertificate().getValidNotBeforeDate().toString());
		}

		// Errors other than these four keep the generic "Certificate error." text. For example,
		// SSL_EXPIRED yields "Certificate has expired. The page is not loaded."
		switch (error.getPrimaryError())
		{
			case SslError.SSL_UNTRUSTED:
				message = "Certificate is untrusted.";
				break;
			case SslError.SSL_EXPIRED:
				message = "Certificate has expired.";
				break;
			case SslError.SSL_IDMISMATCH:
				message = "Certificate ID is mismatched.";
				break;
			case SslError.SSL_NOTYETVALID:
				message = "Certificate is not yet valid.";
				break;
		}

		// The page is not loaded: both buttons cancel, since the certificate can't be trusted.
		message += " The page is not loaded.";

		builder.setTitle("SSL Certificate Error");
		builder.setMessage(message);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				handler.cancel();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				handler.cancel();
			}
		});


		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
	{
		// Super runs first, then the host is told the load failed. With no callback set, the
		// failure only reaches the base class.
		super.onReceivedError(view, errorCode, description, failingUrl);

		if (webViewClientCallback != null)
		{
			webViewClientCallback.webViewLoadFailed();
		}
	}

	/**
	 * Everything sits in one try block, so any exception, such as a failed package lookup or a
	 * null activity, is logged and the click is dropped. A null url does nothing at all.
	 */
	protected void openNewWebViewIntent(final String url) {

		LorveraLogController.debug("[LorveraWebViewClient] newWebViewIntent( " +
								  "url = [" + url + "], " +
								  "context = [" + rootActivity + "]");

		// open url in an external web browser
		try {
			String targetUrl = null;

			// Manifest meta-data supplies the third-tier dialog texts. metaData may be null when
			// the app declares none, and the later branches check for that.
			final ApplicationInfo ai = rootActivity.getPackageManager().getApplicationInfo(rootActivity.getPackageName(), PackageManager.GET_META_DATA);
			final Bundle metaData = ai.metaData;

			if(url != null)
			{
				String alertMsgKey = null;
				boolean isHandle = false;
				int position = 0;
				targetUrl = url;

				// Takes the first handle in androidHandleList that the trimmed URL starts with.
				// Its index picks the message key, the prompt and the default text, so the list
				// order must match positions 0, 1 and 2 below.
				for (int i = 0; i < LorveraConstant.androidHandleList.length; i++)
				{
					final String androidHandle = LorveraConstant.androidHandleList[i];

					if(url.trim().startsWith(androidHandle))
					{
						isHandle = true;
						position = i;
						break;
					}
				}

				if(isHandle)
				{

					switch (position) {
						case 0:
						{
							alertMsgKey = "lorvera_alert_tel_message";
							targetUrl = targetUrl.replace("//", "");
							break;
						}
						case 1:
						{
							alertMsgKey = "lorvera_alert_sms_message";
							targetUrl = targetUrl.replace("//", "");
							break;
						}
						case 2:
						{
							alertMsgKey = "lorvera_alert_market_message";
							// Position 2 keeps the URL unchanged. Any position past 2 leaves
							// alertMsgKey null and gets the Dial Box fallback text.
							break;
						}
					}

					String alertContent = null;
					String positiveButton = null;
					String negativeButton = null;

					// 1, check customize alert content; a blank one falls through to 2 and 3
					if (this.alertContent != null && this.alertContent.trim().length() > 0)
					{
						// check positive and negative button label
						alertContent = this.alertContent;

						// Button labels fall back in order: the modal label, then manifest
						// meta-data, then the built-in default. Blank strings count as unset.
						if (this.positiveButtonText != null && this.positiveButtonText.trim().length() > 0 )
						{
							positiveButton = this.positiveButtonText;
						}
						else
						{
							positiveButton = metaData != null ? metaData.getString("lorvera_alert_positive_button_text") : null;

							// if positive button label from xml also not set, use default
							if (positiveButton == null || positiveButton.trim().length() == 0)
							{
								positiveButton = defaultPositiveText();
							}
						}

						if (this.negativeButtonText != null && this.negativeButtonText.trim().length() > 0 )
						{
							negativeButton = this.negativeButtonText;
						}
						else
						{
							negativeButton = metaData != null ? metaData.getString("lorvera_alert_negative_button_text") : null;

							// if negative button label from xml also not set, use default
							if (negativeButton == null || negativeButton.trim().length() == 0)
							{
								negativeButton = defaultNegativeText();
							}
						}

					}
					// 2, check customize prompt message
					else if ((this.dialMessage != null )
							&&(this.googlePlayMessage != null) && (this.smsMessage != null))
					{
						// All three prompt strings are non-null here, so promptMessageFor never
						// returns null. A blank prompt is shown as it is.
						alertContent = promptMessageFor(position);

						positiveButton = this.confirmButtonMessage;
						if (positiveButton == null || positiveButton.trim().length() == 0)
						{
							positiveButton = defaultPositiveText();
						}

						negativeButton = this.cancelButtonMessage;
						if (negativeButton == null || negativeButton.trim().length() == 0)
						{
							negativeButton = defaultNegativeText();
						}

					}
					else
					{
						// 3, check content from xml
						if (alertMsgKey != null && metaData != null)
						{
							// Meta-data is read only when a message key was chosen and the
							// manifest has meta-data. Otherwise every value stays null and gets
							// its default below.
							alertContent = metaData.getString(alertMsgKey);
							positiveButton = metaData.getString("lorvera_alert_positive_button_text");
							negativeButton = metaData.getString("lorvera_alert_negative_button_text");
						}

						// if alert content from xml also not set, use default
						if (alertContent != null)
						{
							if (alertContent.trim().length() == 0 )
							{
								alertContent = alertMessageFor(position);
							}
						}
						else
						{
							alertContent = alertMessageFor(position);
						}

						// if positive button label from xml also not set, use default
						if (positiveButton != null)
						{
							if (positiveButton.trim().length() == 0)
							{
								positiveButton = defaultPositiveText();
							}
						}
						else
						{
							positiveButton = defaultPositiveText();
						}


						// if negative button label from xml also not set, use default
						if (negativeButton != null)
						{
							if (negativeButton.trim().length() == 0 )
							{
								negativeButton = defaultNegativeText();
							}
						}
						else
						{
							negativeButton = defaultNegativeText();
						}
					}


					if ( alertContent != null )
					{
						try
						{
							final AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
							builder.setMessage(alertContent);
							// The listener needs an effectively final copy, since targetUrl is
							// reassigned above.
							final String finalTargetUrl = targetUrl;
							// Only the positive button acts: it opens the rewritten URL with
							// ACTION_VIEW. A missing handler app is logged rather than thrown.
							builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialogInterface, final int i)
								{
									try
									{
										final Uri uri = Uri.parse(finalTargetUrl);
										final Intent gotoAppIntent = new Intent(Intent.ACTION_VIEW, uri);
										rootActivity.startActivity(gotoAppIntent);
									}
									catch (final ActivityNotFoundException e)
									{
										LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
									}

								}
							});

							// The empty listener lets this button simply dismiss the dialog
							// without opening anything.
							builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(final DialogInterface dialogInterface, final int i)
								{

								}
							});

							final AlertDialog dialog = builder.create();
							dialog.show();
						}
						catch (final Exception e)
						{
							LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
						}

					}
					else
					{
						// no alert content, open directly
						try
						{
							final Uri uri = Uri.parse(targetUrl);
							final Intent gotoAppIntent = new Intent(Intent.ACTION_VIEW, uri);
							rootActivity.startActivity(gotoAppIntent);
						}
						catch (final ActivityNotFoundException e)
						{
							LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
						}
					}
				}
				else
				{
					// 3, check url
					isHandle = false;
					// The first matching internal prefix ends the search. The URL counts as
					// handled even when no listener is set, so it is then neither played nor
					// opened externally.
					for (int i = 0; i < internalPrefixes.length; i++)
					{
						final String urlPrefix = internalPrefixes[i];

						if (url.startsWith(urlPrefix))
						{
							isHandle = true;

							// handle internal action
							if (lorveraControllerListener != null)
							{
								// replace strips every occurrence of the prefix, not only the
								// leading one. For example, prefix "a:" on "a:b:a:c" gives "b:c".
								final String internalUrl = url.replace(urlPrefix, "");
								if (rootActivity instanceof Activity)
								{
									// The listener callback is posted to the UI thread, so it may
									// run after this method has returned.
									rootActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											LorveraLogController.debug("[LorveraWebViewClient] newWebViewIntent --> openInAppCallback( " +
																	  "internalUrl = [" + internalUrl + "]");
											lorveraControllerListener.openInAppCallback(lorveraController, internalUrl);
										}
									});
								}
							}
							break;
						}
					}

					if (!isHandle)
					{
						int suffixSize = 0;
						// Counts matching external suffixes. Any match skips the video check, so
						// such URLs always take the external intent path.
						for (int i = 0; i < externalSuffixes.length; i++)
						{
							if (url.endsWith(externalSuffixes[i]))
							{
								suffixSize = suffixSize + 1;
							}
						}

						int loadSize = 0;
						if (suffixSize == 0)
						{
							// check load internal player before target url
							for (int i = 0; i < newIntentLoadUrls.length; i++)
							{
								// A URL ending in a new-intent entry opens the built-in video
								// player, with the URL under "videoURL". Only the first match is
								// used.
								if (url.endsWith(newIntentLoadUrls[i]))
								{
									loadSize = loadSize + 1;

									Intent intent = new Intent(
											rootActivity,
											LorveraVideoPlayerActivity.class);
									intent.putExtra("videoURL", url);

									rootActivity.startActivity(intent);

									// For the popup variant, the hosting activity is closed after
									// the player starts.
									if (this instanceof LorveraPopupWebViewClient)
									{
										// finish popup webview
										rootActivity.finish();
									}

									break;
								}
							}
						}

						if (loadSize == 0)
						{
							// external link
							for (int i = 0; i < externalPrefixes.length; i++)
							{
								// Strips the first matching external prefix, then the first
								// matching suffix, so a URL made of prefix, address and suffix
								// leaves only the address. The suffix is tested against the
								// original url but removed from the already stripped targetUrl.
								final String externalPrefix = externalPrefixes[i];
								if (url.startsWith(externalPrefix))
								{
									targetUrl = url.replace(externalPrefix, "");

									LorveraLogController.debug("[LorveraWebViewClient] match external perfix, " +
															  "resultUrl = [" + targetUrl + "]");
									break;
								}
							}

							for (int i = 0; i < externalSuffixes.length; i++)
							{
								final String externalPostfix = externalSuffixes[i];
								if (url.endsWith(externalPostfix))
								{
									targetUrl = targetUrl.replace(externalPostfix, "");

									LorveraLogController.debug("[LorveraWebViewClient] match external postfix, " +
															  "resultUrl = [" + targetUrl + "]");
									break;
								}
							}
							// With no prefix or suffix match, targetUrl is still the original URL
							// and is handed to the system unchanged. A missing handler throws, and
							// the outer catch logs it.
							Uri uri = Uri.parse(targetUrl);
							Intent gotoAppIntent = new Intent(Intent.ACTION_VIEW, uri);
							rootActivity.startActivity(gotoAppIntent);
						}
					}
				}
			}
		}
		catch (Exception e) {
			LorveraLogController.error("[LorveraWebViewClient] newWebViewIntent()", e);
		}
	}

	/**
	 * External prefixes and suffixes, internal prefixes and new-intent suffixes all return true
	 * before the direct-load list is checked, so a URL that also matches a direct-load prefix
	 * still leaves the web view. Only a direct-load match with none of the others returns false,
	 * and an unmatched URL returns true.
	 */
	protected boolean isLoadInNewIntent(final String url)
	{
		for (int i = 0; i < externalPrefixes.length; i++)
		{
			final String urlPrefix = externalPrefixes[i];

			if (url.startsWith(urlPrefix))
			{
				return true;
			}
		}

		for (int i = 0; i < externalSuffixes.length; i++)
		{
			final String urlSuffix = externalSuffixes[i];

			if (url.endsWith(urlSuffix))
			{
				return true;
			}
		}

		for (int i = 0; i < internalPrefixes.length; i++)
		{
			final String urlPrefix = internalPrefixes[i];

			if (url.startsWith(urlPrefix))
			{
				return true;
			}
		}

		for (int i = 0; i < newIntentLoadUrls.length; i++)
		{
			final String videoUrl = newIntentLoadUrls[i];
			if (url.endsWith(videoUrl))
			{
				return true;
			}
		}

		for (int i = 0; i < directLoadUrls.length; i++)
		{
			String directLoadUrl = directLoadUrls[i];
			if (url.startsWith(directLoadUrl))
			{
				return false;
			}
		}

		return true;
	}

	protected boolean isLorveraApi(final String url) {
		return url.indexOf("/hmapi/api/") > 0;
	}

	/**
	 * Built-in texts for handle positions 0, 1 and 2, used when the modal, the prompts and the
	 * meta-data give no non-blank content. Any other position gets the Dial Box text.
	 */
	private String alertMessageFor(int position) {
		switch (position) {
			case 0:
			{
				return "Confirm to open Dial Box?";
			}
			case 1:
			{
				return "Confirm to open SMS Box?";
			}
			case 2:
			{
				return "Confirm to open Play Store?";
			}
		}
		return "Confirm to open Dial Box?.";
	}

	/**
	 * Maps positions the same way to the setPromptMessage strings, with the dial message as the
	 * fallback.
	 */
	private String promptMessageFor(int position) {
		switch (position)
		{
			case 0:
				return this.dialMessage;
			case 1:
				return this.smsMessage;
			case 2:
				return this.googlePlayMessage;
		}
		return this.dialMessage;
	}

	private String defaultPositiveText() {
		return "Confirm";
	}

	private String defaultNegativeText() {
		return "Cancel";
	}

	/**
	 * Acts only when a listener is set. It clears the controller's popup flag first, so the
	 * listener already sees it false when didHideBanner runs.
	 */
	protected void didHide() {
		if(lorveraControllerListener != null) {
			lorveraController.setPopupNeedToShown(false);
			lorveraControllerListener.didHideBanner(lorveraController);
		}
	}

}
