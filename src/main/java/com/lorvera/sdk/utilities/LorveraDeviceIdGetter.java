package com.lorvera.sdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Fetches the Google advertising ID on a background thread, saves the result on the UI thread,
 * caches it in SharedPreferences and notifies the callback. The context must be an Activity,
 * because fetchAdvertisingInfo casts it.
 */
public class LorveraDeviceIdGetter {
	public LorveraConstant.LorveraBannerAPIType apiType = LorveraConstant.LorveraBannerAPIType.LORVERA_BANNER_API_AD_SERVE;	// the banner API type
	
	private Context context					= null;	// the context to detect the advertising id
	private String deviceId		 			= null;	// the result of device id
	private String deviceIdPrefix			= "u";	// the prefix of non-google ad-id device id ("u<current time>")
	private boolean limitAdTracking			= false;// current limit ad tracking status
	private String unknownStatus			= "UNKNOWN";	// the unknown status string
	private String googleAdIdStatus			= "GOOGLE_AD_ID";	// the google ad-id status string
	
	
	private Thread fetchThread						= null;	// the thread of get the device id
	
	private LorveraDeviceIdGetterCallback callback	= null;	// the device id get callback
	
	/**
	 * Each constructor starts a fetch at once. getDeviceId returns null until saveDeviceId has
	 * run.
	 */
	public LorveraDeviceIdGetter(Context cxt) {
		context = cxt;
		
		startFetch(cxt);
	}
	
	public LorveraDeviceIdGetter(Context cxt, LorveraDeviceIdGetterCallback deviceIDGetterCallback) {
		context = cxt;
		callback = deviceIDGetterCallback;
		
		startFetch(cxt);
	}
	
	public LorveraDeviceIdGetter(Context cxt, LorveraDeviceIdGetterCallback deviceIDGetterCallback, LorveraConstant.LorveraBannerAPIType bannerAPIType) {
		context = cxt;
		callback = deviceIDGetterCallback;
		apiType = bannerAPIType;
		
		startFetch(cxt);
	}
	
	/**
	 * Starts a new fetch thread and replaces fetchThread.
	 */
	public void updateDeviceId(Context cxt) {
		startFetch(cxt);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Returns the limit-ad-tracking flag. It stays false until a Google ID has been saved.
	 */
	public boolean getDeviceIdStatus() {
		return limitAdTracking;
	}
	
	private void startFetch(final Context cxt) {
		fetchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				fetchAdvertisingInfo(cxt, LorveraDeviceIdGetter.this);
			}
		});
		
		fetchThread.start();
	}
	
	private void saveDeviceId(String id, boolean isLimitAdTracking) {
		// save the result
		String targetDeviceId 		= null;	// device id
		String targetDeviceIdPrefix = null;	// device id prefix
		String targetDeviceStatus 	= unknownStatus;	// device is status
		
		try {
			targetDeviceId 		= id;
			targetDeviceIdPrefix= null;
			targetDeviceStatus 	= googleAdIdStatus;
		} catch (Exception e) {
			// set the fail save id
			// the generated id will be "[prefix][current UNIX timestamp]"
			targetDeviceId 		= System.currentTimeMillis() + "";
			targetDeviceIdPrefix= deviceIdPrefix;
			targetDeviceStatus 	= unknownStatus;
		}
		
		// With no ID, the fallback is "u" followed by the current millisecond clock, e.g. "u" +
		// "123456" gives "u123456".
		if (id == null) {
			// set the fail save id
			// the generated id will be "[prefix][current UNIX timestamp]"
			targetDeviceId 		= System.currentTimeMillis() + "";
			targetDeviceIdPrefix= deviceIdPrefix;
			targetDeviceStatus 	= unknownStatus;
		}
		
		if (targetDeviceStatus.equals(googleAdIdStatus)) {
			deviceId 			= targetDeviceId;
			// limitAdTracking changes only when a Google ID was obtained. The fallback path keeps
			// the previous value.
			limitAdTracking 	= isLimitAdTracking;
		} else if (targetDeviceStatus.equals(unknownStatus)) {
			deviceId = targetDeviceIdPrefix + targetDeviceId;
		}
		
		LorveraLogController.debug("[LorveraDeviceIdGetter] getDeviceId(): deviceId[" + deviceId + "], status[" + targetDeviceStatus + "]");
		
		// compare the last device id to update the cache
		SharedPreferences pref = context.getSharedPreferences("LorveraDeviceID", Context.MODE_PRIVATE);
		String lastDeviceId = pref.getString("lorveraDeviceId", "");	// the stored last device id
		boolean lastDeviceIdStatus = pref.getBoolean("lorveraDeviceIdStatus", true);	// the stored last device id status
		
		// The cache stores targetDeviceId, which has no "u" prefix. It is written only when the ID
		// or the flag differs from the stored values. The stored flag defaults to true, so a first
		// run with false writes.
		if (!lastDeviceId.equals(targetDeviceId) || lastDeviceIdStatus != limitAdTracking) {
			// last device id is not the same -> update the device id to storage
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("lorveraDeviceId", targetDeviceId);
			editor.putBoolean("lorveraDeviceIdStatus", limitAdTracking);
			editor.commit();
		}
		
		// notify the callback function
		if (callback != null) {
			// Runs on the UI thread, because saveDeviceId is reached through runOnUiThread.
			callback.didDeviceIDReceived(this);
		}
	}
	
	/**
	 * Runs on fetchThread. getAdvertisingIdInfo blocks and must not be called on the main thread.
	 */
	private void fetchAdvertisingInfo(Context cxt, final LorveraDeviceIdGetter deviceIDGetter) {
		AdvertisingIdClient.Info adInfo = null;
		
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cxt);
		} catch (IOException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IOException error: ", e);
		} catch (GooglePlayServicesNotAvailableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesNotAvailableException error: ", e);
		} catch (IllegalStateException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] IllegalStateException error: ", e);
		} catch (GooglePlayServicesRepairableException e) {
			LorveraLogController.error("[LorveraDeviceIdGetter] GooglePlayServicesRepairableException error: ", e);
		}
		// Remains null after any of the caught failures, which leads to the fallback ID.
		final AdvertisingIdClient.Info finalAdInfo = adInfo;
		// the thread of this fetch, which a later fetch may have replaced in fetchThread
		final Thread thisFetchThread = Thread.currentThread();
		
		// save the result on the main thread
		((Activity)cxt).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// wait for the fetch thread to finish
					thisFetchThread.join();
					
					if (finalAdInfo == null) {
						deviceIDGetter.saveDeviceId(null, false);
					} else {
						deviceIDGetter.saveDeviceId(finalAdInfo.getId(), finalAdInfo.isLimitAdTrackingEnabled());
					}
				} catch (InterruptedException e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] InterruptedException error: ", e);
					
					deviceIDGetter.saveDeviceId(null, false);
				} catch (Exception e) {
					LorveraLogController.error("[LorveraDeviceIdGetter] error: ", e);
					
					deviceIDGetter.saveDeviceId(null, false);
				}
			}
			
		});
	}
}
