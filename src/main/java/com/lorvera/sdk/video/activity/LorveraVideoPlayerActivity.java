/*
 * Plays one video, taken from the "videoURL" intent extra, full screen on a TextureView, with
 * play, pause, replay, seek, mute and close controls, and reports its state to other components
 * through broadcasts. onCreate animates the root view in and wires up the controls. Once the
 * TextureView's surface is available, attachSurface builds a MediaPlayer and prepares it
 * asynchronously; onPrepared then sizes the view to the video, starts playback and starts the
 * timer tasks. One Timer is shared by the progress task and the hide-controls task; it runs off
 * the UI thread and posts view changes back with runOnUiThread. Closing goes through close(),
 * whose fade-out ends in finish(), and releasePlayer tears down the player and timer from
 * onDestroy or when the surface is destroyed.
 */
package com.lorvera.sdk.video.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lorvera.sdk.R;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;
import com.lorvera.sdk.video.view.LorveraVideoPlayerControlView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own MediaPlayer and SurfaceTextureListener callback target, so player and surface
 * events arrive as methods of this activity on the UI thread.
 */
public class LorveraVideoPlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		TextureView.SurfaceTextureListener {

	// UI
	private RelativeLayout frameLayout;
	/**
	 * The MediaPlayer draws onto this view's surface, so creating the player waits for
	 * onSurfaceTextureAvailable.
	 */
	private TextureView textureView;
	/**
	 * Kept from onSurfaceTextureAvailable so attachSurface can wrap it in a Surface for the
	 * player.
	 */
	private SurfaceTexture surfaceTexture;
	private ProgressBar progressBar;
	private LorveraVideoPlayerControlView controlView;
	private RelativeLayout rootView;
	/**
	 * Set while close() runs its fade-out, so repeated close requests from the close button, the
	 * back key or the error dialog start only one animation and one pair of broadcasts.
	 */
	private boolean isClosing = false;
	/**
	 * Becomes true only after the hide fade-out finishes, and false again when the show fade-in
	 * ends; the video tap listener uses it to choose between showing the controls and toggling
	 * playback.
	 */
	private boolean controlsHidden = false;
	/**
	 * Makes finish() run at most once from close()'s animation end; it is never reset.
	 */
	private boolean closeRequested = false;

	// Video Player
	private String videoUrl;
	/**
	 * Null until the surface is available, and set back to null after each release, so the null
	 * checks across the class mean that no live player exists.
	 */
	private MediaPlayer mediaPlayer;

	// Timers
	private Timer timer;
	/**
	 * Non-null while a progress task is scheduled; startProgressUpdates checks it, so repeated
	 * calls do not schedule a second task.
	 */
	private TimerTask progressTask;
	/**
	 * Non-null while a hide is pending; the task clears it after running, so a later
	 * scheduleControlsHide can schedule a new one.
	 */
	private TimerTask hideControlsTask;

	// Static
	// Shared across instances: set in onStop, cleared in onResume and when
	// the player is released
	private static boolean pendingClose = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_player);

		videoUrl = getIntent().getStringExtra("videoURL");

		// Tell other media players to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		// This is the system-wide sendBroadcast, unlike the LocalBroadcastManager calls, so apps
		// outside this process can receive the pause command.
		this.sendBroadcast(i);

		// Notify listeners to unmute
		Intent broadcastIntent = new Intent("mLorveraVideoPlayerUnmute");
		broadcastIntent.putExtra("type", "video_ads_popup");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(broadcastIntent);

		// Init root (container) view
		animateRootIn();

		// Init video surface view
		initVideoViews();

		// Init and show controls
		initControls();

		// Init close button
		initCloseButton();
	}

	/**
	 * Makes the root black and runs a 200 ms fade from 40% opacity together with a grow from half
	 * size around the centre; fill-after keeps the end state. broadcastOverlayShow is sent only
	 * when this animation ends, so listeners hear about the player once it is fully shown.
	 */
	private void animateRootIn() {
		rootView = (RelativeLayout) findViewById(R.id.lorvera_video_player_root_view);
		rootView.setBackgroundColor(Color.BLACK);
		rootView.setVisibility(View.INVISIBLE);
		AnimationSet animations = new AnimationSet(true);

		AlphaAnimation fadeIn = new AlphaAnimation(0.4f, 1.0f);
		fadeIn.setDuration(200);
		fadeIn.setFillAfter(true);
		animations.addAnimation(fadeIn);

		ScaleAnimation scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(200);
		scale.setFillAfter(true);
		animations.addAnimation(scale);

		animations.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				broadcastOverlayShow();
			}
		});
		rootView.startAnimation(animations);
		rootView.setVisibility(View.VISIBLE);
	}

	private void initVideoViews() {

		// Video frame
		frameLayout = (RelativeLayout) findViewById(R.id.lorvera_video_activity_video_frame_layout);

		// Progress bar
		progressBar = (ProgressBar) findViewById(R.id.lorvera_video_player_progress_bar);
		// The spinner stays up until onPrepared hides it, covering the time that prepareAsync
		// takes.
		progressBar.setVisibility(View.VISIBLE);

		// TextureView
		textureView = (TextureView) findViewById(R.id.lorvera_video_activity_texture_view);
		// Registering here means the player is created in onSurfaceTextureAvailable rather than in
		// onCreate, because it needs a surface to draw on.
		textureView.setSurfaceTextureListener(this);
	}

	private void initControls() {

		// Video player control view
		controlView = (LorveraVideoPlayerControlView) findViewById(R.id.lorvera_video_player_control_view);
		controlView.mCloseButton.setVisibility(View.VISIBLE);
		controlView.setBackgroundColor(0x99999999);

		// Play button
		if (playClickListener == null) {
			initPlayListener();
		}
		controlView.mPlayButton.setOnClickListener(playClickListener);

		// Pause button
		if (pauseClickListener == null) {
			initPauseListener();
		}
		controlView.mPauseButton.setOnClickListener(pauseClickListener);

		// Replay button
		if (replayClickListener == null) {
			initReplayListener();
		}
		controlView.mReplayButton.setOnClickListener(replayClickListener);

		// Seek bar
		if (seekBarListener == null) {
			initSeekBarListener();
		}
		controlView.mSeekBar.setOnSeekBarChangeListener(seekBarListener);

		// Sound on/off buttons
		controlView.mSoundOffButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button shown while muted restores full volume, requests music-stream
						// audio focus, swaps to the sound-on button and repeats onCreate's pause
						// and unmute broadcasts; the null check covers taps before the player
						// exists.
						if (mediaPlayer != null) {
							mediaPlayer.setVolume(1.0f, 1.0f);
						}
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.requestAudioFocus(null,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN);
						controlView.mSoundOffButton
								.setVisibility(View.GONE);
						controlView.mSoundOnButton
								.setVisibility(View.VISIBLE);
						// Tell other media players to pause
						Intent i = new Intent(
								"com.android.music.musicservicecommand");
						i.putExtra("command", "pause");
						LorveraVideoPlayerActivity.this.sendBroadcast(i);

						// Play in SOUND ON state
						Intent broadcastIntent = new Intent("mLorveraVideoPlayerUnmute");
						broadcastIntent.putExtra("type", "video_ads_popup");
						LocalBroadcastManager.getInstance(
								getApplicationContext()).sendBroadcast(broadcastIntent);
					}
				});

		controlView.mSoundOnButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mutes by setting both channel volumes to 0 without giving up audio
						// focus, swaps the buttons back and broadcasts mute.
						if (mediaPlayer != null) {
							mediaPlayer.setVolume(0f, 0f);
						}
						controlView.mSoundOffButton
								.setVisibility(View.VISIBLE);
						controlView.mSoundOnButton
								.setVisibility(View.GONE);

						// Play in SOUND OFF state
						Intent broadcastIntent = new Intent("mLorveraVideoPlayerMute");
						broadcastIntent.putExtra("type", "video_ads_popup");
						LocalBroadcastManager.getInstance(
								getApplicationContext()).sendBroadcast(broadcastIntent);
					}
				});

		controlView.setVisibility(View.VISIBLE);
	}

	private void initCloseButton() {

		controlView.mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Progress ticks stop first so no new tick queries the player being released; the
				// player is nulled so releasePlayer later skips it.
				stopProgressUpdates();
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}

				close();
			}
		});

	}

	@Override
	public void onBackPressed() {

		// Same teardown as the close button: stop the ticks, release and null the player, then run
		// the animated close. super is not called, so the default back handling does not finish
		// the activity at once.
		stopProgressUpdates();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		close();
	}

	/**
	 * Resizes the TextureView to fit the video inside the new screen size while keeping its aspect
	 * ratio: if the video is relatively wider than the screen, the width is fixed to the screen,
	 * otherwise the height is. Both orientation branches use the same arithmetic and round the
	 * computed side up with Math.ceil. Example: a 640x480 video (ratio 1.333) on a 1920x1080
	 * landscape screen (ratio 1.778) takes the fixed-height branch, giving height 1080 and width
	 * ceil(640*1080/480) = 1440.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		double videoHeight = 0.0;
		double videoWidth = 0.0;
		double videoRatio = 0.0;
		double screenWidth = 0.0;
		double screenHeight = 0.0;

		screenWidth = LorveraUtil.getScreenWidth(this);
		screenHeight = LorveraUtil.getScreenHeight(this);

		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		videoRatio = videoWidth / videoHeight;

		if (screenWidth > screenHeight) {
			// [Check] the new orientation is Landscape
			LorveraLogController
					.debug("[HomtobVideoPlayer] Change to Landscape");

			double screenRatio = screenWidth / screenHeight;
			ViewGroup.LayoutParams params = textureView.getLayoutParams();

			try {

				if (videoRatio > screenRatio) {
					// [Check] Fix width, resize height
					params.width = (int) screenWidth;
					params.height = (int) Math.ceil((videoHeight * screenWidth)
							/ videoWidth);

				} else {
					// [Check] Fix height, resize width
					params.width = (int) Math
							.ceil((videoWidth * screenHeight) / videoHeight);
					params.height = (int) screenHeight;
				}

			} catch (ArithmeticException e) {
				LorveraLogController.error("ArithmeticException Error", e);
			} catch (Exception e) {
				LorveraLogController.error("Exception Error", e);
			}

			textureView.setLayoutParams(params);
		} else {
			// [Check] the new orientation is Portrait
			LorveraLogController
					.debug("[LorveraVideoPlayerActivity] Change to Portrait");

			double screenRatio = screenWidth / screenHeight;

			ViewGroup.LayoutParams params = textureView.getLayoutParams();

			if (videoRatio > screenRatio) {
				// [Check] Fix width, resize height
				params.width = (int) screenWidth;
				params.height = (int) Math.ceil((videoHeight * screenWidth)
						/ videoWidth);

			} else {
				// [Check] Fix height, resize width
				params.width = (int) Math
						.ceil((videoWidth * screenHeight) / videoHeight);
				params.height = (int) screenHeight;
			}

			textureView.setLayoutParams(params);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// If onStop hid the root and set the shared flag, the root stays hidden on return and the
		// flag is cleared, so the next onStop hides it again.
		if (pendingClose) {
			rootView.setVisibility(View.GONE);
			pendingClose = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the activity never stays in the background: leaving it by
		// pressing home, or by another activity opening on top, ends it and leads to onDestroy,
		// which releases the player.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only a stop while the shared flag is clear hides the root and sets the flag. Because the
		// flag is static, a stop in another instance also affects this check until onResume or
		// releasePlayer clears it.
		if (pendingClose == false) {
			rootView.setVisibility(View.GONE);
			pendingClose = true;
			LorveraLogController
					.debug("[LorveraVideoPlayerActivity] set delay to close browser");
		}
	}

	@Override
	protected void onDestroy() {
		// Release runs before super.onDestroy, while the context is still in use for the dismiss
		// broadcasts.
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Detaches the listeners and the surface before release, so no completion or prepared callback
	 * reaches the activity during teardown, then releases and nulls the player. Timer.cancel stops
	 * every task on the shared timer, both progress and hide, and nulling the fields lets later
	 * starts create a fresh timer and tasks. Exceptions are swallowed. The finally block runs on
	 * each call, so the flag reset and the dismiss broadcasts also happen on a second call from
	 * onDestroy after onSurfaceTextureDestroyed.
	 */
	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setDisplay(null);
				mediaPlayer.setSurface(null);
				// pause throws while the player is still preparing or after an error
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;
			}
			if (progressTask != null) {
				progressTask = null;
			}
			if (hideControlsTask != null) {
				hideControlsTask = null;
			}
		} catch (Exception ex) {

		} finally {
			pendingClose = false;
			broadcastOverlayDismiss();
		}
	}

	/**
	 * Sends the mute broadcast, then the close broadcast, then plays a 200 ms fade-out with a
	 * shrink to half size around the centre; only the end of the animation calls finish().
	 * synchronized and isClosing let one call through until the animation ends and resets
	 * isClosing. close() does not release the player itself: the close button and the back key
	 * release it first, and otherwise onDestroy does.
	 */
	protected synchronized void close() {

		if (!isClosing) {
			// Notify mute
			{
				Intent i = new Intent("mLorveraVideoPlayerMute");
				i.putExtra("type", "video_ads_popup");
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(i);
			}

			// Notify that video is done
			{
				Intent i = new Intent("mLorveraVideoPlayerClose");
				i.putExtra("type", "video_ads_popup");
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(i);
			}
			isClosing = true;
			AnimationSet animations = new AnimationSet(true);
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(200);
			fadeOut.setFillAfter(true);
			animations.addAnimation(fadeOut);

			ScaleAnimation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(200);
			scale.setFillAfter(true);
			animations.addAnimation(scale);

			rootView.startAnimation(animations);

			animations.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					if (!closeRequested) {
						closeRequested = true;
						LorveraLogController
								.debug("[LorveraVideoPlayerActivity] currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
						finish();
					}

					isClosing = false;
				}
			});

			rootView.setVisibility(View.GONE);
		}
	}

	/**
	 * Schedules a task on the timer's background thread every 500 ms, starting after 500 ms. Each
	 * run reads the duration and position and posts the seek bar and time label updates to the UI
	 * thread. Example: position 125000 ms of a 500000 ms video gives progress (125000*100)/500000
	 * = 25 and the label "02:05".
	 */
	private void startProgressUpdates() {

		// Start progress updates
		if (timer == null) {
			timer = new Timer();
		}

		if (progressTask == null) {
			progressTask = new TimerTask() {

				@Override
				public void run() {
					final int duration;
					final int position;
					try {
						duration = mediaPlayer.getDuration();
						position = mediaPlayer.getCurrentPosition();
					} catch (RuntimeException e) {
						// the UI thread released the player meanwhile
						return;
					}
					final int progressPercent = (position * 100) / duration;
					// Minutes subtract the whole hours first so they stay within 0-59. Only
					// minutes and seconds reach the label, so at 3725000 ms (1 h 2 min 5 s) it
					// reads "02:05".
					int hours = ((position / 1000) / 3600);
					int minutes = ((position / 1000) - (hours * 60 * 60)) / 60;
					int seconds = ((position / 1000) % 60);

					// The "00" pattern pads to two digits, so 5 becomes "05".
					DecimalFormat twoDigitsFormat = new DecimalFormat("00");
					final String minutesText = twoDigitsFormat.format(minutes);
					final String secondsText = twoDigitsFormat.format(seconds);

					LorveraVideoPlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							controlView.mSeekBar.setProgress(progressPercent);
							controlView.mTimeLabelTextView.setText(minutesText
									+ ":" + secondsText);
						}
					});

				}

			};
			timer.schedule(progressTask, 500, 500);
		}
	}

	/**
	 * Cancels only the progress task; the timer and any pending hide task keep running.
	 */
	private void stopProgressUpdates() {
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
	}

	/**
	 * Schedules a one-shot hide 3000 ms later on the shared timer. While one is pending, further
	 * calls do nothing, so new taps do not push the delay back.
	 */
	private void scheduleControlsHide() {
		// Hide controls after a delay
		if (timer == null) {
			timer = new Timer();
		}

		if (hideControlsTask == null) {
			hideControlsTask = new TimerTask() {

				@Override
				public void run() {
					hideControls();
					hideControlsTask.cancel();
					hideControlsTask = null;

				}

			};
			timer.schedule(hideControlsTask, 3000);
		}
	}

	/**
	 * Can be called from the timer thread because the view work is posted to the UI thread. After
	 * the 500 ms fade-out the view is set GONE, since an alpha animation without fill-after leaves
	 * the view fully opaque when it ends.
	 */
	private void hideControls() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(500);
				controlView.startAnimation(fadeOut);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						controlView.setVisibility(View.GONE);
						controlsHidden = true;
					}
				});
			}
		});
	}

	/**
	 * Makes the view visible before fading it in over 500 ms; controlsHidden turns false only when
	 * the fade ends, so a tap during the fade still counts as hidden.
	 */
	private void showControls() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				controlView.setVisibility(View.VISIBLE);
				Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(500);
				controlView.startAnimation(fadeIn);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						controlsHidden = false;
					}
				});
			}
		});
	}

	/**
	 * Each of these three methods leaves exactly one of the play, pause and replay buttons
	 * visible.
	 */
	private void showPlayingControls() {
		controlView.mPlayButton.setVisibility(View.GONE);
		controlView.mPauseButton.setVisibility(View.VISIBLE);
		controlView.mReplayButton.setVisibility(View.GONE);
	}

	private void showPausedControls() {
		controlView.mPlayButton.setVisibility(View.VISIBLE);
		controlView.mPauseButton.setVisibility(View.GONE);
		controlView.mReplayButton.setVisibility(View.GONE);
	}

	private void showReplayControls() {
		controlView.mPlayButton.setVisibility(View.GONE);
		controlView.mPauseButton.setVisibility(View.GONE);
		controlView.mReplayButton.setVisibility(View.VISIBLE);
	}

	/**
	 * playVideo, pauseVideo and replayVideo do nothing when no player exists.
	 */
	private void playVideo() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			startProgressUpdates();
			showPlayingControls();
		}
	}

	/**
	 * Progress ticks keep running while paused; they keep reporting the same position.
	 */
	private void pauseVideo() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			showPausedControls();
		}
	}

	/**
	 * Seeks to the start and restarts playback. onCompletion stopped the progress ticks, so
	 * startProgressUpdates schedules a new task, and the controls hide again after 3 s.
	 */
	private void replayVideo() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
			startProgressUpdates();
			showPlayingControls();
			scheduleControlsHide();
		}
	}

	private View.OnClickListener playClickListener;

	private void initPlayListener() {
		playClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo();
			}
		};
	}

	private View.OnClickListener pauseClickListener;

	private void initPauseListener() {
		pauseClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseVideo();
			}
		};
	}

	private View.OnClickListener replayClickListener;

	private void initReplayListener() {
		replayClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replayVideo();
			}
		};
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener;

	/**
	 * On touch start, the listener stops the progress ticks so they do not move the thumb, records
	 * whether the video was playing, pauses and caches the duration. Each change turns the percent
	 * into milliseconds. On touch end it seeks there, resumes only if the video was playing, and
	 * restarts the ticks. Example: a 60000 ms duration at 50% gives seekPosition 30000.
	 */
	private void initSeekBarListener() {
		seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			private int duration;
			private int seekPosition;
			private boolean wasPlaying;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mediaPlayer.seekTo(seekPosition);
				if (wasPlaying) {
					mediaPlayer.start();
				}
				startProgressUpdates();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopProgressUpdates();
				wasPlaying = mediaPlayer.isPlaying();
				mediaPlayer.pause();
				duration = mediaPlayer.getDuration();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progressPercent,
					boolean fromUser) {
				seekPosition = (duration * progressPercent) / 100;
			}
		};
	}

	//
	// MEDIA PLAYER LISTENER SETUP
	//

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Returning false reports info events as not handled; none of them are acted on.
		return false;
	}

	/**
	 * Logs the error codes and shows a dialog whose OK button runs close(). Returning false tells
	 * MediaPlayer the error was not handled, and under the MediaPlayer contract that makes it call
	 * onCompletion, so the replay controls appear behind the dialog.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LorveraLogController.debug("[LorveraVideoPlayerActivity] MediaPlayer error ("
				+ what + ", " + extra + ")", this);

		String errorMessage = "Cannot play the video. Please try again later.";

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						close();
					}
				});

		final AlertDialog dialog = builder.create();
		dialog.show();

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Shows the replay button, stops the ticks and fades the controls in, so replay can be
		// reached even if the controls were hidden.
		showReplayControls();
		stopProgressUpdates();
		showControls();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Fits the view to the video as onConfigurationChanged does, but truncates with an int
		// cast instead of rounding up: a 1280x720 video (ratio 1.778) on a 1080x1920 portrait
		// screen (ratio 0.5625) fixes the width at 1080 and gets height 1080*720/1280 = 607.5,
		// stored as 607.
		double videoHeight = 0.0;
		double videoWidth = 0.0;
		double videoRatio = 0.0;
		double screenWidth = 0.0;
		double screenHeight = 0.0;

		ViewGroup.LayoutParams params = textureView.getLayoutParams();
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		videoRatio = videoWidth / videoHeight;

		screenWidth = LorveraUtil.getScreenWidth(this);
		screenHeight = LorveraUtil.getScreenHeight(this);

		if (videoRatio > screenWidth / screenHeight) {
			params.width = (int) screenWidth;
			params.height = (int) (screenWidth * videoHeight / videoWidth);
		} else {
			params.width = (int) (screenHeight * videoWidth / videoHeight);
			params.height = (int) screenHeight;
		}
		textureView.setLayoutParams(params);

		// The sound-on button is shown at start, matching the unmute broadcast that onCreate sent.
		controlView.mSoundOffButton.setVisibility(View.GONE);
		controlView.mSoundOnButton.setVisibility(View.VISIBLE);

		showPlayingControls();
		mp.start();
		progressBar.setVisibility(View.GONE);
		startProgressUpdates();
		scheduleControlsHide();

		// Tapping the video shows the controls or toggles playback
		View.OnClickListener touchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlsHidden) {
					showControls();
					scheduleControlsHide();
				} else {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						pauseVideo();
					} else {
						playVideo();
					}
				}
			}
		};

		textureView.setOnClickListener(touchListener);
		// The same listener goes on the frame, so taps on the area around the letterboxed video
		// act like taps on the video. It is attached only here, so taps before the player is ready
		// do nothing.
		frameLayout.setOnClickListener(touchListener);
	}

	private void preparePlayer() {
		// Creates the player with this activity as its prepared, completion and error listener,
		// then prepares it asynchronously so onPrepared runs later without blocking the UI thread.
		// Failures are only logged: mediaPlayer stays non-null but unprepared, onPrepared never
		// runs and the spinner stays visible.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			LorveraLogController.error("[LorveraVideoPlayerActivity] IllegalArgumentException: ",
					e);
		} catch (SecurityException e) {
			LorveraLogController.error("[LorveraVideoPlayerActivity] SecurityException: ",
					e);
		} catch (IllegalStateException e) {
			LorveraLogController.error("[LorveraVideoPlayerActivity] IllegalStateException: ",
					e);
		} catch (IOException e) {
			LorveraLogController.error("[LorveraVideoPlayerActivity] IOException", e);
		} catch (Exception e) {
			LorveraLogController.error("[LorveraVideoPlayerActivity] Error: ", e);
		}
	}

	private void broadcastOverlayShow() {
		// notify that the video player is shown
		Intent i = new Intent("kLorveraShowVideoPlayerNotification");
		// Sent through LocalBroadcastManager, so only receivers in this app's process get these
		// notifications.
		LocalBroadcastManager.getInstance(LorveraVideoPlayerActivity.this)
				.sendBroadcast(i);

		// notify overlay to be shown
		Intent broadcastIntent = new Intent("mLorveraVideoShowOverlay");
		LocalBroadcastManager.getInstance(LorveraVideoPlayerActivity.this)
				.sendBroadcast(broadcastIntent);
	}

	private void broadcastOverlayDismiss() {
		// notify that the video player is closed
		Intent i = new Intent("kLorveraCloseVideoPlayerNotification");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);

		// notify overlay to be dismissed
		Intent broadcastIntent = new Intent("mLorveraVideoDismissOverlay");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(broadcastIntent);
	}

	/** * TEXTURE VIEW LOGIC *** **/

	private void attachSurface() throws IllegalStateException {
		// Acts only once a SurfaceTexture exists. Without a player, it creates and prepares one
		// before handing it a Surface that wraps the texture; with an existing player, it points
		// that player at the current texture. The exact-class checks exclude subclasses of
		// SurfaceTexture and MediaPlayer.
		if (surfaceTexture != null
				&& surfaceTexture.getClass().equals(SurfaceTexture.class)) {

			if (mediaPlayer == null) {
				preparePlayer();
				// onPrepared is delivered through the UI thread's message queue, so it cannot run
				// before this surface is set.
				mediaPlayer.setSurface(new Surface(surfaceTexture));
			} else if (mediaPlayer != null
					&& mediaPlayer.getClass().equals(MediaPlayer.class)) {
				mediaPlayer.setSurface(new Surface(surfaceTexture));
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		LorveraLogController.debug("[LorveraVideoPlayerActivity] onSurfaceTextureAvailable");
		surfaceTexture = surface;
		attachSurface();
	}

	/**
	 * Size changes need no handling here; the view's layout is set in onPrepared and
	 * onConfigurationChanged.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Releasing here means the player never holds a Surface for a destroyed texture. onDestroy
		// calls releasePlayer again, where the null checks skip the teardown that is already done.
		releasePlayer();
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
}
