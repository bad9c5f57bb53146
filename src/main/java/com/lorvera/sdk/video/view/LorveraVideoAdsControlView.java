/*
 * Wraps an inflated ad playback control bar and exposes its buttons, seek bar and time labels as
 * public fields for outside code to wire up. Callers set the four integer statuses, which hide or
 * enable widgets once, and then call setPlayMode, setMute and setExpandToLandscape as playback
 * changes. Those later calls read the stored statuses, so the status setters should run first.
 * Every view reference is filled by init, which each constructor runs before any setter can be
 * reached.
 */
package com.lorvera.sdk.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvera.sdk.R;

public class LorveraVideoAdsControlView extends LinearLayout {

	/**
	 * Playback state passed to setPlayMode; each value picks the one button left visible: PAUSE
	 * shows play, PLAY shows pause, REPLAY shows replay.
	 */
	public enum LorveraVideoAdsPlayButtonStatus {
		LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PAUSE,
		LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PLAY,
		LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_REPLAY;
	}
	
	public ImageButton mPlayButton;
	public ImageButton mPauseButton;
	public ImageButton mReplayButton;
	public SeekBar mSeekBar;
	public TextView mTimeLabelTextView;
	public TextView mTotalTimeLabelTextView;
	public ImageButton mUnmuteButton;
	public ImageButton mMuteButton;
	public ImageButton mExpandFullScreenButton;
	public ImageButton mCollapseFullScreenButton;
	
	/**
	 * setPlayMode shows buttons only when this is exactly 1, so with the default 0 it leaves the
	 * three buttons as they are.
	 */
	public int playButtonStatus; //0 = hide, 1 = show
	public int seekBarStatus; //0 = hide, 1 = can't use, 2 = can use
	public int muteButtonStatus; //0 = get status, 1 = mute, 2 = unmute
	public int playerModeStatus; //0 = normal mode, 1 = no play/pause button
	
	public LorveraVideoAdsControlView(Context context) {
		super(context);
		init();
	}

	public LorveraVideoAdsControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LorveraVideoAdsControlView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Only 0 changes the views, hiding play, pause and replay; 1 just records that setPlayMode may
	 * show them later. Raising the status to 1 does not restore hidden buttons until setPlayMode
	 * runs.
	 */
	public void setPlayButtonStatus(int playButtonStatus) {
		this.playButtonStatus = playButtonStatus;
		
		if (this.playButtonStatus == 0) {
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);
			mReplayButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 0 removes the seek bar and both time labels from layout; 1 and 2 only toggle touch input on
	 * the seek bar and do not make hidden views visible again. Other values are stored with no
	 * effect.
	 */
	public void setSeekBarStatus(int seekBarStatus) {
		this.seekBarStatus = seekBarStatus;
		
		if (this.seekBarStatus == 0) {
			mTotalTimeLabelTextView.setVisibility(View.GONE);
			mSeekBar.setVisibility(View.GONE);
			mTimeLabelTextView.setVisibility(View.GONE);
		} else if (this.seekBarStatus == 1) {
			mSeekBar.setEnabled(false);
		} else if (this.seekBarStatus == 2) {
			mSeekBar.setEnabled(true);
		}
	}
	
	/**
	 * 1 and 2 force one sound button visible now; 0 leaves them to setMute, which acts only while
	 * the status is 0. Example: status 2 then setMute(false) keeps mUnmuteButton visible.
	 */
	public void setMuteButtonStatus(int muteButtonStatus) {
		this.muteButtonStatus = muteButtonStatus;
		
		if (this.muteButtonStatus == 1) {
			mUnmuteButton.setVisibility(View.GONE);
			mMuteButton.setVisibility(View.VISIBLE);
		} else if (this.muteButtonStatus == 2) {
			mUnmuteButton.setVisibility(View.VISIBLE);
			mMuteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 1 hides play, pause, replay and both full-screen buttons at once; setPlayMode re-hides play
	 * and pause afterwards but can still reveal replay. setExpandToLandscape has no such check, so
	 * a later call shows a full-screen button again.
	 */
	public void setPlayerModeStatus(int playerModeStatus) {
		this.playerModeStatus = playerModeStatus;
		
		if (this.playerModeStatus == 1) {
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);
			mReplayButton.setVisibility(View.GONE);
			
			mExpandFullScreenButton.setVisibility(View.GONE);
			mCollapseFullScreenButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the layout with this view as root, attaching its children here, then caches the
	 * widgets by id; every setter dereferences these fields.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_lorvera_video_ads_control, this);
		
		mPlayButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_play_button);
		mPauseButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_pause_button);
		mReplayButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_replay_button);
		mSeekBar = (SeekBar) findViewById(R.id.lorvera_video_ads_control_seek_bar);
		mTotalTimeLabelTextView = (TextView) findViewById(R.id.lorvera_video_ads_control_total_time_label);
		mTimeLabelTextView = (TextView) findViewById(R.id.lorvera_video_ads_control_time_label);
		mUnmuteButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_sound_off_button);
		mMuteButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_sound_on_button);
		mExpandFullScreenButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_expand_full_screen_button);
		mCollapseFullScreenButton = (ImageButton) findViewById(R.id.lorvera_video_ads_control_collapse_full_screen_button);
	}

	/**
	 * Example: with playButtonStatus 1, playerModeStatus 1 and REPLAY, the first block shows only
	 * replay and the second block hides play and pause again, leaving replay visible. When
	 * playButtonStatus is not 1 nothing is shown. A null argument throws only when
	 * playButtonStatus is 1, because the && is evaluated left to right and stops early.
	 */
	public void setPlayMode(
			LorveraVideoAdsPlayButtonStatus lorveraVideoAdsPlayButtonStatus) {
		if (playButtonStatus == 1 && lorveraVideoAdsPlayButtonStatus.equals(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PAUSE)) {
			mPlayButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.GONE);
			mReplayButton.setVisibility(View.GONE);
		} else if (playButtonStatus == 1 && lorveraVideoAdsPlayButtonStatus.equals(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_PLAY)) {
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.VISIBLE);
			mReplayButton.setVisibility(View.GONE);
		} else if (playButtonStatus == 1 && lorveraVideoAdsPlayButtonStatus.equals(LorveraVideoAdsPlayButtonStatus.LORVERA_VIDEO_ADS_PLAY_BUTTON_STATUS_REPLAY)) {
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);
			mReplayButton.setVisibility(View.VISIBLE);
		}
		
		if (playerModeStatus == 1) {
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * true shows mUnmuteButton and false shows mMuteButton, but only while muteButtonStatus is 0,
	 * so a fixed status set through setMuteButtonStatus wins over later calls.
	 */
	public void setMute(boolean mute) {
		if (muteButtonStatus == 0) {
			if (mute) {
				mUnmuteButton.setVisibility(View.VISIBLE);
				mMuteButton.setVisibility(View.GONE);
			} else {
				mUnmuteButton.setVisibility(View.GONE);
				mMuteButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * true shows collapse and hides expand; false does the reverse.
	 */
	public void setExpandToLandscape(boolean mExpandToLandscape) {
		if (mExpandToLandscape) {
			mExpandFullScreenButton.setVisibility(View.GONE);
			mCollapseFullScreenButton.setVisibility(View.VISIBLE);
		} else {
			mExpandFullScreenButton.setVisibility(View.VISIBLE);
			mCollapseFullScreenButton.setVisibility(View.GONE);
		}
	}
}
