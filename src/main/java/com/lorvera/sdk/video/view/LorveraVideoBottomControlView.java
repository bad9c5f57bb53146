/*
 * Builds the bottom strip of a video player from an inflated layout: a progress bar, a pair of
 * sound views and an action button, all published as public fields. setMute records the sound
 * state in mIsMute and can swap which sound view is visible. setExpandToLandscape resizes the
 * strip and repads its child views from dimension resources for landscape or portrait. init must
 * run before either, and every constructor calls it.
 */
package com.lorvera.sdk.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvera.sdk.R;
import com.lorvera.sdk.utilities.LorveraLogController;

public class LorveraVideoBottomControlView extends LinearLayout {

	public RelativeLayout mControlView;
	public ProgressBar mProgressBar;
	public ImageButton mUnmuteButton;
	public ImageButton mMuteButton;
	public TextView mActionButton;
	public RelativeLayout mActionView;
	public RelativeLayout mMuteView;
	public RelativeLayout mUnMuteView;
	
	/**
	 * Starts true in init; setMute always updates it, even when the sound views are left
	 * untouched, so it holds the last requested state rather than what is on screen.
	 */
	public boolean mIsMute;
	public boolean actionBtnNeverShow = false;
	public int muteButtonStatus;
	public int playerModeStatus;

	public LorveraVideoBottomControlView(Context context) {
		super(context);
		init();
	}

	public LorveraVideoBottomControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LorveraVideoBottomControlView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Only stores the value; no view changes here.
	 */
	public void setPlayerModeStatus(int playerModeStatus) {
		this.playerModeStatus = playerModeStatus;
	}

	/**
	 * Inflates with this as root, looks up the widgets by id, then sets mIsMute to true as the
	 * starting state.
	 */
	public void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_lorvera_video_bottom_control, this);

		mControlView = (RelativeLayout)findViewById(R.id.lorvera_video_control_view);
		mProgressBar = (ProgressBar) findViewById(R.id.lorvera_video_progress);
		mUnmuteButton = (ImageButton) findViewById(R.id.lorvera_video_sound_on_button);
		mMuteButton = (ImageButton) findViewById(R.id.lorvera_video_sound_off_button);
		mActionButton = (TextView) findViewById(R.id.lorvera_video_action_btn);
		mUnMuteView = (RelativeLayout) findViewById(R.id.lorvera_video_sound_on_view);
		mMuteView = (RelativeLayout) findViewById(R.id.lorvera_video_sound_off_view);
		mActionView = (RelativeLayout) findViewById(R.id.lorvera_video_action_view);
		
		mIsMute = true;
	}

	/**
	 * Shorthand that always updates the visible sound view.
	 */
	public void setMute(boolean mute) {
		setMute(mute, true);
	}

	/**
	 * mute true shows mUnMuteView and hides mMuteView; false does the reverse. Passing false for
	 * isShowingMuteBtn skips the view swap and logging but still stores mute, e.g. setMute(false,
	 * false) leaves the views as they were and makes mIsMute false.
	 */
	public void setMute(boolean mute, boolean isShowingMuteBtn) {
		if (isShowingMuteBtn) {
			if (mute) {
				LorveraLogController.debug("[LorveraVideoBottomControlView] mute");
				mUnMuteView.setVisibility(View.VISIBLE);
				mMuteView.setVisibility(View.GONE);
			} else {
				LorveraLogController.debug("[LorveraVideoBottomControlView] unmute");
				mUnMuteView.setVisibility(View.GONE);
				mMuteView.setVisibility(View.VISIBLE);
			}
		}
		
		mIsMute = mute;
	}

	/**
	 * Both branches change the height on mControlView's existing layout params in place and reset
	 * padding from paired dimension resources: landscape ones when true, portrait ones when false.
	 * The cast needs the parent to supply MarginLayoutParams, otherwise a ClassCastException is
	 * thrown.
	 */
	public void setExpandToLandscape(boolean mExpandToLandscape) {
		if (mExpandToLandscape) {
			MarginLayoutParams marginParams = (MarginLayoutParams)mControlView.getLayoutParams();
			marginParams.height = getResources().getDimensionPixelSize(R.dimen.lorvera_video_control_view_height_landscape);
			
			// Each setPadding call replaces all four sides, so the sound views keep only left and
			// bottom padding and the action view only right and bottom; any padding set in the
			// layout on the other sides is cleared.
			mUnMuteView.setPadding(getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_right_landscape), 
					0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_bottom_landscape));
			
			mMuteView.setPadding(getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_right_landscape), 
					0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_bottom_landscape));
			
			mActionView.setPadding(0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_action_btn_margin_right_landscape), 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_action_btn_margin_bottom_landscape));
		} else {
			MarginLayoutParams marginParams = (MarginLayoutParams)mControlView.getLayoutParams();
			marginParams.height = getResources().getDimensionPixelSize(R.dimen.lorvera_video_control_view_height);
			
			mUnMuteView.setPadding(getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_right), 
					0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_bottom));
			
			mMuteView.setPadding(getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_right), 
					0, 
					0, 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_mute_btn_margin_bottom));
			
			mActionView.setPadding(0, 
					0,
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_action_btn_margin_right), 
					getResources().getDimensionPixelSize(R.dimen.lorvera_video_action_btn_margin_bottom));
		}
	}
}
