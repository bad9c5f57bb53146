/*
 * Plays one video URL with a MediaPlayer, drawing the frames on a Surface built from this view's
 * SurfaceTexture. The first time a texture becomes available, the player gets its data source and
 * is prepared asynchronously. Its prepared, completion, error, info and size callbacks become
 * calls on LorveraVideoPlayViewListener. Each later texture attaches a new Surface, seeks back to
 * the last reported position and resumes when the owning LorveraVideoView is in its play state.
 * While running, a Timer reports duration and position every 500 ms, and that report sets the
 * position a new surface seeks back to.
 */
package com.lorvera.sdk.core.view.videoCore;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraVideoView;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.utilities.LorveraLogController;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own SurfaceTextureListener, so the texture lifecycle, not the caller, decides
 * when the player is set up, paused and resumed.
 */
public class LorveraVideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {

    Context context;
    String videoUrl;
    public MediaPlayer mp;
    Surface surface;
    SurfaceTexture surfaceTexture;
    Activity activity;
    LorveraVideoView videoView;
    LorveraModal modal;
    LorveraVideoPlayViewListener listener;
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Last position from updateProgress, in milliseconds as getCurrentPosition gives it;
     * renderTextureView seeks here when a texture comes back, starting from 0.
     */
    private Integer savedPosition = 0;
    /**
     * Set on the first available texture so startVideo runs only once per view; later textures
     * take the resume path instead.
     */
    boolean started = false;
    /**
     * Set by setWaitingForReplay and cleared on the next available texture in the play state,
     * which then seeks to 0 instead of keeping savedPosition.
     */
    boolean waitingForReplay = false;
    /**
     * Starts true; setMute compares against it to report only real changes, and destroy reports a
     * return to muted when it is false.
     */
    public boolean isMuted = true;
    /**
     * Becomes true only in onPrepared; play, playInFullscreen and pause check it because start and
     * pause are only valid on a prepared MediaPlayer.
     */
    boolean prepared = false;

    /**
     * Only stores the context: mp stays null, no modal is read and no surface listener is
     * registered, so no playback starts from this path.
     */
    public LorveraVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * videoView is assigned after the chained constructor returns; play, replay, startVideo and
     * the resume path all dereference it.
     */
    public LorveraVideoPlayerView(LorveraVideoView videoView) {
        this(videoView.mContext, videoView.mLorveraModal, videoView.mActivity);
        this.videoView = videoView;
    }

    /**
     * Leaves the MediaPlayer idle; its data source is set only in startVideo, once the texture
     * exists.
     */
    private LorveraVideoPlayerView(Context context, LorveraModal modal, Activity activity) {
        super(context);
        LorveraLogController.debug("[LorveraVideoPlayerView] onCreate");
        setSurfaceTextureListener(this);
        videoUrl = modal.videoUrl;
        this.context = context;
        this.modal = modal;
        this.activity = activity;
        mp = new MediaPlayer();
        prepared = false;
    }

    public void setLorveraVideoPlayerViewListener(LorveraVideoPlayViewListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the prepared and completion callbacks first, so no late event reaches the listener
     * while the player is torn down. After mp is null, setMute returns at once.
     */
    public void destroy() {
        LorveraLogController.debug("[LorveraVideoPlayerView] destroy");
        if (this.mp != null) {
            if (!isMuted) {
                this.listener.videoPlayerMuteStatusChange(true);
                LorveraLogController.debug("[LorveraVideoPlayerView] destroy return muted event");
            }
            this.mp.setOnCompletionListener(null);
            this.mp.setOnPreparedListener(null);
            this.mp.setDisplay(null);
            this.mp.setSurface(null);
            // pause runs before release because it calls isPlaying, which a released player would
            // reject; it also stops the progress timer.
            pause();
            this.mp.release();
            this.mp = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        LorveraLogController.debug("[LorveraVideoPlayerView] onSurfaceTextureAvailable: " + width + ", " + height);
        surfaceTexture = surface;

        // A new Surface is made for every texture, because the previous one is released in
        // onSurfaceTextureDestroyed.
        attachSurface(surface);

        if (!started) {
            started = true;
            LorveraLogController.debug("[LorveraVideoPlayerView] startVideo()");
            startVideo();
        }else if(mp != null){
            // Seeks to savedPosition so the new surface shows the frame where playback stood, for
            // example 12000 ms after a texture loss at 12 s.
            renderTextureView();
            // Playback resumes only while playing; any other state leaves the player as it is.
            if(videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_PLAY){
                if(waitingForReplay){
                    waitingForReplay = false;
                    mp.seekTo(0);
                }
                // The two calls are complementary: play starts only when auto-play is not blocked,
                // and playInFullscreen only when it is, so exactly one of them can start the
                // player.
                if (!LorveraManager.shouldBlockVideoPlayerAutoPlaying()) {
                    LorveraLogController.debug("[LorveraVideoPlayerView] this.play()");
                    play();
                }else {
                    playInFullscreen();
                }
            }
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        LorveraLogController.debug("[LorveraVideoPlayerView] onSurfaceTextureSizeChanged: " + width + ", " + height);
    }


    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LorveraLogController.debug("[LorveraVideoPlayerView] onSurfaceTextureDestroyed");
        // Pausing also stops the timer, so savedPosition keeps the last reported position for the
        // next texture.
        if(mp != null){
            pause();
        }
        // The Surface made on it goes, and returning true lets TextureView release the
        // SurfaceTexture; the next available texture gets a new Surface.
        if (this.surface != null) {
            this.surface.release();
        }
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Starts only when prepared and auto-play is not blocked. setFirstPlayed is still called on
     * the view when neither holds, such as before onPrepared.
     */
    public void play() {
        LorveraLogController.debug("[LorveraVideoPlayerView] play()");
        if (this.prepared && !LorveraManager.shouldBlockVideoPlayerAutoPlaying()) {
            LorveraLogController.debug("[LorveraVideoPlayerView] Play banner video");
            this.mp.start();
            startProgressTimer();
        }
        videoView.setFirstPlayed();
    }

    /**
     * Mirror of play for the blocked case; it does not mark the view as first played.
     */
    public void playInFullscreen() {
        LorveraLogController.debug("[LorveraVideoPlayerView] playInFullscreen()");
        if (this.prepared && LorveraManager.shouldBlockVideoPlayerAutoPlaying()) {
            LorveraLogController.debug("[LorveraVideoPlayerView] Play banner video");
            this.mp.start();
            startProgressTimer();
        }
    }

    /**
     * The isPlaying check makes repeated calls harmless; the timer is discarded here and rebuilt
     * by the next start.
     */
    public void pause() {
        LorveraLogController.debug("[LorveraVideoPlayerView] pause()");
        if (this.prepared && this.mp.isPlaying()) {
            LorveraLogController.debug("[LorveraVideoPlayerView] Pause banner video");
            this.mp.pause();
            stopProgressTimer();
        }
    }

    public void replay() {
        LorveraLogController.debug("[LorveraVideoPlayerView] replay()");
        // Below API 18 in the finished state the player is rebuilt and prepared again on the saved
        // surface instead of seeking.
        if (videoView.getVideoState() == LorveraVideoView.STATE_VIDEO_FINISH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Releasing drops every callback set in startVideo; startVideo sets them again on the
            // new player, and prepared stays false until its onPrepared.
            this.mp.release();
            this.mp = new MediaPlayer();
            this.prepared = false;
            this.mp.setSurface(surface);
            startVideo();
        }else {
            // play still requires prepared, so a replay before preparation only rewinds.
            this.mp.seekTo(0);
            play();
        }
    }

    /**
     * Example: isMuted true, setMute(false) with focus granted sets volume 1, tells the listener
     * false and stores false. If focus is denied, isMute reverts to true and no event is sent.
     */
    public void setMute(boolean isMute) {
        LorveraLogController.debug("[LorveraVideoPlayerView] setMute: " + isMute);
        if (this.mp == null) return;
        AudioManager am = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        if (isMute) {
            this.mp.setVolume(0f, 0f);
            am.abandonAudioFocus(null);
        } else {
            // Request audio focus for playback
            int result = am.requestAudioFocus(null,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.mp.setVolume(1f, 1f);
            } else {
                // Without audio focus the volume is left as it was, and so is the mute state.
                isMute = isMuted;
            }
        }

        // The listener hears only actual changes, so setMute(true) while already muted sends
        // nothing.
        if (isMuted != isMute) {
            LorveraLogController.debug("[LorveraVideoPlayerView] videoPlayerMuteStatusChange: " + isMute);
            this.listener.videoPlayerMuteStatusChange(isMute);
        }
        isMuted = isMute;
    }

    /**
     * Takes effect on the next onSurfaceTextureAvailable in the play state, not immediately.
     */
    public void setWaitingForReplay(){
        waitingForReplay = true;
    }


    private void renderTextureView() {
        LorveraLogController.debug("[LorveraVideoPlayerView] renderTextureView");
        this.mp.seekTo(savedPosition);
    }


    /**
     * Timer and task are reused while they exist, so calling this from both onPrepared and play
     * schedules one task only. Ticks run on the Timer's own thread after 500 ms and then every 500
     * ms, so updateVideoControlView is called off the main thread. The catch keeps a failing
     * player call from ending that thread.
     */
    private void startProgressTimer() {
        if (this.progressTimer == null) {
            this.progressTimer = new Timer();
        }

        if (this.progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        updateProgress(mp.getDuration(), mp.getCurrentPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            progressTimer.schedule(progressTask, 500,500);
        }
    }



    /**
     * A cancelled Timer cannot schedule again, so both fields are nulled and startProgressTimer
     * builds fresh ones.
     */
    private void stopProgressTimer() {
        if (this.progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }
        if (this.progressTimer != null) {
            this.progressTimer.purge();
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    private void startVideo() {
        LorveraLogController.debug("[LorveraVideoPlayerView] startVideo");
        try {
            Uri url = Uri.parse(this.videoUrl);
            mp.setScreenOnWhilePlaying(true);

            LorveraLogController.debug("[LorveraVideoPlayerView] url: " + this.videoUrl);
            // The data source is opened with the owning view's activity as context, not the
            // context field.
            this.mp.setDataSource(this.videoView.mActivity, url);
            this.mp.prepareAsync();

            LorveraLogController.debug("[LorveraVideoPlayerView] create media player listener");
            notifyVideoViewCreated();

            this.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LorveraLogController.debug("[LorveraVideoPlayerView] onPrepared");
                    // Setting prepared enables play and pause. The timer starts before any start
                    // call, so position reports, at first 0, begin right away.
                    prepared = true;
                    startProgressTimer();
                    notifyVideoReady();
                }
            });

            this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    LorveraLogController.debug("[LorveraVideoPlayerView] OnCompletionListener");
                    // After completion the player is no longer playing, so pause usually changes
                    // nothing; notifyVideoFinish stops the timer itself.
                    pause();
                    notifyVideoFinish();
                }
            });

            this.mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer player, TimedText text) {
                    LorveraLogController.verbose("[LorveraVideoPlayerView] onTimedText : " + text.toString());
                }
            });

            this.mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    // Buffering progress is logged only near the ends and at the midpoint: 3, 50
                    // and 97 are logged, 60 is not.
                    if (percent <= 5 || percent == 50 || percent >= 95) {
                        LorveraLogController.verbose("[LorveraVideoPlayerView] onBufferingUpdate : " + percent);
                    }
                }
            });

            this.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    LorveraLogController.debug("[LorveraVideoPlayerView] onError - what : " + what + " extra : " + extra);
                    // Returning false tells MediaPlayer the error was not handled, so it also
                    // calls the completion listener, and onVideoFinish follows onVideoFail.
                    player.stop();
                    notifyVideoFail();
                    return false;
                }
            });

            this.mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer player, int what, int extra) {
                    LorveraLogController.verbose("[LorveraVideoPlayerView] onInfo - what : " + what + " extra : " + extra);
                    switch (what) {
                        // Buffering start enters the buffering state and buffering end leaves it;
                        // other codes are only logged.
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            notifyVideoBuffering();
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            notifyVideoEndBuffering();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            this.mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoSizeChanged - Width :" + width + " Height :" + height);
                    // The reported size is the decoded video size; layout adjustments to it are
                    // left to the listener.
                    notifyReceiveVideoSize(width, height);
                }
            });
        } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
            // Setup failures are printed, and the listener hears of them as of a playback error.
            e.printStackTrace();
            notifyVideoFail();
        }
    }

    /**
     * Wraps the texture and hands it to the player; the Surface is kept in a field so
     * onSurfaceTextureDestroyed can release it.
     */
    private void attachSurface(SurfaceTexture surface) throws IllegalStateException {
        this.surface = new Surface(surface);
        this.mp.setSurface(this.surface);
    }


    private void notifyVideoViewCreated() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoViewCreated()");
        if (this.listener != null) {
            this.listener.onVideoViewCreated(this);
        }
    }

    /**
     * The control view is set to muted on every ready event, whatever isMuted holds.
     */
    private void notifyVideoReady() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoReady");
        videoView.controlView.setControlViewMute(true);
        if (this.listener != null) {
            this.listener.onVideoViewReady(this);
        }
    }


    private void notifyVideoFail() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoFail");
        if (this.listener != null) {
            this.listener.onVideoFail(this);
        }
    }

    /**
     * updateProgress(1, 1) makes the control view show full progress, with current equal to total,
     * and leaves savedPosition at 1 ms.
     */
    private void notifyVideoFinish() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoFinish");
        updateProgress(1, 1);
        stopProgressTimer();
        if (this.listener != null) {
            this.listener.onVideoFinish(this);
        }
    }

    private void notifyVideoBuffering() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoBuffering");
        if (this.listener != null) {
            this.listener.onVideoBufferingStateUpdate(this, true);
        }
    }

    private void notifyVideoEndBuffering() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoEndBuffering");
        if (this.listener != null) {
            this.listener.onVideoBufferingStateUpdate(this, false);
        }
    }


    private void notifyReceiveVideoSize(int width, int height) {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onRecevieVideoSize - width : " + width + " height : " + height);
        if (this.listener != null) {
            this.listener.onReceiveVideoSize(this, width, height);
        }
    }

    /**
     * Every progress report, from the timer or the finish path, overwrites savedPosition before
     * the listener sees it.
     */
    private void updateProgress(int total, int current) {
        this.savedPosition = current;
        if (this.listener != null) {
            this.listener.updateVideoControlView(total, current);
        }
    }

    /**
     * Forwards a layout-change event to the listener, when one is set.
     */
    private void notifyVideoLayoutChange() {
        LorveraLogController.verbose("[LorveraVideoPlayerView] onVideoEndBuffering");
        if (this.listener != null) {
            this.listener.onVideoLayoutChange(this);
        }
    }

    /**
     * Callbacks from this player to its owner. updateVideoControlView may arrive on the Timer
     * thread; the others arrive from MediaPlayer callbacks or direct calls.
     */
    public interface LorveraVideoPlayViewListener {
        void onVideoViewCreated(LorveraVideoPlayerView playerView);

        void onVideoViewReady(LorveraVideoPlayerView playerView);

        void onVideoFail(LorveraVideoPlayerView playerView);

        void onVideoFinish(LorveraVideoPlayerView playerView);

        /**
         * state is true when buffering starts and false when it ends.
         */
        void onVideoBufferingStateUpdate(LorveraVideoPlayerView videoView, Boolean state);


        void onVideoLayoutChange(LorveraVideoPlayerView playerView);

        void onReceiveVideoSize(LorveraVideoPlayerView playerView, int width, int height);

        void updateVideoControlView(int total, int current);

        void videoPlayerMuteStatusChange(boolean isMute);

    }
}
