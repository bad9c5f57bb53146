/*
 * getLorveraModal gathers app, device, screen and location values into a query string and passes
 * it to makeBean. makeBean sends the request and hands the reply text to LorveraModalParser, which
 * reads each tag by name, copies the values into a new modal and reports it through the listener.
 * A failed request and a failed parse both end in onError. A reply that arrives as null text
 * produces no callback at all.
 */
package com.lorvera.sdk.core.modal.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.utilities.Helper.LorveraHTTPManager;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests an ad from the server and turns the XML reply into a LorveraModal.
 */
public class LorveraModalMaker 
{
	protected Activity mActivity;
		
	/**
	 * Receives the outcome of one request: onCreated with a filled modal, or onError with no
	 * detail about what failed.
	 */
	public static interface LorveraModalMakerListener
	{
		public void onCreated(LorveraModal bean);
		public void onError();
	}
	
	/**
	 * Runs the request through an anonymous LorveraHTTPManager subclass whose overrides call super
	 * first, then either parse the reply or report onError. adCode and identifier are not sent
	 * from here; they are only copied into the resulting modal.
	 */
	protected static void makeBean(String requestUrl, Activity activity, final LorveraModalMakerListener modalMakerListener, final String adCode, final String identifier)
	{
		// create request
		new LorveraHTTPManager(activity) {
			@Override
			public void connectionSuccess(Object returnObj) {
				super.connectionSuccess(returnObj);
				
				String response = (String) returnObj;
				LorveraLogController.debug("[LorveraModalMaker] makeBean() onResponse : " + response);

				LorveraModalParser.parseModal(response, modalMakerListener, adCode, identifier);
			}
			
			@Override
			public void connectionFailure() {
				super.connectionFailure();
				LorveraLogController.debug("[LorveraModalMaker] makeBean() onErrorResponse");
				modalMakerListener.onError();
				
			}
		}.startRequest(requestUrl);
	}
	
	private static class LorveraModalParser
	{
		@SuppressWarnings("null")
		public static void parseModal(String text, LorveraModalMakerListener modalMakerListener, String adCode, String identifier)
		{
			// A null reply returns here without calling onCreated or onError.
			if (text == null)
			{
				return;
			}
			
			InputStream istream = null;
			
			try
			{
				istream = new ByteArrayInputStream(text.getBytes("UTF-8"));
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			LorveraModal modal = null;
			
			try
			{
				// The modal is created before parsing but reaches onCreated only if every step
				// below succeeds. Any exception, including one from malformed XML, goes to onError
				// instead.
				modal = new LorveraModal();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// reject DOCTYPE declarations so no external entities are resolved
				try
				{
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException e)
				{
					// Fallback for a parser that rejects this feature: entity references are then
					// left unexpanded.
					factory.setExpandEntityReferences(false);
				}
				// After parsing, each tag below is looked up anywhere in the document at any
				// depth, so a nested element with the same name also counts. A tag that never
				// appears yields null, and an empty element yields an empty string.
				Document lorveraXMLDoc = factory.newDocumentBuilder().parse(istream);
				
				// banner
				String id = getElementText(lorveraXMLDoc, "id");
				String creativeId = getElementText(lorveraXMLDoc, "creativeId");
				String type = getElementText(lorveraXMLDoc, "type");
				String width = getElementText(lorveraXMLDoc, "width");
				String height = getElementText(lorveraXMLDoc, "height");
				String video = getElementText(lorveraXMLDoc, "video");
				String img = getElementText(lorveraXMLDoc, "img");
				String html = getElementText(lorveraXMLDoc, "html");
				String url = getElementText(lorveraXMLDoc, "url");
				
				String config = getElementText(lorveraXMLDoc, "config");
				
				// allow close
				String isallowclose = getElementText(lorveraXMLDoc, "isallowclose");
				
				// Content
				String message = getElementText(lorveraXMLDoc, "message");
				String content = getElementText(lorveraXMLDoc, "content");
				String confirm = getElementText(lorveraXMLDoc, "confirm");
				String cancel = getElementText(lorveraXMLDoc, "cancel");
				
				String option = getElementText(lorveraXMLDoc, "option");
				
				// play video option
				String clicktoaction = getElementText(lorveraXMLDoc, "clicktoaction");
				String playbutton = getElementText(lorveraXMLDoc, "playbutton");
				String progressbar = getElementText(lorveraXMLDoc, "progressbar");
				String controlbar = getElementText(lorveraXMLDoc, "controlbar");
				String controlbartimer = getElementText(lorveraXMLDoc, "controlbartimer");
				String mutebutton = getElementText(lorveraXMLDoc, "mutebutton");
				String instantplay = getElementText(lorveraXMLDoc, "instantplay");
				String playermode = getElementText(lorveraXMLDoc, "playermode");
				String popuptimer = getElementText(lorveraXMLDoc, "popuptimer");
				String globalpopuptimer = getElementText(lorveraXMLDoc, "globalpopuptimer");
				String globaltimer = getElementText(lorveraXMLDoc, "globaltimer");
				
				String clickToActionDisplay = getElementText(lorveraXMLDoc, "clicktoactiondisplay");
				String muteButtonDisplay = getElementText(lorveraXMLDoc, "mutebuttondisplay");
				
				// missing timers default to 0
				if (globalpopuptimer == null)
				{
					globalpopuptimer = "0";
				}
				
				if (globaltimer == null)
				{
					globaltimer = "0";
				}
				
				modal.adCode = adCode;
				modal.identifier = identifier;
				modal.id = id;
				modal.creativeId = creativeId;
				modal.bannerType = type;
				modal.width = width;
				modal.height = height;
				modal.videoUrl = video;
				modal.img = img;
				modal.html = html;
				modal.url = url;
				// The modal's popuptimer and countdowntimer come from the global tags. The per-ad
				// popuptimer tag goes to optionPopUpCloseButtonDisplaySetting further down.
				modal.popuptimer = globalpopuptimer;
				modal.countdowntimer = globaltimer;
				
				modal.allowClose = isallowclose;
				
				// A config or message tag that is present but holds only whitespace clears the
				// text. For example, <message> </message> sets content to "" and cancel and
				// confirm to null. An absent tag is null and does not trigger this, so the parsed
				// content, cancel and confirm are kept.
				if ((config != null && config.trim().length() == 0) || (message != null && message.trim().length() == 0))
				{
					modal.content = "";
					modal.cancel = null;
					modal.confirm = null;
				}
				else
				{
					modal.content = content;
					modal.cancel = cancel;
					modal.confirm = confirm;
				}
				
				// The option element only has to exist: even an empty <option/> gives "" and
				// copies all eleven settings, while without it they all stay null.
				if (option != null)
				{
					// option
					modal.optionClickToActionSetting = clicktoaction;
					modal.optionPlayButtonSetting = playbutton;
					modal.optionProgressBarSetting = progressbar;
					modal.optionControlBarSetting = controlbar;
					modal.optionControlBarDismissSetting = controlbartimer;
					modal.optionPopUpCloseButtonDisplaySetting = popuptimer;
					modal.optionMuteButtonSetting = mutebutton;
					modal.optionInstantPlaySetting = instantplay;
					modal.optionPlayerModeSetting = playermode;
					modal.optionClickToActionDisplay = clickToActionDisplay;
					modal.optionMuteButtonDisplay = muteButtonDisplay;
				}
			}
			catch(Exception e)
			{
				LorveraLogController.error("[LorveraModalParse] parse()", e);
				modalMakerListener.onError();
				return;
			}
			
			// close InputStream
			try
			{
				// Reached only after a successful parse, because the exception path above returns
				// first. Any failure to close is ignored.
				if (istream != null)
				{
					istream.close();
					istream = null;
				}
			}
			catch (Exception e) 
			{
				
			}
			
			modalMakerListener.onCreated(modal);
		}
		
		/**
		 * Joins the text of every element named tag, in document order, or returns null when there
		 * is none. For example, <url>a</url> followed later by <url>b</url> gives "ab".
		 */
		protected static String getElementText(Document document, String tag)
		{
			String value = null;
			NodeList nodeList = document.getElementsByTagName(tag);
			int nodeCount = nodeList.getLength();
			
			for(int i=0; i < nodeCount; i++)
			{
				Node node = nodeList.item(i);

				// value starts as null so that zero matches stay distinct from matches that
				// contain no text.
				if (value == null)
				{
					value = "";
				}
				value += getNodeText(node);
			}
			return value;
		}
		
		/**
		 * Depth-first walk that appends each child's own value and then the text of that child's
		 * descendants, so <a>x<b>y</b>z</a> yields "xyz". Comment and CDATA children also carry a
		 * value, so their text is included too.
		 */
		protected static String getNodeText(Node node)
		{
			String text = "";
			NodeList child = node.getChildNodes();
			
			if (child != null)
			{
				for (int x = 0; x < child.getLength(); x++) 
				{
					Node value = child.item(x);
					// an element child has no value of its own, only its text children have
					if (value.getNodeValue() != null) {
						text = text + value.getNodeValue();
					}
					text = text + getNodeText(value);
				}
			}
			
			return text;
		}
	}
	
	/**
	 * Collects app, device, screen and location parameters into one query string and passes it,
	 * together with the listener, to makeBean.
	 */
	public static void getLorveraModal(Activity activity, String adCode, int screenWidth, String deviceId, String identifier
			, boolean registerDeviceId, final LorveraModalMakerListener modalMakerListener)
	{
		LorveraLogController.debug("[LorveraModalMaker] getLorveraModal");
        String appVersion = "";
        try
        {
            // If the package lookup fails, appVersion stays "" and the request is still sent.
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	LorveraLogController.error("[LorveraModalMaker] Error:", e);
        }
        
        String appId = activity.getPackageName();
        String sdkversion = "";
        String device = "";
        String os = "";
        String ss = "";
        
        try
        {
            sdkversion = URLEncoder.encode("4.2.1", "utf-8");
            device = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
            os = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8");
            ss = URLEncoder.encode("E8WQO", "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
        	LorveraLogController.error("[LorveraModalMaker] Error:", e);
        }
        
        // Whole seconds since the epoch, appended as the last parameter.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The coordinates are whatever LorveraManager's static state holds at the moment of this
        // call.
        double latitude = LorveraManager.getmLatitude();
        double longitude = LorveraManager.getmLongitude();
        
        // Only ver, device, os, ss, app_ver and i are URL-encoded; every other value is inserted
        // as given. oo is "0" when registerDeviceId is true and "1" otherwise. A latitude or
        // longitude of exactly 0 counts as unknown, and its l or g parameter is left out.
        String requestUrl = "https://ad.hot-mob.com/hmapi/api/adx.do?k=" + adCode + 
				"&w=" + screenWidth + 
				"&s=" + deviceId + 
				"&i=" + Uri.encode(identifier) + 
				"&sdk=android" + 
				"&ver=" + sdkversion + 
				"&device=" + device + 
				"&ostype=2" + 
				"&os=" + os + 
				"&app_ver=" + Uri.encode(appVersion) + 
				"&app_id=" + appId + 
				"&scr_w=" + LorveraUtil.getScreenWidth(activity) + 
				"&scr_h=" + LorveraUtil.getScreenHeight(activity) +
				"&oo=" + (registerDeviceId? "0" : "1") + 
				"&ss=" + ss +
				((latitude == 0)? "" : "&l=" + latitude) + 
				((longitude == 0)? "" : "&g=" + longitude) +
				"&_=" + timestamp;
        
        makeBean(requestUrl, activity, modalMakerListener, adCode, identifier);
	}
}
