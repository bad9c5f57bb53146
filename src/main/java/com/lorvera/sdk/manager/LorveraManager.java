/*
 * Coordinates ad banners and popups for a host Android app through one lazily created singleton,
 * and most public static methods here delegate to that instance. start() binds the application
 * context, discards earlier controllers, reads persisted setting flags and asks for a device id.
 * The device-id callback then fetches a settings JSON on a background thread, flattens it into
 * integer SharedPreferences and rereads the flags. getBanner and getPopup find or create a
 * LorveraController per activity, fragment and identifier, and either load it at once or keep it
 * in the list until reloadBanner or a resume pass loads it. Local broadcasts and the notify
 * methods set shared flags for the in-app browser, video player, overlay and app activity, and
 * these flags gate loading, refreshing and auto-play. start should run before the other calls,
 * because receiver registration and settings access use the context it sets.
 */
package com.lorvera.sdk.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.core.view.LorveraVideoView;
import com.lorvera.sdk.core.view.LorveraView;
import com.lorvera.sdk.inapp.activity.LorveraBrowserActivity;
import com.lorvera.sdk.utilities.Helper.LorveraHTTPManager;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraDeviceIdGetter;
import com.lorvera.sdk.utilities.LorveraDeviceIdGetterCallback;
import com.lorvera.sdk.utilities.LorveraGPSTracker;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the device-id callback so requestDeviceId can hand this instance to
 * LorveraDeviceIdGetter, and didDeviceIDReceived is where the remote settings request begins. The
 * instance, the broadcast receiver and its registration flag are static fields, shared with the
 * static registerBroadcastReceiver and the static facade methods.
 */
public class LorveraManager implements LorveraDeviceIdGetterCallback {

    // Constants
    public static final String LorveraBannerSetFadeoutDirection      = "kLorveraBannerSetFadeoutDirection";
    /**
     * Keys for set(key, value, banner). Each is compared with equals against the key argument, so
     * the exact string matters. The value's runtime type must fit the cast in its branch: the
     * auto-refresh and fade-out delays need an Integer, the two directions need the enums below,
     * and the fade-in switch needs a Boolean.
     */
    public static final String LorveraBannerSetFadeoutDelay          = "kLorveraBannerSetFadeoutDelay";
    public static final String LorveraBannerSetEnableFadeinAnimation = "kLorveraBannerSetEnableFadeinAnimation";
    public static final String LorveraBannerSetFadeinDirection       = "kLorveraBannerSetFadeinDirection";
    public static final String LorveraBannerSetAutoRefreshDelay      = "kLorveraBannerSetAutoRefreshDelay";
    /**
     * The seven prompt keys take effect only when the value's class is exactly String. Any other
     * value type for them, such as an Integer, is ignored without error, while a null value throws
     * NullPointerException when getClass is called.
     */
    public static final String LorveraBannerSetExternalMessagePrompt = "kLorveraBannerSetExternalMessagePrompt";
    public static final String LorveraBannerSetDialMessagePrompt     = "kLorveraBannerSetDialMessagePrompt";
    public static final String LorveraBannerSetSMSMessagePrompt      = "kLorveraBannerSetSMSMessagePrompt";
    public static final String LorveraBannerSetEmailMessagePrompt    = "kLorveraBannerSetEmailMessagePrompt";
    public static final String LorveraBannerSetiCalMessagePrompt     = "kLorveraBannerSetiCalMessagePrompt";
    public static final String LorveraBannerSetMessageConfirmPrompt  = "kLorveraBannerSetMessageConfirmPrompt";
    public static final String LorveraBannerSetMessageCancelPrompt   = "kLorveraBannerSetMessageCancelPrompt";


    public static final String LorveraVideoPlayerMuteNotification                = "mLorveraVideoPlayerMuteNotification";
    public static final String LorveraVideoPlayerUnmuteNotification              = "mLorveraVideoPlayerUnmuteNotification";

    public static final String LorveraVideoPlayerBannerPositionNotification      = "mLorveraVideoPlayerBannerPositionNotification";
    public static final String LorveraVideoPlayerExpandFullscreenNotification    = "mLorveraVideoPlayerExpandFullscreenNotification";
    public static final String LorveraVideoPlayerCollapseFullscreenNotification  = "mLorveraVideoPlayerCollapseFullscreenNotification";

    /**
     * Passed as the value for LorveraBannerSetFadeinDirection; set casts it and writes it straight
     * into controller.bannerFadeinPosition.
     */
    public enum LorveraBannerFadeinDirection {
        LorveraBannerFadeinDirectionNone,
        LorveraBannerFadeinDirectionFromTop,
        LorveraBannerFadeinDirectionFromBottom
    }

    /**
     * Passed as the value for LorveraBannerSetFadeoutDirection; unlike fade-in, set hands it to
     * setLorveraBannerFadeoutPosition instead of writing a field.
     */
    public enum LorveraBannerFadeoutDirection {
        LorveraBannerFadeoutDirectionNone,
        LorveraBannerFadeoutDirectionToTop,
        LorveraBannerFadeoutDirectionToBottom
    }


    // Members
    // - settings
    public static boolean  debug;
    /**
     * Flattened server settings: keys are JSON paths joined with underscores by extractJson, and
     * values are their string forms. It is created lazily by putSetting and not cleared in this
     * class, so keys from earlier responses stay and are written again by each writeSettings.
     */
    private Map<String, Object> settingsMap;

    // - Fragment / Activity
    private Activity currentActivity;
    /**
     * Together with currentActivity above, this describes the screen the next getBanner call
     * targets. setCurrentActivity clears it, and setCurrentFragment sets it and derives the
     * activity. createBanner, reloadBanner and updateVideoBannerPosition compare a controller's
     * root fragment to it with equals, so a fragment-mode banner counts as on screen only while
     * its own fragment object is the current one.
     */
    private Object currentFragment; // support or framework fragment

    // - bannerControllers
    private ArrayList<LorveraController> bannerControllers;
    /**
     * Counts updateBannerPosition calls since the last video position update; it is reset to 0
     * each time an update runs.
     */
    private int bannerUpdateCounter                 = 0;
    /**
     * Set by readSettings from the DebugMode setting. setDebug ORs it into debug, so while
     * DebugMode is 1, setDebug(false) still leaves debug on.
     */
    private static boolean remoteDebug;

    // - activity status flag
    private boolean appActive;
    /**
     * Starts false and becomes true only in handleBecomeActive; handleResignActive clears it.
     * handleBecomeActive reloads the resume popup only when this is false, so the first
     * become-active after start or after a resign triggers the reload, and a repeated
     * become-active does not. getApplicationStats exposes it.
     */
    private boolean appWasActive                    = false;
    /**
     * Set by the show-browser broadcast and cleared by the close-browser broadcast,
     * handleCloseInAppBrowser, handleResignActive, resetManager and the first read in
     * isNeedToPauseBannerRequest. While it is true, refreshBanner refuses, and reloadBanner and
     * createBanner (unless the affiliate handles refreshing) do not load.
     */
    private boolean inAppBrowserShowing;
    /**
     * Set by the show-player broadcast and cleared by the close-player broadcast,
     * handleResignActive and the first read in isNeedToPauseBannerRequest. While it is true, new
     * non-affiliate banners and reloadBanner hold off loading, isLorveraNeedOverrideBackPress
     * reports true and video auto-play is blocked.
     */
    private boolean videoPlayerShowing;
    /**
     * True while a popup created with show-when-resume is on screen, as reported by the listener
     * callbacks; handleResignActive also clears it. While it is true, createPopup will not reuse
     * that popup's controller, and handleBecomeActive skips reloadResumePopup.
     */
    private boolean launchPopupShown                 = false;
    /**
     * Mirrors the LaunchAppPopup setting. Only createBanner's new-controller branches read it; the
     * reuse branches and reloadBanner ignore it.
     */
    private boolean needToWaitPopup;
    /**
     * Mirrors the "isAffiliateHandleRefreshBanner" setting. When true, banners load immediately
     * and reloadBanner does nothing.
     */
    private boolean affiliateHandleRefreshBanner;
    private boolean sessionReady;
    /**
     * Mirrors the EnableLocation setting. handleBecomeActive calls refreshLocation only while it
     * is true; otherwise the coordinates keep their last values, 0.0 at first.
     */
    private boolean enableLocation;
    /**
     * Set from the controller listener's full-screen layout callback and cleared by
     * handleResignActive, resetManager and the first read in isNeedToPauseBannerRequest.
     * handleBackButtonPress resumes overlay views only while it is true.
     */
    private boolean overlayViewShowing;

    /**
     * The one listener instance built in the constructor and passed to every controller this class
     * creates, banner or popup alike.
     */
    private LorveraControllerListener controllerListener;

    /**
     * start always runs resetManager first, which sets this false, so each start call registers a
     * new receiver. Between starts, the flag makes further registerBroadcastReceiver calls return
     * early.
     */
    private static boolean receiverRegistered;
    /**
     * Holds the receiver last registered with LocalBroadcastManager, so that resetManager can
     * unregister that exact object before a new one is registered.
     */
    private static BroadcastReceiver receiver;
    /**
     * Created by getInstance on first use and not reassigned anywhere else, so state survives
     * repeated start calls except for what resetManager resets.
     */
    private static LorveraManager instance;

    // Popup Ad
    private ArrayList<LorveraController> popupControllers;

    // Device ID
    private Context appContext;
    /**
     * Activity passed to start. It is the context for the device id getter and the HTTP manager
     * and the source of the screen size in the settings query, and it is kept until the next start
     * replaces it.
     */
    private Activity rootActivity;

    // Geo location
    private double latitude                         = 0.0;
    /**
     * Last coordinates read by refreshLocation and exposed through getmLatitude and getmLongitude;
     * both stay 0.0 until a location fix succeeds.
     */
    private double longitude                        = 0.0;


    /**
     * Private, so getInstance is the only way to obtain the manager. Both controller lists are
     * created here, so static calls made before start find empty lists instead of null.
     */
    private LorveraManager(){
        super();
        bannerControllers = new ArrayList<LorveraController>();
        popupControllers = new ArrayList<LorveraController>();

        // One shared listener is passed to every controller. Each event updates the manager's
        // popup and overlay state, then goes to the LorveraManagerListener stored on that
        // controller, so that listener must be set before any event fires.
        controllerListener = new LorveraControllerListener() {
            @Override
            public void didLoadBanner(LorveraController controller) {
                super.didLoadBanner(controller);
                // Every callback in this listener forwards the controller's lorveraView rather
                // than the controller. The host therefore receives the same View object getBanner
                // returned and can pass it back to refreshBanner, destroyBanner or set.
                controller.getLorveraManagerListener().didLoadBanner(controller.lorveraView);

            }

            @Override
            public void willShowBanner(LorveraController controller) {
                super.willShowBanner(controller);
                controller.getLorveraManagerListener().willShowBanner(controller.lorveraView);
            }

            @Override
            public void didShowBanner(LorveraController controller) {
                super.didShowBanner(controller);
                // Only popups created with show-when-resume set launchPopupShown. This flag
                // decides whether a resume popup may reload in createPopup and
                // handleBecomeActive.
                if(controller.bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && controller.mShouldShowWhenResume) {
                    launchPopupShown = true;
                }
                controller.getLorveraManagerListener().didShowBanner(controller.lorveraView);
            }

            @Override
            public void willHideBanner(LorveraController controller) {
                super.willHideBanner(controller);
                controller.getLorveraManagerListener().willHideBanner(controller.lorveraView);
            }

            @Override
            public void didHideBanner(LorveraController controller) {
                super.didHideBanner(controller);
                if(controller.bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && controller.mShouldShowWhenResume) {
                    // Hiding the resume popup opens it for reuse again: createPopup can take its
                    // controller, and handleBecomeActive may call reloadResumePopup.
                    launchPopupShown = false;
                }
                controller.getLorveraManagerListener().didHideBanner(controller.lorveraView);
            }

            @Override
            public void openNoAdCallback(LorveraController controller) {
                super.openNoAdCallback(controller);
                // When the launch popup has no ad, its pending flag is cleared first, so
                // hasPopupNeedToShow turns false and reloadBanner can load the banners it held
                // back.
                if(controller.bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && controller.mShouldShowWhenResume) {
                    launchPopupShown = false;
                    controller.setPopupNeedToShown(false);
                    reloadBanner();
                }
                controller.getLorveraManagerListener().openNoAdCallback(controller.lorveraView);
            }

            @Override
            public void didLoadFailed(LorveraController controller) {
                super.didLoadFailed(controller);
                if(controller.bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && controller.mShouldShowWhenResume) {
                    // A failed load is handled like a no-ad response: for the resume popup, the
                    // shown and pending flags are cleared and the banners held back get their
                    // reload.
                    launchPopupShown = false;
                    controller.setPopupNeedToShown(false);
                    reloadBanner();
                }
                controller.getLorveraManagerListener().didLoadFailed(controller.lorveraView);
            }

            @Override
            public void didClick(LorveraController controller, String clickUrl) {
                super.didClick(controller, clickUrl);
                controller.getLorveraManagerListener().didClick(controller.lorveraView);

            }

            @Override
            public void willShowInAppBrowser(LorveraController controller, String url) {
                super.willShowInAppBrowser(controller, url);
                controller.getLorveraManagerListener().willShowInAppBrowser(controller.lorveraView);
            }

            @Override
            public void didShowInAppBrowser(LorveraController controller,String adCode) {
                super.didShowInAppBrowser(controller,adCode);
                controller.getLorveraManagerListener().didShowInAppBrowser(controller.lorveraView);
            }

            @Override
            public void willCloseInAppBrowser(LorveraController controller, String url) {
                super.willCloseInAppBrowser(controller, url);
                controller.getLorveraManagerListener().wilLCloseInAppBrowser(controller.lorveraView);
            }

            @Override
            public void didCloseInAppBrowser(LorveraController controller, String adCode) {
                super.didCloseInAppBrowser(controller, adCode);
                controller.getLorveraManagerListener().didCloseInAppBrowser(controller.lorveraView);
            }

            @Override
            public void openInAppCallback(LorveraController controller, String url) {
                super.openInAppCallback(controller, url);
                controller.getLorveraManagerListener().openInternalCallback(controller.lorveraView, url);
            }

            @Override
            public void onResizeBanner(LorveraController controller) {
                super.onResizeBanner(controller);
                controller.getLorveraManagerListener().onResizeBanner(controller.lorveraView);
            }

            @Override
            public void didVideoPlayerMuteStatusChanged(LorveraController controller, boolean isMute) {
                LorveraLogController.debug("[LorveraManager] didVideoPlayerMuteStatusChanged: " + isMute);
                super.didVideoPlayerMuteStatusChanged(controller, isMute);
                // The flag is inverted for the host: a mute event (isMute true) arrives as false,
                // and an unmute arrives as true.
                controller.getLorveraManagerListener().lorveraBannerIsReadyChangeSoundSettings(!isMute);
            }

            @Override
            public void willShowingTheFullScreenLayout(LorveraController controller, boolean willShow) {
                super.willShowingTheFullScreenLayout(controller, willShow);
                // This flag is read by the back-press, pause and auto-play checks.
                // isNeedToPauseBannerRequest clears it on first read.
                overlayViewShowing = willShow;

            }

            @Override
            public void lorveraBannerIsChangeToFullscreenMode(LorveraController controller, boolean changeToFullscreenMode) {
                super.lorveraBannerIsChangeToFullscreenMode(controller, changeToFullscreenMode);
                controller.getLorveraManagerListener().lorveraBannerIsChangeToFullscreenMode(changeToFullscreenMode);
            }
        };

        // appActive starts true so banners created before any become-active notification can load
        // at once. appWasActive stays false so that the first become-active still reloads the
        // resume popup.
        appActive                   	= true;
        inAppBrowserShowing         	= false;
        sessionReady                	= true;
        receiverRegistered              = false;
        overlayViewShowing              = false;
    }


    // Debug output is enabled when remote debug mode or the given flag is on
    public static void setDebug(boolean debug){
        // readSettings calls this with the current debug value, so once debug is true it stays
        // true even after DebugMode goes back to 0.
        LorveraManager.debug           = remoteDebug || debug;
    }


    /**
     * The order matters. The application context must be set before resetManager, which
     * unregisters the old receiver with it, and before readSettings and registerBroadcastReceiver,
     * which also use it. resetManager marks all earlier banner and popup controllers finished and
     * destroys them, so calling start again drops every banner already handed out.
     */
    public static void start(Activity rootActivity) {
        getInstance().appContext                         = rootActivity.getApplicationContext();
        getInstance().rootActivity                       = rootActivity;
        getInstance().resetManager();
        // Server settings arrive later through didDeviceIDReceived and its background thread, so
        // readSettings below sees the values persisted by an earlier run, or defaults of 0 on the
        // first run.
        getInstance().requestDeviceId();

        // Read settings. No need to wait until the settings is ready.
        getInstance().readSettings();

        LorveraManager.registerBroadcastReceiver();
        LorveraLogController.debug("[LorveraManager] start()");
    }

    public static View getBanner(Object rootElement, LorveraManagerListener lorveraManagerListener, int width, String identifier, String adCode) {
        return LorveraManager.getBanner(rootElement, lorveraManagerListener, width, identifier, adCode, false);
    }


    /**
     * Returns the controller's view, which may not have loaded yet, or null when rootElement is
     * neither an Activity nor a framework or support Fragment.
     */
    public static View getBanner(Object rootElement, LorveraManagerListener lorveraManagerListener, int width, String identifier, String adCode, boolean shouldAutoRefresh) {
        return getInstance().createBanner(rootElement, lorveraManagerListener, width, identifier, adCode, shouldAutoRefresh);
    }

    public static void getPopup(Activity rootActivity, LorveraManagerListener lorveraManagerListener, String identifier, String adCode, boolean bShowWhenResume) {
        LorveraManager.getPopup(rootActivity, lorveraManagerListener, identifier, adCode, bShowWhenResume, false);
    }

    public static void getPopup(Activity rootActivity, LorveraManagerListener lorveraManagerListener, String identifier, String adCode, boolean bShowWhenResume, boolean shouldAutoRefresh) {
        // Nothing is returned, because the popup is displayed by its controller. bShowWhenResume
        // makes it a resume popup, which reloadResumePopup reloads after the app comes back.
        getInstance().createPopup(rootActivity, lorveraManagerListener, identifier, adCode, bShowWhenResume, shouldAutoRefresh);
	}

    /**
     * Applies the setting to every controller whose view equals banner; the loop does not stop at
     * the first match. An unknown key, or a banner no controller owns, changes nothing. A value of
     * the wrong type for an Integer, enum or Boolean key throws ClassCastException.
     */
    public static void set(String key, Object value, Object banner) {

		ArrayList<LorveraController> bannerControllersArray = getInstance().bannerControllers;
        for (LorveraController controller : bannerControllersArray) {
            // Null controllers and controllers without a view are passed over.
            if(controller == null || controller.lorveraView == null || !controller.lorveraView.equals(banner)) continue;

            if (key.equals(LorveraManager.LorveraBannerSetAutoRefreshDelay)) {
                controller.setLorveraBannerAutoReload((Integer) value);
            } else if (key.equals(LorveraManager.LorveraBannerSetFadeinDirection)) {
                controller.bannerFadeinPosition = (LorveraBannerFadeinDirection) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetFadeoutDelay)) {
                controller.setLorveraBannerFadeoutDelay((Integer) value, 500);
            } else if (key.equals(LorveraManager.LorveraBannerSetFadeoutDirection)) {
                controller.setLorveraBannerFadeoutPosition((LorveraBannerFadeoutDirection) value);
            } else if (key.equals(LorveraManager.LorveraBannerSetEnableFadeinAnimation)) {
                controller.enableFadeinAnimation = (Boolean) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetExternalMessagePrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptExternal = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetDialMessagePrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptDial = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetSMSMessagePrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptSMS = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetEmailMessagePrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptEmail = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetiCalMessagePrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptiCal = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetMessageConfirmPrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptConfirm = (String) value;
            } else if (key.equals(LorveraManager.LorveraBannerSetMessageCancelPrompt) && value.getClass().equals(String.class)) {
                controller.messagePromptCancel = (String) value;
            }
        }
    }

    public static void set(String key, int value, Object banner) {
        LorveraManager.set(key, Integer.valueOf(value), banner);
    }

    public static void set(String key, double value, Object banner) {
        // The int cast truncates toward zero before boxing, so 2.9 becomes 2 and -1.5 becomes -1.
        LorveraManager.set(key, (int) value, banner);
	}

    public static void set(String key, boolean value, Object banner) {
        // Only LorveraBannerSetEnableFadeinAnimation casts its value to Boolean, so this overload
        // works only with that key. Passing it with an Integer or enum key throws
        // ClassCastException, and the prompt keys ignore it.
        LorveraManager.set(key, Boolean.valueOf(value), banner);
	}

    /**
     * Only a view whose class is exactly LorveraBannerView is accepted; a subclass falls into the
     * else branch and is only logged. The blocking checks run before the search, so a blocked call
     * does not look up the controller at all.
     */
    public static void refreshBanner(View banner) {
		LorveraLogController.debug("[LorveraManager] refreshBanner()");
		// Lorvera Campaign Banner
		if (banner != null && banner.getClass().equals(LorveraBannerView.class)) {
			// Refresh is blocked while a popup is pending (unless the affiliate handles refreshing), the app is inactive or the in-app browser is showing
			if (getInstance().hasPopupNeedToShow() == true && getInstance().affiliateHandleRefreshBanner == false || getInstance().appActive == false || getInstance().inAppBrowserShowing == true) {
				if (getInstance().hasPopupNeedToShow() == true) {
					LorveraLogController.error("[LorveraManager] refreshBanner() - Popup is loading or showing now.");
				}

				if (getInstance().appActive == false) {
					LorveraLogController.error("[LorveraManager] refreshBanner() - App is not active");
				}

				if (getInstance().inAppBrowserShowing == true) {
					LorveraLogController.error("[LorveraManager] refreshBanner() - In-app browser is showing now.");
				}
				return;
			}

			ArrayList<LorveraController> bannerControllersArray = getInstance().bannerControllers;
			for (LorveraController controller : bannerControllersArray) {
				LorveraLogController.debug("[LorveraManager] refreshBanner() - searching controller...");
				// Only the first controller whose view equals the banner is refreshed. Every
				// stored controller must have a non-null lorveraView, or this throws.
				if (controller.lorveraView.equals(banner)) {
					LorveraLogController.debug("[LorveraManager] refreshBanner() - controller found: " + controller.toString());
					controller.manualRefresh();
					controller.refreshBanner();
					break;
				}
			}
		} else {
			LorveraLogController.debug("[LorveraManager] banner is not the class of LorveraBannerView!");
		}
	}

    /**
     * Destroys only the first controller whose view equals banner and removes it from the list.
     * The break right after remove is required, because continuing the for-each after removing
     * from an ArrayList would throw ConcurrentModificationException. A null or
     * non-LorveraBannerView argument is only logged.
     */
    public static void destroyBanner(View banner) {
        LorveraLogController.debug("[LorveraManager] destroyBanner()");

        LorveraLogController.debug("[LorveraManager] destroyBanner() - mBannerControllersArray before remove count: " + getInstance().bannerControllers.size());

        // Lorvera Campaign Banner
        if (banner != null && banner.getClass().equals(LorveraBannerView.class)) {
            ArrayList<LorveraController> bannerControllersArray = getInstance().bannerControllers;
            for (LorveraController controller : bannerControllersArray) {
                LorveraLogController.debug("[LorveraManager] destroyBanner() - searching controller...");
                if (controller.lorveraView.equals(banner)) {
                    LorveraLogController.debug("[LorveraManager] destroyBanner() - controller found: " + controller.toString());
                    controller.destroy();
                    getInstance().bannerControllers.remove(controller);
                    break;
                }
            }

            LorveraLogController.debug("[LorveraManager] destroyBanner() - mBannerControllersArray after remove count: " + getInstance().bannerControllers.size());
        } else {
            LorveraLogController.debug("[LorveraManager] banner is not the class of LorveraBannerView!");
        }
    }

    // ----------------
    // CTV
    // ----------------
    public static boolean isLorveraNeedOverrideBackPress() {
        // True while any of the in-app browser, video player or overlay flags is set, so the host
        // can leave the back press to the SDK. handleResignActive clears all three, so after the
        // app returns this is false until a new show event arrives.
        LorveraLogController.debug("[LorveraManager] isLorveraNeedOverrideBackPress() -" +
                "\n mIsShowingInAppBrowser : " + getInstance().inAppBrowserShowing +
                "\n mIsShowingVideoPlayer : " + getInstance().videoPlayerShowing +
                "\n mIsShowingOverlayView : " + getInstance().overlayViewShowing
        );
        if (getInstance().inAppBrowserShowing || getInstance().videoPlayerShowing || getInstance().overlayViewShowing) {
            return true;
        }
        return false;
    }

    /**
     * banner must be non-null. Returns null when it is not exactly a LorveraBannerView or no
     * controller owns it.
     */
    public static String getAdCode(View banner) {
        // Lorvera Campaign Banner
        if (banner.getClass().equals(LorveraBannerView.class)) {
            ArrayList<LorveraController> bannerControllersArray = getInstance().bannerControllers;
            for (LorveraController controller : bannerControllersArray) {
                if (controller.lorveraView.equals(banner)) {
                    return controller.getLorveraModal().adCode;
                }
            }
        }
        return null;
    }

    /**
     * Like getAdCode, banner must be non-null. Returns the identifier from the modal of the first
     * controller whose view equals it, or null.
     */
    public static String getIdentifier(View banner) {
        // Lorvera Campaign Banner
        if (banner.getClass().equals(LorveraBannerView.class)) {
            ArrayList<LorveraController> bannerControllersArray = getInstance().bannerControllers;
            for (LorveraController controller : bannerControllersArray) {
                if (controller.lorveraView.equals(banner)) {
                    return controller.getLorveraModal().identifier;
                }
            }
        }
        return null;
    }
    /**
     * An exact class match is used, so subclasses of LorveraBannerView return false.
     */
    public static boolean isLorveraBanner(View view) {
        return view.getClass().equals(LorveraBannerView.class);
    }
    /**
     * Sets the activity that getCurrentActivityClass reports and clears the fragment, which puts
     * the next lookups in activity mode. createBanner resets currentActivity to null when it
     * finishes, so this must be called again before each getBanner that relies on it.
     */
    public static void setCurrentActivity(Activity activity) {
        if(debug && activity != null)LorveraLogController.debug("[LorveraManager] setCurrentActivity(" + activity.toString() + ")");
        else	LorveraLogController.debug("[LorveraManager] setCurrentActivity to null!");
        getInstance().currentActivity = activity;
        getInstance().currentFragment = null;
    }

    /**
     * Sets the fragment that fragment-mode banners are matched against and, for either fragment
     * type, takes its activity as currentActivity. Any other object, or null, is stored as the
     * fragment and leaves currentActivity as it was.
     */
    public static void setCurrentFragment(Object fragment) {
        getInstance().currentFragment = fragment;
        if(fragment != null && fragment instanceof Fragment)getInstance().currentActivity = ((Fragment)fragment).getActivity();
        else if(fragment != null && fragment instanceof android.app.Fragment)getInstance().currentActivity = ((android.app.Fragment)fragment).getActivity();

        if(debug && getCurrentFragment() != null && getCurrentFragment().getClass().toString() != null)LorveraLogController.debug("[LorveraManager] setCurrentFragment(" + getCurrentFragment().getClass().toString() + ")");
        else	LorveraLogController.debug("[LorveraManager] setCurrentFragment to null!");
    }

    public static Object getCurrentFragment(){
        return getInstance().currentFragment;
    }

    public static void updateBannerPosition(Activity mActivity) {
        getInstance().bannerUpdateCounter++;
        // After a reset, calls one to nine raise the counter to 1 through 9 and return here. The
        // tenth call raises it to 10, passes, resets it to 0 and updates the video banners of
        // mActivity.
        if (getInstance().bannerUpdateCounter < 10) return;
        getInstance().bannerUpdateCounter = 0;
        getInstance().updateVideoBannerPosition(mActivity);
    }

    /**
     * The notify methods let the host drive the same handlers that the local broadcasts reach. The
     * context argument is not used, and the handlers receive a null intent, which none of them
     * reads.
     */
    public static void notifyBackButtonDidPress(Context context) {
        getInstance().handleBackButtonPress();
    }

    public static void notifyApplicationBecomeActive(Context context) {
        getInstance().handleBecomeActive(null);
    }

    public static void notifyApplicationResignActive(Context context) {
        getInstance().handleResignActive(null);
    }

    public static void notifyActivityFocusChanged(Context context) {
        getInstance().handleActivityFocusChange(null);
    }

    public static void notifyBannerReload(Context context) {
        getInstance().handleReloadBannerNotification(null);
    }

    /**
     * Returns appWasActive, which is true between a become-active and the next resign-active.
     */
    public static boolean getApplicationStats() {
        return getInstance().appWasActive;
    }

    // Singleton method
    private static LorveraManager getInstance() {
        if (instance == null) {
            instance = new LorveraManager();
        }
        return instance;
    }

    /**
     * Marks every banner and popup controller finished, so that handleNonActiveBanner and
     * handleNonActivePopup hide, destroy and remove them. It then replaces both lists with new
     * empty ones and restores the initial flags. appWasActive, launchPopupShown,
     * videoPlayerShowing and the current activity and fragment keep their values.
     */
    private void resetManager(){
        LorveraLogController.debug("[LorveraManager] resetManager()");
        // Release resources for banners
        if (bannerControllers != null) {
            for (LorveraController banner : bannerControllers) {
                banner.setBannerRootActivityIsFinished(true);
            }
            handleNonActiveBanner();
        }
        bannerControllers.clear();
        bannerControllers = null;

        // Release resources for popups
        if (popupControllers != null) {
            for (LorveraController popup : popupControllers) {
                popup.setBannerRootActivityIsFinished(true);
            }
            handleNonActivePopup();
        }
        popupControllers.clear();
        popupControllers = null;

        // Reallocate the array list
        bannerControllers = new ArrayList<LorveraController>();
        popupControllers = new ArrayList<LorveraController>();

        // environment; the earlier receiver goes, so that start registers one again
        if (receiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        }
        appActive                   	= true;
        inAppBrowserShowing         	= false;
        sessionReady                	= true;
        receiverRegistered          	= false;
        overlayViewShowing          	= false;
    }

    /**
     * Reads one fix, and only when LorveraUtil reports location support. If the tracker has no
     * location, the previous coordinates stay. Each call creates its own tracker and stops it
     * before returning.
     */
    private void refreshLocation(Context context) {
        Log.d("Lorvera_4.2.1","[LorveraManager] handleLocationRefresh");
        if(LorveraUtil.isApplicationSupportLocationService(context)) {
            // Try to catch lat + lon
            LorveraGPSTracker gps = new LorveraGPSTracker(context);
            if(gps.canGetLocation()){
                this.latitude = gps.getLatitude();
                this.longitude = gps.getLongitude();
            }
            gps.stopUsingGPS();
        }
    }

    public static double getmLatitude() {
        return getInstance().latitude;
    }

    public static double getmLongitude() {
        return getInstance().longitude;
    }

    /**
     * Walks the existing banner controllers once and sorts each one against the current screen. A
     * finishing activity means destroy. The current screen with the same identifier means reuse
     * and maybe refresh. The exact same root that no longer matches the current screen means
     * destroy. Anything else is hidden. If nothing was reused, a new controller is built and put
     * at the front of the list, and whether it loads now depends on the popup, activity and
     * overlay flags. Destroyed controllers are removed from the list only after the walk.
     */
    private View createBanner(Object rootElement, LorveraManagerListener lorveraManagerListener, int width, String identifier, String adCode, boolean shouldAutoRefresh)
    {
        LorveraLogController.debug("[LorveraManager] createBanner(" + rootElement + ", " +
                (lorveraManagerListener == null ? "null" : lorveraManagerListener) + ", " +
                width + ", " +
                identifier + ", " +
                adCode + ", " +
                shouldAutoRefresh +
                ")"
        );

        if(!(rootElement instanceof Activity) && !(rootElement instanceof android.app.Fragment) && !(rootElement instanceof Fragment))return null;

        if(bannerControllers == null) {
            bannerControllers = new ArrayList<LorveraController>();
        }
        // Collected during the loops and removed in one removeAll at the end, because removing
        // from bannerControllers inside its own for-each would throw
        // ConcurrentModificationException.
        ArrayList<LorveraController> bannerNeedRemove = new ArrayList<LorveraController>();

        LorveraController controller = null;
        LorveraView lorveraView = null;

        if(rootElement instanceof Activity){

            Activity bRootActivity = (Activity) rootElement;
            for(LorveraController existBannerController : bannerControllers) {

                //Remove all view when Activity is destroy
                Boolean isFinishing = null; // activity object can't initial when fragment mode

                // A controller without a root activity counts as finishing. All branches below
                // also require a non-null root activity, though, so such a controller falls
                // through to the final else and is only hidden.
                if(existBannerController.getRootActivity() == null)isFinishing = true;
                else isFinishing = existBannerController.getRootActivity().isFinishing();

                // Matching is by activity class name against getCurrentActivityClass(), not by
                // instance, so a controller created for an earlier instance of the same activity
                // class is found again here. getCurrentActivityClass is evaluated again for every
                // controller.
                if(existBannerController.getRootActivity() != null && existBannerController.getRootActivity().getClass().getName().equals(getCurrentActivityClass()) && isFinishing){
                    LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - Banner root activity is finished. prepare to destroy banner object.");
                    bannerNeedRemove.add(existBannerController);
                    existBannerController.hideBanner();
                    existBannerController.destroy();
                } else if(existBannerController.getRootActivity() != null && existBannerController.getRootActivity().getClass().getName().equals(getCurrentActivityClass()) && !isFinishing){

                    LorveraLogController.debug("[LorveraManager] (Activity) " + getCurrentActivityClass());
                    // Within the current screen, identifier equality picks the controller to
                    // reuse. A null stored identifier never matches, and a different identifier
                    // leaves that controller untouched. If several controllers match, the last one
                    // wins, because controller is overwritten on each match.
                    if (existBannerController.mBannerIdentifier != null && existBannerController.mBannerIdentifier.equals(identifier)) {

                        LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - Corresponding controller found in the array. " + existBannerController.mBannerIdentifier);
                        controller = existBannerController;

                        // When the affiliate handles refreshing, the reused banner takes the new
                        // listener and refreshes with the new ad code regardless of popups, app
                        // state or the in-app browser.
                        if (affiliateHandleRefreshBanner) {
                            LorveraLogController.info("[LorveraManager] (Activity) createBanner() - Is Affiliate Handle RefreshBanner, refresh now! " + controller.mBannerIdentifier);
                            existBannerController.setLorveraManagerListener(lorveraManagerListener);
                            existBannerController.manualRefresh();
                            existBannerController.refreshBanner(adCode);
                        } else if (!hasPopupNeedToShow() && appActive) {
                            LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - No popup is showing now. Checking in-app browser status.");
                            if (inAppBrowserShowing) {
                                LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - Showing in-app browser. No refreshing banner.");
                            } else {
                                LorveraLogController.info("[LorveraManager] (Activity) createBanner() - No popup & in-app browser is showing. Refresh the banner. " + controller.mBannerIdentifier);
                                LorveraLogController.info(
                                        "[LorveraManager] (Activity) createBanner() Track\n" +
                                                " rootActivity: " + existBannerController.getRootActivity() + "\n" +
                                                " controller.getRootActivity().getClass().getName(): " + existBannerController.getRootActivity().getClass().getName() + "\n" +
                                                " LorveraManager.getCurrentActivityClass(): " + getCurrentActivityClass() + "\n" +
                                                " isFinishing: " + existBannerController.getRootActivity().isFinishing() + "\n" +
                                                " bRootActivity: " + bRootActivity
                                );
                                existBannerController.setLorveraManagerListener(lorveraManagerListener);
                                existBannerController.manualRefresh();
                                existBannerController.refreshBanner(adCode);
                            }
                        }
                    } else {
                        LorveraLogController.debug(
                                "[LorveraManager] (Activity) createBanner() - Track\n" +
                                        " controller.mBannerIdentifier: " + (existBannerController.mBannerIdentifier == null ? "null" : existBannerController.mBannerIdentifier) + "\n" +
                                        " identifier: " + (identifier == null ? "null" : identifier)
                        );
                    }
                } else if (existBannerController.getRootActivity() != null && existBannerController.getRootActivity().equals(bRootActivity)){
                    // Reached when the controller was created for this very activity instance but
                    // that instance's class no longer equals getCurrentActivityClass(), for
                    // example after setCurrentActivity named another activity. The controller is
                    // destroyed and dropped.
                    LorveraLogController.error("[LorveraManager] (Fragment) - createBanner() - This controller cannot be identified. " + existBannerController.mBannerIdentifier + "\n" +
                            " identifier: " + identifier + "\n" +
                            " controller.getRootActivity(): " + existBannerController.getRootActivity() + "\n" +
                            " LorveraManager.getCurrentActivityClass(): " + getCurrentActivityClass());
                    bannerNeedRemove.add(existBannerController);
                    existBannerController.hideBanner();
                    existBannerController.destroy();
                } else {
                    // The activity doesn't match the current activity. Hide the banner anyway.
                    LorveraLogController.debug("[LorveraManager] (Activity) - createBanner() - This banner controller is not in the root fragment / activity. Hide the banner");
                    // Controllers of other activities stay in the list but are hidden, so only
                    // banners of the current screen remain visible.
                    LorveraLogController.debug("[LorveraManager] (Activity) - createBanner() - " + existBannerController.getRootActivity() + " " + bRootActivity);
                    existBannerController.hideBanner();
                }
            }

            // Create a new one
            if (controller == null) {
                // A new controller is stored even when it cannot load yet. reloadBanner later
                // finds it in the list and starts its first load.
                LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - No controller found in the array. Create a new controller.");
                // The new controller's height is the activity's screen height from LorveraUtil,
                // while the width is the one the caller passed.
                controller = new LorveraController(controllerListener, bRootActivity, identifier, adCode, width, LorveraUtil.getScreenHeight(bRootActivity), shouldAutoRefresh);
                controller.mBannerIdentifier = identifier;
                controller.setLorveraManagerListener(lorveraManagerListener);
                if (affiliateHandleRefreshBanner) {
                    LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - Is Affiliate Handle RefreshBanner, refresh now! " + controller.mBannerIdentifier);
                    controller.refreshBanner();
                    // set the banner controller to first order for banner auto refresh
                    bannerControllers.add(0, controller);
                } else if (!hasPopupNeedToShow() && appActive && !needToWaitPopup && !inAppBrowserShowing && !videoPlayerShowing) {
                    // This branch runs only if no popup is pending, the app is active,
                    // LaunchAppPopup is off, and neither the browser nor the video player is
                    // showing.
                    LorveraLogController.info("[LorveraManager] (Activity) createBanner() - No popup is showing now. Refresh the banner. " + controller.mBannerIdentifier);
                    LorveraLogController.info(
                            "[LorveraManager] (Activity) createBanner() Track\n" +
                                    " rootActivity: " + controller.getRootActivity() + "\n" +
                                    " controller.getRootActivity().getClass().getName(): " + controller.getRootActivity().getClass().getName() + "\n" +
                                    " LorveraManager.getCurrentActivityClass(): " + getCurrentActivityClass() + "\n" +
                                    " isFinishing: " + controller.getRootActivity().isFinishing() + "\n" +
                                    " bRootActivity: " + bRootActivity
                    );
                    controller.refreshBanner();
                    // set the banner controller to first order for banner auto refresh
                    bannerControllers.add(0, controller);
                } else {
                    LorveraLogController.error("[LorveraManager] (Activity) createBanner() - isPopupReadyToShown(): " + hasPopupNeedToShow() + "\n" +
                            " mIsAppActive: " + appActive + "\n" +
                            " mIsNeedToWaitPopup: " + needToWaitPopup + "\n" +
                            " mIsShowingInAppBrowser: " + inAppBrowserShowing + "\n" +
                            " mIsShowingVideoPlayer: " + videoPlayerShowing);
                    LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - Popup is showing. Banner loading is pending now.");
                    // The remove finds nothing for a freshly built controller, so the net effect
                    // is the same front insertion as in the loading branches, just without a load.
                    bannerControllers.remove(controller);
                    bannerControllers.add(0, controller);
                }

            }

            // reset the current activity
            LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - mCurrentActivity = null");
            // From here on, getCurrentActivityClass falls back to the running-task lookup until
            // setCurrentActivity, setCurrentFragment or a fragment-mode getBanner sets the field
            // again.
            currentActivity = null;
            lorveraView = controller.lorveraView;

        } else if(rootElement instanceof android.app.Fragment || rootElement instanceof Fragment) {

            Activity bRootActivity = null;
            if(rootElement instanceof android.app.Fragment) {
                bRootActivity = ((android.app.Fragment)rootElement).getActivity();
            } else if(rootElement instanceof Fragment) {
                bRootActivity = ((Fragment)rootElement).getActivity();
            }
            // The fragment's host activity becomes currentActivity, so getCurrentActivityClass in
            // the loop below reports that activity. If getActivity() returns null for a detached
            // fragment, the class lookup falls back to the running-task query.
            getInstance().currentActivity = bRootActivity;

            for (LorveraController existBannerController : bannerControllers) {
                //Remove all view when Activity is destroy
                Boolean isFinishing = null;

                if(existBannerController.getRootActivity() == null)isFinishing = true;
                else isFinishing = existBannerController.getRootActivity().isFinishing();

                if(existBannerController.getRootActivity() != null && existBannerController.getRootActivity().getClass().getName().equals(getCurrentActivityClass()) && isFinishing) {
                    LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - Banner root activity is finished. prepare to destroy banner object.");
                    bannerNeedRemove.add(existBannerController);
                    existBannerController.hideBanner();
                    existBannerController.destroy();
                }
                else if (existBannerController.getRootActivity() != null
                                && existBannerController.getRootActivity().getClass().getName().equals(getCurrentActivityClass())
                                && existBannerController.getRootFragment() != null
                                && existBannerController.getRootFragment().equals(currentFragment) && !isFinishing) {
                    // To get here, the controller's fragment had to equal currentFragment, the
                    // field set by setCurrentFragment, rather than rootElement. A host that passes
                    // a fragment here without calling setCurrentFragment with the same object has
                    // its old controller destroyed by the branch below, and a new one is built.
                    if (existBannerController.mBannerIdentifier != null && existBannerController.mBannerIdentifier.equals(identifier)) {

                        LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - Corresponding controller found in the array. " + existBannerController.mBannerIdentifier);
                        controller = existBannerController;

                        if (affiliateHandleRefreshBanner) {
                            LorveraLogController.info("[LorveraManager] (Fragment) createBanner() - Is Affiliate Handle RefreshBanner, refresh now! " + controller.mBannerIdentifier);
                            existBannerController.setLorveraManagerListener(lorveraManagerListener);
                            existBannerController.manualRefresh();
                            existBannerController.refreshBanner(adCode);
                        } else if (!hasPopupNeedToShow() && appActive) {
                            LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - No popup is showing now. Checking in-app browser status.");
                            if (inAppBrowserShowing) {
                                LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - Showing in-app browser. No refreshing banner.");
                            } else {
                                LorveraLogController.info("[LorveraManager] (Fragment) createBanner() - No popup & in-app browser is showing now. Refresh the banner. " + controller.mBannerIdentifier);
                                LorveraLogController.info(
                                        "[LorveraManager] (Fragment) createBanner() Track: \n" +
                                                " rootActivity: " + existBannerController.getRootActivity() + "\n" +
                                                " controller.getRootActivity().getClass().getName(): " + existBannerController.getRootActivity().getClass().getName() + "\n" +
                                                " LorveraManager.getCurrentActivityClass(): " + getCurrentActivityClass() + "\n" +
                                                " controller.getRootFragment().getClass().getName(): " + existBannerController.getRootFragment().getClass().getName() + "\n" +
                                                " mCurrentFragment.getClass().getName(): " + (currentFragment == null ? null : currentFragment.getClass().getName()) + "\n" +
                                                " aRootElement.getClass().getName(): " + rootElement.getClass().getName() + "\n" +
                                                " isFinishing: " + isFinishing + "\n" +
                                                " bRootActivity: " + bRootActivity
                                );
                                existBannerController.setLorveraManagerListener(lorveraManagerListener);
                                existBannerController.manualRefresh();
                                existBannerController.refreshBanner(adCode);
                            }
                        }
                    } else {
                        LorveraLogController.debug(
                                "[LorveraManager] (Fragment) createBanner() - Track\n" +
                                        " controller.mBannerIdentifier: " + (existBannerController.mBannerIdentifier == null ? "null" : existBannerController.mBannerIdentifier) + "\n" +
                                        " identifier: " + (identifier == null ? "null" : identifier)
                        );
                    }
                } else if (existBannerController.getRootActivity() != null && existBannerController.getRootActivity().equals(bRootActivity)
                            && existBannerController.getRootFragment() != null && existBannerController.getRootFragment().equals(rootElement)) {
                    // Reached for a controller of this same fragment and activity instance that
                    // did not match the current screen, such as when currentFragment is another
                    // object or the activity class differs. It is destroyed and dropped, and a new
                    // controller is built below unless another one was reused.
                    LorveraLogController.error("[LorveraManager] (Fragment) - createBanner() - This controller cannot be identified. " + existBannerController.mBannerIdentifier + "\n" +
                            " identifier: " + identifier + "\n" +
                            " controller.getRootActivity(): " + existBannerController.getRootActivity() + "\n" +
                            " LorveraManager.getCurrentActivityClass(): " + getCurrentActivityClass() + "\n" +
                            " controller.getRootFragment(): " + existBannerController.getRootFragment() + "\n" +
                            " mCurrentFragment: " + currentFragment);
                    bannerNeedRemove.add(existBannerController);
                    existBannerController.hideBanner();
                    existBannerController.destroy();
                } else {
                    // The activity doesn't match the current activity. Hide the banner anyway.
                    LorveraLogController.debug("[LorveraManager] (Fragment) - createBanner() - This banner controller is not in the root fragment / activity. Hide the banner");
                    existBannerController.hideBanner();
                }
            }

            // Create a new one
            if (controller == null) {
                LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - No controller found in the array. Create a new controller.");
                controller = new LorveraController(controllerListener, bRootActivity, identifier, adCode, width, LorveraUtil.getScreenHeight(bRootActivity), shouldAutoRefresh);
                controller.mBannerIdentifier = identifier;
                // Setting the root fragment is what puts this controller in fragment mode.
                // reloadBanner and updateVideoBannerPosition branch on getRootFragment() == null.
                controller.setRootFragment(rootElement);
                controller.setLorveraManagerListener(lorveraManagerListener);
                if (affiliateHandleRefreshBanner) {
                    LorveraLogController.info("[LorveraManager] (Fragment) createBanner() - Is Affiliate Handle RefreshBanner, refresh now! " + controller.mBannerIdentifier);
                    controller.refreshBanner();
                    // set the banner controller to first order for banner auto refresh
                    bannerControllers.add(0, controller);
                } else if (!hasPopupNeedToShow() && appActive && !needToWaitPopup && !inAppBrowserShowing && !videoPlayerShowing) {
                    LorveraLogController.info("[LorveraManager] (Fragment) createBanner() - No popup is showing now. Refresh the banner. " + controller.mBannerIdentifier);
                    controller.refreshBanner();
                    // set the banner controller to first order for banner auto refresh
                    bannerControllers.add(0, controller);
                } else {
                    LorveraLogController.error("[LorveraManager] (Fragment) createBanner() - isPopupReadyToShown(): " + hasPopupNeedToShow() + "\n" +
                            " mIsAppActive: " + appActive + "\n" +
                            " mIsNeedToWaitPopup: " + needToWaitPopup + "\n" +
                            " mIsShowingInAppBrowser: " + inAppBrowserShowing + "\n" +
                            " mIsShowingVideoPlayer: " + videoPlayerShowing);
                    LorveraLogController.debug("[LorveraManager] (Fragment) createBanner() - Popup is showing. Banner loading is pending now.");
                    bannerControllers.remove(controller);
                    bannerControllers.add(0, controller);
                }

            }

            // reset the current activity
            LorveraLogController.debug("[LorveraManager] (Activity) createBanner() - mCurrentActivity = null");
            currentActivity = null;
            lorveraView = controller.lorveraView;
        }


        LorveraLogController.debug("[LorveraManager] createBanner() - getBanner: before" + bannerControllers);
        bannerControllers.removeAll(bannerNeedRemove);//delete the view than can't refresh
        LorveraLogController.debug("[LorveraManager] createBanner() - getBanner: after" + bannerControllers);

       	// Returns the reused or new controller's view, so calls that reuse a controller get back
       	// the same View object as before.
       	return lorveraView;
    }


    // Popup
    private void createPopup(Activity rootActivity, LorveraManagerListener lorveraManagerListener, String identifier, String adCode, boolean bShowWhenResume, boolean shouldAutoRefresh) {
        LorveraLogController.debug("[LorveraManager] createPopup(" + rootActivity + ", " +
                        (lorveraManagerListener == null ? "null" : lorveraManagerListener) + ", " +
                        identifier + ", " +
                        adCode + ", " +
                        bShowWhenResume + ", " +
                        shouldAutoRefresh +
                        ")");

        // Check if there is other popup ready to display.
        // if yes, stop this creation of popup.
        if (isOtherPopupLoading(null)) {
            LorveraLogController.debug("[LorveraManager] Other popup is loading....");
            return;
        }


        if(popupControllers == null) {
            popupControllers = new ArrayList<LorveraController>();
        }

        LorveraController controller = null;
        // Reflects the last matching entry: a later per-activity match sets it back to false, and
        // that value decides below whether anything is created or loaded.
        boolean isFoundLaunchPopupController = false;
        for (LorveraController existPopupcontroller : popupControllers) {
            if(existPopupcontroller != null && existPopupcontroller.mShouldShowWhenResume && existPopupcontroller.getLorveraModal() != null && existPopupcontroller.getLorveraModal().identifier != null && existPopupcontroller.getLorveraModal().identifier.equals(identifier))
            {
                LorveraLogController.debug("[LorveraManager] Launch popup controller found in the array!");
                isFoundLaunchPopupController = true;
                if(!launchPopupShown)
                {
                    LorveraLogController.debug("[LorveraManager] Launch popup is not showing on the screen. Get the launch popup controller.");
                    controller = existPopupcontroller;
                    controller.getLorveraModal().adCode = adCode;
                    controller.adCode = adCode;
                }
                else
                {
                    LorveraLogController.debug("[LorveraManager] Launch popup is showing on the screen.");
                }
            } else if (existPopupcontroller != null && existPopupcontroller.getRootActivity() != null && existPopupcontroller.getRootActivity().equals(rootActivity)
                    && existPopupcontroller.getLorveraModal() != null && existPopupcontroller.getLorveraModal().identifier != null && existPopupcontroller.getLorveraModal().identifier.equals(identifier))
            {
                LorveraLogController.debug("[LorveraManager] A popup controller found in the array!");
                isFoundLaunchPopupController = false;
                controller = existPopupcontroller;
                controller.getLorveraModal().adCode = adCode;
                controller.adCode = adCode;
            }
        }

        if(controller != null){
            controller.setLorveraManagerListener(lorveraManagerListener);
        }else if(controller == null){
            if(isFoundLaunchPopupController == false){
                LorveraLogController.debug("[LorveraManager] No popup controller found in the array. Create a new popup controller.");
                controller = new LorveraController(controllerListener, rootActivity, identifier, adCode, bShowWhenResume, shouldAutoRefresh);
                controller.setLorveraManagerListener(lorveraManagerListener);
                popupControllers.add(controller);
            }
        }

        // A matched resume popup is not loaded here, even when its controller was taken; only its
        // listener and ad code change, and reloadResumePopup is the path in this class that loads
        // it. Any other popup loads now unless some other popup is pending.
        if(isFoundLaunchPopupController == false && !isOtherPopupLoading(controller)){
            // No other popup is currently showing, call the popup if it is.
            LorveraLogController.debug("[LorveraManager] No popup is showing now. Call the popup now!");
            refreshPopup(controller);
        }else{
            LorveraLogController.debug("[LorveraManager] There is another popup ready to show. This popup will not be called.");
        }
    }

    /**
     * Loads only controllers of popup type; a controller of any other type is left untouched.
     */
    private void refreshPopup(LorveraController controller) {
        if(controller.bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP){
            controller.refreshBanner();
        }
    }

    /**
     * True when some popup other than controller still needs to be shown. Passing null asks about
     * every popup, as createPopup's first check and reloadBanner do. The comparison uses equals,
     * so the argument itself is skipped.
     */
    private boolean isOtherPopupLoading(LorveraController controller){
        boolean needToWaitOtherPopup = false;

        for(LorveraController existPopupcontroller : popupControllers){
            if(!existPopupcontroller.equals(controller) && existPopupcontroller.isPopupNeedToShow()){
                needToWaitOtherPopup = true;
                break;
            }
        }
        return needToWaitOtherPopup;
    }

    /**
     * True if any popup controller reports that it still needs to be shown. createBanner,
     * refreshBanner, reloadBanner and the banner pause check hold banners back while this is true.
     */
    private boolean hasPopupNeedToShow(){
        for(LorveraController existPopupcontroller : popupControllers){
            if(existPopupcontroller.isPopupNeedToShow() == true){
                return true;
            }
        }
        return false;
    }

    /**
     * Narrower than hasPopupNeedToShow, because it counts only popups reported as on screen; only
     * the video auto-play check uses it.
     */
    private boolean hasPopupShowing(){
        for(LorveraController existPopupcontroller : popupControllers){
            if(existPopupcontroller.isPopupShowing() == true){
                return true;
            }
        }
        return false;
    }

    /**
     * A closing popup makes both pause checks return false before the pending or showing popup
     * checks are reached.
     */
    private boolean hasPopupClosing(){
        for(LorveraController existPopupcontroller : popupControllers){
            if(existPopupcontroller.isPopupClosing() == true){
                return true;
            }
        }
        return false;
    }

    /**
     * Only the "setting" object of the response is used. It is flattened into settingsMap,
     * persisted as integers and reread into the flags. A response without it changes nothing, and
     * a JSONException is logged and skips the remaining steps.
     */
    private void updateSettings(JSONObject json) {
        LorveraLogController.debug("[LorveraManager] updateSettings() " + json.toString());

        SharedPreferences settingsPreferences = appContext.getSharedPreferences("LorveraSettings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsPreferences != null ? settingsPreferences.edit() : null;
        if (settingsPreferences == null || editor == null) return;

        try {
            if (json.has("setting")) {
                JSONObject settingsJSON = json.getJSONObject("setting");
                extractJson(settingsJSON, null);
                writeSettings();
            }
        } catch (JSONException e) {
            LorveraLogController.error("JSONException Error", e);
        } finally {
            editor.apply();
        }
    }

    /**
     * Values are kept as strings until writeSettings parses them. A null value throws on
     * toString().
     */
    private void putSetting(String key, Object value) {

        LorveraLogController.debug(
            "[LorveraManager] updateSettings() \n" +
                    " key: " + key + "\n" +
                    " value: " + value.toString()
        );
        if(settingsMap == null) {
            settingsMap = new HashMap<String, Object>();
        }
        settingsMap.put(key, value);
    }

    /**
     * Writes every entry of settingsMap as an int under its flattened key, then rereads the flags
     * so the new values take effect at once. Each value must be an integer string: "1" stores 1,
     * while "true" or "1.5" makes parseInt throw NumberFormatException, which neither this method
     * nor updateSettings catches.
     */
    private void writeSettings() {
        LorveraLogController.debug("[LorveraManager] writeSettings()");
        SharedPreferences settingsPreferences = appContext.getSharedPreferences("LorveraSettings", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsPreferences != null ? settingsPreferences.edit() : null;
        if(settingsPreferences == null || editor == null) return;

        Iterator<Map.Entry<String, Object>> iterator = settingsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            editor.putInt(entry.getKey(), Integer.parseInt(entry.getValue().toString()));
        }

        editor.apply();
        readSettings();
    }

    /**
     * Flattens nested objects by joining keys with underscores: {"a":{"b":1},"c":2} yields a_b =
     * "1" and c = "2". Only JSONObject values recurse; arrays and all other values are stored in
     * their toString form. A JSONException on one key is logged, and the loop continues with the
     * next key.
     */
    private void extractJson(JSONObject json, String prefix) {
        Iterator<String> keys = json.keys();
        if(prefix == null) prefix = "";
        while( keys.hasNext() ){
            String key = keys.next();
            try {
                if(json.has(key)) {
                    Object obj = json.get(key);
                    if (obj.getClass().equals(JSONObject.class)) {
                        LorveraLogController.debug("[LorveraManager] extractJson(): extracting json: " + obj.toString());
                        extractJson((JSONObject) obj, prefix + key + "_");
                    } else {
                        LorveraLogController.debug("[LorveraManager] extractJson(): updating json: key: " + prefix + key + ", value: " + obj.toString());
                        // update settings map
                        putSetting(prefix + key, obj.toString());
                    }
                }
            } catch (JSONException e) {
                LorveraLogController.error("JSONException Error", e);
            }
        }
    }

    private void readSettings() {
        LorveraLogController.debug("[LorveraManager] readSettings()");
        SharedPreferences settingsPreferences = appContext.getSharedPreferences("LorveraSettings", Activity.MODE_PRIVATE);

        // Each flag is true only when its stored int is exactly 1, so a missing key or any other
        // number gives false.
        if(settingsPreferences != null) {
            LorveraLogController.debug("[LorveraManager] readSettings(): settingsPreferences != null");
            // When this is true, new banners created while it is set wait for reloadBanner
            // instead of loading at once.
            needToWaitPopup          	= settingsPreferences.getInt("LaunchAppPopup", 0) == 1;
            affiliateHandleRefreshBanner = settingsPreferences.getInt("isAffiliateHandleRefreshBanner", 0) == 1;
            enableLocation              = settingsPreferences.getInt("EnableLocation", 0) == 1;
            remoteDebug                 = settingsPreferences.getInt("DebugMode", 0) == 1;
            LorveraManager.setDebug(debug);
			LorveraLogController.debug("[LorveraManager] readSettings(): " +
                    "mIsNeedToWaitPopup: " + needToWaitPopup + "\n" +
                    " mIsAffiliateHandleRefreshBanner: " + affiliateHandleRefreshBanner + "\n" +
                    " mEnableLocation: " + enableLocation + "\n" +
                    " remoteDebug: " + remoteDebug);
		} else {
            LorveraLogController.debug("[LorveraManager] readSettings(): settingsPreferences == null");
			needToWaitPopup         = false;
			affiliateHandleRefreshBanner = false;
			enableLocation          = false;
		}
	}




    // ------------------------------------------------------------------------- Notification


    private static void registerBroadcastReceiver() {
		if(LorveraManager.receiverRegistered == true) return;
        // Register the broadcast receiver only once.
        receiverRegistered = true;

        if(debug)LorveraLogController.debug("[LorveraManager] createBroadcastReceiver()");

        IntentFilter filter = new IntentFilter("kLorveraCloseInAppBrowserNotification");
        filter.addAction("kLorveraShowInAppbrowserNotification");
        filter.addAction("kLorveraClosePopupNotification");
        filter.addAction("kLorveraHandleSettings");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("kLorveraShowVideoPlayerNotification");
        filter.addAction("kLorveraCloseVideoPlayerNotification");
        filter.addAction("kLorveraResumeAppNotification");
        filter.addAction("kLorveraResignActiveNotification");
        filter.addAction("kLorveraActivityFocusDidChange");
        filter.addAction("kLorveraReloadBanner");


        // The receiver is assigned to the static field inside this call, so resetManager can later
        // unregister this exact object.
        LocalBroadcastManager.getInstance(getInstance().appContext).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("kLorveraCloseInAppBrowserNotification")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_CLOSE_INAPPBROWSER ");
                    getInstance().handleCloseInAppBrowserNotification(intent);
                }
                else if (action.equals("kLorveraShowInAppbrowserNotification")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_SHOW_INAPPBROWSER ");
                    getInstance().handleShowInAppBrowserNotification(intent);
                }
                else if (action.equals("kLorveraClosePopupNotification")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_CLOSE_POPUP");
                }
                else if (action.equals("kLorveraHandleSettings")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_HANDLE_SETTINGS");
                    getInstance().readSettings();
                }
                else if (action.equals(Intent.ACTION_SCREEN_ON)){

                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : Intent.ACTION_SCREEN_ON");

                }
                else if (action.equals(Intent.ACTION_SCREEN_OFF)){

                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : Intent.ACTION_SCREEN_OFF");

                }
                else if (action.equals("kLorveraShowVideoPlayerNotification")){

                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_SHOW_VideoPlayer ");

                    getInstance().handleShowVideoPlayerNotification(intent);
                }
                else if (action.equals("kLorveraCloseVideoPlayerNotification")){

                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_CLOSE_VideoPlayer ");

                    getInstance().handleCloseVideoPlayerNotification(intent);
                }
                else if (action.equals("kLorveraResumeAppNotification")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : applicationDidBecomeActive ");
                    getInstance().handleBecomeActive(intent);
                }
                else if (action.equals("kLorveraResignActiveNotification")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : applicationWillResignActive ");
                    getInstance().handleResignActive(intent);
                }
                else if (action.equals("kLorveraActivityFocusDidChange")){
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_ACTIVITY_CHANGE ");
                    getInstance().handleActivityFocusChange(intent);
                }
                else if (action.equals("kLorveraReloadBanner")) {
                    if(debug)LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : LORVERA_NOTIFICATION_REFRESH_BANNER ");
                    LorveraLogController.debug("[LorveraManager] BroadcastReceiver onReceive() : " + LorveraManager.getCurrentActivityClass());
                    getInstance().handleReloadBannerNotification(intent);
                }

            }
        }, filter);
	}


    /**
     * Returns the first popup controller whose modal equals the serializable extra stored under
     * lorvera_popup_lorvera_bean_key, or null when none does.
     */
    private static LorveraController findControllerByIntent(Intent intent) {
        for (LorveraController controller : getInstance().popupControllers) {
            if(controller.getLorveraModal().equals(intent.getSerializableExtra("lorvera_popup_lorvera_bean_key"))){
                return controller;
            }
        }
        return null;
    }


    // Called when the in-app browser activity is closed
    public static void handleCloseInAppBrowser(Activity activity) {
        // Only an activity whose class is exactly LorveraBrowserActivity clears the browser flag.
        if(activity != null && activity.getClass().equals(LorveraBrowserActivity.class)) {
            // Passes a null intent, since the handler does not read it.
            getInstance().handleCloseInAppBrowserNotification(null);
        }
    }

    /**
     * Clears the browser flag only. Banners hidden when the browser opened are not shown again
     * here; the next reloadBanner or refresh decides that.
     */
    private void handleCloseInAppBrowserNotification(Intent intent) {
	    if(debug)LorveraLogController.debug("[LorveraManager] handleCloseInAppBrowserNotification()");
        if(getInstance().inAppBrowserShowing == true) {
            getInstance().inAppBrowserShowing = false;
        }
    }

    private void handleShowInAppBrowserNotification(Intent intent) {
	    if(debug)LorveraLogController.debug("[LorveraManager] handleShowInAppBrowserNotification()");
        // Banners are hidden unless a popup is pending and the affiliate also handles refreshing.
        // For example, with no popup pending they are hidden whatever the affiliate setting is. A
        // repeated show event while the flag is already set does nothing.
        if(getInstance().inAppBrowserShowing == false) {
            getInstance().inAppBrowserShowing = true;
            // hide all banner
            if(LorveraManager.getInstance().hasPopupNeedToShow() == false || getInstance().affiliateHandleRefreshBanner == false)
            {
                hideAllBanners();
            }
        }
    }

    private void handleActivityFocusChange(Intent intent) {
        // Only logs; neither the broadcast nor notifyActivityFocusChanged changes any state.
        if(debug)LorveraLogController.debug("[LorveraManager] handleActivtyChangeNotification()");
    }

    private void handleReloadBannerNotification(Intent intent) {
        if(debug)LorveraLogController.debug("[LorveraManager] handleReloadBannerNotification()");
        reloadBanner();
    }

    /**
     * Clears every overlay flag so none of them still blocks loading after the app returns, and
     * clears launchPopupShown so the resume popup can reload then. Banners are hidden but stay in
     * the list; popups are not touched here.
     */
    private void handleResignActive(Intent intent) {
		LorveraLogController.debug("[LorveraManager] applicationWillResignActive()");
		appWasActive = false;
		appActive = false;
        launchPopupShown = false;
        inAppBrowserShowing = false;
        overlayViewShowing = false;
        videoPlayerShowing = false;
		LorveraLogController.debug("[LorveraManager] hide all banner & popup");
		hideAllBanners();
	}

	private void handleBecomeActive(Intent intent) {
        // The resume popup reloads only on a real transition. After start or a resign,
        // appWasActive is false, so the first become-active reloads it, while a second
        // become-active without a resign in between finds it true and skips. The location refresh
        // runs on every call while enableLocation is set.
        LorveraLogController.debug("[LorveraManager] applicationDidBecomeActive(): mAppIsActive: " + appWasActive + ", mLaunchPopupShown: " + launchPopupShown);

		if(!appWasActive && launchPopupShown == false) {
            LorveraLogController.debug("[LorveraManager] start reload Popup");
            reloadResumePopup();
		}

        if(enableLocation)
        {
            refreshLocation(appContext);
        }

        appWasActive = true;
        appActive = true;
	}


    /**
     * Clears the video flag only; banners hidden when the player opened are not shown again here.
     */
    private void handleCloseVideoPlayerNotification(Intent intent) {
        if(debug)LorveraLogController.debug("[LorveraManager] handleCloseVideoPlayerNotification()");
        if(getInstance().videoPlayerShowing == true) {
            getInstance().videoPlayerShowing = false;
        }
    }

    private void handleShowVideoPlayerNotification(Intent intent) {
        if(debug)LorveraLogController.debug("[LorveraManager] handleShowVideoPlayerNotification()");
        // Unlike the browser case, banners are hidden regardless of pending popups or the
        // affiliate setting.
        if(getInstance().videoPlayerShowing == false) {
            getInstance().videoPlayerShowing = true;
            // hide all banner
            hideAllBanners();

        }
    }

    /**
     * Hides every stored banner, including those of other activities, and leaves popups as they
     * are. Controllers stay in the list for later reloads.
     */
    private void hideAllBanners() {
        if(debug)LorveraLogController.debug("[LorveraManager] hideBanner() - hide banner " + bannerControllers);
        for(LorveraController controller : bannerControllers) {
            controller.hideBanner();
        }
    }

    /**
     * Loads the first resume popup in list order, and only when no popup is pending, so at most
     * one popup loads per call. Afterwards, popups marked finished are destroyed and removed.
     */
    private void reloadResumePopup() {
        if(debug)LorveraLogController.debug("[LorveraManager] reloadResumePopup() - reload Popup " + popupControllers);

        for(LorveraController controller : popupControllers) {
	        if(debug)LorveraLogController.debug("[LorveraManager] reloadResumePopup() - find Popup in PopupControllersArray : " + controller);

            if(controller.mShouldShowWhenResume) {
                if(!hasPopupNeedToShow())//Make sure no Popup Show at this moment;
                {
                    if(debug)LorveraLogController.debug("[LorveraManager] reloadResumePopup() - reload Popup " + controller);
                    controller.refreshBanner();
                    break;//Only first resume Popup will be reload
                }
            }
        }
        handleNonActivePopup();
    }

    /**
     * Loads held-back banners and hides off-screen ones. It returns early while a popup is pending
     * or whenever the affiliate handles refreshing. Otherwise each controller is checked: a
     * finishing one is marked and purged at the end. One on the current screen loads if the popup,
     * app, browser and video checks pass and it is neither auto-refreshing nor already loading.
     * The rest are hidden.
     */
    private void reloadBanner() {
	    if(debug)LorveraLogController.debug("[LorveraManager] reloadBanner() - reload Banner " + bannerControllers);
        //check is there any Popup need to load, yes stop and banner will not trigger during the load
        if(!affiliateHandleRefreshBanner && isOtherPopupLoading(null))
        {
	        if(debug)	LorveraLogController.info("[LorveraManager] Popup is loading. Banner will not reload at this moment.");
            return;
        }
        // The affiliate app handles the banner refresh itself
        else if(affiliateHandleRefreshBanner)
        {
            LorveraLogController.info("[LorveraManager] reloadBanner() - is affiliate handle the refresh banner");
            return;
        }


        // A class name string that shadows the currentActivity field. It is computed once for all
        // activity-mode checks, while the fragment branch calls getCurrentActivityClass again for
        // each controller.
        String currentActivity = getCurrentActivityClass();


        for(LorveraController controller : bannerControllers) {

            if(controller.getRootFragment() == null)//Activity mode ,check each banner belong to which activity
            {
                LorveraLogController.debug("[LorveraManager] (Activity) reloadBanner() - find banner in BannerControllersArray : " + controller);
                Boolean onTopOfStack = false;
                Boolean isFinishing = null;

                if(controller.getRootActivity() == null)isFinishing = true;
                else isFinishing = controller.getRootActivity().isFinishing();

                // If the top activity class cannot be found (null), every activity-mode banner is
                // marked finished, and handleNonActiveBanner destroys and removes it at the end
                // of this pass.
                if(currentActivity != null && !isFinishing){

                    if(controller.getRootActivity() != null && controller.getRootActivity().getClass().getName().equals(currentActivity)  && !isFinishing)
                    {
                        onTopOfStack = true;
                    }

                }else{
                    LorveraLogController.debug("[LorveraManager] (Activity) reloadBanner() - checked the banner is finished " + controller + "\n" +
                            " currentActivity : " + currentActivity +
                            "\n isFinishing : " + isFinishing);

                    controller.setBannerRootActivityIsFinished(true);

                    continue;
                }

                // Not being on top means the banner's activity class differs from the current one.
                // Such a banner is hidden, not destroyed, so a later reloadBanner can load it when
                // its activity is on top again.
                if(onTopOfStack)
                {
                    // Reload only when no popup is loading or showing and the app is in front
                    if(!hasPopupNeedToShow() && appActive && !inAppBrowserShowing && !videoPlayerShowing)
                    {
                        LorveraLogController.info("[LorveraManager] (Activity) reloadBanner() - checked the banner is showing on screen start to reload " + controller);
                        // A controller that is already auto-refreshing or loading is left alone,
                        // so repeated reload notifications start no second load for it.
                        if(!controller.isAutoRefreshStarted() && !controller.isBannerLoading()){
                            LorveraLogController.info("[LorveraManager] (Activity) reloadBanner() start reload banner!");
                            controller.refreshBanner();
                        }
                        else{

                            LorveraLogController.error("[LorveraManager] (Activity) reloadBanner() - banner  " + controller
                                    + " can not be reload since isAutoRefreshStarted : " + controller.isAutoRefreshStarted()
                                    + " isBannerLoading "+controller.isBannerLoading() );
                        }

                    }
                    else
                    {
                        LorveraLogController.error("[LorveraManager] (Activity) reloadBanner() - Popup is showing or App is non-active");
                    }
                }
                else
                {
                    if(!isFinishing)
                    {
                        LorveraLogController.debug("[LorveraManager] (Activity) reloadBanner() - current activity changed will hide banner view");
                        controller.hideBanner();
                    }
                    else
                    {
                        LorveraLogController.error("[LorveraManager] (Activity) reloadBanner() - fail during the condition. \n" +
                                " isPopupReadyToShown : " + hasPopupNeedToShow() + "\n" +
                                " mIsAppActive : " + appActive + "\n" +
                                " RootActivity : " + controller.getRootActivity().getClass().getName() + "\n" +
                                " currentActivity : " + currentActivity + "\n" +
                                " isFinishing : " + isFinishing
                        );
                    }
                }

            }
            else//for fragment mode
            {
                LorveraLogController.debug("[LorveraManager] (Fragment) reloadBanner() - find banner in BannerControllersArray : " + controller);

                if(controller == null || controller.getRootFragment() == null)
                {
                    LorveraLogController.debug("[LorveraManager] reloadBanner() - mController Root hashCode null");
                }
                else
                {
                    LorveraLogController.debug("[LorveraManager] reloadBanner() - mController Root hashCode " + controller.getRootFragment().hashCode());
                }

                Boolean isFinishing = null;

                // A fragment-mode banner whose activity is gone is treated as finishing and is
                // later removed by handleNonActiveBanner.
                if(controller.getRootActivity() == null)isFinishing = true; // no activity can't refresh, skip it
                else isFinishing = controller.getRootActivity().isFinishing();

                Boolean isRemoving = false;
                if(controller.getRootFragment() instanceof android.app.Fragment)isRemoving = ((android.app.Fragment)controller.getRootFragment()).isRemoving();
                else if(controller.getRootFragment() instanceof Fragment)isRemoving = ((Fragment)controller.getRootFragment()).isRemoving();

                //Remove all view when Activity is destroy
                if(isFinishing)
                {
                    LorveraLogController.debug("[LorveraManager] (Fragment) reloadBanner() - checked the banner is finished " + controller + "\n" +
                            " currentActivity : " + currentActivity + "\n" +
                            " mCurrentFragment : " + currentFragment + "\n" +
                            " isFinishing : " + isFinishing
                    );
                    // Marks the banner only. The actual destroy and removal happen in
                    // handleNonActiveBanner after the loop.
                    controller.setBannerRootActivityIsFinished(true);
                }
                else if (controller.getRootActivity() != null
                            && controller.getRootActivity().getClass().getName().equals(getCurrentActivityClass())
                            && controller.getRootFragment().equals(currentFragment) && !isFinishing) {

                    // The same load checks as in activity mode apply here, but only to the banner
                    // whose fragment equals currentFragment inside the current activity class.
                    // Banners of other fragments of the same activity fall to the else branch and
                    // are hidden.
                    if(!hasPopupNeedToShow() && appActive && !inAppBrowserShowing && !videoPlayerShowing)
                    {
                        LorveraLogController.info("[LorveraManager] (Fragment) reloadBanner() - checked the banner is showing on screen start to reload " + controller);
                        if(!controller.isAutoRefreshStarted() && !controller.isBannerLoading()){
                            LorveraLogController.info("[LorveraManager] (Fragment) reloadBanner() start reload banner!");
                            controller.refreshBanner();
                        }
                        else
                        {
                            LorveraLogController.error("[LorveraManager] (Fragment) reloadBanner() - banner  " + controller
                                    + " can not be reload since isAutoRefreshStarted : " + controller.isAutoRefreshStarted()
                                    + " isBannerLoading "+controller.isBannerLoading() );
                        }
                    }
                    else
                    {
                        LorveraLogController.error("[LorveraManager] (Fragment) reloadBanner() - Popup is showing or App is non-active");
                    }

                }
                else
                {
                    LorveraLogController.error("[LorveraManager] (Fragment) reloadBanner() - fail during the condition. \n" +
                            " isPopupReadyToShown : " + hasPopupNeedToShow() + "\n" +
                            " mIsAppActive : " + appActive + "\n" +
                            " RootActivity : " + controller.getRootActivity().getClass().getName() + "\n" +
                            " currentActivity : " + currentActivity + "\n" +
                            " controller fragment: " + controller.getRootFragment().getClass() + "\n" +
                            " currentFragment: " + (currentFragment == null ? null : currentFragment.getClass()) + "\n" +
                            " isFinishing : " + isFinishing
                    );

                    controller.hideBanner();
                }

            }

        }

        // Purges the controllers marked finished during this pass.
        handleNonActiveBanner();
    }

    /**
     * Hides, destroys and removes each controller marked with mRootActivityIsFinished. Removal
     * waits until after the loop, so the list is not modified while it is being iterated.
     */
    private void handleNonActiveBanner()
    {
        ArrayList<LorveraController> bannerNeedRemove = new ArrayList<LorveraController>();

        for(LorveraController controller : bannerControllers){

            if(controller.mRootActivityIsFinished)
            {
                bannerNeedRemove.add(controller);
                controller.hideBanner();
                controller.destroy();
            }
        }

        if(debug)LorveraLogController.debug("[LorveraManager] handleNonActiveBanner() - remove non-active Banner form banner array : " + bannerNeedRemove);
        bannerControllers.removeAll(bannerNeedRemove);
    }

    /**
     * The popup counterpart of handleNonActiveBanner, called from resetManager and
     * reloadResumePopup.
     */
    private void handleNonActivePopup()
    {
        ArrayList<LorveraController> popupNeedRemove = new ArrayList<LorveraController>();

        for(LorveraController controller : popupControllers){

            if(controller.mRootActivityIsFinished)
            {
                popupNeedRemove.add(controller);
                controller.hideBanner();
                controller.destroy();
            }
        }

        if(debug)LorveraLogController.debug("[LorveraManager] handleNonActivePopup() - remove non-active Popup form banner array : " + popupNeedRemove);
        popupControllers.removeAll(popupNeedRemove);
    }

    // get top activity
    public static Activity getCurrentActivity() {
        // Returns the field only, so it is null after createBanner unless set again;
        // getCurrentActivityClass adds the running-task fallback that this lacks.
        return getInstance().currentActivity;
    }

    /**
     * Prefers the activity set by setCurrentActivity, setCurrentFragment or a fragment-mode
     * createBanner, and queries the system only when none is set.
     */
    public static String getCurrentActivityClass(){
		String currentActivityClass = null;

        LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - get top activity");
        LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - mCurrentActivity = " + getInstance().currentActivity);

        //Activity mode , dev will pass activity parameter
        if(getInstance().currentActivity != null)
        {
            LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - Use currentViewController provided by user.");
            currentActivityClass = getInstance().currentActivity.getClass().getName();
        }
        else
        {
            try{
                // Fallback: the class of the top activity of the most recent running task. Any
                // exception, including an empty task list, returns null, and reloadBanner then
                // marks all activity-mode banners finished.
                List<ActivityManager.RunningTaskInfo> task = ((ActivityManager)getInstance().appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - current activity :" + task.get(0).topActivity.getClassName());
                currentActivityClass = task.get(0).topActivity.getClassName();
            }
            catch (Exception exception){
                LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - Exception = " + exception.getMessage());
                return null;
            }

        }

        LorveraLogController.debug("[LorveraManager] getCurrentActivityClass() - return = " + currentActivityClass);
        return currentActivityClass;
    }

    /**
     * The getter is given this manager as its callback, and didDeviceIDReceived continues the
     * flow. The created getter is not stored here.
     */
    private void requestDeviceId() {
        new LorveraDeviceIdGetter(rootActivity, this);
    }

    @Override
    public void didDeviceIDReceived(LorveraDeviceIdGetter deviceIDGetter) {
        if(debug)LorveraLogController.debug("[LorveraManager] didDeviceIDReceived (for settings)");

        // async
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = "";
                try {
                    version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    LorveraLogController.error("[LorveraManager] Error:", e);
                }
                String packageName = appContext.getPackageName();

                String sdkVersion = "";
                String deviceModel = "";
                String osVersion = "";
                String buildInfo = "";
                try {
                    sdkVersion = URLEncoder.encode("4.2.1", "utf-8");
                    deviceModel = URLEncoder.encode(Build.MODEL, "utf-8");
                    osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
                    buildInfo = URLEncoder.encode("YOUR_APP_CODE", "utf-8");
                } catch (UnsupportedEncodingException e) {
                    LorveraLogController.error("[LorveraManager] Error:", e);
                }
                // Whole seconds since the epoch, because integer division drops the milliseconds:
                // 12345678 ms gives "12345". It makes each request URL distinct.
                String timestamp = String.valueOf(System.currentTimeMillis()/1000);

                String urlString = "https://ad-server.example/api/settings.json" + "?";
                // The device id and package name are inserted without encoding, while the other
                // values were encoded above; app_ver uses Uri.encode instead of URLEncoder.
                urlString += "s=" + deviceIDGetter.getDeviceId() + "&" + "sdk=android" + "&"
                        + "ver=" + sdkVersion + "&"
                        + "device=" + deviceModel + "&"
                        + "ostype=" + 2 + "&"
                        + "os=" + osVersion + "&"
                        + "app_ver=" + Uri.encode(version) + "&"
                        + "app_id=" + packageName + "&"
                        + "scr_w=" + LorveraUtil.getScreenWidth(rootActivity) + "&"
                        + "scr_h=" + LorveraUtil.getScreenHeight(rootActivity) + "&"
                        + "oo=" + (deviceIDGetter.getDeviceIdStatus() ? "0" : "1") + "&"
                        + "ss=" + buildInfo + "&"
                        + "_=" + timestamp;

                LorveraLogController.debug("[LorveraManager] start settings request : " + urlString);

                LorveraHTTPManager settingsConnection = new LorveraHTTPManager(rootActivity) {
                    @Override
                    public void connectionSuccess(Object returnObj) {
                        super.connectionSuccess(returnObj);

                        JSONObject json = (JSONObject)returnObj;
                        // The response is assumed to be a JSONObject, and updateSettings both
                        // stores and applies it.
                        updateSettings(json);
                    }
                };
                settingsConnection.startJSONRequest(urlString);
            }
        }).start();
	}

    /**
     * Tells each video-campaign banner's video view to update its position: in activity mode when
     * its root activity equals mActivity, and in fragment mode only when its fragment is also the
     * current one. Any exception, such as one from a controller without a root activity, is logged
     * and ends the pass for the remaining controllers.
     */
    private void updateVideoBannerPosition(Activity mActivity)
    {


        try {
            for(LorveraController controller : bannerControllers) {

                if(controller.getRootFragment() == null)//Activity mode ,check each banner belong to which activity
                {
                    if(controller.getCampaignType() == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO)
                    {
                        if(controller.getRootActivity().equals(mActivity))
                        {
                            LorveraLogController.debug("[LorveraManager] updatebannerPosition() video Banner find: " + controller.adCode);
                            controller.lorveraView.getVideoView().bannerPositionUpdate();
                        }
                    }
                }
                else//for fragment mode
                {
                    if(controller.getCampaignType() == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO)
                    {
                        if(controller.getRootActivity().equals(mActivity) && controller.getRootFragment().equals(currentFragment))
                        {
                            LorveraLogController.debug("[LorveraManager] updatebannerPosition() video Banner find: " + controller.adCode);
                            controller.lorveraView.getVideoView().bannerPositionUpdate();
                        }
                    }

                }



            }

        }
        catch (Exception e)
        {
            LorveraLogController.error("[LorveraManager] Error", e);
        }

    }

	/**
	 * Acts only while the overlay flag is set, and then asks every banner's view to resume its
	 * overlay view, not only the one that opened it. The flag itself is not cleared here.
	 */
	private void handleBackButtonPress() {

        LorveraLogController.debug("[LorveraManager] backButtonDidPress()");

        if(overlayViewShowing)//hide overlay view banner
        {
            for(LorveraController controller : bannerControllers) {
                controller.lorveraView.resumeTheOverlayView();
            }
        }

	}

	// SDK APP will stop auto-refresh if this function return true;
	public static boolean shouldBlockBannerRequest() {
        return getInstance().isNeedToPauseBannerRequest();
	}

    /**
     * The checks run in a fixed order, and the first one that hits decides. The browser, video
     * player and overlay flags are cleared when they cause a true result, so each blocks one
     * request only. With the browser flag set, for example, the first call returns true and clears
     * it, and the next call goes on to the later checks. A closing popup returns false before a
     * pending popup is considered.
     */
    private boolean isNeedToPauseBannerRequest()
	{
        LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest()");
        if(getInstance().inAppBrowserShowing == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the in-app browser is showing before. The request will be stopped.");

            getInstance().inAppBrowserShowing = false;
            return true;
        }
        else if (getInstance().videoPlayerShowing == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the Click-to-Video Player is showing before. The request will be stopped.");

            getInstance().videoPlayerShowing = false;
            return true;
        } else if (getInstance().overlayViewShowing == true)
        {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the overlay view is showing. The request will be stopped.");

            getInstance().overlayViewShowing = false;
            return true;
        }

        else if(getInstance().hasPopupClosing() == true)
        {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the popup is closing now. The request will be started.");
            return false;
        }
        else if(getInstance().hasPopupNeedToShow() == true)
        {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the popup is now calling. The request will be stopped.");
            return true;
        }

        LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - No interrupt progress. The request will be started.");
        return false;
	}

    public static boolean shouldBlockVideoPlayerAutoPlaying() {
        return getInstance().isNeedToPauseVideoAutoPlay();
    }

    /**
     * Same checks as isNeedToPauseBannerRequest, but no flag is cleared, and a popup blocks only
     * while it is showing, not while it is merely pending.
     */
    private boolean isNeedToPauseVideoAutoPlay() {
        LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest()");
        if (getInstance().inAppBrowserShowing == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the in-app browser is showing before. The request will be stopped.");
            return true;
        } else if (getInstance().videoPlayerShowing == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the Click-to-Video Player is showing before. The request will be stopped.");
            return true;
        } else if (getInstance().overlayViewShowing == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the overlay view is showing. The request will be stopped.");
            return true;
        } else if (getInstance().hasPopupClosing() == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the popup is closing now. The request will be started.");
            return false;
        } else if (getInstance().hasPopupShowing() == true) {
            LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - the popup is . The request will be stopped.");
            return true;
        }

        LorveraLogController.debug("[LorveraManager] isNeedToPauseBannerRequest() - No interrupt progress. The request will be started.");
        return false;
    }

    /**
     * The search also closes what it finds. It walks the activity's content view depth-first,
     * closes the first fullscreen video view or expanded banner view it meets, and returns true to
     * tell the caller that a view was closed.
     */
    public static boolean isLorveraBannerOverlappedOnWindow(Activity activity) {
        return getInstance().isOverlappedOnApplication(activity);
    }

    /**
     * Exact class matches only. An expanded video view is closed through its close-button handler,
     * and a banner view with an expandedView has its overlay resumed. Any exception in these calls
     * yields false, so the search goes on with other views.
     */
    private boolean tryCloseLorveraView(View view) {
        try {
            if(view.getClass().equals(LorveraVideoView.class)) {
                // the expanded state: the video player is in fullscreen
                if(((LorveraVideoView)view).getViewState() == LorveraVideoView.STATE_EXPANDED) {
                    ((LorveraVideoView)view).didClickCloseButton();
                    LorveraLogController.debug("[LorveraManager] isLorveraBannerView() " + view.getClass().getName());
                    return true;
                }
            } else if(view.getClass().equals(LorveraBannerView.class)) {
                if(((LorveraBannerView)view).expandedView != null) {
                    ((LorveraBannerView)view).resumeTheOverlayView();
                    LorveraLogController.debug("[LorveraManager] isLorveraBannerView() " + view.getClass().getName());
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Tests the view itself before its children and stops at the first view that was closed, so at
     * most one Lorvera view is closed per call.
     */
    private boolean hasOverlappedLorveraView(View view) {
        // Found the lorvera banner view
        if(tryCloseLorveraView(view))return true;

        if(view instanceof ViewGroup) {
            ViewGroup viewgroup = (ViewGroup)view;
            for (int i = 0; i < viewgroup.getChildCount(); i++) {
                boolean result = hasOverlappedLorveraView(viewgroup.getChildAt(i));

                if(result)return true;
            }
        }

        // common views
        return false;
    }

    private boolean isOverlappedOnApplication(Activity activity) {
        LorveraLogController.debug("[LorveraManager] isLorveraBannerOverlappedOnApplication() " + activity.getClass().getName());
        FrameLayout frame = (FrameLayout) activity.getWindow().findViewById(android.R.id.content);
        return hasOverlappedLorveraView(frame);
    }

    //Utility
    public static int getScreenWidth(Activity rootActivity) {
        // Picks by orientation: portrait returns LorveraUtil.getScreenWidth, and any other
        // orientation value, including undefined, returns LorveraUtil.getScreenHeight.
        int orientation = rootActivity.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            return LorveraUtil.getScreenWidth(rootActivity);
        }else{
            return LorveraUtil.getScreenHeight(rootActivity);
        }
    }
}
