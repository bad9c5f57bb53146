/*
 * Builds and drives the control layer drawn over a video player: a centered buffering spinner, a
 * full-size overlay with play, pause and replay buttons, and a bottom bar with progress, mute,
 * unmute and call-to-action views. The owning video view pushes state in through the public
 * methods. refreshStatusOnUiThread reads the player's state to decide which overlay buttons are
 * flagged as shown, and updateOverlayView turns those flags into visibilities. Show and hide
 * methods fade views with alpha animations and keep boolean flags so that repeated calls are
 * ignored. One Handler holds the delayed auto-hide task, and button taps go only to the registered
 * listener, which decides what playback should do.
 */
package com.lorvera.sdk.core.view.videoCore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorvera.sdk.R;
import com.lorvera.sdk.core.view.LorveraVideoView;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.ViewIdGenerator;
import com.lorvera.sdk.video.view.LorveraVideoBottomControlView;

import java.text.DecimalFormat;

/**
 * Child views are added in the order spinner, overlay, bottom bar, so in this RelativeLayout the
 * bar draws above the overlay and the overlay above the spinner.
 */
@SuppressWarnings("ResourceType")
public class LorveraVideoControlView extends RelativeLayout {

    /**
     * Stays null until setLorveraVideoControlViewListener is called; until then every tap is only
     * logged by the notify methods.
     */
    LorveraVideoControlViewListener controlListener;


    /**
     * Taken from the video view's mContext. refreshStatusOnUiThread casts it to Activity, so it
     * must be one.
     */
    Context context;
    LorveraVideoView videoView;

    /**
     * Play / Pause / Replay Button
     */
    private View overlayLayout;
    /**
     * Visibility wanted for each overlay button, set by refreshStatusOnUiThread. updateOverlayView
     * applies them only while the overlay is showing, and they also choose which buttons get the
     * show and hide fades.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton replayButton;
    private boolean playButtonShown = false;
    private boolean pauseButtonShown = false;
    private boolean replayButtonShown = false;

    /**
     * Player Status
     */
    // Status of Control Bar
    private LorveraVideoBottomControlView bottomControlView;
    /**
     * Both schedulers clear it before posting, so it holds at most one pending auto-hide task of
     * this class at a time.
     */
    private Handler hideHandler;

    public boolean getIsControlShowing() {
        return controlBarShowing;
    }

    /**
     * Starts true, so showControlBar does nothing until hideControlBar has run once. The bar is on
     * screen from creation.
     */
    private boolean controlBarShowing = true;
    /**
     * No method sets this back to false. While it is true, showControlBar always returns early,
     * but hideControlBar still works.
     */
    private boolean controlBarDisabled = false;
    // Status of overlay views
    private boolean overlayShowing = false;
    public boolean getIsOverlayShowing() {
        return overlayShowing;
    }

    private ProgressBar bufferingProgressBar;

    // for hiding/showing
    private boolean muteAnimating = false;
    /**
     * Both start true and are set false in createBottomControlView when the matching display mode
     * is 1. The show and hide methods animate only when a flag actually changes, so repeated calls
     * do nothing.
     */
    private boolean actionButtonShown = true;
    private boolean muteButtonShown = true;



    /**
     * The video view's mContext, mActivity, displayMetrics and mLorveraModal must already be set,
     * because initViews reads them. hideHandler is assigned only after initViews, so nothing
     * during view creation may schedule a hide.
     */
    public LorveraVideoControlView(LorveraVideoView lorveraVideoView) {
        super(lorveraVideoView.mContext);
        this.videoView = lorveraVideoView;
        this.context = lorveraVideoView.mContext;
        initViews();
        hideHandler = new Handler();
    }


    public void setLorveraVideoControlViewListener(
            LorveraVideoControlViewListener lorveraVideoControlViewListener) {
        this.controlListener = lorveraVideoControlViewListener;
    }


    /**
     * time is in seconds, and 0 shows the bar with no timer. For example, 3 posts a task that runs
     * hideOverlay after 3000 ms. The task hides the overlay, not the bar.
     */
    public void showControlBarWithFadeOutTime(final int time) {
        LorveraLogController.debug("[LorveraVideoControlView] showControlBarWithFadeOutTime " + time);

        // Clearing first cancels any earlier pending hide, from this method or from
        // setHideOverlayTimeout, so only the latest timeout fires.
        this.hideHandler.removeCallbacksAndMessages(null);
        if (time == 0) {
            showControlBar();
        } else {
            showControlBar();

            // Hide after specify Seconds
            this.hideHandler.postDelayed(new Runnable() {
                public void run() {
                    hideOverlay();
                }
            }, time*1000);
        }
    }

    /**
     * Only fades the bar out. It leaves controlBarDisabled alone, so a later showControlBar can
     * bring the bar back.
     */
    public void shouldNoShowControlBar() {
        hideControlBar();
    }

    /**
     * Blocks future showControlBar calls only. A bar already on screen stays until it is hidden.
     */
    public void disableControlBar() {
        LorveraLogController.debug("[LorveraVideoControlView] disableControlBar");
        this.controlBarDisabled = true;
    }


    private void showControlBar() {
        LorveraLogController.debug("[LorveraVideoControlView] disableControlBar = " + controlBarDisabled);
        LorveraLogController.debug("[LorveraVideoControlView] isControlShowing = " + controlBarShowing);

        // Returns early when disabled or already showing. This makes repeated calls within the
        // fade harmless.
        if (controlBarDisabled || this.controlBarShowing) {
            return;
        }

        LorveraLogController.debug("[LorveraVideoControlView] showControlBar");

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(200);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeInAnimation);

        bottomControlView.startAnimation(animationSet);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility and clickability come back only once the 200 ms fade has finished.
                // This undoes hideControlBar, which makes the bar INVISIBLE and unclickable when
                // its own fade ends.
                updateCloseRegionWhenAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Set right away rather than at the end of the animation, so a second call during the fade
        // returns early.
        this.controlBarShowing = true;
    }

    /**
     * Fades the overlay and each flagged button in over 500 ms, with one AnimationSet started on
     * every view that takes part. Does nothing if the overlay is already showing.
     */
    public void showOverlay() {

        if (!overlayShowing) {

            LorveraLogController.debug("[LorveraVideoControlView] showOverlay false -> true");

            // Must be true before the start callback runs, so that updateOverlayView makes the
            // flagged buttons VISIBLE, not GONE.
            overlayShowing = true;


            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setDuration(500);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(fadeInAnimation);

            if (overlayLayout != null) {
                overlayLayout.startAnimation(animationSet);
            }

            if (playButton != null && playButtonShown) {
                playButton.startAnimation(animationSet);
            }

            if (pauseButton != null && pauseButtonShown) {
                pauseButton.startAnimation(animationSet);
            }

            if (replayButton != null && replayButtonShown) {
                replayButton.startAnimation(animationSet);
            }

            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                   // Views are made visible as the fade begins, so the fade from alpha 0 to 1 can
                   // be seen.
                   updateOverlayView();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        }
    }


    /**
     * Public, and also called by the end callback of showControlBar's fade. It makes the bar
     * visible and clickable again without any animation.
     */
    public void updateCloseRegionWhenAnimationEnd() {
        bottomControlView.setVisibility(VISIBLE);
        bottomControlView.setClickable(true);

    }


    // for HotmodModal update
    public void updateClickToActionText()
    {
        // Update ActionBtn Text
        if (bottomControlView.mActionButton!= null) {

            // A null or empty URL hides the action view and sets actionBtnNeverShow, which makes
            // showMuteBtnAndActionBtn skip fading it back in. Otherwise the title is shown with
            // one space of padding on each side.
            if(videoView.mLorveraModal.url==null ||videoView.mLorveraModal.url.isEmpty()) {
                // hide action button
                bottomControlView.mActionView.setVisibility(GONE);
                bottomControlView.actionBtnNeverShow=true;

            } else {
                bottomControlView.mActionButton.setText(" "+videoView.getClickToActionTitle()+" ");
            }
        }
    }

    public void updatePlaySettingMode() {
    }

    /**
     * Copies the video view's current mode to the bar, as createBottomControlView does once when
     * the bar is built.
     */
    public void updatePlayerModeStatus() {
        bottomControlView.setPlayerModeStatus(videoView.getmPlayerModeStatus());
    }



    /**
     * Mirrors showControlBar: it returns early when the bar is already hidden and clears the flag
     * right away so that repeated calls do nothing.
     */
    private void hideControlBar() {
        LorveraLogController.debug("[LorveraVideoControlView] isControlShowing = " + controlBarShowing);

        if (!controlBarShowing) {
            return;
        }

        LorveraLogController.debug("[LorveraVideoControlView] hideControlBar");


        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimation.setDuration(200);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeOutAnimation);

        bottomControlView.startAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the bar's layout space. setClickable(false)
                // stops the hidden bar from taking taps.
                bottomControlView.setVisibility(INVISIBLE);
                bottomControlView.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        controlBarShowing = false;
    }
    /**
     * Same as a hide that is not a replay, so it leaves the overlay of a finished video on screen.
     */
    public void hideOverlay()
    {
        hideOverlay(false);
    }

    /**
     * Two cases keep the overlay up: a pause the user made, and a finished video unless isReplay
     * is true. For example, state FINISH with isReplay false returns early, while FINISH with true
     * goes on to fade out.
     */
    public void hideOverlay(boolean isReplay) {

        if(videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PAUSE && videoView.getIsUserPause())
            return;

        // keep overlay layout if video finishted and not from replay button.
        if(videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_FINISH && isReplay==false)
            return;

        if (overlayShowing) {

            // Cleared first so that updateOverlayView, at the end of the fade, sets every overlay
            // view GONE. Button taps are already ignored during the 500 ms fade.
            overlayShowing = false;

            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
            fadeOutAnimation.setDuration(500);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(fadeOutAnimation);

            if (overlayLayout != null) {
                overlayLayout.startAnimation(animationSet);
            }

            if (playButton != null && playButtonShown) {
                playButton.startAnimation(animationSet);
            }

            if (pauseButton != null && pauseButtonShown) {
                pauseButton.startAnimation(animationSet);
            }

            if (replayButton != null && replayButtonShown) {
                replayButton.startAnimation(animationSet);
            }

            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibilities change only after the fade ends, so the views stay on screen
                    // while they fade to alpha 0.
                    updateOverlayView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });


            // Cancels any queued auto-hide, including a pending setHideOverlayTimeout task. In
            // that case hideMuteBtnAndActionBtn will not run from that task. This happens only
            // when this call actually hides the overlay.
            this.hideHandler.removeCallbacksAndMessages(null);

        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Calls updateLayoutForViewState only when this view's bounds changed, not on every layout
        // pass.
        if (changed) {
            updateLayoutForViewState();
        }
    }

    /**
     * Can be called from any thread, because the work is posted to the main thread through the
     * Activity.
     */
    public void updatePlayerStatus() {
       refreshStatusOnUiThread();
    }

    /**
     * Progress is an integer percentage. For example, 15000 ms of 60000 ms gives 25. A total of 0
     * leaves progress at 0 and avoids division by zero. currentTimeMs * 100 must fit an int, so
     * positions up to 21474836 ms.
     */
    public void updateControlView(int totalTimeMs, int currentTimeMs) {
        int duration = 0;
        if (totalTimeMs != 0) {
            duration = currentTimeMs * 100 / totalTimeMs;
        }

        //Convert file total play time length
        int hours = totalTimeMs /1000 / 3600;
        // Splits milliseconds into h:m:s. For example, 3725000 ms is 3725 s, giving hours 1,
        // minutes (3725 - 3600) / 60 = 2 and seconds 3725 % 60 = 5.
        int minutes = (totalTimeMs /1000 - hours * 60 * 60) / 60;
        int seconds = (totalTimeMs /1000) % 60;
        // The "00" pattern pads to two digits, so 5 becomes "05".
        DecimalFormat df = new DecimalFormat("00");
        df.format(minutes);
        df.format(seconds);

        int currentHours = currentTimeMs /1000 / 3600;
        int currentMinutes = (currentTimeMs /1000 - currentHours * 60 * 60) / 60;
        int currentSeconds = (currentTimeMs /1000) % 60;
        df.format(currentMinutes);
        df.format(currentSeconds);

        // The bar receives the percentage worked out above, not milliseconds.
        bottomControlView.mProgressBar.setProgress(duration);

    }


    public void showPlayButton() {

    }

    public void hidePlayButton() {

    }

    /**
     * Passes the current muteButtonShown flag along with the mute state, so the bar knows whether
     * the sound buttons are meant to be on screen.
     */
    public void setControlViewMute(boolean isMute) {
        bottomControlView.setMute(isMute, muteButtonShown);

    }


    public void updateFullScreenStatus(boolean isFullScreen) {
         if (isFullScreen) {
             bottomControlView.setExpandToLandscape(true);
        } else {
             bottomControlView.setExpandToLandscape(false);
        }
    }


    /**
     * Handler for view state changed
     */

    private void updateLayoutForViewState() {
        if (this.videoView.getViewState() != LorveraVideoView.STATE_DEFAULT) {
            this.videoView.getViewState();
        }


    }



    /**
     * Applies the shown flags as visibilities, with no animation. While the overlay is showing,
     * each button is VISIBLE only if flagged and GONE otherwise. While it is hidden, the layout
     * and every button are GONE.
     */
    public void updateOverlayView() {
        LorveraLogController.debug("[LorveraVideoControlView] updateOverlayView");
        LorveraLogController.debug("[LorveraVideoControlView] isOverlayShowing: " + overlayShowing);
        if (overlayShowing) {
            overlayLayout.setVisibility(VISIBLE);
            if (playButton != null && playButtonShown) {
                playButton.setVisibility(VISIBLE);
            } else {
                playButton.setVisibility(GONE);
            }

            if (pauseButton != null && pauseButtonShown) {
                pauseButton.setVisibility(VISIBLE);
            } else {
                pauseButton.setVisibility(GONE);
            }

            if (replayButton != null && replayButtonShown) {
                replayButton.setVisibility(VISIBLE);
            } else {
                replayButton.setVisibility(GONE);
            }

        } else {
            overlayLayout.setVisibility(GONE);
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(GONE);
            }

            if (replayButton != null) {
                replayButton.setVisibility(GONE);
            }
        }
    }

    private void refreshStatusOnUiThread() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LorveraLogController.debug("[LorveraVideoControlView] updateStatus : " + videoView.getVideoState());
                // Maps player state to buttons. FINISH gives replay only. PAUSE at position 0
                // gives play only, and a later PAUSE gives play and replay. PLAY gives pause and
                // replay. Any other state leaves the flags unchanged.
                if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_FINISH) {
                    LorveraLogController.debug("[LorveraVideoControlView] updateStatus : STATE_VIDEO_FINISH");
                    playButtonShown = false;
                    pauseButtonShown = false;
                    replayButtonShown = true;

                } else if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PAUSE) {
                    LorveraLogController.debug("[LorveraVideoControlView] updateStatus : STATE_VIDEO_PAUSE");
                    LorveraLogController.debug("[LorveraVideoControlView] getCurrentPosition() : " + videoView.playerView.mp.getCurrentPosition());
                    // Initial state
                    if(videoView.playerView.mp.getCurrentPosition()==0) {
                        // Position 0 marks a video that has not started yet, so there is nothing
                        // to replay and only play is offered.
                        playButtonShown = true;
                        pauseButtonShown = false;
                        replayButtonShown = false;
                    } else {
                        playButtonShown = true;
                        pauseButtonShown = false;
                        replayButtonShown = true;
                    }
                } else if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PLAY) {
                    LorveraLogController.debug("[LorveraVideoControlView] updateStatus : STATE_VIDEO_PLAY");
                    playButtonShown = false;
                    pauseButtonShown = true;
                    replayButtonShown = true;
                }

                // Runs even when the overlay is hidden. It then only sets everything GONE, and the
                // new flags wait for the next showOverlay.
                updateOverlayView();


                // The spinner follows mIsBuffering on each refresh. It uses INVISIBLE instead of
                // GONE, and its size stays fixed at 150 dp.
                if(videoView.mIsBuffering) {
                    LorveraLogController.debug("[LorveraVideoControlView] mIsBuffering: " + videoView.mIsBuffering);
                    bufferingProgressBar.setVisibility(VISIBLE);
                } else {
                    LorveraLogController.debug("[LorveraVideoControlView] mIsBuffering: " + videoView.mIsBuffering);
                    bufferingProgressBar.setVisibility(INVISIBLE);
                }
            }

        });

    }

/**
     * Init Views
     */
    private void initViews() {
        // The order sets the drawing order, so the bar, added last, sits on top of the full-size
        // overlay.
        this.createProgressBar();
        createOverlayView();
        createBottomControlView();
    }




    private void createOverlayView() {

        // Inflated with a null parent, so any layout params on the XML root are dropped and
        // replaced with MATCH_PARENT ones below.
        LinearLayout overlaybuttons = (LinearLayout) videoView.mActivity.getLayoutInflater().inflate(R.layout.view_video_player_overlaybuttons, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlaybuttons.setLayoutParams(layoutParams);
        // Returns false, so the listener never uses up a touch and the event goes on to the
        // layout's normal handling.
        overlaybuttons.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        overlayLayout = overlaybuttons;

        // Buttons
        playButton = (ImageButton) overlaybuttons.findViewById(R.id.lorvera_video_player_control_overlay_play_button);
        pauseButton = (ImageButton) overlaybuttons.findViewById(R.id.lorvera_video_player_control_overlay_pause_button);
        replayButton = (ImageButton) overlaybuttons.findViewById(R.id.lorvera_video_player_control_overlay_replay_button);

        // Each button starts GONE and appears only after a status refresh has flagged it and the
        // overlay is showing.
        playButton.setVisibility(GONE);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while the overlay is hidden or fading out, since overlayShowing
                // is already false then.
                if (!overlayShowing) {
                    return;
                }
                handlePlayClick();
            }
        });

        pauseButton.setVisibility(GONE);
        pauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!overlayShowing) {
                    return;
                }
                handlePauseClick();
            }
        });


        replayButton.setVisibility(GONE);
        replayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!overlayShowing) {
                    return;
                }
                handleReplayClick();
            }
        });

        this.addView(overlaybuttons);
    }


    private void createBottomControlView() {

        bottomControlView = new LorveraVideoBottomControlView(context);
        bottomControlView.setPlayerModeStatus(videoView.getmPlayerModeStatus());
        bottomControlView.setId(ViewIdGenerator.generateViewId());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Spans the full width at the bottom edge, with a height that wraps its content.
        layoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        bottomControlView.setLayoutParams(layoutParams);

        // The unmute view asks to unmute (false) and the mute view asks to mute (true). Both
        // ignore taps when the video is finished or paused, and in display mode 1 while a mute
        // fade is running.
        bottomControlView.mUnMuteView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_FINISH ||
                        videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PAUSE) {
                    return;
                }

                if(videoView.mMuteButtonDisplay==1) {
                    if(muteAnimating) {
                        return;
                    }
                }
                notifySoundClick(false);
            }
        });

        bottomControlView.mMuteView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_FINISH ||
                        videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PAUSE) {
                    return;
                }

                if(videoView.mMuteButtonDisplay==1) {
                    if(muteAnimating) {
                        return;
                    }
                }
                notifySoundClick(true);
            }
        });

        // The action listener is attached only when the modal has a non-empty URL at the moment
        // the bar is built.
        if(videoView.mLorveraModal.url!=null && videoView.mLorveraModal.url.length()>0) {
            bottomControlView.mActionView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if(videoView.mClickToActionDisplay==1) {
                        if(muteAnimating) {
                            return;
                        }
                    }
                    notifyClickToAction();
                }
            });
        }

        // When mClickToActionDisplay is 1, the action view starts GONE with its flag false, so
        // that showMuteBtnAndActionBtn can fade it in later. Any other value leaves it as created.
        if(videoView.mClickToActionDisplay==1) {
            LorveraLogController.debug("[LorveraVideoControlView] hide action first");
            actionButtonShown=false;
            bottomControlView.mActionView.setVisibility(GONE);
        }

        // When mMuteButtonDisplay is 1, both sound views start GONE and muteButtonShown is false,
        // waiting for showMuteBtnAndActionBtn.
        if(videoView.mMuteButtonDisplay==1) {
            LorveraLogController.debug("[LorveraVideoControlView] hide mute first");
            muteButtonShown=false;
            bottomControlView.mMuteView.setVisibility(GONE);
            bottomControlView.mUnMuteView.setVisibility(GONE);
        }

        this.addView(bottomControlView);
    }

    private void createProgressBar()
    {
        bufferingProgressBar = new ProgressBar(videoView.mActivity);
        bufferingProgressBar.setVisibility(INVISIBLE);
        // Convert 150 dp to px
        int sizeOfDp = 150;
        // Converts dp to pixels with the video view's display metrics. For example, at a density
        // of 2.0, 150 dp becomes 300 px.
        int sizeOfPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,sizeOfDp,videoView.displayMetrics);
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(sizeOfPx, sizeOfPx);
        // Centered on both axes of this layout, so the spinner sits in the middle of the video.
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(CENTER_HORIZONTAL);

        bufferingProgressBar.setLayoutParams(layoutParams);
        this.addView(bufferingProgressBar);
    }

    private void onLandscapeActionLayout() {

    }

    private void onPortraitActionLayout() {

    }


    /**
     * isPortrait is a boxed Boolean, so passing null throws a NullPointerException when it is
     * unboxed in the if.
     */
    public void requestClickToActionLayoutChange(Boolean isPortrait)
    {
        if(isPortrait) {
            onPortraitActionLayout();
        } else {
            onLandscapeActionLayout();
        }
    }


    /**
     * buttons actions
     */
    private void notifyCloseClick() {
        LorveraLogController.debug("[LorveraVideoControlView] didClickCloseButton");

        // Each notify method logs, then forwards only when a listener is registered. Without one,
        // the tap has no effect beyond the log.
        if (this.controlListener != null) {
            this.controlListener.didClickCloseButton();
        }
    }

    /**
     * The handle methods are the targets of the overlay click listeners and pass straight on to
     * the matching notify method.
     */
    private void handlePlayClick() {
        notifyPlayClick();
    }

    private void handlePauseClick() {
        notifyPauseClick();
    }

    private void handleReplayClick() {
        notifyReplayClick();
    }

    private void notifyPlayClick() {
        LorveraLogController.debug("[LorveraVideoControlView] didClickPlayButton");
        if (this.controlListener != null) {
            this.controlListener.didClickPlayButton();
        }
    }

    private void notifyPauseClick() {
        LorveraLogController.debug("[LorveraVideoControlView] didClickPauseButton");
        if (this.controlListener != null) {
            this.controlListener.didClickPauseButton();
        }
    }

    private void notifyReplayClick() {
        LorveraLogController.debug("[LorveraVideoControlView] didClickReplayButton");
        if (this.controlListener != null) {
            this.controlListener.didClickReplayButton();
        }
    }

    private void notifyFullScreenClick(boolean shouldFullScreen) {
        // The log reads "FullScreen" for true and "BannerView" for false.
        LorveraLogController.debug("[LorveraVideoControlView] shouldFullScreen :" + (shouldFullScreen?"FullScreen":"BannerView"));
        if (this.controlListener != null) {
            this.controlListener.didClickFullScreenButton(shouldFullScreen);
        }
    }

    private void notifySoundClick(boolean shouldMute) {
        LorveraLogController.debug("[LorveraVideoControlView] didClickSoundButton :" + (shouldMute?"Mute":"Un Mute"));
        if (this.controlListener != null) {
            this.controlListener.didClickSoundButton(shouldMute);
        }
    }

    private void notifyClickToAction() {
        LorveraLogController.debug("[LorveraVideoControlView] didClicktoAction");
        if (this.controlListener != null) {
            this.controlListener.didClickToAction();
        }
    }

    /**
     * Listenser
     */
    public interface LorveraVideoControlViewListener {
        /**
         * Click callbacks come from view click listeners, so they arrive on the main thread.
         */
        void didClickCloseButton();

        void didClickPlayButton();

        void didClickPauseButton();

        void didClickReplayButton();

        /**
         * shouldMute is true from the mute view and false from the unmute view.
         */
        void didClickSoundButton(boolean shouldMute);

        void didSeekBarStartSeeking();

        void didSeekBarStopSeeking();

        void didSeekBarSeekTo(int currentTime);

        void didClickFullScreenButton(boolean shouldFullScreen);

        void didClickToAction();

    }


    /**
     * Adds the same center rules that createProgressBar sets, then reapplies the params so that
     * layout runs again with them.
     */
    private void centerProgressBar()
    {
        RelativeLayout.LayoutParams layoutParams =
                (LayoutParams) bufferingProgressBar.getLayoutParams();
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(CENTER_HORIZONTAL);
        bufferingProgressBar.setLayoutParams(layoutParams);
    }

    /**
     * timeoutSec is in seconds, so 5 posts the task after 5000 ms. It replaces any pending hide.
     * When it fires, it hides the overlay and then the mute and action buttons. Each of those
     * steps returns early during a pause the user made.
     */
    public void setHideOverlayTimeout(int timeoutSec)
    {
        this.hideHandler.removeCallbacksAndMessages(null);
        this.hideHandler.postDelayed(new Runnable() {
            public void run() {
                hideOverlay();

                hideMuteBtnAndActionBtn();

            }
        }, timeoutSec*1000);

    }

    /**
     * Acts only for controls whose display mode is 1. Each flag flips at once on the calling
     * thread, which keeps a second call from animating again. The fade itself is posted to the
     * main thread.
     */
    public void showMuteBtnAndActionBtn()
    {
        LorveraLogController.debug("mControlView.mIsMute: " + bottomControlView.mIsMute);
        if(videoView.mClickToActionDisplay==1) {
            if (!actionButtonShown) {
                // A view hidden by updateClickToActionText, because its URL was empty, is never
                // faded back in.
                if(!bottomControlView.actionBtnNeverShow) {
                    actionButtonShown = true;
                    videoView.mActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                            fadeInAnimation.setDuration(500);
                            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Made visible as the fade starts, so the 500 ms fade from 0
                                    // to 1 can be seen.
                                    bottomControlView.mActionView.setVisibility(VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {


                                }
                            });
                            bottomControlView.mActionView.startAnimation(fadeInAnimation);


                        }
                    });
                }
            }
        }

        if(videoView.mMuteButtonDisplay==1) {
            if(!muteButtonShown) {
                muteButtonShown=true;
                videoView.mActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setDuration(500);
                        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // mIsMute false shows the mute view, and true shows the unmute
                                // view, so the single visible button always offers the opposite of
                                // the current state.
                                if(bottomControlView.mIsMute==false) {
                                    bottomControlView.mMuteView.setVisibility(VISIBLE);
                                } else {
                                    bottomControlView.mUnMuteView.setVisibility(VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The end of the fade makes both sound views tappable again and
                                // clears muteAnimating, which lets sound taps through again.
                                bottomControlView.mMuteView.setClickable(true);
                                bottomControlView.mUnMuteView.setClickable(true);
                                muteAnimating = false;

                            }
                        });
                        // The fade runs on whichever view matches the current mute state, as in
                        // the start callback.
                        if(bottomControlView.mIsMute==false) {
                            bottomControlView.mMuteView.startAnimation(fadeInAnimation);
                        } else {
                            bottomControlView.mUnMuteView.startAnimation(fadeInAnimation);
                        }

                        // After the fade has started, this returns without touching clickability
                        // if a mute fade is already marked running. Otherwise it marks one running
                        // and makes both views unclickable until onAnimationEnd.
                        if(muteAnimating==true) {
                            return;
                        }
                        muteAnimating=true;

                        bottomControlView.mMuteView.setClickable(false);
                        bottomControlView.mUnMuteView.setClickable(false);
                    }
                });


            }
        }


    }

    /**
     * Mirror of showMuteBtnAndActionBtn: flags clear at once, fades run on the main thread, and
     * views go GONE only when their fade ends. It does nothing during a pause the user made.
     */
    public void hideMuteBtnAndActionBtn()
    {

        if(videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PAUSE && videoView.getIsUserPause())
            return;

        LorveraLogController.debug("mControlView.mIsMute: " + bottomControlView.mIsMute);
        if(videoView.mClickToActionDisplay==1) {
            if(actionButtonShown==true) {
                actionButtonShown=false;
                videoView.mActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeOutAnimation.setDuration(500);
                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                bottomControlView.mActionView.setVisibility(GONE);

                            }
                        });
                        bottomControlView.mActionView.startAnimation(fadeOutAnimation);
                    }
                });
            }
        }

        if(videoView.mMuteButtonDisplay==1) {
            if(muteButtonShown) {
                muteButtonShown=false;
                videoView.mActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeOutAnimation.setDuration(500);
                        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // mIsMute is read when the fade ends, and only the matching view
                                // is set GONE.
                                if(bottomControlView.mIsMute==false) {
                                    bottomControlView.mMuteView.setVisibility(GONE);
                                } else {
                                    bottomControlView.mUnMuteView.setVisibility(GONE);
                                }

                                bottomControlView.mMuteView.setClickable(true);
                                bottomControlView.mUnMuteView.setClickable(true);
                                muteAnimating = false;

                            }
                        });

                        if(bottomControlView.mIsMute==false) {
                            bottomControlView.mMuteView.startAnimation(fadeOutAnimation);
                        } else {
                            bottomControlView.mUnMuteView.startAnimation(fadeOutAnimation);
                        }



                        // The same guard as in the show path: the first fade to start marks
                        // muteAnimating and locks both views until its end callback.
                        if(muteAnimating==true) {
                            return;
                        }

                        muteAnimating=true;

                        bottomControlView.mMuteView.setClickable(false);
                        bottomControlView.mUnMuteView.setClickable(false);
                    }
                });
            }
        }

    }

    public void stopHidingOverlayView()
    {
        // Cancels any pending auto-hide from either scheduler without hiding or showing anything
        // itself.
        this.hideHandler.removeCallbacksAndMessages(null);

    }




}
