/*
 * Inflates the player control layout into this LinearLayout and exposes its play, pause, replay,
 * seek bar, time label, sound and close widgets as public fields. It keeps no state and sets no
 * listeners or visibility, leaving that to the code that uses the fields.
 */
package com.lorvera.sdk.video.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvera.sdk.R;

public class LorveraVideoPlayerControlView extends LinearLayout {

	public ImageButton mPlayButton;
	public ImageButton mPauseButton;
	public ImageButton mReplayButton;
	public SeekBar mSeekBar;
	public TextView mTimeLabelTextView;
	public ImageButton mSoundOffButton;
	public ImageButton mSoundOnButton;
	public ImageButton mCloseButton;

	public LorveraVideoPlayerControlView(Context context) {
		super(context);
		init();
	}

	public LorveraVideoPlayerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The lint annotation silences the NewApi check on this three-argument constructor.
	 */
	@SuppressLint("NewApi")
	public LorveraVideoPlayerControlView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Protected, so a subclass may override it; each constructor calls it, and the fields stay
	 * null until it has run. An override runs inside the superclass constructor, before the
	 * subclass's own field initializers. Inflating with this as root attaches the layout's
	 * children directly to this view.
	 */
	protected void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_lorvera_video_player_control, this);
		
		mPlayButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_play_button);
		mPauseButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_pause_button);
		mReplayButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_replay_button);
		mSeekBar = (SeekBar) findViewById(R.id.lorvera_video_player_control_seek_bar);
		mTimeLabelTextView = (TextView) findViewById(R.id.lorvera_video_player_control_time_label);
		mSoundOffButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_sound_off_button);
		mSoundOnButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_sound_on_button);
		mCloseButton = (ImageButton) findViewById(R.id.lorvera_video_player_control_close_button);
	}
}
