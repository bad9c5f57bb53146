package com.lorvera.sdk.core.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.modal.utilities.LorveraModalMaker;
import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.core.view.LorveraBannerWebViewClient;
import com.lorvera.sdk.core.view.LorveraPopupWebViewClient;
import com.lorvera.sdk.core.view.LorveraView;
import com.lorvera.sdk.core.view.util.LorveraBannerWebViewMaker;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.inapp.activity.LorveraBrowserActivity;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.manager.LorveraManagerListener;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraDeviceIdGetter;
import com.lorvera.sdk.utilities.LorveraDeviceIdGetterCallback;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;
import com.lorvera.sdk.video.activity.LorveraVideoAdsActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the controller of a banner object
 */
public class LorveraController implements LorveraBannerWebViewClient.LorveraBannerWebViewClientCallback, LorveraPopupWebViewClient.LorveraPopupWebViewClientCallback, LorveraBannerWebViewMaker.LorveraBannerWebViewMakerCallback
        , LorveraPopupWebViewMaker.LorveraPopupWebViewMakerCallback, LorveraDeviceIdGetterCallback {

    public LorveraConstant.LorveraBannerType bannerType;                                                              // the banner type
    public LorveraConstant.LorveraBannerStatus bannerStatus;                                                          // the banner status
    public String adCode;                                                                                           // the ad code
    public LorveraView lorveraView;                                                                                   // the banner view
    public String mBannerIdentifier;
    public boolean mRootActivityIsFinished = false;
    public boolean mShouldShowWhenResume;
    public boolean mShouldAutoRefresh;
    public String appIdString;
    public String messagePromptExternal;
    public String messagePromptDial;
    public String messagePromptSMS;
    public String messagePromptEmail;
    public String messagePromptiCal;
    public String messagePromptConfirm;
    public String messagePromptCancel;
    public LorveraManager.LorveraBannerFadeinDirection bannerFadeinPosition;
    public LorveraManager.LorveraBannerFadeoutDirection bannerFadeoutPosition;
    public boolean enableFadeinAnimation;
    public LorveraControllerListener lorveraControllerListener;
    private LorveraModal lorveraModal;                                                                                // the banner modal
    private LorveraManagerListener lorveraManagerListener;
    private Activity rootActivity;                                                                                  // the root activity
    private double displayWidth;                                                                                    // the banner display width
    private double displayHeight;                                                                                   // the banner display height
    private boolean bannerLoading;                                                                                  // a flag to indicate the status of loading banner
    private boolean popupNeedToShow;                                                                                // a flag to indicate need to show the popup banner / splash banner
    private boolean popupClosing;                                                                                   // a flag to indicate the popup banner / splash banner is closing
    private boolean shouldShowImmediately;                                                                          // a flag to indicate whether need to show the banner immediately
    private boolean popupActivityActive = false;                                                                    // a flag to indicate whether the popup activity is active
    private boolean popupShowing = false;
    private boolean forceLandscape;                                                                                 // a flag to indicate the popup to be show in Landscape mode
    private LorveraConstant.LorveraBannerCampaignType campaignType;
    private int fadeoutDelay = -1;                                                                                  // [optional] the fadeout display time
    private int fadeoutDuration = -1;                                                                               // [optional] the fadeout duration
    private int autoReloadDelay = -1;                                                                               // the auto reload delay time
    private boolean autoRefreshStarted = false;                                                                     // the auto refresh flag
    private boolean destroyed = false;
    private Timer autoReloadTimer;                                                                                  // the auto reload timer
    private TimerTask autoReloadTask;                                                                               // the timer task
    private boolean networkRequested;
    private String smsPromptMessage;
    private String dialPromptMessage;
    private String googlePlayPromptMessage;
    private String confirmButtonMessage;
    private String cancelButtonMessage;
    private Object rootFragment;
    /**
     * Broadcast receiver for the video advertisement
     */
    private BroadcastReceiver videoAdsReceiver;
    private BroadcastReceiver videoPlayerReceiver;

    public LorveraController(LorveraControllerListener lorveraControllerListener, Activity rootActivity, String lorveraAppIDString, String adCode, boolean shouldShowWhenResume, boolean autoRefresh) {
        // A popup fills the screen and is shown as soon as its modal loads. These fields are
        // assigned after delegation, and nothing reads them there because isAutoLoad is false.
        this(LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP, rootActivity, adCode, lorveraAppIDString, LorveraUtil.getScreenWidth(rootActivity), LorveraUtil.getScreenHeight(rootActivity), lorveraControllerListener, false, false);
        mShouldShowWhenResume = shouldShowWhenResume;
        mShouldAutoRefresh = autoRefresh;
        shouldShowImmediately = true;
        popupNeedToShow = true;
    }

    public static void setDebuggingMode(boolean isDebugging) {
        LorveraConstant.DEBUGGING = isDebugging;
    }


    public LorveraController(LorveraControllerListener lorveraControllerListener, Activity rootActivity, String lorveraAppIDString, String adCode, float displayWidth, float displayHeight, boolean autoRefresh) {
        this(LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER, rootActivity, adCode, lorveraAppIDString, displayWidth, displayHeight, lorveraControllerListener, false, false);
        mShouldAutoRefresh = autoRefresh;
    }

    public LorveraController(LorveraControllerListener lorveraControllerListener, Activity rootActivity, String lorveraAppIDString, String adCode, boolean shouldShowWhenResume, boolean autoRefresh,
                            boolean shouldShowImmediately) {
        // Passing shouldShowImmediately as false defers the popup until showPopup() is called.
        this(LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP, rootActivity, adCode, lorveraAppIDString, LorveraUtil.getScreenWidth(rootActivity), LorveraUtil.getScreenHeight(rootActivity), lorveraControllerListener, false, false);
        mShouldShowWhenResume = shouldShowWhenResume;
        mShouldAutoRefresh = autoRefresh;
        this.shouldShowImmediately = shouldShowImmediately;
        popupNeedToShow = true;
    }

    /**
     * <P>This is the constructor of the LorveraController class
     * <P>The LorveraController class is the control unit of the Lorvera ad SDK
     *
     * @param lorveraControllerListener The LorveraControllerListener object
     * @param rootActivity             The root activity
     * @param adCode                   The ad code
     * @param displayWidth             The banner width
     * @param displayHeight            The banner height
     * @param forceLandscape           The popup banner orientation is display on landscape or not
     * @param isAutoLoad               auto load banner when object initialize
     */
    public LorveraController(LorveraConstant.LorveraBannerType bannerType, Activity rootActivity, String adCode, String lorveraAppIDString, float displayWidth, float displayHeight, LorveraControllerListener lorveraControllerListener, boolean forceLandscape, boolean isAutoLoad) {

        this.bannerType = bannerType;
        this.rootActivity = rootActivity;
        this.adCode = adCode;
        this.bannerStatus = LorveraConstant.LorveraBannerStatus.LORVERA_STATUS_INIT;
        this.lorveraControllerListener = lorveraControllerListener;
        this.appIdString = lorveraAppIDString;
        // The app id string also serves as the banner identifier that is sent with the modal
        // request.
        this.mBannerIdentifier = lorveraAppIDString;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.forceLandscape = forceLandscape;
        bannerFadeoutPosition = LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionToTop;

        // Only banners build a view at construction. Popups build theirs in createLorveraView after
        // a modal loads.
        if (bannerType.equals(LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER))
            createLorveraView();

        // The convenience constructors pass false here, so callers must call loadAd() themselves.
        if (isAutoLoad)
            loadAd();
    }

    public void setLorveraManagerListener(LorveraManagerListener lorveraManagerListener) {
        this.lorveraManagerListener = lorveraManagerListener;
    }

    public LorveraManagerListener getLorveraManagerListener() {
        return lorveraManagerListener;
    }

    public boolean isAutoRefreshStarted() {
        return autoRefreshStarted;
    }

    public boolean isBannerLoading() {
        return bannerLoading;
    }

    public void resetIsBannerLoading() {
        bannerLoading = false;
    }

    public Activity getRootActivity() {
        return rootActivity;
    }

    public LorveraModal getLorveraModal() {
        return lorveraModal;
    }

    public void loadAd() {
        loadModalFromServer();
    }

    /**
     * Set the auto refresh with the specified time delay
     *
     * @param delayMillis time delay of auto reload
     */
    public void setLorveraBannerAutoReload(int delayMillis) {
        // Changing the delay stops any pending reload. The new delay is used the next time a
        // banner is ready or fails.
        this.autoReloadDelay = delayMillis;
        disableAutoReload();
    }

    public void setRootFragment(Object fragment) {
        rootFragment = fragment;
    }

    public Object getRootFragment() {
        return rootFragment;
    }

    public void stopLorveraBannerAutoReload() {
        // A delay of 0 keeps the start rule from restarting auto reload.
        setLorveraBannerAutoReload(0);
    }

    /**
     * Set the fade out delay

     * @param fadeoutDelay    time delay between start up and fade out
     * @param fadeoutDuration the time span of fade out
     */
    public void setLorveraBannerFadeoutDelay(int fadeoutDelay, int fadeoutDuration) {
        this.fadeoutDelay = fadeoutDelay;
        this.fadeoutDuration = fadeoutDuration;
    }

    public void setLorveraBannerFadeoutPosition(LorveraManager.LorveraBannerFadeoutDirection lorveraBannerFadeoutPosition) {
        this.bannerFadeoutPosition = lorveraBannerFadeoutPosition;
    }

    /**
     * Set the lorvera controller listener
     */
    public void setLorveraControllerListener(LorveraControllerListener lorveraControllerListener) {
        this.lorveraControllerListener = lorveraControllerListener;
    }

    public void setPopupActivityActive(boolean popupActivityActive) {
        this.popupActivityActive = popupActivityActive;
    }
    public void setPromptMessage(String prompt_google_play, String prompt_dial, String prompt_sms, String prompt_cancel_button, String prompt_confirm_button)
    {
        googlePlayPromptMessage = prompt_google_play;
        dialPromptMessage = prompt_dial;
        smsPromptMessage = prompt_sms;
        cancelButtonMessage = prompt_cancel_button;
        confirmButtonMessage = prompt_confirm_button;
        applyPromptMessage();
    }

    /**
     * Destroy the banner webView
     * <P>Clear all the content of the webView
     */
    public void destroy() {
        // The flag is set before cleanup, so web view callbacks are ignored from now on, and the
        // auto reload stops. Both calls in the try share it, so an exception in destroyBanner
        // skips the unregister.
        destroyed = true;
        disableAutoReload();
        try {
            lorveraView.destroyBanner();
            unregisterVideoAdsReceiver();
        } catch (Exception e) {
            LorveraLogController.debug("Error", e);
        }

    }

    /**
     * Get the campaign type of the ad
     */
    public LorveraConstant.LorveraBannerCampaignType getCampaignType() {
        // A null modal, a null bannerType or an empty bannerType all give
        // LORVERA_CAMPAIGN_TYPE_UNKNOWN instead of parsing.
        if (lorveraModal != null && !(lorveraModal.bannerType == null || lorveraModal.bannerType.equals("")))
            return LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(lorveraModal.bannerType) - 1];
        return LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_UNKNOWN;
    }

    public void showPopup() {
        if (bannerType != LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP)
            return;
        // Popups already created immediately on load are not created a second time.
        if (!shouldShowImmediately)
            createLorveraView();
    }

    private void registerVideoAdsReceiver() {
        IntentFilter intentFilter = new IntentFilter("mLorveraVideoAdsPlayerMute");
        intentFilter.addAction("mLorveraVideoAdsPlayerUnmute");
        intentFilter.addAction("mLorveraVideoAdsPlayerDidClick");
        intentFilter.addAction("mLorveraVideoAdsPlayerExpandFullscreen");
        intentFilter.addAction("mLorveraVideoAdsPlayerCollapseFullscreen");

        if (videoAdsReceiver == null)
            videoAdsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Both receivers act only on intents whose "type" extra is "video_ads_popup".
                    // Any other intent with these actions is ignored.
                    if (intent.getStringExtra("type") == null || !intent.getStringExtra("type").equals("video_ads_popup"))
                        return;
                    if (action.equals("mLorveraVideoAdsPlayerMute")) {
                        lorveraControllerListener.didVideoPlayerMuteStatusChanged(LorveraController.this, true);
                    } else if (action.equals("mLorveraVideoAdsPlayerUnmute")) {
                        lorveraControllerListener.didVideoPlayerMuteStatusChanged(LorveraController.this, false);
                    } else if (action.equals("mLorveraVideoAdsPlayerDidClick")) {
                        String click_url = intent.getStringExtra("url");
                        lorveraControllerListener.didClick(LorveraController.this, click_url);
                    } else if (action.equals("mLorveraVideoAdsPlayerExpandFullscreen")) {
                        lorveraControllerListener.lorveraBannerIsChangeToFullscreenMode(LorveraController.this, true);
                    } else if (action.equals("mLorveraVideoAdsPlayerCollapseFullscreen")) {
                        lorveraControllerListener.lorveraBannerIsChangeToFullscreenMode(LorveraController.this, false);
                    }
                }

            };
        // The application context keys the LocalBroadcastManager, so registration and
        // unregistration reach the same instance regardless of the activity.
        LocalBroadcastManager.getInstance(rootActivity.getApplicationContext()).registerReceiver(videoAdsReceiver, intentFilter);
    }

    private void unregisterVideoAdsReceiver() {
        LocalBroadcastManager.getInstance(rootActivity.getApplicationContext())
                .unregisterReceiver(videoAdsReceiver);
        // Dropping the reference makes the next registerVideoAdsReceiver build a new receiver.
        this.videoAdsReceiver = null;
    }

    public void createVideoPlayerBroadcastReceiver(){

        LorveraLogController.debug("[LorveraController] createVideoPlayerBroadcastReceiver()");

        IntentFilter intentFilter = new IntentFilter("mLorveraVideoPlayerMute");
        intentFilter.addAction("mLorveraVideoPlayerUnmute");
        intentFilter.addAction("mLorveraVideoPlayerClose");

        if (videoPlayerReceiver == null)
            videoPlayerReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (intent.getStringExtra("type") == null || !intent.getStringExtra("type").equals("video_ads_popup"))
                        return;
                    if(action.equals("mLorveraVideoPlayerMute")){
                        LorveraLogController.debug("[LorveraController] createVideoPlayerBroadcastReceiver(): mute");
                        lorveraControllerListener.didVideoPlayerMuteStatusChanged(LorveraController.this, true);
                    } else if (action.equals("mLorveraVideoPlayerUnmute")){
                        LorveraLogController.debug("[LorveraController] createVideoPlayerBroadcastReceiver(): unmute");
                        lorveraControllerListener.didVideoPlayerMuteStatusChanged(LorveraController.this, false);
                    } else if (action.equals("mLorveraVideoPlayerClose")){
                        // The close action unregisters this receiver from inside its own
                        // onReceive.
                        destroyVideoPlayerBroadcastReceiver();
                    }

                }

            };
        LocalBroadcastManager.getInstance(rootActivity.getApplicationContext()).registerReceiver(videoPlayerReceiver, intentFilter);

    }

    public void destroyVideoPlayerBroadcastReceiver(){
        LorveraLogController.debug("[LorveraController] destroyVideoPlayerBroadcastReceiver()");
        LocalBroadcastManager.getInstance(rootActivity.getApplicationContext()).unregisterReceiver(videoPlayerReceiver);
        this.videoPlayerReceiver = null;
    }

    /**
     * Show the popup banner
     */
    private void showPopupBanner() {

        // if the banner type is not popup, return
        if (bannerType != LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {
            return;
        }

        // if the banner modal is null, report the failure
        if (lorveraModal == null) {

            LorveraLogController.error("[LorveraController] mLorveraModal is null.");

            // the lorveraControllerListener is not null, call the didLoadFailed function
            if (lorveraControllerListener != null) {
                LorveraLogController.debug("[LorveraController] didLoadFailed, type = PopUp");
                lorveraControllerListener.didLoadFailed(this);
            }

            // reset the flags
            bannerLoading = false;
            popupNeedToShow = false;
        } else {
            // While the application is not active, no activity is started. The load is reported as
            // failed instead.
            if (!LorveraManager.getApplicationStats()) {
                LorveraLogController.error("[LorveraController] application is resign active. Will not display the popup banner");

                // the lorveraControllerListener is not null, call the didLoadFailed function
                if (lorveraControllerListener != null) {
                    LorveraLogController.debug("[LorveraController] didLoadFailed, type = PopUp");
                    lorveraControllerListener.didLoadFailed(this);
                }

                // reset the flags
                bannerLoading = false;
                popupNeedToShow = false;

                return;
            }

            if (lorveraControllerListener != null) {
                LorveraLogController.debug("[LorveraController] willShowBanner, type = PopUp");
                lorveraControllerListener.willShowBanner(this);
            }

            // create the video advertisement pop up
            if( lorveraModal.videoUrl != null   ){
                registerVideoAdsReceiver();

                Intent intent = new Intent(rootActivity, LorveraVideoAdsActivity.class);
                intent.putExtra("lorvera_popup_starting_mode_key", 1);
                intent.putExtra("lorvera_popup_lorvera_bean_key", lorveraModal);
                intent.putExtra("lorvera_popup_landscape", forceLandscape);
                rootActivity.startActivity(intent);

            } else {
                Intent intent = new Intent(rootActivity, LorveraPopupActivity.class);
                intent.putExtra("lorvera_popup_starting_mode_key", 1);
                intent.putExtra("lorvera_popup_ad_code_key", adCode);
                intent.putExtra("lorvera_popup_lorvera_bean_key", lorveraModal);
                intent.putExtra("lorvera_popup_landscape", forceLandscape);
                rootActivity.startActivity(intent);

            }

            // set flags
            popupShowing = true;
            bannerLoading = false;

            // the lorveraControllerListener is not null, call the didShowBanner function
            if (lorveraControllerListener != null) {
                LorveraLogController.debug("[LorveraController] didShowBanner, type = PopUp");
                lorveraControllerListener.didShowBanner(this);
            }
        }
    }

    private boolean shouldShowFirstPopup() {

        // While the survey flag is set, this returns false and the stored flag is left untouched.
        if (LorveraConstant.showSurveyWhenFirstLaunch)
            return false;
        SharedPreferences prefs = rootActivity.getSharedPreferences("Lorvera", Context.MODE_PRIVATE);
        boolean showed = prefs.getBoolean("firstPopupShowed", false);

        // This returns true only on the first call made while the "firstPopupShowed" preference is
        // absent. commit() writes the preference before returning.
        if (!showed)
            prefs.edit().putBoolean("firstPopupShowed", true).commit();
        return !showed;
    }

    private void applyPromptMessage()
    {
        if( bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER && lorveraView != null ){
            lorveraView.setPromptMessage(googlePlayPromptMessage, dialPromptMessage, smsPromptMessage, cancelButtonMessage, confirmButtonMessage );
        } else if ( bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && LorveraPopupWebViewMaker.lorveraPopupWebViewClient != null){
            LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setPromptMessage( googlePlayPromptMessage, dialPromptMessage, smsPromptMessage, cancelButtonMessage, confirmButtonMessage  );

        }
    }


    /**
     * Validate the lorvera modal
     */
    private boolean isModalValid(LorveraModal lorveraModal) {

        if (lorveraModal != null) {
            if (lorveraModal.id == null) {
                return false;
            }

            if (lorveraModal.id.trim().equals("0")) {
                return false;
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Get the banner lorveraModal from server
     */
    private void loadModalFromServer() {

        LorveraLogController.debug("[LorveraController] getLorveraBeanFromServer() lorveraModal = [" + lorveraModal + "]");

        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER && lorveraView != null) {
            ((LorveraBannerView) lorveraView).setBannerHeight(1);
        }
        // A request is started only when no modal is cached. reloadBanner and refreshBanner()
        // clear lorveraModal first so that they always fetch a new one.
        bannerLoading = lorveraModal == null;
        try {
            if (bannerLoading) {
                this.bannerStatus = LorveraConstant.LorveraBannerStatus.LORVERA_STATUS_LOADING;
                // the device id getter calls back didDeviceIDReceived
                new LorveraDeviceIdGetter(rootActivity, this);
            }


            return;

        } catch (Exception e) {
            LorveraLogController.error("[LorveraController] getLorveraBeanFromServer()", e);
        }

        // cancel auto reload
        disableAutoReload();

        return;
    }

    /**
     * Create the lorvera views
     */
    private void createLorveraView() {

        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
            try {
                // This uses the same 1-based mapping as getCampaignType. When no modal is loaded
                // yet, as in the banner constructor, this line throws. The catch below then still
                // builds the view through the maker.
                campaignType = LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(lorveraModal.bannerType) - 1];

                // Remove previous objects
                if (lorveraView != null) {
                    lorveraView.getBannerLayout().removeAllViewsInLayout();

                }

                if( rootActivity != null && !rootActivity.isFinishing() ) {
                    // if the campaign type is LORVERA_CAMPAIGN_TYPE_IMAGE
                    if (campaignType == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_IMAGE) {
                        if (lorveraView != null) {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                            didLorveraBannerViewCreated((LorveraBannerView) lorveraView);
                        } else {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                        }
                    }
                    // else if the campaign type is LORVERA_CAMPAIGN_TYPE_HTML
                    else if (campaignType == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_HTML) {
                        if (lorveraView != null) {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                            didLorveraBannerViewCreated((LorveraBannerView) lorveraView);
                        } else {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                        }
                    }
                    // else if the campaign type is LORVERA_CAMPAIGN_TYPE_VIDEO
                    else if (campaignType == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO) {
                        if (lorveraView != null) {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                            didLorveraBannerViewCreated((LorveraBannerView) lorveraView);
                        } else {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                        }
                    } else if (campaignType == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
                        if (lorveraView != null) {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                            didLorveraBannerViewCreated((LorveraBannerView) lorveraView);
                        } else {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                        }
                    } else {
                        if (lorveraView != null) {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                            didLorveraBannerViewCreated((LorveraBannerView) lorveraView);
                        } else {
                            lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                        }
                    }
                }
                else{
                    // Activity has been destroyed
                    webViewLoadFailed();

                }
            } catch (Exception e) {
                // Any failure above ends here, and the view is still built with the maker. When a
                // previous view exists, it is also handed to didLorveraBannerViewCreated, as in the
                // normal branches.
                if( lorveraView != null )
                {
                    lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                    didLorveraBannerViewCreated((LorveraBannerView)lorveraView );
                } else {
                    lorveraView = LorveraBannerWebViewMaker.create(lorveraView, this, rootActivity, adCode, lorveraModal, (int) displayWidth, this);
                }
            }

        }
        // POPUP BANNER
        else if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {

            LorveraPopupWebViewMaker.createPopupWebView(this, rootActivity, adCode, lorveraModal, (int) displayWidth, (int) displayHeight, this, this, forceLandscape);

        }
    }

    /**
     * This function will start the auto reload process
     */
    private void startAutoReload() {

        // create a timer
        if (autoReloadTimer == null) {
            autoReloadTimer = new Timer("mAutoReloadTimer");
        }

        // create and schedule the reload task
        if (autoReloadTask == null) {
            // The task runs once on the Timer thread and then clears itself, so the next
            // startAutoReload schedules a fresh task. While a task is pending, further calls do
            // not schedule a second one.
            autoReloadTask = new TimerTask() {

                @Override
                public void run() {
                    // The flag is checked again because disableAutoReload may have run after this
                    // task was queued.
                    if (autoRefreshStarted) {
                        // as LorveraManager.refreshBanner(View) does, so the reload is not refused
                        manualRefresh();
                        refreshBanner();
                        autoReloadTask = null;
                    }
                }
            };
            autoReloadTimer.schedule(autoReloadTask, autoReloadDelay);
        }

        // set the flag
        autoRefreshStarted = true;
    }

    /**
     * This function will stop and release the reload timer
     */
    private void stopAutoReloadTimer() {

        // cancel and null the task
        if (autoReloadTask != null) {
            autoReloadTask.cancel();
            autoReloadTask = null;
        }

        // cancel, and purge the timer
        if (autoReloadTimer != null) {
            // A cancelled Timer cannot accept new tasks, so it is dropped here. startAutoReload
            // then creates a new one.
            autoReloadTimer.cancel();
            autoReloadTimer.purge();
            autoReloadTimer = null;
        }
    }

    /**
     * This function will stop the auto reload process
     */
    private void disableAutoReload() {

        // stop the timer
        stopAutoReloadTimer();

        // set flag
        autoRefreshStarted = false;
    }

    /**
     * This function will reload the banner
     */
    private void reloadBanner() {

        LorveraLogController.debug("[LorveraController] reload() banner :" + this);

        // set to null
        lorveraModal = null;

        // if the banner type is BANNER
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
            // Only banners reload here. Popups reload through refreshBanner(), which calls
            // loadModalFromServer directly.
            rootActivity.runOnUiThread(new Runnable() {
                public void run() {
                    loadModalFromServer();
                }
            });
        }

    }

    /**
     * Request the banner modal from the server
     */
    private void requestLorveraModal(String deviceId, boolean isLimitedADStatus) {
        networkRequested = true;
        LorveraLogController.debug("[LorveraController] getLorveraModal( " + deviceId + " , " + isLimitedADStatus + " ) start network request");
        LorveraModalMaker.getLorveraModal(rootActivity, adCode, (int) displayWidth, deviceId, mBannerIdentifier, isLimitedADStatus,
                new LorveraModalMaker.LorveraModalMakerListener() {

                    public void onCreated(LorveraModal lorveraModal) {
                        LorveraController.this.lorveraModal = lorveraModal;
                        displayLoadedModal();
                        LorveraLogController.debug("[LorveraController] did load LorveraModal :  " + lorveraModal );
                    }

                    // Unlike the invalid-modal path, this leaves bannerStatus unchanged and
                    // schedules no auto reload.
                    public void onError() {
                        if (lorveraControllerListener != null) {
                            LorveraLogController.debug("[LorveraController] Banner: lorveraNoAdCallback.openNoAdCallback()..." + adCode);
                            lorveraControllerListener.openNoAdCallback(LorveraController.this);
                        }

                        // reset the flags
                        bannerLoading = false;
                        popupNeedToShow = false;

                    }
                });
    }

    /**
     * Create the different lorvera views for different ad type
     */
    private void displayLoadedModal() {


        // A modal counts as an ad only if its id is non-null and is not "0" after trimming. For
        // example, " 0 " is treated as no ad.
        boolean showBanner = isModalValid(lorveraModal);
        LorveraLogController.debug("[LorveraController] getLorveraBeanFromServer() showBanner = [" + showBanner + "], activity = [" + rootActivity + "]");
        // if the lorveraModal is valid and the activity of the banner object is not null
        if (showBanner && rootActivity != null) {

            LorveraLogController.info("[LorveraController] requestAd: adCode = [" + adCode + "], ID = [" + lorveraModal.id + "], activity.isFinishing() = " + rootActivity.isFinishing());

            // When the activity is finishing, nothing is shown and no listener callback is made.
            if( rootActivity.isFinishing() ) return;
            rootActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // Popups report didLoadBanner here. Banners report it in
                    // didLorveraBannerViewCreated.
                    if (lorveraControllerListener != null && bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {
                        LorveraLogController.debug("[LorveraController] didLoadBanner, type = PopUp");
                        lorveraControllerListener.didLoadBanner(LorveraController.this);
                    }

                    // A popup built with shouldShowImmediately false keeps the modal. Its view is
                    // created later by showPopup().
                    if (bannerType != LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP || shouldShowImmediately) {
                        if (lorveraView != null) {
                            if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
                                lorveraView.prepareLoadCampaign();
                            }
                            lorveraView.removeAllViews();
                            lorveraView.stopFadeOutDelay();
                        }
                        createLorveraView();
                    }
                }
            });

        }
        // if the lorvera bean is invalid, reset the banner
        else {
            rootActivity.runOnUiThread(new Runnable() {

                public void run() {

                    // the banner status is loaded
                    bannerStatus = LorveraConstant.LorveraBannerStatus.LORVERA_STATUS_LOADED;

                    if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {

                        // For banners, lorveraView is expected to exist already, because the banner
                        // constructor creates it.
                        lorveraView.removeAllViews();
                        if (lorveraView.getClass().equals(LorveraBannerView.class))
                            ((LorveraBannerView) lorveraView).stopFadeOutDelay();
                    }

                    if (lorveraControllerListener != null) {
                        LorveraLogController.debug("[LorveraController] Banner: lorveraNoAdCallback.openNoAdCallback()..." + adCode);
                        lorveraControllerListener.openNoAdCallback(LorveraController.this);
                    }

                    bannerLoading = false;
                    popupNeedToShow = false;

                    // if the auto reload delay set and the auto reload flag on
                    if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {

                        // && binds tighter than ||, so this reads (autoReloadDelay > 0 &&
                        // !autoRefreshStarted) || autoRefreshStarted. The first start needs a
                        // positive delay; once started, the cycle is rescheduled whatever the
                        // delay. setLorveraBannerAutoReload clears autoRefreshStarted on every
                        // delay change, so a delay of 0 stops the cycle.
                        if (autoReloadDelay > 0 && !autoRefreshStarted || autoRefreshStarted) {
                            startAutoReload();
                        }
                    }
                }
            });

        }
    }

    /* -------------------- Callback functions for the LorveraDeviceIDGetter -------------------- */
    /**
     * This function is get called from the Device ID getter
     */
    @Override
    public void didDeviceIDReceived(final LorveraDeviceIdGetter deviceIdGetter) {

        LorveraLogController.debug("[LorveraController] didDeviceIDReceived");

        // The modal request runs off the calling thread. displayLoadedModal posts every view
        // change back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A getter with the settings API type produces no modal request, and so no
                    // callback follows.
                    if (deviceIdGetter.apiType != LorveraConstant.LorveraBannerAPIType.LORVERA_BANNER_API_SETTINGS) {
                        requestLorveraModal(deviceIdGetter.getDeviceId(), deviceIdGetter.getDeviceIdStatus());
                    }

                } catch (Exception e) {
                    LorveraLogController.error("[LorveraController] didDeviceIDReceived()", e);
                }
            }
        }).start();
    }
    /* -------------------- Callback functions for the LorveraPopupWebViewClient -------------------- */
    /**
     * This function will handle what will happen after the LorveraPopupWebViewClient page loaded
     */
    @Override
    public void didLorveraPopupWebViewCreated() {

        // Callbacks that arrive after destroy() are ignored.
        if (destroyed) return;

        // show the popup
        if (!popupActivityActive && !popupShowing) {
            // The popup web view client is a static shared by all controllers, so this controller
            // attaches itself and its prompts before showing.
            campaignType = LorveraPopupWebViewMaker.lorveraPopupWebViewClient.getCampaignType();
            LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setPromptMessage(googlePlayPromptMessage, dialPromptMessage, smsPromptMessage, cancelButtonMessage, confirmButtonMessage );
            LorveraPopupWebViewMaker.lorveraPopupWebViewClient.setLorveraController(this);

            // show the popup banner
            showPopupBanner();
        }
    }
    /* -------------------- Callback functions for the LorveraBannerWebViewMaker -------------------- */
    /**
     * This function will handle what will happen after the banner view is created
     */
    @Override
    public void didLorveraBannerViewCreated(final LorveraBannerView view) {
        if (destroyed) return;
        // The previous view is detached from its parent before it is replaced, so the old and new
        // views are never both attached.
        if (lorveraView != null) {
            ViewGroup parentView = (ViewGroup) lorveraView.getParent();
            if (parentView != null)
                parentView.removeView(lorveraView);
        }
        view.enableFadeInAnimation = this.enableFadeinAnimation;
        view.setLorveraControllerListener(lorveraControllerListener);
        if (bannerFadeoutPosition != null)
            view.setBannerFadeOutDirection(bannerFadeoutPosition);
        if (bannerFadeinPosition != null)
            view.setBannerFadeInDirection(bannerFadeinPosition);
        campaignType = view.bannerCampaignType;
        lorveraView = view;
        lorveraView.setLorveraController(LorveraController.this);

        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] didLoadBanner, type = Banner");
            lorveraControllerListener.didLoadBanner(LorveraController.this);
        }
        ((LorveraBannerView) lorveraView).setBannerHeight(1);
        lorveraView.loadContent();

    }
    /* -------------------- Callback functions for the LorveraWebViewClient -------------------- */
    /**
     * This function will handle what will happen before and after the HTML page load in the BannerWebViewClient
     */
    @Override
    public void createLorveraBrowserActivity(String loadUrl) {
        // These setters are static, so the controller that opened the browser last is the one the
        // browser reports to.
        LorveraBrowserActivity.setLorveraController(this);
        LorveraBrowserActivity.setLorveraControllerListener(lorveraControllerListener);

        LorveraLogController.debug("[LorveraController] Start Create Lorvera Browser. URL = " + loadUrl);
        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] call willShowInAppBrowser");
            // call the willShowInAppBrowser function
            lorveraControllerListener.willShowInAppBrowser(this, loadUrl);
        }

        // create the intent
        Intent intent = new Intent(rootActivity, LorveraBrowserActivity.class);

        // add to intent
        intent.putExtra("lorveraBannerType", bannerType);
        intent.putExtra("lorveraCampaignType", campaignType);
        intent.putExtra("lorvera_popup_ad_code_key", adCode);
        intent.putExtra("lorvera_popup_landscape", forceLandscape);
        intent.putExtra("lorveraBrowserLoadUrl", loadUrl);

        // begin the new intent and stop the auto reload process
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        rootActivity.startActivity(intent);

        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] call didStartInAppBrowser");
            // call the didShowInAppBrowser function
            lorveraControllerListener.didShowInAppBrowser(this, loadUrl);
        }

        // disable auto reload timer
        disableAutoReload();
    }
    /**
     * This function will handle what will happen before and after the HTML page load in the BannerWebViewClient
     */
    @Override
    public void openInternalCallBack(String loadUrl) {
        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] openInternalCallBack url : " + loadUrl);
            lorveraControllerListener.openInAppCallback(this, loadUrl);
        }
    }
    /**
     * This function will handle the behavior when the banner is load fail
     */
    @Override
    public void webViewLoadFailed() {
        // the lorveraControllerListener is not null, call the didLoadFailed function
        if (lorveraControllerListener != null) {
            // hide the banner
            hideBanner();
            LorveraLogController.debug("[LorveraController] didLoadFailed");
            lorveraControllerListener.didLoadFailed(this);
        }

        // reset the flags
        bannerLoading = false;
        popupNeedToShow = false;

        // if the auto reload delay set and the auto reload flag on
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {

            // This uses the same start rule as the no-ad path: a positive delay starts the cycle,
            // and a started cycle continues. A failed banner is therefore retried after
            // autoReloadDelay milliseconds.
            if (autoReloadDelay > 0 && !autoRefreshStarted || autoRefreshStarted) {
                startAutoReload();
            }
        }
    }
    /**
     * This function will handle what will happen when the banner is clicked
     */
    @Override
    public void webViewDidClick() {
        // call the didClick function
        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] didClick");
            lorveraControllerListener.didClick(LorveraController.this, lorveraModal.url);
        }
    }

    @Override
    public void bannerWebViewDidPageFinished() {
        if (lorveraView == null)
            return;

        lorveraView.setBannerShown(true);
        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] willShowBanner, type = Banner");
            lorveraControllerListener.willShowBanner(LorveraController.this);
        }
        // With fade-in enabled, bannerIsReadyToShow is not called here, so didShowBanner waits for
        // a separate call to that public method.
        if (!enableFadeinAnimation) {
            lorveraView.resizeBanner();

            bannerIsReadyToShow();
        } else {
            lorveraView.setFadeInAnimation();
        }
    }

    /**
     * This function will handle what will happen when the banner is ready for display
     */
    public void bannerIsReadyToShow() {
        bannerLoading = false;
        // the lorveraControllerListener is not null, call the didShowBanner function
        if (lorveraControllerListener != null) {
            LorveraLogController.debug("[LorveraController] didShowBanner, type = Banner");
            lorveraControllerListener.didShowBanner(LorveraController.this);
        }
        lorveraView.requestFocus();
        lorveraView.setFocusable(true);

        // Fade-out is applied only when both values are positive. The defaults of -1 leave it off.
        if (fadeoutDelay > 0 && fadeoutDuration > 0)
            lorveraView.setFadeOutDelay(fadeoutDelay, fadeoutDuration);

        // if the auto reload delay set and the auto reload flag on
        if (autoReloadDelay > 0 && !autoRefreshStarted || autoRefreshStarted) {
            // start the auto reload process
            startAutoReload();
        }
    }

    public void hideBanner() {

        // This returns early unless the object is a banner and a modal request has been made.
        // Clearing networkRequested below allows refreshBanner(adCode) to run again.
        if (bannerType != LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER
                || !networkRequested
                ) {
            return;
        }
        LorveraLogController.debug("[LorveraController] hideBanner() - " + mBannerIdentifier);

        if (lorveraView == null || rootActivity == null)
            return;

        // Both runnables go to the UI thread in order, so willHideBanner is always delivered
        // before the view is destroyed and didHideBanner follows.
        rootActivity.runOnUiThread(new Runnable() {
            public void run() {
                // call the willHideBanner function
                if (lorveraControllerListener != null)
                    lorveraControllerListener.willHideBanner(LorveraController.this);
            }
        });


        disableAutoReload();
        networkRequested = false;
        bannerLoading = false;

        rootActivity.runOnUiThread(new Runnable() {
            public void run() {

                lorveraView.destroyBanner();

                // remove the view
                ViewGroup parentView = (ViewGroup) lorveraView.getParent();
                if (parentView != null)
                    parentView.removeView(lorveraView);


                // call the didHideBanner function
                if (lorveraControllerListener != null)
                    lorveraControllerListener.didHideBanner(LorveraController.this);
            }
        });
    }

    public boolean isPopupNeedToShow() {
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && popupNeedToShow) {
            return true;
        }
        return false;
    }

    public boolean isPopupClosing() {
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && popupClosing) {
            return true;
        }
        return false;
    }

    public boolean isPopupShowing() {
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP && popupShowing) {
            return true;
        }
        return false;
    }

    /**
     * Refresh the banner with new ad code
     * <P>This function is only used for banner type
     *
     * @param adCode (optional)
     */
    public void refreshBanner(String adCode) {

        // networkRequested is set by requestLorveraModal and cleared only by hideBanner and
        // manualRefresh. While it is set, this method only logs.
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER && !networkRequested) {
            if (lorveraView != null) {
                // A null adCode keeps the current ad code.
                if (adCode != null) {
                    this.adCode = adCode;
                }
                LorveraLogController.debug("[LorveraController] refreshBanner() Banner object :" + this + " Adcode :" + this.adCode);

                // remove previous
                rootActivity.runOnUiThread(new Runnable() {

                    public void run() {

                        lorveraView.destroyBanner();

                        // remove the view
                        ViewGroup parentView = (ViewGroup) lorveraView.getParent();
                        if (parentView != null)
                            parentView.removeView(lorveraView);
                    }
                });
            }

            reloadBanner();


        } else
            LorveraLogController.error("[LorveraController] refreshBanner(adCode): mIsRefreshed: " + networkRequested);
    }

    public void refreshBanner() {
        // This runs on the Timer thread. When another activity class is in front, only the timer
        // is stopped and autoRefreshStarted stays true. The next ready or failure path therefore
        // restarts the cycle. Manual calls, made while auto refresh is not started, skip this
        // check.
        if (autoRefreshStarted && !LorveraManager.getCurrentActivityClass().equals(rootActivity.getClass().getName())) {
            LorveraLogController.debug("[LorveraController] The activity is not correct. Cancel auto reload.");
            stopAutoReloadTimer();
            return;
        }
        if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_BANNER) {
            LorveraLogController.debug("[LorveraController] refreshBanner() --> refreshBanner(null)");
            refreshBanner(null);

        } else if (bannerType == LorveraConstant.LorveraBannerType.LORVERA_BANNER_TYPE_POPUP) {

            // Set the flag that banner need to show.
            popupNeedToShow = true;
            lorveraModal = null;
            loadModalFromServer();


        } else {
            LorveraLogController.error("[LorveraController] banner type is undefined.");
        }
    }

    public void setBannerRootActivityIsFinished(Boolean mRootActivityIsFinished) {
        this.mRootActivityIsFinished = mRootActivityIsFinished;

    }

    public void popupIsReadyToHide() {
        // popupClosing stays true until popupWasClosed resets it.
        popupClosing = true;
    }

    public void popupWasClosed() {
        popupActivityActive = false;
        popupShowing = false;
        popupNeedToShow = false;
        popupClosing = false;
        // popupWasClosed resets every popup flag, so a later popup load can show again.
        unregisterVideoAdsReceiver();
    }

    public void updatebannerPosition(){
        lorveraView.getVideoView().bannerPositionUpdate();
    }

    public void setPopupNeedToShown(boolean need_show_popup){
        LorveraLogController.verbose( "[LorveraController] setPopupNeedToShown(" + need_show_popup + ")" );
        popupNeedToShow = need_show_popup;
    }

    public void bannerLoaded() {
        bannerLoading = false;
    }

    public void manualRefresh() {
        networkRequested = false;
        bannerLoading = false;
    }


}
