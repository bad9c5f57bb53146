/*
 * Turns MRAID command URLs into a map holding the command name under "command" plus its query
 * parameters, and offers static helpers for visibility names, base64 images, pixel-to-dip
 * conversion, calendar events and banner sizing. parseCommandUrl splits the URL, then checks
 * isKnownCommand before hasRequiredParameters, and returns null if either check fails. The static
 * helpers share no state with the parser or with each other.
 */
package com.lorvera.sdk.utilities.Helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant.LorveraBannerCampaignType;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * The `LorveraMRAIDHelper` class provides some useful  MRAID command functionality.
 *
 */

public class LorveraMRAIDHelper {

	/**
	 * Parses the MRAID command URL.
	 *
	 * @param commandUrl
	 *            the URL to be parsed
	 * @return If the URL is well formatted, a Map data structure with the
	 *         action command and values will be returned. Otherwise, null.
	 */

	public Map<String, String> parseCommandUrl(String commandUrl) {
		
		LorveraLogController.debug("[LorveraMRAIDHelper] parseCommandUrl url :"+commandUrl);
		
		// parse MRAID command and params
		String parsedCommand;
        String url = commandUrl.substring(8);
        Map<String, String> parsedParams = new HashMap<String, String>();
        
		int queryIndex = url.indexOf('?');

		if (queryIndex != -1) {
			parsedCommand = url.substring(0, queryIndex);
			String query = url.substring(queryIndex + 1);
			// Pieces without '=' are skipped, and keys and values are stored exactly as written,
			// with no URL decoding.
			String[] parts = query.split("&");
			for (String part : parts) {
				int equalsIndex = part.indexOf('=');
				if (equalsIndex == -1) {
					continue;
				}
				String k = part.substring(0, equalsIndex);
                String v = part.substring(equalsIndex + 1);
				// A repeated key keeps its last value, since put overwrites.
				parsedParams.put(k, v);
            }
        } else {
        	parsedCommand = url;
        }
        
		// validate command
		if (!isKnownCommand(parsedCommand)) {
			LorveraLogController.debug("[LorveraMRAIDHelper] parseCommandUrl " + commandUrl + " command "+parsedCommand +" is unknown");
			return null;
		}

		// validate parameters
		if (!hasRequiredParameters(parsedCommand, parsedParams)) {
			LorveraLogController.debug("[LorveraMRAIDHelper] parseCommandUrl " + commandUrl + " command  URL"+commandUrl+" is missing parameters");
			return null;
		}

		Map<String, String> result = new HashMap<String, String>();
        // Because putAll runs after this put, a query parameter named "command" replaces the
        // parsed command name.
        result.put("command", parsedCommand);
        result.putAll(parsedParams);
        return result;
	}

	private boolean isKnownCommand(String command) {
		List<String> knownCommands = Arrays.asList("close",
				"createCalendarEvent", "expand", "open", "playVideo", "resize",
				"setOrientationProperties", "setResizeProperties",
				"setExpandAnimationProperties", "storePicture", "useCustomClose");
		return knownCommands.contains(command);
	}

	/**
	 * Commands not matched below, such as close, expand and resize, need no parameters and pass
	 * with true.
	 */
	private boolean hasRequiredParameters(String command, Map<String, String> parameters) {
		if (command.equals("createCalendarEvent")) {
			return parameters.containsKey("eventJSON");
		} else if (command.equals("open") || command.equals("playVideo")
				|| command.equals("storePicture")) {
			return parameters.containsKey("url");
		} else if (command.equals("setOrientationProperties")) {
			return parameters.containsKey("allowOrientationChange")
					&& parameters.containsKey("forceOrientation");
		} else if (command.equals("setResizeProperties")) {
			return parameters.containsKey("width")
					&& parameters.containsKey("height")
					&& parameters.containsKey("offsetX")
					&& parameters.containsKey("offsetY")
					&& parameters.containsKey("customClosePosition")
					&& parameters.containsKey("allowOffscreen");
		} else if (command.equals("setExpandAnimationProperties")) {
			return parameters.containsKey("fadeInDirection") && parameters.containsKey("isNeedToHideStatusBar");
		} else if (command.equals("useCustomClose")) {
			return parameters.containsKey("useCustomClose");
		}
		return true;
	}

	/**
	 * Any int other than the three View constants yields "UNKNOWN".
	 */
	public static String getVisibilityString(int visibility) {
		switch (visibility) {
		case View.VISIBLE:
			return "VISIBLE";
		case View.INVISIBLE:
			return "INVISIBLE";
		case View.GONE:
			return "GONE";
		}
		return "UNKNOWN";
	}

	public static Drawable getDrawableFromBase64(Resources resources,
			String encodedString) {
		// Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
		// returns null when the bytes are not a decodable image.
		byte[] decodedString = Base64.decode(encodedString, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		return new BitmapDrawable(resources, bitmap);
	}

	public static int px2dip(final DisplayMetrics metrics, int pixels) {
		// Integer arithmetic truncates: 300 pixels at 320 dpi gives 300 * 160 / 320 = 150.
		return pixels * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@SuppressLint("SimpleDateFormat")
	public static void createCalendarEvent(final Context mContext, String eventJSONString) {
        try {

			// unescape the event JSON, which may arrive quoted and backslash-escaped
			eventJSONString = eventJSONString.replace("\\", "")
					.replace("\"{", "{")
					.replace("}\"","}");

			JSONObject eventJSON = new JSONObject(eventJSONString);
            
            String title = eventJSON.optString("description", "Untitled");
            String location = eventJSON.optString("location", "unknown");
            String description = eventJSON.optString("summary");
			String[] formatStrings = { "yyyy-MM-dd'T'HH:mmZ",
					"yyyy-MM-dd'T'HH:mm:ssZ" };
			// getString throws when "start" is absent, so the catch block logs and no activity
			// starts; "end" is optional and becomes an empty string when missing.
			String[] dateStrings = { eventJSON.getString("start"),
					eventJSON.optString("end") };

            long startMillis = 0;
            long endMillis = 0;

			for (int i = 0; i < dateStrings.length; i++) {

				if (!TextUtils.isEmpty(dateStrings[i])) {
					// Rewrites an offset like "+05:30" to "+0530", because the Z pattern letter
					// expects no colon.
					dateStrings[i] = dateStrings[i].replaceAll(
							"([+-]\\d\\d):(\\d\\d)$", "$1$2");
					// The minutes-only pattern is tried first; the first successful parse wins,
					// and if no pattern fits, the time stays 0.
					for (String formatString : formatStrings) {
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									formatString);

							if (i == 0) {
								startMillis = dateFormat
										.parse(dateStrings[i]).getTime();
							} else {
								endMillis = dateFormat.parse(dateStrings[i]).getTime();
							}
							break;
						} catch (ParseException e) {
							// try the next format
						}
					}
				}
			}

            Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
            intent.putExtra(Events.TITLE, title);
            intent.putExtra(Events.DESCRIPTION, description);
            intent.putExtra(Events.EVENT_LOCATION, location);

            // A value of 0 means the time was absent or unparseable, so the extra is left out and
            // the calendar app chooses its own default.
            if (startMillis > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
            }
            
            if (endMillis > 0) {
            	intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
            }
			
			mContext.startActivity(intent);

        } catch (Exception e) {
        	LorveraLogController.error("[LorveraMRAIDHelper] createCalendarEvent() Exception event String : "+eventJSONString);
        }
    }
	
	public static Integer getResizedValue(Integer currentValue, Map<String, String> parsedParams, DisplayMetrics dm) {
		
		// The ratio is the screen width in scaled units divided by the requested width: 1080 px at
		// scaledDensity 3 gives 360, and 360 / 320 = 1.125, so 50 becomes 56 after truncation. A
		// missing or non-numeric "width" throws NumberFormatException.
		float convertRatio = ((float) dm.widthPixels / dm.scaledDensity)/ Integer.parseInt(parsedParams.get("width"));
		
		return (int) (currentValue * convertRatio);
	}
	
	public static Integer getCalculatedHeight(LorveraModal adsData,DisplayMetrics dm){
		
		
		// bannerType is a 1-based position in the enum, so "1" selects the first constant; a value
		// of 0 or one past the last constant throws ArrayIndexOutOfBoundsException.
		LorveraBannerCampaignType bannerType=LorveraBannerCampaignType.values()[Integer.parseInt(adsData.bannerType)-1];

		 // Only MRAID banners at most 320 wide are scaled: a height of 50 with scaledDensity 3
		 // returns 150, and every other banner returns its height unchanged.
		 if (Integer.valueOf(adsData.width) <= 320 && bannerType == LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
			 
			 return (int) (Integer.valueOf(adsData.height) * dm.scaledDensity);
		 }
		 else{
			 return Integer.valueOf(adsData.height);
		 }
		
	}
}
