/*
 * Wraps a video player view and a control overlay in a black RelativeLayout and serves as the
 * listener for both. Player callbacks (ready, size, finish, buffering) and control callbacks
 * (play, pause, seek, mute, fullscreen, click-through) arrive here. They update the shared
 * videoState and viewState and are passed on to an outside LorveraVideoViewListener. The full
 * constructor must parse the modal's settings before it builds the player and control views, and
 * must build them before it applies play settings to them. Scroll-driven visibility checks pause
 * and resume playback, boolean flags send most tracking events at most once, and destroy()
 * unregisters the local broadcast receiver and restores the activity's orientation.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.videoCore.LorveraVideoControlView;
import com.lorvera.sdk.core.view.videoCore.LorveraVideoPlayerView;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;
import com.lorvera.sdk.utilities.MRAIDOrientationProperties;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Both child views are created with this view as their argument and report back through the two
 * listener interfaces it implements.
 */
public class LorveraVideoView extends RelativeLayout implements LorveraVideoControlView.LorveraVideoControlViewListener, LorveraVideoPlayerView.LorveraVideoPlayViewListener {
	
	/**
	 * Values for viewState: loading until the player is ready, default for the in-banner layout,
	 * expanded for the enlarged layout.
	 */
	public static final int STATE_LOADING = 0;
	public static final int STATE_DEFAULT = 1;
	public static final int STATE_EXPANDED = 2;
	/**
	 * Values for videoState, which is kept apart from viewState, so STATE_VIDEO_LOADING and
	 * STATE_LOADING can both be 0.
	 */
	public static final int STATE_VIDEO_LOADING = 0;
	public static final int STATE_VIDEO_PLAY = 1;
	public static final int STATE_VIDEO_PAUSE = 2;
	public static final int STATE_VIDEO_FINISH = 3;
	public static final int STATE_VIDEO_BUFFERING = 3;
	public static final int STATE_VIDEO_FAIL = 5;
	
	/**
	 * Mutable width and height pair, used both for the size reported by the player and for the
	 * scaled size applied on screen.
	 */
	private final class VideoSize{
		public int width;
		public int height;
	}

	// Member Variable
	public Context mContext;
	public LorveraModal mLorveraModal;
	public Activity mActivity;
	
	public LorveraVideoPlayerView playerView;
	public LorveraVideoControlView controlView;
	
	/**
	 * Size reported by the player; it starts at 1x1, so the player view is laid out at 1x1 until
	 * onReceiveVideoSize supplies real values.
	 */
	private VideoSize videoSize;
	/**
	 * Scaled size last applied to the player; calculateVideoBannerOnScreen uses it to find the
	 * banner's right and bottom edges.
	 */
	private VideoSize bannerSize;
    /**
     * Filled once in the constructor; widthPixels drives scaling and heightPixels becomes
     * screenHeight.
     */
    public DisplayMetrics displayMetrics;
    
    private float touchDownX, touchDownY;

	// Video Status
	private boolean isFullScreen = false;
	private boolean isWindowed = false;
	/**
	 * Set from outside through setFirstPlayed(); lets a scroll back on screen resume playback even
	 * when instant play is off.
	 */
	private boolean isFirstPlayed = false;
	/**
	 * Set by the pause button and by click-through, and cleared by play and replay; while true,
	 * neither scrolling nor the end of a seek resumes playback.
	 */
	private boolean isUserPaused = false;
	public boolean getIsUserPause(){
		return isUserPaused;
	}
	/**
	 * Follows the player's buffering callbacks and is reset when the player becomes ready.
	 */
	public boolean mIsBuffering = false;
	
 	private int viewState = STATE_LOADING;
 	private int videoState = STATE_VIDEO_LOADING;
 	
 	public int getViewState(){
 		return viewState;
 	}
 	
 	public int getVideoState(){
 		return videoState;
 	}
 	
 	public void setViewState(int state){
 		viewState = state;
 	}
 	
 	public void setVideoState(int state){
 		videoState = state;
 	}
 	
 	// Interaction Video Tracking Events
 	private boolean play25Tracked = false;
 	private boolean play50Tracked = false;
 	private boolean play75Tracked = false;
 	private boolean endTracked = false;
 	/**
 	 * isSeeking suppresses quartile tracking while the seek bar is dragged; isReplayed, once set,
 	 * stays true and suppresses the play, end and quartile events.
 	 */
 	private boolean isSeeking = false;
 	private boolean isReplayed = false;
 	private boolean firstTouchTracked = false;
 	private boolean playTracked = false;
 	private boolean pauseTracked = false;
 	private boolean muteTracked = false;
 	private boolean unmuteTracked = false;
 	private boolean landscapeTracked = false;
 	private boolean portraitTracked = false;
 	private boolean clickTracked = false;
 	
 	// Video Option Settings
 	private String clickToActionText = "More";
 	
 	/**
 	 * Defaults that applyModalSettings overrides; the meanings visible in this class are
 	 * controlBarStatus 0 hides the control bar, progressBarStatus 1 ignores seeks,
 	 * instantPlaySetting 0/1/2 and muteButtonStatus 0/1/2 as handled below.
 	 */
 	private int playButtonStatus = 1;
 	private int progressBarStatus = 2;
 	private int controlBarStatus = 1;
 	private int controlBarDismissTime = 5;
 	private int muteButtonStatus = 0;
 	private int instantPlaySetting = 2;
 	private int playerModeStatus = 0;
 	public int mClickToActionDisplay = 0;
	public int mMuteButtonDisplay = 0;
 	public int getmMuteButtonStatus(){
 		return muteButtonStatus;
 	}
 	public int getmProgressBarStatus(){
 		return progressBarStatus;
 	}
 	public int getmPlayButtonStatus(){
 		return playButtonStatus;
 	}
 	public int getmControlBarStatus(){
 		return controlBarStatus;
 	}
 	public int getmPlayerModeStatus(){
 		return playerModeStatus;
 	}
 	
 	private MRAIDOrientationProperties orientationProperties;
 	// use for calculate device orientation status
 	private boolean isLandscape = false;
    private boolean isPortrait = false;
 	
 	// values used to check whether the banner is on screen
 	private int windowTopOffset;
 	private int screenHeight;
 	
 	// value for keep the activity original orientation settings
 	private int originalOrientation;
 	
 	// Instant Video Settings
 	private boolean allowInstantPlay;
 	
 	// Hide overlay value
 	private int overlayHideTimeout = 2;
 	
 	// Video overlay broadcasts
 	private BroadcastReceiver overlayReceiver;
 	private LocalBroadcastManager localBroadcastManager;
 	
 	private LorveraVideoViewListener videoViewListener;
 	public static interface LorveraVideoViewListener {
		public void onVideoViewCreate(LorveraVideoView v);
		public void onVideoReady(LorveraVideoView v);
		public void onVideoFail(LorveraVideoView v);
		public void onVideoPlay(LorveraVideoView v);
		public void onVideoPause(LorveraVideoView v);
		public void onVideoFinish(LorveraVideoView v);
		public void requestLayoutChange(LorveraVideoView v, boolean isPortrait);
		public void requestInappBrowser(LorveraVideoView v, String url);
		public void videoPlayerMuteStatusChanged(LorveraVideoView v, boolean isMute);
		public void didVideoBannerClick(LorveraVideoView v, String url);
		public void lorveraVideoBannerIsChangeToFullscreenMode(LorveraVideoView v,boolean isFullScreen);
	}
 	
 	/**
 	 * When no listener is set, the notify helpers do nothing; notifyVideoReady then also skips the
 	 * mute rule, and restoreBannerState skips the mute rule and the orientation restore.
 	 */
 	public void setListener(LorveraVideoViewListener listener) {
 		videoViewListener = listener;
 	}
 	
 	// Constructor
 	public LorveraVideoView(Context context) {
 		super(context);
		mContext = context;
	}
	
	public LorveraVideoView(Context context, LorveraModal lorveraModal, Activity targetActivity) {
		super(context);
		
		LorveraLogController.debug("[LorveraVideoView] create");
		
		// Setup LorveraModal and layout settings and UI settings
		mContext = context;
		mLorveraModal = lorveraModal;
		mActivity = targetActivity;
		
		setBackgroundColor(Color.BLACK);
		
		videoSize = new VideoSize();
		videoSize.height = 1;
		videoSize.width = 1;
		
		bannerSize = new VideoSize();
		bannerSize.height = 1;
		bannerSize.width = 1;
		
		displayMetrics = new DisplayMetrics();
		// Must run before captureWindowOffset and any call to calculateVideoSize, because both
		// read these metrics.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// Apply settings, create video player and control view
		applyModalSettings();
		createPlayerView();
		createControlView();
		setupPlaySettings();
		
		// Turns off the system click sound for taps on the whole view.
		setSoundEffectsEnabled(false);
		
		// Setup UI Interaction
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap anywhere sends firsttouch; the same flag is shared with the sound
				// button and click-through, so only one of them sends it.
				if (firstTouchTracked == false) {
					firstTouchTracked = true;
					LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "firsttouch", mActivity);
				}
				// A tap reveals the overlay and the mute and action buttons, then schedules their
				// hiding, only when the video is neither paused nor finished; while paused or
				// finished they are already managed by pause and finish handling.
				if (!(getVideoState() == STATE_VIDEO_PAUSE && playerView.mp.getCurrentPosition() == 0)
					&& !(getVideoState() == STATE_VIDEO_FINISH)
					&& !(getVideoState() == STATE_VIDEO_PAUSE)) {
					LorveraLogController.debug("[LorveraVideoView] showControlBarWithFadeOutTime()");
					controlView.showOverlay();
					controlView.showMuteBtnAndActionBtn();
					controlView.setHideOverlayTimeout(overlayHideTimeout);
				}
			}
		});
		
		// Store original orientation value and capture the window size
		orientationProperties = new MRAIDOrientationProperties();
		originalOrientation = mActivity.getRequestedOrientation();
		LorveraLogController.debug("[LorveraVideoView] originalRequestedOrientation " + originalOrientation);
		// Records the content view's top and the display height for the on-screen checks.
		captureWindowOffset();
		registerOverlayReceiver();
		
		// Any other orientation value leaves both flags false, so the first fullscreen request in
		// either direction is still tracked.
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
            isPortrait = false;
		}else if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			isPortrait = true;
			isLandscape = false;
		}
	}
	
	/**
	 * Registers once with the application-wide LocalBroadcastManager for two actions: the show
	 * action pauses with the overlay kept up, and the dismiss action resumes through playVideo
	 * regardless of isUserPaused.
	 */
	private void registerOverlayReceiver() {
		if (overlayReceiver == null) {
			overlayReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					
					if (action.equals("mLorveraVideoShowOverlay")) {
						LorveraLogController.debug("[LorveraVideoView] received LORVERA_NOTIFICATION_VIDEO_SHOW_OVERLAY");
						pauseWithOverlay();
					}else if(action.equals("mLorveraVideoDismissOverlay")){
						LorveraLogController.debug("[LorveraVideoView] received LORVERA_NOTIFICATION_VIDEO_DISMISS_OVERLAY");
						playVideo();
					}
				}
			};
			final IntentFilter intentFilter = new IntentFilter("mLorveraVideoShowOverlay");
			intentFilter.addAction("mLorveraVideoDismissOverlay");
			localBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
			localBroadcastManager.registerReceiver(overlayReceiver, intentFilter);
		}
	}
	
	/**
	 * Clears both references, so a later registerOverlayReceiver would create and register a fresh
	 * receiver.
	 */
	private void unregisterOverlayReceiver() {
		if (overlayReceiver != null) {
			localBroadcastManager.unregisterReceiver(overlayReceiver);
			localBroadcastManager = null;
			overlayReceiver = null;
		}
	}
	
	/**
	 * Entry point for the host to call when the banner may have moved, for example on scroll.
	 */
	public void bannerPositionUpdate() {
		LorveraLogController.debug("[LorveraVideoView] bannerPositionUpdate");
		calculateVideoBannerOnScreen();
	}
	
	/**
	 * The receiver is removed first, so no broadcast can reach the player during teardown. The
	 * player is muted before removal and nulled, so the playerView-guarded methods become no-ops
	 * afterwards.
	 */
	public void destroy() {
		
		LorveraLogController.debug("[LorveraVideoView] destroy");
		unregisterOverlayReceiver();
		restoreOriginalOrientation();
		if (playerView != null) {
			playerView.setMute(true);
			removeView(playerView);
			playerView.destroy();
			playerView = null;
		}
		
		removeAllViews();
		
		// Dropping the listener stops any further callbacks to the host.
		if (videoViewListener != null)
			videoViewListener = null;
	}
	
	public void setFirstPlayed() {
		LorveraLogController.debug("[LorveraVideoView] setFirstPlayed()");
		isFirstPlayed = true;
	}
	
	/**
	 * Sends play once, starts the player and stores PLAY before the control view is refreshed.
	 */
	private void playVideo() {
		if (playerView != null) {
			LorveraLogController.debug("[LorveraVideoView] play");
			
			if(playTracked == false){
				LorveraUtil.track(mLorveraModal,mLorveraModal.adCode, "play",mActivity);
				playTracked = true;
			}
			
			playerView.play();
			setVideoState(STATE_VIDEO_PLAY);			
			controlView.updatePlayerStatus();
		}
	}
	
	private void replayVideo() {
		if (playerView != null) {
			playerView.replay();
			setVideoState(STATE_VIDEO_PLAY);			
			controlView.updatePlayerStatus();
			controlView.setHideOverlayTimeout(overlayHideTimeout);
		}
	}
	
	/**
	 * Used when seeking ends; it goes through playInFullscreen rather than play.
	 */
	private void playVideoFullScreen() {
		if (playerView != null) {
			playerView.playInFullscreen();
			setVideoState(STATE_VIDEO_PLAY);			
			controlView.updatePlayerStatus();
		}
	}
	
	private void pauseWithOverlay() {
		pauseVideo(true);
	}
	
	/**
	 * With showOverlay false, used when the banner scrolls off screen, nothing is shown. With
	 * true, an overlay that is not yet visible is shown and its auto-hide is stopped, so it stays
	 * up while paused.
	 */
	private void pauseVideo(boolean showOverlay) {
		if (playerView != null) {
			LorveraLogController.debug("[LorveraVideoView] pause");
			
			playerView.pause();
			setVideoState(STATE_VIDEO_PAUSE);						
			controlView.updatePlayerStatus();
			
			if (!controlView.getIsOverlayShowing() && showOverlay) {
				controlView.showOverlay();
				controlView.stopHidingOverlayView();
			}
		}
	}

	/**
	 * Ignored once the video has finished; onVideoFinish therefore mutes before it stores FINISH.
	 */
	private void muteVideo() {
		if (playerView != null && getVideoState() != STATE_VIDEO_FINISH) {
			LorveraLogController.debug("[LorveraVideoView] mute");
			playerView.setMute(true);
			controlView.setControlViewMute(true);
		}
	}

	private void unmuteVideo() {
		if (playerView != null && getVideoState() != STATE_VIDEO_FINISH) {
			LorveraLogController.debug("[LorveraVideoView] unmute");
			playerView.setMute(false);
			// The control view reflects the player's own isMuted value after the change rather
			// than a fixed false.
			controlView.setControlViewMute(playerView.isMuted);
		}
	}

	/**
	 * A null or empty modal string keeps the default, and a non-numeric one makes Integer.parseInt
	 * throw NumberFormatException out of the constructor.
	 */
	private void applyModalSettings() {
		// Apply settings value from LorveraModal
		if (mLorveraModal.optionClickToActionSetting != null && mLorveraModal.optionClickToActionSetting.length() > 0)
			clickToActionText = mLorveraModal.optionClickToActionSetting;
		
		if (mLorveraModal.optionPlayButtonSetting != null && mLorveraModal.optionPlayButtonSetting.length() > 0)
			playButtonStatus = Integer.parseInt(mLorveraModal.optionPlayButtonSetting);
		
		if (mLorveraModal.optionProgressBarSetting != null && mLorveraModal.optionProgressBarSetting.length() > 0)
			progressBarStatus = Integer.parseInt(mLorveraModal.optionProgressBarSetting);
		
		if (mLorveraModal.optionControlBarSetting != null && mLorveraModal.optionControlBarSetting.length() > 0)
			controlBarStatus = Integer.parseInt(mLorveraModal.optionControlBarSetting);
		
		if (mLorveraModal.optionControlBarDismissSetting != null && mLorveraModal.optionControlBarDismissSetting.length() > 0)
			controlBarDismissTime = Integer.parseInt(mLorveraModal.optionControlBarDismissSetting);
		
		if (mLorveraModal.optionMuteButtonSetting != null && mLorveraModal.optionMuteButtonSetting.length() > 0)
			muteButtonStatus = Integer.parseInt(mLorveraModal.optionMuteButtonSetting);
		
		if (mLorveraModal.optionInstantPlaySetting != null && mLorveraModal.optionInstantPlaySetting.length() > 0)
			instantPlaySetting = Integer.parseInt(mLorveraModal.optionInstantPlaySetting);
		
		if (mLorveraModal.optionPlayerModeSetting != null && mLorveraModal.optionPlayerModeSetting.length() > 0)
			playerModeStatus = Integer.parseInt(mLorveraModal.optionPlayerModeSetting);
		
		if(mLorveraModal.optionMuteButtonDisplay != null && mLorveraModal.optionMuteButtonDisplay.length() > 0)
			mMuteButtonDisplay = Integer.parseInt(mLorveraModal.optionMuteButtonDisplay);
		
		if(mLorveraModal.optionClickToActionDisplay != null && mLorveraModal.optionClickToActionDisplay.length() > 0)
			mClickToActionDisplay = Integer.parseInt(mLorveraModal.optionClickToActionDisplay);
	}
	
	/**
	 * Wi-Fi-only mode asks ConnectivityManager whether the Wi-Fi network is connected; any
	 * exception while checking falls back to allowing instant play. A value outside 0 to 2 leaves
	 * allowInstantPlay at its false default.
	 */
	private void setupPlaySettings() {
		// Apply instant play settings: 0 = off, 1 = wifi only, 2 = always
		if (instantPlaySetting == 0)
			allowInstantPlay = false;
		else if (instantPlaySetting == 1) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean isWifiOn = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				
				if (isWifiOn)
					allowInstantPlay = true;
				else
					allowInstantPlay = false;
			} catch (Exception e) {
				e.printStackTrace();
				allowInstantPlay = true;
			}
		}
		else if (instantPlaySetting == 2)
			allowInstantPlay = true;
		
		// Runs after allowInstantPlay is decided, so the control view sees the final mode.
		controlView.updatePlaySettingMode();
		
		// hides the entire control bar if option set to 0
		if (controlBarStatus == 0)
			controlView.disableControlBar();
		
		// At construction viewState is still STATE_LOADING, which matches no branch, so no mute
		// change happens yet; the rule takes effect when notifyVideoReady calls it.
		handleMuteSetting();
		controlView.updatePlayerModeStatus();
	}
	
	public String getClickToActionTitle() {
		return clickToActionText;
	}
	
	/**
	 * Rule table: 0 mutes in the banner and unmutes when expanded, 1 unmutes in both, 2 mutes in
	 * both. Any other status, or a view state other than default or expanded, changes nothing.
	 */
	private void handleMuteSetting() {
		LorveraLogController.debug("[LorveraVideoView] handleMuteSetting " + muteButtonStatus);
		switch (muteButtonStatus) {
			case 0:
				if (getViewState() == STATE_DEFAULT){
					muteVideo();
				}
				else if(getViewState() == STATE_EXPANDED){
					unmuteVideo();
				}
				break;
			case 1:
				if (getViewState() == STATE_DEFAULT){
					unmuteVideo();
				}else if(getViewState() == STATE_EXPANDED){
					unmuteVideo();
				}
				break;
			case 2:
				if (getViewState() == STATE_DEFAULT){
					muteVideo();
				}else if(getViewState() == STATE_EXPANDED){
					muteVideo();
				}
			break;
		}
	}
	
	private void captureWindowOffset() {
		Rect visibleFrame = new Rect();
		Window window = mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// Top of the content view within its window; a banner whose top is above this is treated
		// as off screen.
		windowTopOffset = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		screenHeight = displayMetrics.heightPixels;
	}

	/**
	 * Added before the control view, so the RelativeLayout draws the controls on top of the video.
	 */
	private void createPlayerView() {
		playerView = new LorveraVideoPlayerView(this);
		LayoutParams params = new LayoutParams(videoSize.width, videoSize.height);
		playerView.setLayoutParams(params);
		playerView.setLorveraVideoPlayerViewListener(this);
		addView(playerView);
	}
	
	private void createControlView() {
		controlView = new LorveraVideoControlView(this);
		// Fills the whole view so the controls cover the player at any scaled size.
		controlView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		controlView.setLorveraVideoControlViewListener(this);
		
		if (clickToActionText != null) {
			controlView.updateClickToActionText();
		}
		
		addView(controlView);
	}
	
	/**
	 * Applies the scaled size to the player's layout params and copies it into bannerSize for the
	 * visibility checks.
	 */
	private void updateVideoLayout() {
		if (playerView != null) {
			LayoutParams layoutParams = (LayoutParams) playerView.getLayoutParams();
			
			VideoSize scaledSize = calculateVideoSize(videoSize.width, videoSize.height);
			
			layoutParams.height = scaledSize.height;
			layoutParams.width = scaledSize.width;
			
			bannerSize.height = scaledSize.height;
			bannerSize.width = scaledSize.width;
			
			playerView.setLayoutParams(layoutParams);
		}
	}
	
	private void notifyVideoViewCreate() {
		if (videoViewListener != null) {
			videoViewListener.onVideoViewCreate(this);
		}
	}
	
	/**
	 * handleMuteSetting runs before the host is told, so the mute state already matches the rule
	 * when onVideoReady arrives.
	 */
	private void notifyVideoReady() {
		if (videoViewListener != null) {
			handleMuteSetting();
			videoViewListener.onVideoReady(this);
		}
	}
	
	private void notifyVideoFail() {
		if (videoViewListener != null) {
			videoViewListener.onVideoFail(this);
		}
	}
	
	/**
	 * Returns to the default state; the mute rule is reapplied for that state, so with status 0
	 * the video is muted again in the banner.
	 */
	private void restoreBannerState() {
		setViewState(STATE_DEFAULT);
		
		if (videoViewListener != null) {
			LorveraLogController.debug("[LorveraVideoView] requestBannerLayout");
			handleMuteSetting();
			restoreOriginalOrientation();
		}
	}
	
	/**
	 * SENSOR_LANDSCAPE allows either landscape direction. p2l is sent at most once, and only when
	 * the view was not already landscape.
	 */
	private void requestLandscapeLayout(){
		LorveraLogController.debug("[LorveraVideoView] requestLandScapeLayout");
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		controlView.requestClickToActionLayoutChange(false);
		if(!isLandscape){
			if(landscapeTracked == false){
				landscapeTracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "p2l", mActivity);
			}
			isLandscape = true;
			isPortrait = false;
		}
	}
	
	/**
	 * Mirror of requestLandscapeLayout: it fixes portrait, moves the action button for portrait
	 * and sends l2p at most once.
	 */
	private void requestPortraitLayout(){
		LorveraLogController.debug("[LorveraVideoView] requestPortraitLayout");
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		controlView.requestClickToActionLayoutChange(true);
		if(!isPortrait){
			if(portraitTracked == false){
				portraitTracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "l2p", mActivity);
			}
			isPortrait = true;
			isLandscape = false;
		}
	}
	
	private void restoreOriginalOrientation() {
		LorveraLogController.debug("[LorveraVideoView] restoreOriginalOrientation");
		Activity parent = mActivity;
		
		// Requests the saved orientation only when it differs from the current request.
		if (parent.getRequestedOrientation() != originalOrientation)
			parent.setRequestedOrientation(originalOrientation);
	}
	
	/**
	 * In portrait, width is fitted to the display width captured in the constructor: 1080 px
	 * across and a 640x360 video give a factor of 1.6875 and a result of 1080x607, since the int
	 * cast drops the .5. In landscape, the video height is matched to that display width instead.
	 */
	private VideoSize calculateVideoSize(int videoWidth, int videoHeight) {
		int targetWidth = displayMetrics.widthPixels;
		double factor;
		boolean fromPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		if (fromPortrait)
			factor = (double) targetWidth / videoWidth;
		else
			factor = (double) targetWidth / videoHeight;
		
		VideoSize result = new VideoSize();
		result.width = (int) (videoWidth * factor);
		result.height = (int) (videoHeight * factor);
		
		LorveraLogController.debug("[LorveraVideoView] calculateVideoSize - width : " + result.width + " height : " + result.height);
		
		return result;
	}

	public void calculateVideoBannerOnScreen() {
		// Expanded playback is never paused or resumed by position.
		if(getViewState() == STATE_EXPANDED)
			return;
		
		final int[] locationOnScreen = new int[2];
		getLocationOnScreen(locationOnScreen);
		
		int bannerWidth = bannerSize.width;
		int bannerHeight = bannerSize.height;
		int leftMargin = locationOnScreen[0];
		int topMargin = locationOnScreen[1];
		int rightMargin = locationOnScreen[0] + bannerWidth;
		int bottomMargin = locationOnScreen[1] + bannerHeight;
		
		LorveraLogController.debug("[LorveraVideoView] locationOnScreen [" + leftMargin + "," + topMargin + " , " + rightMargin + " , " + bottomMargin + " ]");
		
		// While playing, the video pauses without an overlay as soon as either edge leaves the
		// bounds: with screenHeight 1920, a top of 1500 and a height of 607, the bottom is 2107,
		// so it pauses and shows the play button.
		if (videoState == STATE_VIDEO_PLAY) {
			if (topMargin < windowTopOffset) {
				LorveraLogController.debug("[LorveraVideoView] calculateVideoBannerOnScreen top is off screen pause the video");
				pauseVideo(false);
				controlView.showPlayButton();
			}
			else if (bottomMargin > screenHeight) {
				LorveraLogController.debug("[LorveraVideoView] calculateVideoBannerOnScreen top is off screen pause the video");
				pauseVideo(false);
				controlView.showPlayButton();
			}
		}
		else if (videoState == STATE_VIDEO_PAUSE) {
			// While paused, the video resumes only if it lies strictly inside the bounds, was not
			// paused by the user, and instant play is allowed or it has already been played once.
			if (topMargin > windowTopOffset && bottomMargin < screenHeight && !isUserPaused) {
				LorveraLogController.debug("[LorveraVideoView] calculateVideoBannerOnScreen top is on screen play the video");
				LorveraLogController.debug("[LorveraVideoView] allowInstantPlay " + allowInstantPlay + " isFirstPlayed " + isFirstPlayed);
				
				if (allowInstantPlay || isFirstPlayed) {
					playVideo();
					controlView.hidePlayButton();
					
					// Re-arms the overlay auto-hide, since resuming playback should not leave it
					// up indefinitely.
					if (controlView.getIsOverlayShowing())
						controlView.setHideOverlayTimeout(overlayHideTimeout);
				}
			}
		}
	}
	
	// video view listener
	@Override
	public void onVideoViewCreated(LorveraVideoPlayerView v) {
		notifyVideoViewCreate();
	}
	@Override
	public void onVideoFail(LorveraVideoPlayerView v) {
		notifyVideoFail();
	}
	@Override
	public void onVideoViewReady(LorveraVideoPlayerView v) {
		// Both states are set before notifyVideoReady, so handleMuteSetting applies the banner
		// rule for STATE_DEFAULT.
		mIsBuffering = false;
		
		setViewState(STATE_DEFAULT);
		setVideoState(STATE_VIDEO_PLAY);

		notifyVideoReady();
		
		// Without instant play, the player is rewound to 0 and paused with the overlay shown,
		// leaving the start to a tap or a later scroll check.
		if (!allowInstantPlay) {
			playerView.mp.seekTo(0);
			playerView.pause();
			setVideoState(STATE_VIDEO_PAUSE);
			LorveraLogController.debug("[LorveraVideoView] no instant play");
			controlView.updatePlayerStatus();
			controlView.showOverlay();
			controlView.showMuteBtnAndActionBtn();
		}
		else {
			// Sends play here only if playVideo has not already done so and no replay has
			// happened.
			if (playTracked == false && isReplayed == false) {
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "play", mActivity);
				playTracked = true;
			}
			playerView.play();
			setVideoState(STATE_VIDEO_PLAY);
			LorveraLogController.debug("[LorveraVideoView] instant play");
			controlView.updatePlayerStatus();
		}
	}
	
	@Override
	public void onVideoFinish(LorveraVideoPlayerView v) {
		LorveraLogController.debug("[LorveraVideoView] onVideoFinish");
		// A repeated finish callback is ignored. end is sent once unless a replay already
		// happened, and the mute comes before FINISH is stored because muteVideo ignores a
		// finished video.
		if (getVideoState() != STATE_VIDEO_FINISH) {

			if(endTracked == false && isReplayed == false){
				endTracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "end", mActivity);
			}
			muteVideo();
			setVideoState(STATE_VIDEO_FINISH);
			controlView.updatePlayerStatus();
			controlView.showOverlay();
			controlView.showMuteBtnAndActionBtn();
		}
	}
	@Override
	public void onVideoLayoutChange(LorveraVideoPlayerView v) {
	}
	@Override
	public void onReceiveVideoSize(LorveraVideoPlayerView v, int width, int height) {
		videoSize.height = height;
		videoSize.width = width;
		
		updateVideoLayout();
		
		if (viewState == STATE_DEFAULT) {
			calculateVideoBannerOnScreen();
		}
	}
	@Override
	public void onVideoBufferingStateUpdate(LorveraVideoPlayerView v,Boolean isBuffering) {
		LorveraLogController.debug("[LorveraVideoView] onVideoBufferingStateUpdate : isBuffering "+ isBuffering);
		mIsBuffering = isBuffering;
		controlView.updatePlayerStatus();
	}
	
	// control view listener
	@Override
	public void updateVideoControlView(final int totalDuration, final int currentDuration) {
		// The control view update is posted to the UI thread through runOnUiThread; the quartile
		// logic below runs on the calling thread.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				controlView.updateControlView(totalDuration, currentDuration);
			}
		});
		
		// Integer percentage: 16000 of 30000 gives 53. Each quartile also needs the one before it,
		// so play50 is sent only after play25, and play25 only while progress is between 25 and
		// 49.
		int progress = (currentDuration * 100) / totalDuration;
		
		if (!isSeeking && !isReplayed) {
			if (progress >= 75 && !play75Tracked && play50Tracked && play25Tracked){
				play75Tracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "play75",mActivity);
				}
			else if (progress >= 50 && progress < 75 && !play50Tracked && play25Tracked) {
				play50Tracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "play50",mActivity);
				}
			else if (progress >= 25 && progress < 50 && !play25Tracked) {
				play25Tracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "play25",mActivity);
				}
			}
	}
	
	@Override
	public void videoPlayerMuteStatusChange(boolean isMute) {
		LorveraLogController.debug("[LorveraVideoView] videoPlayerMuteStatusChange : " + isMute);
		if (videoViewListener != null) {
			videoViewListener.videoPlayerMuteStatusChanged(this, isMute);
		}
	}

	@Override
	public void didClickCloseButton() {
		LorveraLogController.debug("[LorveraVideoView] didClickCloseButton");
		
		if (videoViewListener != null) {
			videoViewListener.lorveraVideoBannerIsChangeToFullscreenMode(this, false);
			videoViewListener.videoPlayerMuteStatusChanged(this, false);
		}
		controlView.setControlViewMute(true);
		restoreBannerState();
	}

	@Override
	public void didClickPlayButton() {
		LorveraLogController.debug("[LorveraVideoView] didClickPlayButton");
		
		// Acts only from PAUSE and calls the player directly, bypassing playVideo, so no play
		// event is sent here.
		if (getVideoState() == STATE_VIDEO_PAUSE) {
			isUserPaused = false;
			playerView.play();
			setVideoState(STATE_VIDEO_PLAY);
			controlView.updatePlayerStatus();
			controlView.setHideOverlayTimeout(overlayHideTimeout);
		}
	}

	@Override
	public void didClickPauseButton() {
		LorveraLogController.debug("[LorveraVideoView] didClickPauseButton");
		// pause is sent on the first press even if the video was not playing at that moment.
		if(pauseTracked == false){
			LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "pause",mActivity);
			pauseTracked = true;
		}
		
		if (getVideoState() == STATE_VIDEO_PLAY) {
			isUserPaused = true;
			pauseWithOverlay();
		}
	}
	
	@Override
	public void didClickReplayButton() {
		LorveraLogController.debug("[LorveraVideoView] didClickReplayButton");
		// replay is sent once; isReplayed then stays true and silences the play, end and quartile
		// events from now on.
		if(isReplayed == false){
			LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "replay",mActivity);
		}
		isReplayed = true;
		isUserPaused = false;
		playerView.replay();
		setVideoState(STATE_VIDEO_PLAY);
		controlView.updatePlayerStatus();
		controlView.setHideOverlayTimeout(overlayHideTimeout);
	}


	@Override
	public void didClickSoundButton(boolean mute) {
		if(firstTouchTracked == false){
			firstTouchTracked = true;
			LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "firsttouch",mActivity);
		}
		// Each direction sends its own event once, then mutes or unmutes through the
		// finish-guarded helpers.
		if (mute == true) {
			if (muteTracked == false) {
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "mute",mActivity);
				muteTracked = true;
			}
			muteVideo();
		} else {
			if (unmuteTracked == false) {
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "unmute",mActivity);
				unmuteTracked = true;
			}
			unmuteVideo();
		}
	}

	@Override
	public void didSeekBarStartSeeking() {
		// seek is sent on every drag start. The pause here does not set isUserPaused, so
		// didSeekBarStopSeeking can resume playback.
		isSeeking = true;
		LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "seek",mActivity);
		
		if (getVideoState() == STATE_VIDEO_PLAY)
			pauseWithOverlay();
	}

	@Override
	public void didSeekBarStopSeeking() {
		isSeeking = false;
		if (getVideoState() == STATE_VIDEO_PAUSE && !isUserPaused){
			// Resumes only if the seek start paused playback, not the user.
			playVideoFullScreen();
			}
	}
	
	@Override
	public void didSeekBarSeekTo(int progress) {
		// A progress bar status of 1 makes the bar display-only.
		if (progressBarStatus == 1)
			return;
		
		int mediaDuration = playerView.mp.getDuration();
		// Converts a percentage to milliseconds: a 60000 ms duration at progress 40 seeks to
		// 24000.
		playerView.mp.seekTo((mediaDuration * progress) / 100);
	}

	@Override
	public void didClickFullScreenButton(boolean isFullScreen) {
		// Entering fullscreen asks for landscape and leaving it asks for portrait; the icon is
		// resynced in onConfigurationChanged.
		if (isFullScreen) {
			isWindowed = false;
			this.isFullScreen = true;
			requestLandscapeLayout();
		}
		else {
			isWindowed = true;
			this.isFullScreen = false;
			requestPortraitLayout();
		}
	}
	
	@Override
	public void didClickToAction() {
		if(firstTouchTracked == false){
			firstTouchTracked = true;
			LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "firsttouch",mActivity);
		}
		// Does nothing beyond firsttouch without a listener. Marking the pause as the user's keeps
		// scroll checks from restarting the video behind the landing page.
		if (videoViewListener != null) {
			if (clickTracked == false) {
				clickTracked = true;
				LorveraUtil.track(mLorveraModal, mLorveraModal.adCode, "click", mActivity);
			}
			
			isUserPaused = true;
			
			if (playerView != null && getVideoState() != STATE_VIDEO_FINISH)
				pauseWithOverlay();
			
			// The new Handler is bound to the calling thread's looper; the URL is resolved 400 ms
			// after the pause.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					openClickToActionUrl();
				}
			}, 400);
		}
	}
	
	private void openClickToActionUrl() {
		LorveraLogController.debug("[LorveraVideoView] action " + mLorveraModal.url);
		// A new task is started for each click, since an AsyncTask instance can run only once.
		new RedirectResolveTask().execute(mLorveraModal.url);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		LorveraLogController.debug("[LorveraVideoView] onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(playerView != null){
			LayoutParams layoutParams = (LayoutParams) playerView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			playerView.setLayoutParams(layoutParams);
		}
		
		if (controlView != null) {
			LayoutParams layoutParams = (LayoutParams) controlView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			controlView.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		LorveraLogController.debug("[LorveraVideoView] onConfigurationChanged " + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
		
		// Keeps the fullscreen icon in step with the real orientation, briefly shows the control
		// bar and rescales the video for the new configuration.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			controlView.updateFullScreenStatus(false);
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			controlView.updateFullScreenStatus(true);
		
		controlView.showControlBarWithFadeOutTime(controlBarDismissTime);
		updateVideoLayout();
		
		super.onConfigurationChanged(newConfig);
	}
	
	// Resolves the redirect target of the click-through URL
	class RedirectResolveTask extends AsyncTask<String, String, String>{
		protected String resolveRedirect(String... params) {
			String location = null;
			HttpURLConnection conn = null;
			try{
				conn = (HttpURLConnection)( new URL(params[0]).openConnection());
				conn.setInstanceFollowRedirects(false);
				conn.connect();
				location = conn.getHeaderField("Location");
			}
			catch(Exception e){
				LorveraLogController.error("[LorveraVideoView] RequestTask error" + e);
			}
			finally{
				if (conn != null)
					conn.disconnect();
			}
			
			return location;
		}

		/**
		 * A resolved URL goes to the host as a banner click. A null result while paused runs the
		 * close-button path, returning to the banner state.
		 */
		protected void onRedirectResolved(String result){
    		super.onPostExecute(result);
    		
			if (result != null) {
				if (videoViewListener != null) {
					LorveraLogController.debug("[LorveraVideoView] RequestTask " + result);
					videoViewListener.didVideoBannerClick(LorveraVideoView.this, result);
				}
			}
			else {
				LorveraLogController.error("[LorveraVideoView] RequestTask error result == null");
				
				if (videoState == STATE_VIDEO_PAUSE)
					didClickCloseButton();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			onRedirectResolved(result);
		}

		@Override
		protected String doInBackground(String... params) {
			return resolveRedirect(params);
		}
	}
}
