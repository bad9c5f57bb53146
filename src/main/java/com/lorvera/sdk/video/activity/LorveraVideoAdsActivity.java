/*
 * Plays modal.videoUrl full screen on a TextureView through a MediaPlayer, with a spinner until it
 * is prepared, a control bar at the bottom, and a close button that appears after a timer.
 * onCreate builds the views and starts async preparation, and onPrepared sets prepared and starts
 * playing. Every control checks prepared before touching the player. A handler repeats
 * progressTask every 500 ms during playback to move the seek bar and time labels. close sends
 * readyToHidePopup to the popup web view client and finishes; onDestroy then releases the player,
 * broadcasts that the overlay is gone and sends didHidePopup.
 */
package com.lorvera.sdk.video.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.lorvera.sdk.R;
import com.lorvera.sdk.core.activity.LorveraActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraPopupWebViewClient;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.video.view.LorveraVideoAdsControlView;
import com.lorvera.sdk.video.view.LorveraVideoAdsControlView.LorveraVideoAdsPlayButtonStatus;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * The video popup: plays the modal's video full screen with LorveraVideoAdsControlView, whose
 * statuses come from the modal's option settings. The controller hears of it through the player's
 * broadcasts and, like LorveraPopupActivity, through the popup web view client when it closes.
 */
public class LorveraVideoAdsActivity extends LorveraActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener {

	private LorveraModal modal;
	private MediaPlayer mediaPlayer;
	/**
	 * False until onPrepared; start, pause, seek and volume calls are skipped before that.
	 */
	private boolean prepared = false;
	private LorveraVideoAdsControlView controlView;
	private ProgressBar progressBar;
	private ImageButton closeButton;
	/**
	 * Taken from the popup maker's static field in onCreate; when it is null, readyToHidePopup and
	 * didHidePopup are not sent.
	 */
	private LorveraPopupWebViewClient webViewClient;
	/**
	 * Created in onCreate, so it posts to the main thread; it runs both timed tasks and is emptied
	 * in onDestroy.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by the first close(), so a tap, back and onPause together still send readyToHidePopup
	 * only once.
	 */
	private boolean closing = false;

	/**
	 * Reposts itself every 500 ms until it is removed. Pause, completion and destroy remove it,
	 * and play removes it before posting, so only one copy ever runs.
	 */
	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Posted once from onCreate after the close timer; showing the button is also what lets back
	 * close the popup.
	 */
	private final Runnable showCloseButtonTask = new Runnable() {
		@Override
		public void run() {
			closeButton.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LorveraLogController.debug("[LorveraVideoAdsActivity] onCreate() mode = " + getIntent().getIntExtra(LORVERA_POPUP_STARTING_MODE_KEY, 0));

		// The modal is required, since every step below reads it without a null check.
		modal = (LorveraModal) getIntent().getSerializableExtra(LORVERA_POPUP_LORVERA_BEAN_KEY);
		boolean landscape = getIntent().getBooleanExtra("lorvera_popup_landscape", false);
		// Unlike the browser, the orientation is always fixed here: portrait unless the landscape
		// extra is true.
		setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// the client the controller attached itself to before starting this popup
		webViewClient = LorveraPopupWebViewMaker.lorveraPopupWebViewClient;

		FrameLayout rootView = new FrameLayout(this);
		rootView.setBackgroundColor(Color.BLACK);

		TextureView textureView = new TextureView(this);
		textureView.setSurfaceTextureListener(this);
		// A tap on the video only broadcasts mLorveraVideoAdsPlayerDidClick with modal.url; what
		// happens next is up to whoever receives it.
		textureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = playerIntent("mLorveraVideoAdsPlayerDidClick");
				intent.putExtra("url", modal.url);
				send(intent);
			}
		});
		rootView.addView(textureView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		progressBar = new ProgressBar(this);
		rootView.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		controlView = new LorveraVideoAdsControlView(this);
		// ARGB black with alpha 0x99, that is 153 of 255 or about 60%, so the video shows through
		// the control bar.
		controlView.setBackgroundColor(0x99000000);
		rootView.addView(controlView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Runs once controlView exists; it reads the modal's options and wires up every control.
		setUpControls(landscape);

		closeButton = new ImageButton(this);
		closeButton.setBackgroundResource(R.drawable.lorvera_button_close);
		closeButton.setContentDescription("Close");
		// INVISIBLE rather than GONE keeps its place in the layout until showCloseButtonTask
		// reveals it.
		closeButton.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// 36 dp in pixels; for example, 108 px on a screen with density 3.0.
		int size = (int) (36 * getResources().getDisplayMetrics().density);
		rootView.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		setContentView(rootView);

		// the per-ad popup timer decides, else the global one
		String closeTimer = modal.optionPopUpCloseButtonDisplaySetting != null ? modal.optionPopUpCloseButtonDisplaySetting : modal.popuptimer;
		// Seconds become milliseconds. A missing, non-numeric or negative value shows the button
		// at once: "5" shows it after 5000 ms, and "-3" after 0.
		handler.postDelayed(showCloseButtonTask, Math.max(0, option(closeTimer, 0)) * 1000L);

		// Sent before the player is prepared; the matching mLorveraVideoDismissOverlay is sent
		// from onDestroy.
		send(new Intent("mLorveraVideoShowOverlay"));
		// The player is created in onCreate, before the view is attached, so
		// onSurfaceTextureAvailable always finds a player to give the surface to.
		preparePlayer();
	}

	/**
	 * Parses a trimmed integer. Null, blank, non-numeric and out-of-range values all give the
	 * fallback: " 2 " gives 2, and "x" gives the fallback.
	 */
	private static int option(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * When an option is missing, the play button and seek bar get status 1 and the mute button and
	 * player mode get 0; what each status means is up to LorveraVideoAdsControlView.
	 */
	private void setUpControls(boolean landscape) {
		controlView.setExpandToLandscape(landscape);
		controlView.setPlayButtonStatus(option(modal.optionPlayButtonSetting, 1));
		controlView.setSeekBarStatus(option(modal.optionProgressBarSetting, 1));
		controlView.setMuteButtonStatus(option(modal.optionMuteButtonSetting, 0));
		controlView.setPlayerModeStatus(option(modal.optionPlayerModeSetting, 0));
		// Starts unmuted, matching the player's default full volume.
		controlView.setMute(false);

		controlView.mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		controlView.mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing also stops the progress task, so the seek bar and labels stop with the
				// video.
				if (prepared) mediaPlayer.pause();
				handler.removeCallbacks(progressTask);
				controlView.setPlayMode(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PAUSE);
			}
		});
		controlView.mReplayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rewinds and then plays; before preparation, play returns at once, so replay does
				// nothing then.
				if (prepared) mediaPlayer.seekTo(0);
				play();
			}
		});
		controlView.mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMuted(true);
			}
		});
		controlView.mUnmuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMuted(false);
			}
		});
		controlView.mExpandFullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen(true);
			}
		});
		controlView.mCollapseFullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFullscreen(false);
			}
		});
		controlView.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the thumb is released, not on every change while dragging.
				// Percent maps back to milliseconds: 30 on a 200000 ms video seeks to 60000.
				if (prepared) mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
			}
		});
	}

	/**
	 * prepareAsync keeps the main thread free, and onPrepared follows later. An error here is only
	 * logged, which leaves the spinner up and prepared false, so the controls do nothing.
	 */
	private void preparePlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(modal.videoUrl);
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			LorveraLogController.error("[LorveraVideoAdsActivity] preparePlayer()", e);
		}
	}

	/**
	 * Removing before posting means repeated plays never run two progress loops; the post also
	 * runs the first update right away.
	 */
	private void play() {
		if (!prepared) return;
		mediaPlayer.start();
		controlView.setPlayMode(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PLAY);
		handler.removeCallbacks(progressTask);
		handler.post(progressTask);
	}

	private void setMuted(boolean muted) {
		// The control view and the broadcast change even before preparation; only the volume call
		// waits for it.
		if (prepared) mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
		controlView.setMute(muted);
		send(playerIntent(muted ? "mLorveraVideoAdsPlayerMute" : "mLorveraVideoAdsPlayerUnmute"));
	}

	private void setFullscreen(boolean fullscreen) {
		// Fullscreen here means landscape orientation and collapse means portrait; the views keep
		// their layout params.
		setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		controlView.setExpandToLandscape(fullscreen);
		send(playerIntent(fullscreen ? "mLorveraVideoAdsPlayerExpandFullscreen" : "mLorveraVideoAdsPlayerCollapseFullscreen"));
	}

	/**
	 * Seek bar in percent and the two time labels, as "mm:ss".
	 */
	private void updateProgress() {
		if (!prepared) return;
		int duration = mediaPlayer.getDuration();
		int position = mediaPlayer.getCurrentPosition();
		// Long arithmetic keeps position times 100 from overflowing; 45000 of 180000 ms gives 25.
		// With a duration of zero or less, the bar is left as it is.
		if (duration > 0) controlView.mSeekBar.setProgress((int) (position * 100L / duration));
		controlView.mTimeLabelTextView.setText(timeText(position));
		controlView.mTotalTimeLabelTextView.setText(timeText(duration));
	}

	private static String timeText(int millis) {
		DecimalFormat twoDigits = new DecimalFormat("00");
		// Minutes are not wrapped at 60, so 3725000 ms gives "62:05".
		return twoDigits.format(millis / 60000) + ":" + twoDigits.format((millis / 1000) % 60);
	}

	private Intent playerIntent(String action) {
		Intent intent = new Intent(action);
		// Every player broadcast carries the extra type "video_ads_popup".
		intent.putExtra("type", "video_ads_popup");
		return intent;
	}

	private void send(Intent intent) {
		// A local broadcast, so it is delivered only within the app's own process.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Hides the spinner and starts playback without waiting for a tap.
		progressBar.setVisibility(View.GONE);
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops the loop and runs one last update so the bar and labels show the end, then
		// switches the button to replay.
		handler.removeCallbacks(progressTask);
		updateProgress();
		controlView.setPlayMode(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_REPLAY);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The video shows only once the surface is set; audio plays without it.
		mediaPlayer.setSurface(new Surface(surface));
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the close button is visible, so the close timer cannot be skipped
		// with back.
		if (closeButton.getVisibility() == View.VISIBLE) close();
	}

	@Override
	protected synchronized void close() {
		if (closing) return;
		closing = true;
		// readyToHidePopup is sent before finish; didHidePopup follows from onDestroy.
		if (webViewClient != null) webViewClient.readyToHidePopup();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// as the popup does, leaving the screen ends it
		close();
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback, both progressTask and showCloseButtonTask,
		// so neither runs after destroy.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		send(new Intent("mLorveraVideoDismissOverlay"));
		if (webViewClient != null) webViewClient.didHidePopup();
		super.onDestroy();
	}
}
