/*
 * Adapts a Lorvera banner to Google Mobile Ads mediation. requestBannerAd works out a width and
 * reads adCode from a "key=value&key=value" server parameter. It then starts a LorveraController
 * whose listener turns Lorvera callbacks into CustomEventBannerListener calls and into local
 * broadcasts for video mute and fullscreen changes. When a video campaign loads, a local broadcast
 * receiver is registered that forwards banner-position notifications to the video view. onDestroy
 * destroys the controller and unregisters that receiver, and the static debug and bannerWidth
 * values are shared by every instance in the process.
 */
package com.lorvera.mediation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraUtil;

import java.util.HashMap;

/**
 * Google Mobile Ads custom event that loads a Lorvera banner and hands it to mediation inside a
 * horizontally centred LinearLayout.
 */
public class LorveraCustomEventBanner implements CustomEventBanner {

	private String logTag = "Lorvera Google Mediation (Banner)";

	/**
	 * Shared by every banner instance in the process; setDebugMode changes it together with the
	 * SDK's own debugging mode.
	 */
	public static boolean debug = false;

	/**
	 * set debug mode
	 * 
	 * @param debugMode
	 */
	public static void setDebugMode(boolean debugMode) {
		// Both flags are set together so adapter logging and SDK debugging stay in step.
		LorveraCustomEventBanner.debug = debugMode;
		LorveraController.setDebuggingMode(debugMode);
	}

	/**
	 * Replaced on every requestBannerAd, so onDestroy destroys whichever controller the latest
	 * request created.
	 */
	private LorveraController controller;

	/**
	 * Set only in the branch that creates positionReceiver and cleared together with it, so it is
	 * non-null exactly while a receiver is registered.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onDestroy() {
		// Null when no request has been made yet.
		if (controller != null) {
			controller.destroy();
		}

		// The controller is destroyed first; the position receiver checks lorveraView and its video
		// view for null before using them.
		unregisterPositionReceiver();
	}

	/**
	 * Lifecycle pauses and resumes are not passed on to the controller.
	 */
	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * Static, so a value set by the app applies to every later banner request in the process; 0
	 * means derive the width from the screen.
	 */
	public static float bannerWidth = 0;

	@Override
	public void requestBannerAd(Context context,
			final CustomEventBannerListener customEventBannerListener,
			String serverParameter, AdSize size,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {

		// The cast throws ClassCastException for a non-Activity context; the Activity supplies the
		// window metrics and is the context for the layout and controller.
		final Activity activity = (Activity) context;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Each request takes the width from the current orientation, so a rotation between
		// requests is followed. A 1920x1080 landscape screen gives 960, and a 1080x1920 portrait
		// screen gives 1080. A non-zero bannerWidth set by the app is used instead.
		float width = bannerWidth;
		if (width == 0) {
			// The integer division happens before widening to float, so an odd landscape width
			// such as 1921 gives 960.
			width = displaymetrics.widthPixels > displaymetrics.heightPixels ? (displaymetrics.widthPixels / 2)
					: displaymetrics.widthPixels;
		}

		if (debug) {
			Log.v(logTag, "LorveraCustomEventBanner called");
		}

		// parse the adcode
		HashMap<String, String> serverParameterMap = new HashMap<String, String>();
		// Each pair is split at "=", so "adCode=abc&x=1" gives {adCode=abc, x=1}; when a key
		// repeats, its last value wins.
		for (String keyValuePair : serverParameter.split("&")) {
			serverParameterMap.put(keyValuePair.split("=")[0],
					keyValuePair.split("=")[1]);
		}

		// Null if no pair had the key adCode; the value is passed to the controller as is.
		String adCode = serverParameterMap.get("adCode");

		if (debug) {
			Log.v(logTag, "width = " + width);
		}

		// initial the lorvera Controller
		LorveraControllerListener controllerListener = new LorveraControllerListener() {
			@Override
			public void didLoadBanner(LorveraController controller) {
				super.didLoadBanner(controller);
				if (debug) {
					Log.v(logTag, "didLoadBanner");
				}
				LinearLayout bannerLayout = new LinearLayout(activity);
				// 添加位置
				bannerLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

				// The centred wrapper keeps the Lorvera view in the middle of whatever width
				// mediation lays the returned view out at.
				bannerLayout.addView(controller.lorveraView);

				if (debug) {
					Log.v(logTag, "banner added!");
				}

				// Mediation receives the centred wrapper, not lorveraView itself.
				customEventBannerListener.onAdLoaded(bannerLayout);

				if (debug) {
					Log.v(logTag, "onAdLoaded called!");
				}

				// Only video campaigns get the position receiver, so for other campaigns
				// unregisterPositionReceiver finds nothing to remove.
				if (controller.getCampaignType() == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO) {
					registerPositionReceiver(activity, controller);
				}
			}

			@Override
			public void didShowBanner(LorveraController controller) {
				super.didShowBanner(controller);
				if (debug) {
					Log.v(logTag, "didShowBanner");
				}
			}

			@Override
			public void didHideBanner(LorveraController controller) {
				super.didHideBanner(controller);
				if (debug) {
					Log.v(logTag, "didHideBanner");
				}

				// Hiding is reported to mediation as a close, while didShowBanner reports nothing
				// to mediation.
				customEventBannerListener.onAdClosed();
			}

			@Override
			public void didLoadFailed(LorveraController controller) {
				super.didLoadFailed(controller);
				if (debug) {
					Log.v(logTag, "didLoadFailed");
				}
				// An SDK load failure maps to ERROR_CODE_INTERNAL_ERROR; the no-ad case arrives
				// through openNoAdCallback and maps to ERROR_CODE_NO_FILL.
				customEventBannerListener
						.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}

			@Override
			public void didClick(LorveraController controller, String clickUrl) {
				super.didClick(controller, clickUrl);
				if (debug) {
					Log.v(logTag, "didClick");
				}
				customEventBannerListener.onAdClicked();
			}

			@Override
			public void openNoAdCallback(LorveraController controller) {
				super.openNoAdCallback(controller);
				if (debug) {
					Log.v(logTag, "openNoAdCallback");
				}
				customEventBannerListener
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
			}

			@Override
			public void didVideoPlayerMuteStatusChanged(
					LorveraController controller, boolean muteStatus) {
				if (debug) {
					Log.v(logTag, "didVideoPlayerMuteStatusChanged");
				}
				// Mute changes are relayed as local broadcasts with fixed action names; the
				// application context yields the same LocalBroadcastManager instance that the
				// position receiver registers with.
				if (muteStatus) {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerMuteNotification");
					LocalBroadcastManager.getInstance(
							activity.getApplicationContext()).sendBroadcast(
							broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerUnmuteNotification");
					LocalBroadcastManager.getInstance(
							activity.getApplicationContext()).sendBroadcast(
							broadcastIntent);
				}
			}

			@Override
			public void lorveraBannerIsChangeToFullscreenMode(
					LorveraController controller,
					boolean isChangeToFullscreenMode) {

				if (debug) {
					Log.v(logTag, "lorveraBannerIsChangeToFullscreenMode");
				}

				// Entering and leaving fullscreen become expand and collapse broadcasts under the
				// same scheme as the mute actions.
				if (isChangeToFullscreenMode) {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerExpandFullscreenNotification");
					LocalBroadcastManager.getInstance(
							activity.getApplicationContext()).sendBroadcast(
							broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent(
							"mLorveraVideoPlayerCollapseFullscreenNotification");
					LocalBroadcastManager.getInstance(
							activity.getApplicationContext()).sendBroadcast(
							broadcastIntent);
				}

			}
		};

		// Width is the width above and height is the full screen height.
		this.controller = new LorveraController(controllerListener, activity,
				"hm_mediation_banner", adCode, width,
				LorveraUtil.getScreenHeight(activity),
				false);

		// loadAd only starts the request; the outcome arrives later through controllerListener,
		// which reports to customEventBannerListener.
		this.controller.loadAd();

		if (debug) {
			Log.v(logTag, "LorveraBannerController created with adcode: "
					+ serverParameterMap.get("adCode") + ".");
		}

	}

	/**
	 * Created at most once per adapter instance: the null check in registerPositionReceiver stops
	 * a second video load from registering a second receiver.
	 */
	private BroadcastReceiver positionReceiver;

	private void registerPositionReceiver(final Activity activity,
			final LorveraController controller) {

		if (positionReceiver == null) {
			positionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					if (intent
							.getAction()
							.equals("mLorveraVideoPlayerBannerPositionNotification")) {

						// This is the controller captured from the load that registered the
						// receiver, even if a later request has since replaced the field.
						if (controller != null) {
							if (controller.lorveraView != null
									&& controller.lorveraView.getVideoView() != null) {
								controller.lorveraView.getVideoView()
										.bannerPositionUpdate();
							}
						}
					}
				}
			};

			IntentFilter bannerPositionFilter = new IntentFilter(
					"mLorveraVideoPlayerBannerPositionNotification");

			broadcastManager = LocalBroadcastManager
					.getInstance(activity.getApplicationContext());

			broadcastManager.registerReceiver(positionReceiver,
					bannerPositionFilter);

		}
	}

	private void unregisterPositionReceiver() {
		if (positionReceiver != null) {
			// broadcastManager is non-null here because it is assigned in the same branch that
			// creates positionReceiver.
			broadcastManager.unregisterReceiver(positionReceiver);
			broadcastManager = null;
			// Clearing the receiver lets a later video load register a fresh one.
			positionReceiver = null;
		}
	}

}
