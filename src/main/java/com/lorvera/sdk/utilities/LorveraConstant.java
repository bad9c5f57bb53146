/*
 * Holds the SDK's shared enums and marker arrays as plain static members. The only behaviour is
 * the mutable statics, DEBUGGING, showSurveyWhenFirstLaunch and serverUrl, which any code may
 * change while the app runs. The enums name the banner kind, load status, campaign type, server
 * API and the kind of web request an ad makes. The marker arrays hold prefixes and suffixes that
 * other classes compare clicked URLs against.
 */
package com.lorvera.sdk.utilities;

/**
 * Constants shared by the SDK: the banner enums, the link markers that LorveraClickHandler and
 * LorveraWebViewClient test clicked URLs against, and the MRAID features the SDK supports.
 */
public class LorveraConstant {

	public static boolean DEBUGGING = false;
	public static boolean showSurveyWhenFirstLaunch = false;

	public enum LorveraBannerType {
		LORVERA_BANNER_TYPE_BANNER,
		LORVERA_BANNER_TYPE_POPUP
	}

	public enum LorveraBannerStatus {
		LORVERA_STATUS_INIT,
		LORVERA_STATUS_LOADING,
		LORVERA_STATUS_LOADED
	}

	// The ad response's type is a 1-based index into values(), so the order matters.
	public enum LorveraBannerCampaignType {
		/**
		 * With the 1-based index, response type 1 is values()[0], IMAGE; type 2 is HTML and type 5
		 * is UNKNOWN itself, so a new value must be appended, not inserted.
		 */
		LORVERA_CAMPAIGN_TYPE_IMAGE,
		LORVERA_CAMPAIGN_TYPE_HTML,
		LORVERA_CAMPAIGN_TYPE_VIDEO,
		LORVERA_CAMPAIGN_TYPE_MRAID,
		LORVERA_CAMPAIGN_TYPE_UNKNOWN
	}

	public enum LorveraBannerAPIType {
		LORVERA_BANNER_API_AD_SERVE,
		LORVERA_BANNER_API_SETTINGS
	}

	public enum LorveraWebRequestActionType {
		LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR,
		LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION,
		LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION,
		LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK,
		LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK
	}

	// loaded in the web view itself
	public static final String[] directLoadList = {"http://", "https://"};
	// played in LorveraVideoPlayerActivity
	public static final String[] newIntentLoadList = {".mp4", ".3gp"};
	// opened in the device's browser, with the marker removed
	public static final String[] externalURLprefixList = {"external:"};
	/**
	 * The external marker in suffix form, for a URL that ends with "#external" rather than
	 * starting with "external:".
	 */
	public static final String[] externalURLSuffixList = {"#external"};
	// handed to the app's openInAppCallback, with the marker removed
	public static final String[] internalURLprefixList = {"internal:"};
	// index 0 tel, 1 sms, 2 market
	public static final String[] androidHandleList = {"tel:", "sms:", "market:"};

	/**
	 * The MRAID features the SDK reports as supported; storing pictures is the only one set to
	 * false.
	 */
	public static final boolean MRAID_SUPPORTED_FEATURES_CALENDAR = true;
	public static final boolean MRAID_SUPPORTED_FEATURES_INLINEVIDEO = true;
	public static final boolean MRAID_SUPPORTED_FEATURES_SMS = true;
	public static final boolean MRAID_SUPPORTED_FEATURES_STOREPICTURE = false;
	public static final boolean MRAID_SUPPORTED_FEATURES_TEL = true;

	// When set (scheme and host, e.g. "http://127.0.0.1:8080"), LorveraHTTPManager sends every
	// request there instead of the URL's own scheme and host.
	public static String serverUrl = null;
}
