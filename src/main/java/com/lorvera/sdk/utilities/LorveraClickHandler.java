package com.lorvera.sdk.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.video.activity.LorveraVideoPlayerActivity;

/**
 * Static helpers that classify a URL clicked inside an ad and open it with the matching Android
 * intent. The prefix and suffix lists are read from LorveraConstant once, when the class loads.
 */
public class LorveraClickHandler {

	/*
	 * URL handler
	 */
	private static String[] directLoadPrefixes = LorveraConstant.directLoadList;
	private static String[] newIntentSuffixes = LorveraConstant.newIntentLoadList;
	private static String[] externalPrefixes = LorveraConstant.externalURLprefixList;
	private static String[] internalPrefixes = LorveraConstant.internalURLprefixList;
	private static String[] externalSuffixes = LorveraConstant.externalURLSuffixList;

	// Open
	/**
	 * get the Action Type of the URL
	 * @param url (String): the url string to be checked
	 * @return the Action Type of the URL 
	 */
	public static LorveraConstant.LorveraWebRequestActionType getLorveraWebRequestActionType(String url) {
		// no action
		LorveraConstant.LorveraWebRequestActionType urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR;

		// for mraid bridge
		// Regular format: 			mraid:
		if (isMraidLink(url)) {
			// The checks run top to bottom and the first match wins, so order decides the type.
			// For example, an http URL containing "/hmapi/api/" becomes a banner API link before
			// the direct-load prefixes are ever tried.
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION;
		}

		// for lorvera bridge
		// Regular format: 			lorvera:
		else if (isLorveraLink(url)) {
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION;
		}

		// for Banner API link
		// Regular format: 			[...]/hmapi/api/[...]
		else if (isLorveraApi(url)) {
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK;
		}

		// for internal and external links, matched by the configured prefixes / suffixes
		else if (isInternalLink(url)) {
			// Internal prefixes are tried before external ones, so a URL matching both lists is
			// treated as internal.
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK;
		} else if (isExternalLink(url)) {
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK;
		}

		// for play video on other activity
		else if (isNewIntentLink(url)) {
			// Tried after the internal and external lists, so a video URL that also ends with an
			// external suffix is classified as external.
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK;
		}

		// for opening tel: sms: market:
		// Regular format: 			[link]:[other infomations]
		else if (isTelLink(url)) {
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK;
		} else if (isSmsLink(url)) {
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK;
		} else if (isMarketLink(url)) {
			// launch the google play
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK;
		}

		// Loading normal webpage as HTML content
		else if (isNormalHttpLink(url)) {
			// Direct-load prefixes are only tried after every scheme check above has failed.
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK;
		} else if (isEmailLink(url)) {
			// Only the literal "email:" prefix counts here; a "mailto:" URL does not match.
			urlActionType = LorveraConstant.LorveraWebRequestActionType.LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK;
		}

		// Stays ERROR when nothing matched.
		return urlActionType;
	}
	
	private static String stripProtocol(String url) {
		if (url.startsWith("http://")) {
			url = url.substring("http://".length());
		} else if (url.startsWith("https://")) {
			url = url.substring("https://".length());
		}
		
		return url;
	}
	

	public static boolean isLorveraApi(String url) {
		return url.indexOf("/hmapi/api/") > 0;
	}

	private static boolean isInternalLink(String url) {
		// check if it is a lorvera internal url
		for (int i = 0; i < (internalPrefixes.length); i++) {
			// startsWith is case-sensitive. The first matching prefix ends the search.
			if (url.startsWith(internalPrefixes[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExternalLink(String url) {
		// check if it is a external url 
		for (int i = 0; i < (externalPrefixes.length); i++) {
			if (url.startsWith(externalPrefixes[i])) {
				return true;
			}
		}
		// check if it is a external extension 
		for (int i = 0; i < (externalSuffixes.length); i++) {
			// The suffix is compared against the whole URL, query string and fragment included,
			// unlike isNewIntentLink.
			if (url.endsWith(externalSuffixes[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNewIntentLink(String url) {
		// remove the query string
		String clean_url = url.split("\\?")[0];

		// remove the hash tag
		String[] hash_url = clean_url.split("#");

		// hash_url[0] is the part before any "#". For example, "clip.mp4?x=1#t" becomes "clip.mp4"
		// before the suffixes are compared.
		for (int i = 0; i < (newIntentSuffixes.length);i++) {
			String urlSuffix = newIntentSuffixes[i];
			if (hash_url[0].endsWith(urlSuffix)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTelLink(String url) {
		return  url.startsWith("tel:");
	}

	private static boolean isSmsLink(String url) {
		return  url.startsWith("sms:");
	}

	private static boolean isMarketLink(String url) {
		return  url.startsWith("market:");
	}

	private static boolean isEmailLink(String url) {
		return  url.startsWith("email:");
	}

	private static boolean isNormalHttpLink(String url) {
		// check if it is a direct load url 
		for (int i = 0; i < (directLoadPrefixes.length); i++) {
			if (url.startsWith(directLoadPrefixes[i])) {
				return true;
			}
		}

		return false;
	}

	private static boolean isMraidLink(String url) {
		return  url.startsWith("mraid:");
	}

	private static boolean isLorveraLink(String url) {
		return  url.startsWith("lorvera:");
	}

	/**
	 * Removes the configured external marker and opens the rest with ACTION_VIEW. A null url is
	 * logged and ignored. startActivity is not wrapped here, so a missing handler throws to the
	 * caller.
	 */
	public static void openExternalBrowser(String url, Activity mRootActivity) {
		if (url == null) {
			LorveraLogController.error("LorveraClickHandler openExternalBrowser  url == null");
			return;
		}
		// strip the matching external suffix / prefix from the URL
		String resultUrl = url;

		for (String suffix : externalSuffixes) {
			if (url.endsWith(suffix)) {
				resultUrl = url.replace(suffix, "");
				LorveraLogController.debug("[LorveraWebViewClient] match external postfix, resultUrl = [" + resultUrl + "]");
				break;
			}
		}
		// Tests the original url, not the suffix-stripped result. When both a suffix and a prefix
		// match, the prefix result replaces the suffix result.
		for (String prefix : externalPrefixes) {
			if (url.startsWith(prefix)) {
				resultUrl = url.replace(prefix, "");
				LorveraLogController.debug("[LorveraWebViewClient] match external postfix, resultUrl = [" + resultUrl + "]");
				break;
			}
		}

		//Then we open the link in external browser
		Uri uri = Uri.parse(resultUrl);
		mRootActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

	}


	/**
	 * Starts the video player with the URL in the "videoURL" extra.
	 */
	public static void openVideoPlayer(String url, Activity mRootActivity) {
		Intent intent = new Intent(mRootActivity, LorveraVideoPlayerActivity.class);
		intent.putExtra("videoURL",  url);
		mRootActivity.startActivity(intent);

		// is popup
		if (mRootActivity instanceof LorveraPopupActivity) {
			// When called from the popup, the popup is finished after the player starts, so going
			// back from the player does not return to it.
			mRootActivity.finish();
		}
	}

	/**
	 * Opens a store link. A confirmation dialog is shown only when the modal has non-blank
	 * content, confirm and cancel texts; otherwise the link opens at once. A null url is logged
	 * and ignored.
	 */
	public static void openGooglePlay(final String url, final Activity mRootActivity, final LorveraModal mModal){

		if(url == null) {
			LorveraLogController.error("[LorveraClickHandler] openGooglePlay url = null");
			return;
		}

		try{
			String confirmMessage = null;
			String confirmButtons = null;
			String cancelButtons = null;

			if(mModal!=null){
				// Whitespace-only texts count as missing.
				if(mModal.content!=null && mModal.content.trim().length()>0){
					confirmMessage = mModal.content;
				}
				if(mModal.confirm!=null && mModal.confirm.trim().length()>0){
					confirmButtons = mModal.confirm;
				}
				if(mModal.cancel!=null && mModal.cancel.trim().length()>0){
					cancelButtons = mModal.cancel;
				}                
			}

			// check if got the Ad modal content from Ad server
			if (confirmMessage != null && confirmButtons != null && cancelButtons != null) {
				// All three texts are required. If any one is missing, no dialog is shown and the
				// link fires directly.
				AlertDialog.Builder builder = new AlertDialog.Builder(mRootActivity);

				/* Configure Alert Dialog */
				builder.setMessage(confirmMessage);
				builder.setPositiveButton(confirmButtons, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openGooglePlayIntent(url, mRootActivity);
					}
				});
				// A null listener means Cancel only dismisses the dialog and opens nothing.
				builder.setNegativeButton(cancelButtons, null);

				/* Show the Alert Dialog */
				builder.create().show();

				// Returns here so the link opens only from the positive button.
				return;
			}

			// if not Ad Modal from Ad server, just fire the link straightly
			openGooglePlayIntent(url, mRootActivity);

		}catch(Exception e){
			LorveraLogController.error("[LorveraClickHandler] openDialRequest() Error:", e);
		}

	}
	private static void openGooglePlayIntent(String url, Activity activity){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e) {
			LorveraLogController.error("[LorveraClickHandler] openGooglePlayAction() Error:", e);
		}
	}


	public static void openDialRequest(String url, final Activity mRootActivity, final LorveraModal mModal){

		if(url == null) {
			LorveraLogController.error("[LorveraClickHandler] openDialRequest url == null");
			return;
		}

		try{
			String confirmMessage = null;
			String confirmButtons = null;
			String cancelButtons = null;

			final String dialUrl = url.replace("//", "");

			if(mModal!=null){
				if(mModal.content!=null && mModal.content.trim().length()>0){
					confirmMessage = mModal.content;
				}
				if(mModal.confirm!=null && mModal.confirm.trim().length()>0){
					confirmButtons = mModal.confirm;
				}
				if(mModal.cancel!=null && mModal.cancel.trim().length()>0){
					cancelButtons = mModal.cancel;
				}                
			}

			// check if got the Ad modal content from Ad server
			if (confirmMessage != null && confirmButtons != null && cancelButtons != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mRootActivity);

				/* Configure Alert Dialog */
				builder.setMessage(confirmMessage);
				builder.setPositiveButton(confirmButtons, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openDialIntent(dialUrl, mRootActivity);
					}
				});
				builder.setNegativeButton(cancelButtons, null);

				/* Show the Alert Dialog */
				builder.create().show();

				return;
			}

			// if not Ad Modal from Ad server, just fire the link straightly
			openDialIntent(dialUrl, mRootActivity);

		}catch(Exception e) {
			LorveraLogController.error("[LorveraClickHandler] openDialRequest() Error:", e);
		}

	}
	/**
	 * Only ActivityNotFoundException is caught here.
	 */
	private static void openDialIntent(String url, Activity activity){
		try {
			Uri uri = Uri.parse(url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			LorveraLogController.error("[LorveraClickHandler] openDialAction() Error:", e);
		}
	}

	public static void openSMSRequest(String url, final Activity mRootActivity, final LorveraModal mModal){

		if(url == null) {
			LorveraLogController.error("[LorveraClickHandler] openSMSRequest url == null");
			return;
		}

		try{
			String confirmMessage = null;
			String confirmButtons = null;
			String cancelButtons = null;

			final String smsUrl = url.replace("//", "");

			if(mModal!=null){
				if(mModal.content!=null && mModal.content.trim().length()>0){
					confirmMessage = mModal.content;
				}
				if(mModal.confirm!=null && mModal.confirm.trim().length()>0){
					confirmButtons = mModal.confirm;
				}
				if(mModal.cancel!=null && mModal.cancel.trim().length()>0){
					cancelButtons = mModal.cancel;
				}                
			}

			// check if got the Ad modal content from Ad server
			if (confirmMessage != null && confirmButtons != null && cancelButtons != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mRootActivity);

				/* Configure Alert Dialog */
				builder.setMessage(confirmMessage);
				builder.setPositiveButton(confirmButtons, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openSmsIntent(smsUrl, mRootActivity);
					}
				});
				builder.setNegativeButton(cancelButtons, null);

				/* Show the Alert Dialog */
				builder.create().show();

				return;
			}

			// if not Ad Modal from Ad server, just fire the link straightly
			openSmsIntent(smsUrl, mRootActivity);

		}catch(Exception e) {
			LorveraLogController.error("[LorveraClickHandler] openSMSRequest() Error:", e);
		}

	}
	private static void openSmsIntent(String url, Activity activity){
		try {
			Uri uri = Uri.parse(url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			LorveraLogController.error("[LorveraClickHandler] openSMSAction() Error:", e);
		}
	}

	public static void openEmailRequest(String url, final Activity mRootActivity, final LorveraModal mModal){

		if(url == null) {
			LorveraLogController.error("[LorveraClickHandler] openDialRequest url == null");
			return;
		}

		try{
			String confirmMessage = null;
			String confirmButtons = null;
			String cancelButtons = null;

			final String emailUrl = url.replace("//", "").replace("email:", "mailto:");

			if(mModal!=null){
				if(mModal.content!=null && mModal.content.trim().length()>0){
					confirmMessage = mModal.content;
				}
				if(mModal.confirm!=null && mModal.confirm.trim().length()>0){
					confirmButtons = mModal.confirm;
				}
				if(mModal.cancel!=null && mModal.cancel.trim().length()>0){
					cancelButtons = mModal.cancel;
				}                
			}

			// check if got the Ad modal content from Ad server
			if (confirmMessage != null && confirmButtons != null && cancelButtons != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mRootActivity);

				/* Configure Alert Dialog */
				builder.setMessage(confirmMessage);
				builder.setPositiveButton(confirmButtons, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openEmailIntent(emailUrl, mRootActivity);
					}
				});
				builder.setNegativeButton(cancelButtons, null);

				/* Show the Alert Dialog */
				builder.create().show();

				return;
			}

			// if not Ad Modal from Ad server, just fire the link straightly
			openEmailIntent(emailUrl, mRootActivity);

		}catch(Exception e) {
			LorveraLogController.error("[LorveraClickHandler] openEmailRequest() Error:", e);
		}

	}

	private static void openEmailIntent(String url, Activity activity) {
		try {
			Uri uri = Uri.parse(url);
			// ACTION_SENDTO with a mailto: URI targets email apps only.
			activity.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
		} catch (ActivityNotFoundException e) {
			LorveraLogController.error("[LorveraClickHandler] openEmailAction() Error:", e);
		}
	}

	/**
	 * Returns the text after the first matching internal prefix. When no prefix matches it returns
	 * "", not the input.
	 */
	public static String cropInternalPrefix(String url){
		for(String prefix : internalPrefixes){
			if(url.startsWith(prefix)){
				return url.substring(prefix.length());
			}
		}
		return "";
	}

	/**
	 * Codes 0 to 4 select a text. Any other code falls back to the dial text.
	 */
	private static String getDialogMessage(int requestCode){
		switch (requestCode) {
		case 0:// CALL
			return "Confirm to open Dial Box?";

		case 1:// SMS
			return "Confirm to open SMS Box?";

		case 2:// App Market
			return "Confirm to open Play Store?";

		case 3:// Email
			return "Confirm to open Email?";
		case 4:// iCal
			return "Confirm to add the iCal content?";
		default: {
			return "Confirm to open Dial Box?.";
		}
		}
	}

	// General
	private static String getConfirmButtonText() {
		return "Confirm";
	}

	private static String getCancelButtonText() {
		return "Cancel";
	}

}
