/*
 * Adapts a Lorvera popup to Google Mobile Ads mediation as an interstitial. requestInterstitialAd
 * reads adCode from a "key=value&key=value" server parameter. It builds a listener that maps
 * Lorvera callbacks to CustomEventInterstitialListener calls and video mute and fullscreen changes
 * to local broadcasts, then creates the controller and starts loading. Mediation later calls
 * showInterstitial to display the loaded popup and onDestroy to release the controller. The static
 * debug flag is shared by every instance in the process.
 */
package com.lorvera.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;

import java.util.HashMap;

/**
 * Google Mobile Ads custom event that loads a Lorvera popup and shows it when mediation calls
 * showInterstitial.
 */
public class LorveraCustomEventInterstitial implements CustomEventInterstitial {

	private String logTag = "Lorvera Google Mediation (Popup)";

	/**
	 * Shared by all instances; setDebugMode also switches the SDK's debugging mode.
	 */
	public static boolean debug = false;

	/**
	 * set debug mode
	 * 
	 * @param debugMode
	 */
	public static void setDebugMode(boolean debugMode) {
		LorveraCustomEventInterstitial.debug = debugMode;
		LorveraController.setDebuggingMode(debugMode);
	}

	/**
	 * Set by requestInterstitialAd and cleared by onDestroy; showInterstitial dereferences it
	 * without a check, so it must be called after a request and before destroy.
	 */
	private LorveraController controller;
	/**
	 * Kept in a field and replaced on every request.
	 */
	private LorveraControllerListener listener;

	@Override
	public void requestInterstitialAd(Context context,
			final CustomEventInterstitialListener customEventInterstitialListener,
			String serverParameter, MediationAdRequest mediationAdRequest,
			Bundle bundle) {

		// Throws ClassCastException if the context is not an Activity; the controller is built
		// with the Activity.
		final Activity activity = (Activity) context;

		// parse the adcode
		HashMap<String, String> serverParameterMap = new HashMap<String, String>();
		// Each pair is split at "=", so "adCode=abc&x=1" yields adCode abc; when a key repeats,
		// its later value overwrites the earlier one.
		for (String keyValuePair : serverParameter.split("&")) {
			serverParameterMap.put(keyValuePair.split("=")[0],
					keyValuePair.split("=")[1]);
		}
		String adCode = serverParameterMap.get("adCode");

		listener = new LorveraControllerListener() {

			@Override
			public void didLoadBanner(LorveraController controller) {
				super.didLoadBanner(controller);
				if (debug) {
					Log.v(logTag, "didLoadBanner");
				}
				// Loaded is reported without displaying anything; the popup appears only when
				// showInterstitial is called.
				customEventInterstitialListener.onAdLoaded();

				if (debug) {
					Log.v(logTag, "onAdLoaded called!");
				}
			}

			@Override
			public void didShowBanner(LorveraController controller) {
				super.didShowBanner(controller);
				if (debug) {
					Log.v(logTag, "didShowBanner");
				}

				// The popup being shown is reported to mediation as the interstitial opening.
				customEventInterstitialListener.onAdOpened();
			}

			@Override
			public void didHideBanner(LorveraController controller) {
				super.didHideBanner(controller);
				if (debug) {
					Log.v(logTag, "didHideBanner");
				}

				customEventInterstitialListener.onAdClosed();
			}

			@Override
			public void didLoadFailed(LorveraController controller) {
				super.didLoadFailed(controller);
				if (debug) {
					Log.v(logTag, "didLoadFailed");
				}

				// An SDK failure is reported as an internal error; no fill comes through
				// openNoAdCallback instead.
				customEventInterstitialListener
						.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}

			@Override
			public void didClick(LorveraController controller, String clickUrl) {
				super.didClick(controller, clickUrl);
				if (debug) {
					Log.v(logTag, "didClick");
				}

				customEventInterstitialListener.onAdClicked();
			}

			@Override
			public void openNoAdCallback(LorveraController controller) {
				super.openNoAdCallback(controller);
				if (debug) {
					Log.v(logTag, "openNoAdCallback");
				}
				customEventInterstitialListener
						.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}

			@Override
			public void openInAppCallback(LorveraController controller, String url) {
				super.openInAppCallback(controller, url);
				if (debug) {
					Log.v(logTag, "openInAppCallback");
				}
			}

			@Override
			public void didShowInAppBrowser(LorveraController controller,
					String clickUrl) {
				super.didShowInAppBrowser(controller, clickUrl);
				if (debug) {
					Log.v(logTag, "didShowInAppBrowser");
				}
			}

			@Override
			public void didCloseInAppBrowser(LorveraController controller,
					String targetURL) {
				super.didCloseInAppBrowser(controller, targetURL);

				if (debug) {
					Log.v(logTag, "didCloseInAppBrowser");
				}
				// Closing the in-app browser is also reported as onAdClosed, so mediation can hear
				// a close both from here and from didHideBanner.
				customEventInterstitialListener.onAdClosed();
			}

			@Override
			public void didVideoPlayerMuteStatusChanged(
					LorveraController controller, boolean muteStatus) {

				// The application context comes from the controller's root activity rather than
				// from the Activity captured in requestInterstitialAd.
				if (muteStatus) {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerMuteNotification");
					LocalBroadcastManager.getInstance(
							controller.getRootActivity().getApplicationContext())
							.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerUnmuteNotification");
					LocalBroadcastManager.getInstance(
							controller.getRootActivity().getApplicationContext())
							.sendBroadcast(broadcastIntent);
				}

			}

			@Override
			public void lorveraBannerIsChangeToFullscreenMode(
					LorveraController controller,
					boolean isChangeToFullscreenMode) {

				if (isChangeToFullscreenMode) {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerExpandFullscreenNotification");
					LocalBroadcastManager.getInstance(
							controller.getRootActivity().getApplicationContext())
							.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerCollapseFullscreenNotification");
					LocalBroadcastManager.getInstance(
							controller.getRootActivity().getApplicationContext())
							.sendBroadcast(broadcastIntent);
				}

			}
		};

		if (debug) {
			Log.d(logTag, "start creating popup!");
		}
		// start the controller
		this.controller = new LorveraController(listener, activity, "hm_mediation_popup", adCode, false, false, false);

		// Loading is asynchronous; success or failure reaches mediation later through listener.
		this.controller.loadAd();

	}

	@Override
	public void showInterstitial() {

		if (debug) {
			Log.d(logTag, "showInterstitial");
		}

		// Displays the popup loaded by the controller from the latest request.
		controller.showPopup();
	}

	@Override
	public void onDestroy() {

		if (debug) {
			Log.d(logTag, "Mediation destroy()");
		}
		// The controller is null before a request has made one and after an earlier onDestroy.
		if (controller != null) {
			controller.destroy();
		}
		// Clearing the field makes a repeated onDestroy skip destroy.
		controller = null;
	}

	/**
	 * Pause and resume are not forwarded to the controller.
	 */
	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

}
