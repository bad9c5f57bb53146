/*
 * Hosts an ad inside the host activity's layout, either in a web view or in a video view, and
 * drives its size, its appearance and its MRAID bridge. The banner height comes from the modal's
 * fixed height, from a page measurement with retries, or from an image size. It is kept in
 * bannerWidth and bannerHeight and pushed into the layout params of the web view, the banner
 * layout and this view. Optional timers grow the height in, shrink it out, and reveal a close
 * button after a countdown. For MRAID creatives, layout callbacks measure screen, max size and
 * positions in pixels, send them to the page as dp through injected JavaScript, and step
 * mraidState through loading, default, expanded, resized and hidden. Parsed command URLs move the
 * web view into a full-window overlay and back, or change its height in place. setUpMraid runs in
 * the constructor, and handleMRAIDBanner must run before any size or event reaches the page.
 */
package com.lorvera.sdk.core.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.utilities.Extention.LorveraImageButton;
import com.lorvera.sdk.utilities.Helper.LorveraMRAIDHelper;
import com.lorvera.sdk.utilities.LorveraClickHandler;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;
import com.lorvera.sdk.utilities.MRAIDExpandAnimationProperties;
import com.lorvera.sdk.utilities.MRAIDOrientationProperties;
import com.lorvera.sdk.utilities.MRAIDResizeProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint's new-API warnings are suppressed for every member. At run time, the SDK_INT checks in
 * resizeHeight, getContentSize, loadImageCampaign and pauseWebView choose between the newer and
 * older WebView calls.
 */
@SuppressLint("NewApi")
public class LorveraBannerView extends LorveraView {
    
    // base64-encoded PNG used for the close buttons
    private static final String CLOSE_BUTTON_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACnVJREFUeNrsnAtQVOcVx/fJ8nKXl4K8FhB5hSDy8C0ClhSVyhQ1aZNRp6NNTSeZlki0pCRKtWFEiNXW0Zh2tKGZhmqcJjET4wN5ykOsb8UILg9BVFze72W397Qy4zjsvbuwj/vde/4zjuPuGfzuOT++e7/vO/cvFAgE0QIUbyVEABAABAABQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCACbSd+tfSlrgM22dQiaJ7B7WXFV1DpVHHbr6GaadWf95K3KDv7PtkvHcVbX0Hl9RcOssMQBA8ZNnO+e8+Hlrz8i33nk1O7DE+vUgY162l9xm1Yufn77XmWlqCETmugjqN3/tRJ/DhbW9N283lnliQW4mKj5dTlkJADV1zdX33cxpNsnt2+bvkcvEIiz5/wW5gJxAbiaTU9YBQN23rtB97+4oXd6QHpMX4mYn43vxIQeQC8jJVHLKKgAutfadZIpxs5fGVfxyTv7yACc5X4sP1w45gFyYIqfGSkz98TTHhRVce9zwi7nurk62kjC6ODupyHt1iEtYY+dQ1a3HA4N8Kv5r4W6un60JynG2k8xnim3qGv4y+vDVY8QAAPpTZVv5El95c4CLbSJdnK1E5JU0y+ll9aCm5nJbXx8fiv9mjIfHgZUBOdQvCOMq7FxDV5Y5im92AJ7NBPUR7g53QqfbJzNA4JHgr4jqHNRU1nIcgi2xHjPzkv3z5DJJOFPsydtP01M+v11krrGYHQDQv252NPs5yWojZzr+hC7ORixyo+6Jiwc02otVLb09XCx++iIv79xX/P/sYCMOZIo9duXRm6+fuFttzvFYBADQV3Xqh9RSp2yBtzxVKNT/8CkVC53i/RTxYzpdRXlTTzeXip8Z563clag8ZEs999DF6XSCsX2VrRt/farhhrnHZDEAQGfquzp0AkFRnFK+UiQU2uiLk4iEjsv8FElCgbCipLG7kwvF/zDeN2Bngu8RapabThc3ptX1Zxe3rP/9uaZ7lhiXRQEAQUFHtboLcUpFglgkdNC7PhUK7SgIVtmIhWVFqm41ycXfvVwZmBXve5S6Xtrl7uiY7vGHF5o2/7GkpdFSY7M4ACCY2jU6XfkiH/lCaspX6IujbhXSOD/FWi+5TfU3d9WPSCz+kdTAOb9d6FUA10IXNziqbc4ubn4np/RBkyXHZxUAxiGgHvYqqGViNDUtutLFRns6plKriBsnbnU8IKn4X7wasnBD5IzDTHH9I2P3soqa391b3tpi6TFaDQAQPOl3DGgqqOVfJNO9MXyG/coYT8f6f954oiKh+N+8EZaYFua6jymub2Ts9tbTqoyD1Q/brDFOVjSEwI7YJ6sD9yhsJZFMsbAj5vfxpRw2F7/x3dhMpZNsDVNc95Dm6q++rt9eeLPjqbXGatUZYFywBXytvb9kRZBLiB3DEgm2ljdFubvtq2wrY2Pxm7fGvu9rQPHVg5rqN07c3f7vOrVVVzmsAABUrx4armntLUsJdgmwl4qVdLHUTBHKRgig+D4KWRpTXMfAaOnawrqscw1dVt/sYl1PIByNlmyK2DXDQZrIFNvSPfyVb/6lXSwp/gdU8VOZ4h73jxYt+9v1D+o6BofZMG7WNoVCcwTT+TiotWfklHdezU5rjvVBxryd1FI1hSnuUd/oeY/c6u1syjOru4KhPYquQ2ZcD3tHTnvurcnCMXIMALb/dpE0SxELABvvr6Q+pxALgLFP2OsK63YUq7p7zTGOeH/FtOOvhWQb0sJFFf8kVfyP2JxX1iwDmQRLPlj6wRKQLg6WkKtDXENvPOqvgKWlKcewYrazovDVkBxXe+liLhSfKADGITC0zzAl2GWOqnOowlR9hrBbeSwtaK+znSSGKRZ2K5Us360kEgAQ9BnCmUCQm10SXRy0mCXPdo5+OqCpnGqfIfTvHUyZlS+XSV5mij11V71t/pFrBaTkkzgAQHAgBKeDcEBEFwcHTIn+ithBja56si1m0MK1J8kv39FGHMIUW3iz4501X9wpIymXRAIAgqNh6BOAo2IGCFzjlIpFWoGuytgWM2jhyk5Q7re3EQcwxX56uX3TxpM/1JKWR2IBAEGTiFQkLFqiVKyka7iAphPoQIImFEMheFb8QzKJiDY/Wp1g4KPSlvXp36nukJhDogEAPWsXK1mqlC+HNjK9FyoSOsT7KVKolW8pU58h9O9lJ/j+XSIWOtPFabQ69R+KWzbvuNDcQGr+iAcABAWlilG6xFe+DBpK9cVBIyoFQZrcVlwBDaoTxeQn+4dmLvX5h0gkpH1ncVijbd95oXmLJfv3EAAawdTeP6otpaZ66DN00hcHLekLfeRp8J4CtKo//93Rn86OemvezKN0beugwVFt0/vnm962RgsXAkAjeNJ/OjhaFu+viIKXTOhi4SUVeGMJXlqBf3/5s9ClP4+YfpDp/+gbGavL+F6V/hcrtXCZWpz0CIJ1e+4rfrsNaTGD9+7g7x/NcmI0rYAWrm1nGrOO1La3cyVXnDWJgp27w6sDdzvZSmJN8fO6hjSXtnxdn2XN/j28BRgh2AKube2DFrNgpj5DJqkHNVXrCusyqWVnF9fyxHmbODi6LdsckWPI6d1EgtPFpX+9nsmWFi4EYBIC/50ffhOTY0jzxvOCJpOg/bWZPcNjWq7mhldGkYa2b4HY2sJlaqFLF8+FtwC8BeBDIJ8fAjm7DASBBdvpDeG5hrRw6RO0mL0eMeOly2195arOoWEEgBAZY8HGJC5b2XESAGMt2O53DhXx1cqOcwBMxoKNz1Z2nAJgKhZsfLWy4wwAprBg46OVHScAMKUFG9+s7IgHwBwWbHyysiMaAHNasPHFyo5YACxhwcYHKzsiAbCkBRuXrez+N4MJCDsLsJYFG9es7IicAaxpwcYlKzsiAWCDBRsXrOyIvAWgRQyPAUCTKB4DgDZxPAYAjSJ5CgBaxfIYANIt2NhiZUfkMpALFmxssLIjEgAuWbBZ08qOSAC4aMFmDSs7IgHgsgWbJa3siASADxZslrCyIxIAvliwgcxpZUckAHyyYBuXOazsiASAbxZsz8uUVnZEAsBHC7YXZQorOyIB4KsF20SaipUdkQCc3RievCrYJZcpDlq43vu+8XefcMiCTZ/gtTJq7X8xTikPg70Aulh4XY26bTTD62vmGItZzwIM7d/jqgUbk4yxsjNXn6HZZoAzG8N/HOXp+DZTHJct2JhkjJUdbC0v9pU3UTOBSVdFZvMIivVyNOhUbPGn17aev9/VI+Cp4NohB5ALU+SUNQAoZJK5dN9Dc8SsfbUZXLVeMUaQA8gF5GQqOWUVAN3Dmiv6voP2KOiM4bL5krGCXEBOIDeTySnrAKCWOycm+ry1Z+RbPvjvTVaQG8iRMTll5UPg59ef3F/gPU3l5iB1kYlF7kDvnScDx4MPXN6PZabXxxdbi1NDXIaoB0PpeO6KVd0HVhTcOkvUMhDFfiEACAACgACgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUN/RfAQYAqMFkdHrXCysAAAAASUVORK5CYII=";
    
    /**
     * The server settings for this ad. They supply the fixed width and height, the banner type,
     * the image, link and html, and the close and countdown values that the methods below read.
     */
    private LorveraModal modal;
    
    /**
     * Set by loadContent from the modal's banner type. onLayoutChange does its MRAID measurements
     * only when this is the MRAID type.
     */
    public LorveraConstant.LorveraBannerCampaignType bannerCampaignType;
    /**
     * The pixel width passed at construction. It is the starting bannerWidth and the slide
     * distance of the right-to-left expand animation.
     */
    private double displayWidth = 0;
    /**
     * Replaced in the constructor by the default display's height in pixels. It is used only as
     * the start offset of the bottom-to-top expand slide.
     */
    private double screenHeight = 1;
    
    //fadeIn
    private boolean isFadeInVisible = false;
    private boolean isFadeInComplete = false;
    private boolean isFadeInStarted = false;
    /**
     * When false, onVideoReady reports the banner ready at once. When true, custFadeinAnimation
     * reports it ready after the height has grown to full size.
     */
    public boolean enableFadeInAnimation;
    private LorveraManager.LorveraBannerFadeinDirection fadeInDirection;
    
    //fadeOut/Timer
    private Timer fadeOutTimer;
    private TimerTask fadeOutTimerTask;
    private boolean fadeOutEnabled = false;
    /**
     * Both are in milliseconds. The delay is passed to Timer.schedule, and the duration is spread
     * over one step per pixel of height in runFadeOut.
     */
    private int fadeOutDelay;
    private int fadeOutDuration;
    private LorveraManager.LorveraBannerFadeoutDirection fadeOutDirection;
    /**
     * Cleared by prepareLoadCampaign and set once a size has been accepted. While it is true,
     * resizeHeight does not ask the page for a new measurement.
     */
    private boolean contentSizeReceived;
    /**
     * Counts failed page measurements, where a failure is a zero or unparsable size. When it goes
     * above 10, the banner is hidden and openNoAdCallback is sent. resizeHeight resets it before
     * each new measurement.
     */
    private int dynamicCount = 0;
    
    //Resize
    private int bannerWidth;
    private int bannerHeight;
    /**
     * Cached references to the views' layout params. Most writers read them again from webView and
     * this view before editing, so a params object swapped in elsewhere is not missed.
     */
    private RelativeLayout.LayoutParams webLayoutParams;
    private LinearLayout.LayoutParams bannerLayoutParams;
    
    /**
     * Seconds left before the close button appears. Set in applyServerSetting and decremented by
     * tickCountdown on the countdown Timer's thread.
     */
    private int countdownSeconds;
    /**
     * Delays showCloseButtonTaskBlock. A new Handler is built on each setup and discarded on
     * cancel, so at most one reveal is pending at a time.
     */
    private Handler closeButtonHandler;
    private LorveraImageButton closeButton;
    private TextView countdownLabel;
    private Timer countdownTimer;
    private TimerTask countdownTimerTask;
    
    /**
     * Posted with a delay by setupCloseButtonTimer. It only makes an existing close button
     * visible, so it does nothing if no button was created.
     */
    public Runnable showCloseButtonTaskBlock = new Runnable() {
        @Override
        public void run() {
            showCloseButton();
        }
    };
    
    /******* mraid ************/
    public static final int STATE_LOADING = 0;
    /**
     * These values index the stateNames array in fireStateChangeEvent, so their order and
     * numbering must stay 0 to 4 to match the names sent to the page.
     */
    public static final int STATE_DEFAULT = 1;
    public static final int STATE_EXPANDED = 2;
    public static final int STATE_RESIZED = 3;
    public static final int STATE_HIDDEN = 4;
    /**
     * The full-window container that holds the web view or the video view while expanded, and is
     * null otherwise. destroyBanner, resumeTheOverlayView and resumeVideoBanner decide whether
     * there is anything to undo by checking it for null.
     */
    public RelativeLayout expandedView;
    /**
     * The close control for MRAID resize and expand. It is rebuilt by each addResizeCloseButton
     * and dropped when the overlay is closed.
     */
    private LorveraImageButton resizeCloseButton;
    
    /**
     * The current MRAID state, one of the STATE_ constants. It starts at STATE_LOADING in
     * setUpMraid and is reset to loading by handleMRAIDBanner.
     */
    private int mraidState;
    private boolean isInterstitial;
    /**
     * Whether this view itself is VISIBLE, as last seen by setViewable. It is sent to the page
     * with the viewable-change event.
     */
    private boolean isViewable;
    /**
     * Set by the page's useCustomClose command. When true, the countdown label and the delayed
     * close button are not set up, and the MRAID close button is hidden.
     */
    private boolean useCustomClose;
    private MRAIDOrientationProperties orientationProperties;
    private MRAIDResizeProperties resizeProperties;
    private MRAIDExpandAnimationProperties expandAnimationProperties;
    /**
     * Filled in setUpMraid and refilled in onConfigurationChanged. It is the basis for every
     * dp-to-pixel conversion and for the screen size.
     */
    private DisplayMetrics displayMetrics;
    /**
     * The top of the window's content view, recorded by calculateMaxSize. calculatePosition
     * subtracts it so positions are relative to the content area, and it stays 0 until
     * calculateMaxSize has run.
     */
    private int contentViewTop;
    /**
     * Pixel rectangles for where the ad is now and where it sits by default. Both start empty, so
     * the first measurement always counts as a change and is sent.
     */
    private Rect currentPosition;
    private Rect defaultPosition;
    /**
     * maxSize and screenSize are what the page receives. realScreenSize keeps the full display
     * size, and calculateMaxSize uses it to derive the max height.
     */
    private Dimensions maxSize;
    private Dimensions screenSize;
    private Dimensions realScreenSize;
    /**
     * Set by handleMRAIDBanner. Before that, sizes and positions are still measured and stored but
     * not sent, and handleMRAIDBanner sends the stored values once layout is complete.
     */
    private boolean mraidEnabled;
    /**
     * Set on the first MRAID layout pass, or by expandHelper for interstitials. It gates viewable
     * events and lets handleMRAIDBanner send sizes at once.
     */
    private boolean layoutComplete;
    /**
     * True after forceFullScreen has changed a window that was not full screen. While it is set,
     * onLayoutChange skips its own measurements and onLayoutWebView decides when the change has
     * settled.
     */
    private boolean isForcingFullScreen;
    /**
     * Set by expandHelper so that the next onLayoutWebView reports the new state after the
     * position has been measured in the overlay.
     */
    private boolean stateChangePending;
    /**
     * Set by the close paths. On the next onLayoutChange, the current position is copied back from
     * the default position and sent, in place of a new measurement.
     */
    private boolean resetPositionPending;
    private View titleBarView;
    /**
     * False only from a forceFullScreen on a window without FLAG_FULLSCREEN until
     * restoreWindowFlags clears that flag again.
     */
    private boolean wasFullScreen = true;
    private boolean forceNotFullScreen;
    /**
     * Holds the title bar's visibility before forceFullScreen hid it. The value -9 is written when
     * no title bar visibility has been recorded.
     */
    private int originalTitleBarVisibility;
    private boolean wasActionBarShowing;
    /**
     * The activity's requested orientation captured in setUpMraid. restoreOriginalOrientation goes
     * back to it after expand or destroy.
     */
    private int originalOrientation;
    
    /**
     * The size in dp of the close button and of the MRAID close region, for example 90 px at
     * density 3.
     */
    private static final int closeButtonSize = 30;
    /**
     * Makes handleOpen report webViewDidClick for the first open command only. Later opens still
     * load their URL.
     */
    private boolean hasClickedOnce = false;
    
    /**
     * A mutable pixel width and height. calculateScreenSize and calculateMaxSize write into the
     * same instances, so the setter methods always read the latest values.
     */
    private final class Dimensions {
        public int width;
        public int height;
    }
    
    /**
     * Posts work to the main looper from any thread. It is used for state events and for deferred
     * window and layout changes.
     */
    private Handler mainHandler;
    
    
    /*********************************************************/
    
    public LorveraBannerView(Activity mRootActivity, LorveraModal lorveraModal, double displayWidth) {
        super(mRootActivity);
        
        this.modal = lorveraModal;
        this.displayWidth = displayWidth;
        // The banner starts as wide as the given display width. Its height stays 0 until a size
        // callback or updateViewSize sets it.
        this.bannerWidth = (int) displayWidth;
        this.screenHeight = mRootActivity.getWindowManager().getDefaultDisplay().getHeight();
        // Must run here, because the position, size and metrics objects it creates are read by
        // every later layout and MRAID call.
        setUpMraid();
    }
    
    /**
     * Delegates to the three-argument constructor and only then stores the controller and
     * listener. setUpMraid therefore runs while both are still null, and it uses neither.
     */
    public LorveraBannerView(final Activity mRootActivity, LorveraModal lorveraModal, double displayWidth, LorveraController lorveraController, LorveraControllerListener lorveraControllerListener) {
        this(mRootActivity, lorveraModal, displayWidth);
        this.lorveraController = lorveraController;
        this.lorveraControllerListener = lorveraControllerListener;
    }
    
    
    /**
     * The cast assumes the installed client is the banner client that setWebViewClient sets. With
     * no client set, the call is ignored.
     */
    @Override
    public void setBannerShown(boolean isShown) {
        if (webViewClient != null) {
            ((LorveraBannerWebViewClient) webViewClient).setBannerShown(isShown);
        }
    }
    
    public void setLorveraModal(LorveraModal modal) {
        this.modal = modal;
    }
    
    /**
     * Always reports that auto reload has not started.
     */
    public boolean isStartedAutoReload() {
        return false;
    }
    
    /**
     * Fading out to top, and None, anchor the banner at the bottom; fading out to bottom anchors
     * it at the top. Other values leave gravity unchanged. bannerLayoutParams must be set first.
     * The gravity is shared with setBannerFadeInDirection, so the later call wins. It is also this
     * view's own gravity, which still places the banner layout after the size callbacks give it
     * this view's layout params.
     */
    public void setBannerFadeOutDirection(LorveraManager.LorveraBannerFadeoutDirection direction) {
        fadeOutDirection = direction;
        if (direction.equals(LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionToTop)) {
            bannerLayoutParams.gravity = Gravity.BOTTOM;
        } else if (direction.equals(LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionToBottom)) {
            bannerLayoutParams.gravity = Gravity.TOP;
        } else if (direction.equals(LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionNone)) {
            bannerLayoutParams.gravity = Gravity.BOTTOM;
        }
        setGravity(bannerLayoutParams.gravity);
    }
    
    /**
     * Maps fade-in directions the same way setBannerFadeOutDirection maps fade-out directions:
     * from top and none give bottom gravity, and from bottom gives top gravity. Other values keep
     * the current gravity. bannerLayoutParams must already be set, and whichever direction setter
     * runs last decides the gravity.
     */
    public void setBannerFadeInDirection(LorveraManager.LorveraBannerFadeinDirection direction) {
        fadeInDirection = direction;
        if (direction.equals(LorveraManager.LorveraBannerFadeinDirection.LorveraBannerFadeinDirectionFromTop)) {
            bannerLayoutParams.gravity = Gravity.BOTTOM;
        } else if (direction.equals(LorveraManager.LorveraBannerFadeinDirection.LorveraBannerFadeinDirectionFromBottom)) {
            bannerLayoutParams.gravity = Gravity.TOP;
        } else if (direction.equals(LorveraManager.LorveraBannerFadeinDirection.LorveraBannerFadeinDirectionNone)) {
            bannerLayoutParams.gravity = Gravity.BOTTOM;
        }
        setGravity(bannerLayoutParams.gravity);
    }
    
    /**
     * Links the web view back to this banner before handing it to the base class. The transparent
     * background lets only the page content show.
     */
    public void setWebView(LorveraBannerWebView lorveraBannerWebView) {
        lorveraBannerWebView.setBannerView(this);
        super.setWebView(lorveraBannerWebView);
        this.setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * Each client gets a back reference here, so that its callbacks can reach this view's sizing
     * and MRAID handlers.
     */
    public void setWebViewClient(LorveraBannerWebViewClient lorveraBannerWebViewClient) {
        lorveraBannerWebViewClient.setBannerView(this);
        super.setWebViewClient(lorveraBannerWebViewClient);
    }
    
    public void setWebChromeClient(LorveraBannerWebChromeClient lorveraBannerWebChromeClient) {
        lorveraBannerWebChromeClient.setBannerView(this);
        super.setWebChromeClient(lorveraBannerWebChromeClient);
    }
    
    /**
     * Only stores the size and params. They take effect when a later setBannerHeight, resizeBanner
     * or size callback applies them.
     */
    public void updateViewSize(int width, int height, LinearLayout.LayoutParams layoutParams) {
        bannerWidth = width;
        bannerHeight = height;
        bannerLayoutParams = layoutParams;
    }
    
    public void setWebLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        this.webLayoutParams = layoutParams;
    }
    
    public void setBannerLayoutParams(LinearLayout.LayoutParams layoutParams) {
        bannerLayoutParams = layoutParams;
    }
    
    /**
     * Does nothing without a web view. The new height is stored at once, and on the UI thread both
     * params are read again from the views, set to bannerWidth by the new height, and applied to
     * the web view, the banner layout and this view. If this view has no layout params, nothing is
     * applied.
     */
    public void setBannerHeight(int height) {
        if (this.webView == null) {
            return;
        }
        
        bannerHeight = height;
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The casts assume the web view sits in a RelativeLayout and this view sits in a
                // LinearLayout. resizeBanner then edits the same params object this view already
                // holds.
                webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                
                webLayoutParams.width = bannerWidth;
                webLayoutParams.height = bannerHeight;
                if (bannerLayoutParams != null) {
                    bannerLayoutParams.width = bannerWidth;
                    bannerLayoutParams.height = bannerHeight;
                    resizeBanner();
                    webView.setLayoutParams(webLayoutParams);
                    getBannerLayout().setLayoutParams(bannerLayoutParams);
                    webView.setVisibility(View.VISIBLE);
                    LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                }
            }
        });
    }
    
    
    @Override
    public void setFadeInAnimation() {
        // Starts the height animation only when it is enabled and a web view exists, so a video
        // banner without a web view never animates.
        if (enableFadeInAnimation && webView != null) {
            startFadeIn();
        }
    }
    
    private void startFadeIn() {
        if (enableFadeInAnimation) {
            custFadeinAnimation();
        }
    }
    
    /**
     * Grows the height from 0 to its target, one pixel per step, and then reports the banner
     * ready. Each step is posted to the UI thread and the calling thread sleeps between steps. On
     * the UI thread, that sleep would hold up the UI for the whole animation.
     */
    public void custFadeinAnimation() {
        if (!enableFadeInAnimation || webView == null) {
            return;
        }
        // With a target of 150 px and a 500 ms budget, each sleep is 500 / 150 = 3 ms in integer
        // division, so about 150 steps take roughly 450 ms. A target above 500 px gives sleeps of
        // 0 ms.
        final int targetHeight = bannerHeight;
        bannerHeight = 0;
        final int duration = 500;
        
        try {
            // The loop test reads bannerHeight, which only the posted steps increase. The loop
            // therefore ends once the UI thread has caught up to the target.
            do {
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerHeight++;
                        LorveraBannerView.super.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, bannerHeight));
                        
                        if (bannerHeight > 0) {
                            isFadeInVisible = true;
                            isFadeInStarted = true;
                        }
                        if (bannerHeight >= targetHeight) {
                            isFadeInComplete = true;
                        }
                    }
                });
                
                try {
                    Thread.sleep(duration / targetHeight);
                } catch (Exception e) {
                    LorveraLogController.error("[LorveraBannerView] custFadeInAnimation()", e);
                }
            } while (bannerHeight < targetHeight);
            // bannerIsReadyToShow is sent only after the grow loop has finished, not before the
            // first step.
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lorveraController.bannerIsReadyToShow();
                }
            });
        } catch (Exception e) {
            // Any failure hides the banner and clears every fade flag, so no later code sees it as
            // partly shown.
            LorveraLogController.error("[LorveraBannerView] custFadeInAnimation()", e);
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                    isFadeInVisible = false;
                    isFadeInComplete = false;
                    isFadeInStarted = false;
                }
            });
        }
        
    }
    
    /******** LorveraBannerView ******/
    @Override
    public void setFadeOutDelay(int delay, int duration) {
        // Both values must be positive and a web view must exist, or nothing is scheduled. For
        // example, delay 5000 and duration 1000 start a one-second shrink five seconds from now.
        fadeOutDelay = delay;
        fadeOutDuration = duration;
        
        if ((fadeOutDelay <= 0) || (fadeOutDuration <= 0) || (webView == null)) {
        } else {
            fadeOutEnabled = true;
            startFadeOutTimer();
        }
    }
    
    /**
     * Reuses the Timer but always builds a new task, because a TimerTask cannot be scheduled
     * twice.
     */
    private void startFadeOutTimer() {
        if (this.fadeOutEnabled == true) {
            if (fadeOutTimer == null) {
                LorveraLogController.debug("Creating fadeoutTimer");
                fadeOutTimer = new Timer();
            }
            
            if (fadeOutTimerTask != null) {
                LorveraLogController.debug("Creating fadeoutTimerTask");
                fadeOutTimerTask = null;
            }
            
            fadeOutTimerTask = new TimerTask() {
                @Override
                public void run() {
                    LorveraLogController.debug("Executing fadeoutTimerTask");
                    runFadeOut(fadeOutDuration);
                }
            };
            
            // One-shot schedule. runFadeOut then runs on the Timer's own thread, which is why it
            // posts each step to the UI thread.
            fadeOutTimer.schedule(fadeOutTimerTask, fadeOutDelay);
        }
    }
    
    @Override
    public void stopFadeOutDelay() {
        // Runs only while fade-out is enabled and both the timer and the task exist. Cancelling
        // the Timer also discards any measurement retries queued on it.
        if (this.fadeOutEnabled) {
            if ((this.fadeOutTimer != null) && (this.fadeOutTimerTask != null)) {
                this.fadeOutTimer.cancel();
                this.fadeOutTimerTask.cancel();
                this.fadeOutTimer = null;
                this.fadeOutTimerTask = null;
            }
        }
    }
    
    /**
     * Shrinks the height one pixel per step until it reaches 0. At 0 the view goes GONE and the
     * fade flags are cleared, and afterwards the listener hears didHideBanner.
     */
    private void runFadeOut(int duration) {// duration in milsec unit
        if (webView == null)
            return;
        // The step delay is based on the height at the start. For example, 1000 ms over 100 px
        // gives a 10 ms sleep per step.
        final int startHeight = bannerHeight;
        
        try {
            do {
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerHeight--;
                        LorveraBannerView.super.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, bannerHeight));
                        
                        if (bannerHeight <= 0) {
                            setVisibility(View.GONE);
                            isFadeInVisible = false;
                            isFadeInComplete = false;
                            isFadeInStarted = false;
                        }
                    }
                });
                
                try {
                    Thread.sleep(duration / startHeight);
                } catch (Exception e) {
                    LorveraLogController.error("[LorveraBannerView] custFadeOutAnimation()", e);
                }
            } while (bannerHeight > 0);
            
            // didHideBanner is posted only after the loop has seen the height reach 0.
            if (lorveraControllerListener != null) {
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lorveraControllerListener.didHideBanner(lorveraController);
                    }
                });
            }
        } catch (Exception e) {
            LorveraLogController.error("[LorveraBannerView] custFadeOutAnimation()", e);
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                    isFadeInVisible = false;
                    isFadeInComplete = false;
                    isFadeInStarted = false;
                }
            });
        }
    }
    
    @Override
    public void destroyBanner() {
        // If the page last reported its video as unmuted, the manager listener is told to turn the
        // sound settings off, so the host does not keep an unmuted state for an ad that is gone.
        if (this.lorveraControllerListener != null) {
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVideoUnmuted) {
                        lorveraController.getLorveraManagerListener().lorveraBannerIsReadyChangeSoundSettings(false);
                    }
                }
            });
        }
        
        super.destroyBanner();
        LorveraLogController.debug("[LorveraBannerView] destroyBanner()");
        // Cancels the fade-out task and then the shared Timer, which also drops any measurement
        // retries still queued on it.
        if (fadeOutTimerTask != null) {
            fadeOutTimerTask.cancel();
            fadeOutTimerTask = null;
        }
        
        if (fadeOutTimer != null) {
            fadeOutTimer.cancel();
            fadeOutTimer = null;
        }
        
        // Only an expanded overlay needs undoing. It is detached from its parent, and the window
        // flags and orientation changed by expand are put back.
        if (expandedView != null) {
            expandedView.removeAllViews();
            ViewGroup parent = (ViewGroup) expandedView.getParent();
            parent.removeView(expandedView);
            expandedView = null;
            resizeCloseButton = null;
            
            restoreWindowFlags();
            restoreOriginalOrientation();
        }
    }
    
    
    /******** Javascript Interfaces ******/
    @JavascriptInterface
    public void pageIsFinishLoading() {
        LorveraLogController.debug("[LorveraBannerView] Page is finish loading!");
    }
    
    /**
     * Methods marked JavascriptInterface run off the UI thread when page script calls them, so the
     * parent change here is posted. A page that is not scrollable makes the parent stop
     * intercepting touches, so the web view gets the drags.
     */
    @JavascriptInterface
    public void appIsScrollable(boolean scrollable) {
        LorveraLogController.debug("[LorveraBannerView] appIsScrollable(" + scrollable + ")");
        final boolean shouldDisallow = scrollable == false;
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getParent().requestDisallowInterceptTouchEvent(shouldDisallow);
            }
        });
    }
    
    /**
     * Picks how the height is found. A fixed modal height goes straight to getContentSize.
     * Otherwise, unless a size was already received, the page is asked whether it defines
     * setImageSize. A page without it has its body measured, through evaluateJavascript from
     * KitKat on or through a javascript URL on older versions.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void resizeHeight() {
        LorveraLogController.debug("[LorveraBannerView] Start resizeHeight()");
        // A non-empty modal height makes getContentSize ignore the width and height passed to it,
        // so the modal's values are passed here.
        if ((modal.height != null) && (modal.height.length() > 0)) {
            this.getContentSize(modal.width, modal.height);
        } else if (rootActivity != null) {
            // Once a size has been accepted, further calls do nothing until prepareLoadCampaign
            // clears the flag.
            if (contentSizeReceived == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("typeof setImageSize", new ValueCallback<String>() {
                        public void onReceiveValue(String s) {
                            // A body measurement is scheduled only when the result is not the JSON
                            // string "function"; otherwise nothing is scheduled here.
                            if (!s.equals("\"function\"")) {
                                // The shared Timer is cancelled and replaced. This drops any
                                // pending fade-out task as well as older retries.
                                if (fadeOutTimer != null) {
                                    fadeOutTimer.cancel();
                                }
                                fadeOutTimer = new Timer();
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Each new measurement starts with a fresh budget of
                                        // retries.
                                        dynamicCount = 0;
                                        evaluateWebViewWidthAndHeight();
                                    }
                                };
                                
                                // The measurement runs 700 ms later on the Timer thread.
                                // evaluateWebViewWidthAndHeight posts the actual reads to the UI
                                // thread.
                                fadeOutTimer.schedule(timerTask, 700);
                            }
                        }
                    });
                } else {
                    rootActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the page defines setImageSize, void(0) leaves it untouched.
                            // Otherwise the page calls getContentSize on the object named
                            // interface with its body size in CSS pixels.
                            webView.loadUrl("javascript: (typeof setImageSize === \"function\" ? void(0) : interface.getContentSize(document.body.offsetWidth, document.body.offsetHeight))");
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Reads the body width and then the height with nested evaluations, and passes the pair on.
     * Each result comes back as a JSON string, so "320" parses. A fractional value such as
     * "320.5", or "null", throws and counts as a failure, the same as a zero dimension.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void evaluateWebViewWidthAndHeight() {
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Reading the height inside the width callback keeps both values from the same
                    // pass and lets them be checked together.
                    webView.evaluateJavascript("document.body.offsetWidth", new ValueCallback<String>() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onReceiveValue(final String retWidth) {
                            webView.evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(final String retHeight) {
                                    try {
                                        // Integer.parseInt accepts only whole numbers, so both
                                        // strings must be plain integers for the size to be used.
                                        int contentWidth = Integer.parseInt(retWidth);
                                        int contentHeight = Integer.parseInt(retHeight);
                                        
                                        // Failures are retried every 400 ms on the shared Timer.
                                        // With the count starting at 0, the 11th consecutive
                                        // failure takes it to 11, and then the banner is hidden
                                        // and no-ad is reported.
                                        if (contentWidth == 0 || contentHeight == 0) {
                                            dynamicCount++;
                                            LorveraLogController.debug("[LorveraBannerView] Dynamic count: " + dynamicCount);
                                            
                                            if (dynamicCount > 10) {
                                                setVisibility(GONE);
                                                if (lorveraControllerListener != null) {
                                                    lorveraControllerListener.openNoAdCallback(lorveraController);
                                                }
                                            } else {
                                                TimerTask retryTask = new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        evaluateWebViewWidthAndHeight();
                                                    }
                                                };
                                                
                                                fadeOutTimer.schedule(retryTask, 400);
                                            }
                                        } else {
                                            // The original strings are passed on, and
                                            // getContentSize parses them again.
                                            getContentSize(retWidth, retHeight);
                                        }
                                    } catch (NumberFormatException e) {
                                        // A parse failure goes through the same retry or give-up
                                        // path as a zero size.
                                        LorveraLogController.debug("[LorveraBannerView] NumberFormatException - ", e);
                                        
                                        dynamicCount++;
                                        LorveraLogController.debug("[LorveraBannerView] Dynamic count: " + dynamicCount);
                                        
                                        if (dynamicCount > 10) {
                                            setVisibility(GONE);
                                            if (lorveraControllerListener != null) {
                                                lorveraControllerListener.openNoAdCallback(lorveraController);
                                            }
                                        } else {
                                            TimerTask retryTask = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    evaluateWebViewWidthAndHeight();
                                                }
                                            };
                                            
                                            fadeOutTimer.schedule(retryTask, 400);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                
            }
        });
    }
    
    /**
     * Applies the content size to the banner. With a fixed modal height, LorveraMRAIDHelper works
     * out the pixel height and the arguments are ignored. Otherwise, before KitKat the arguments
     * are checked here and retried, while from KitKat on they arrive already checked. The CSS
     * height is then scaled by density, and the width stays at bannerWidth.
     */
    @JavascriptInterface
    public void getContentSize(final String width, final String height) {
        // With a fixed modal height, the flag is set at once, so resizeHeight will not measure the
        // page later.
        if ((modal != null) && (modal.height != null) && (modal.height.length() > 0)) {
            contentSizeReceived = true;
            // The height is computed on the calling thread and read inside the posted runnable, so
            // the UI update sees the new value.
            bannerHeight = LorveraMRAIDHelper.getCalculatedHeight(modal, displayMetrics);
            
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    }
                    
                    bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                    
                    if (webLayoutParams != null) {
                        webLayoutParams.width = bannerWidth;
                        webLayoutParams.height = bannerHeight;
                    }
                    
                    if (bannerLayoutParams != null) {
                        bannerLayoutParams.width = bannerWidth;
                        bannerLayoutParams.height = bannerHeight;
                    }
                    
                    resizeBanner();
                    
                    if (webView != null) {
                        if (webLayoutParams != null) {
                            webView.setLayoutParams(webLayoutParams);
                        }
                        
                        if (bannerLayoutParams != null) {
                            getBannerLayout().setLayoutParams(bannerLayoutParams);
                        }
                        
                        webView.setVisibility(View.VISIBLE);
                    }
                    
                    if (bannerLayoutParams != null) {
                        LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    }
                }
            });
        } else {
            // Only older WebViews reach this check. They report through a javascript URL, with no
            // evaluateJavascript step to check the values first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Past 10 failures the banner gives up before parsing, in the same way as the
                // newer measurement path.
                if (dynamicCount > 10) {
                    setVisibility(GONE);
                    if (lorveraControllerListener != null) {
                        lorveraControllerListener.openNoAdCallback(lorveraController);
                    }
                } else {
                    try {
                        int contentWidth = Integer.parseInt(width);
                        int contentHeight = Integer.parseInt(height);
                        
                        // A zero dimension schedules another javascript URL measurement in 400 ms
                        // and returns, so a zero size is never applied.
                        if ((contentWidth == 0) || (contentHeight == 0)) {
                            dynamicCount++;
                            if (fadeOutTimer == null) {
                                fadeOutTimer = new Timer();
                            }
                            TimerTask retryTask = new TimerTask() {
                                @Override
                                public void run() {
                                    rootActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:interface.getContentSize(document.body.offsetWidth, document.body.offsetHeight)");
                                        }
                                    });
                                }
                            };
                            
                            // The retry calls back into this method from the page, which counts
                            // again until the limit is reached.
                            fadeOutTimer.schedule(retryTask, 400);
                            return;
                        }
                    } catch (Exception e) {
                        dynamicCount++;
                        if (fadeOutTimer == null) {
                            fadeOutTimer = new Timer();
                        }
                        TimerTask retryTask = new TimerTask() {
                            @Override
                            public void run() {
                                rootActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:interface.getContentSize(document.body.offsetWidth, document.body.offsetHeight)");
                                    }
                                });
                            }
                        };
                        fadeOutTimer.schedule(retryTask, 400);
                        return;
                    }
                }
            }
            
            // Empty strings apply nothing and leave contentSizeReceived false, so a later
            // resizeHeight can measure again.
            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                contentSizeReceived = true;
                
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int contentWidth = 0, contentHeight = 0;
                        
                        if (width != null) {
                            contentWidth = Integer.parseInt(width);
                        }
                        
                        if (height != null) {
                            contentHeight = Integer.parseInt(height);
                        }
                        // For example, a CSS height of 250 at density 2.75 gives (int) 687.5 = 687
                        // px.
                        float density = LorveraBannerView.this.getResources().getDisplayMetrics().density;
                        
                        //Only changes the height of the banner, the width will stay fixed.
                        bannerHeight = (int) (contentHeight * density);
                        
                        if (webView != null) {
                            webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                        }
                        
                        bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                        
                        if (webLayoutParams != null) {
                            webLayoutParams.width = bannerWidth;
                            webLayoutParams.height = bannerHeight;
                        }
                        if (bannerLayoutParams != null) {
                            bannerLayoutParams.width = bannerWidth;
                            bannerLayoutParams.height = bannerHeight;
                        }
                        
                        resizeBanner();
                        
                        if (webView != null) {
                            if (webLayoutParams != null) {
                                webView.setLayoutParams(webLayoutParams);
                            }
                            
                            if (bannerLayoutParams != null) {
                                getBannerLayout().setLayoutParams(bannerLayoutParams);
                            }
                            
                            webView.setVisibility(View.VISIBLE);
                        }
                        
                        if (bannerLayoutParams != null) {
                            LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                        }
                    }
                });
            }
        }
        
    }
    
    /**
     * Sets the height from an image's aspect ratio, or from the fixed modal height, then tells the
     * page the final size in dp through setImageSize and applies the size to the views. The modal
     * height is used here as raw pixels, with no density scaling.
     */
    @JavascriptInterface
    public void getImageSize(final String width, final String height) {
        double imgWidth = 0.0;
        double imgHeight = 0.0;
        // A fixed modal height takes priority, as in getContentSize.
        if ((modal != null) && (modal.height != null) && (modal.height.length() > 0)) {
            contentSizeReceived = true;
            bannerHeight = Integer.valueOf(modal.height);
        } else if (height != null) {
            contentSizeReceived = true;
            imgWidth = Double.parseDouble(width);
            imgHeight = Double.parseDouble(height);
            LorveraLogController.debug("[LorveraBannerView] getImageSize: " + imgWidth + " , " + imgHeight);
            // This equals bannerWidth × imgHeight / imgWidth. For example, a 640×100 image in a
            // 1080 px banner gives 320 × 0.15625 × 3.375 = 168.75, cast to 168 px.
            bannerHeight = (int) (320.0 * (imgHeight / imgWidth) * (bannerWidth / 320.0));
        }
        
        // Rounded up to whole dp. At density 3, 1080 and 168 px give 360.0 and 56.0, and the page
        // receives them as the quoted strings '360.0' and '56.0'.
        double density = rootActivity.getResources().getDisplayMetrics().density;
        final double widthDp = Math.ceil(bannerWidth / density);
        final double heightDp = Math.ceil(bannerHeight / density);
        
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The dp values are doubles, so they are concatenated with a trailing ".0"
                    // inside quotes.
                    String url = "javascript:setImageSize('" + widthDp + "', '" + heightDp + "')";
                    webView.loadUrl(url);
                    
                    webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                    
                    if (webLayoutParams != null) {
                        webLayoutParams.width = bannerWidth;
                        webLayoutParams.height = bannerHeight;
                    }
                    
                    if (bannerLayoutParams != null) {
                        bannerLayoutParams.width = bannerWidth;
                        bannerLayoutParams.height = bannerHeight;
                    }
                    
                    resizeBanner();
                    
                    if (webView != null) {
                        if (webLayoutParams != null) {
                            webView.setLayoutParams(webLayoutParams);
                        }
                        
                        if (bannerLayoutParams != null) {
                            getBannerLayout().setLayoutParams(bannerLayoutParams);
                        }
                        
                        webView.setVisibility(View.VISIBLE);
                    }
                    
                    if (bannerLayoutParams != null) {
                        LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    }
                }
            }
        });
    }
    
    @Override
    public void loadContent() {
        // bannerType is 1-based, so "1" selects the first enum constant. A non-numeric or
        // out-of-range value throws here.
        bannerCampaignType = LorveraConstant.LorveraBannerCampaignType.values()[Integer.parseInt(modal.bannerType) - 1];
        
        // Any type not listed falls back to loading the modal's html as a page.
        switch (bannerCampaignType) {
            case LORVERA_CAMPAIGN_TYPE_IMAGE:
                this.loadImageCampaign(modal, bannerWidth, bannerHeight, this.lorveraController);
                break;
            case LORVERA_CAMPAIGN_TYPE_MRAID:
                this.loadHtmlCampaign(modal, this.lorveraController);
                break;
            case LORVERA_CAMPAIGN_TYPE_VIDEO:
                this.loadVideoCampaign(modal, this.lorveraController);
                break;
            default:
                this.loadHtmlCampaign(modal, this.lorveraController);
                break;
        }
    }
    
    
    /**
     * Builds a small HTML page around the image and link at the banner's pixel size. Nothing is
     * loaded unless both the client and the web view exist.
     */
    private void loadImageCampaign(LorveraModal lorveraModal, final int width, final int height, LorveraController controller) {
        LorveraLogController.debug("[LorveraBannerView] loadImageCampaign from " + controller.toString());
        if (webViewClient != null && webView != null) {
            String html = LorveraUtil.makeBanner(lorveraModal.img, lorveraModal.url, width, height);
            // From Ice Cream Sandwich on, loadData is used. Older versions use loadDataWithBaseURL
            // with a null base URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webView.loadData(html, "text/html", "utf-8");
            } else {
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
    }
    
    /**
     * The modal's html field is passed to loadUrl, so it is loaded as a URL and not as markup.
     */
    private void loadHtmlCampaign(LorveraModal lorveraModal, LorveraController controller) {
        LorveraLogController.debug("[LorveraBannerView] loadHTMLCampaign from " + controller.toString());
        if (this.webView != null && this.webViewClient != null) {
            webView.loadUrl(lorveraModal.html);
        }
    }
    
    /**
     * Creates a video view that fills the banner layout and registers it with the base class
     * before adding it. The listener then routes video events to the controller, the close button
     * and the overlay handling.
     */
    private void loadVideoCampaign(final LorveraModal lorveraModal, LorveraController controller) {
        if (lorveraModal != null) {
            // The activity is passed both as the context and as the root activity.
            videoView = new LorveraVideoView(rootActivity, lorveraModal, this.rootActivity);
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            this.setVideoView(videoView);
            getBannerLayout().addView(videoView);
            videoView.setListener(new LorveraVideoView.LorveraVideoViewListener() {
                @Override
                public void onVideoViewCreate(LorveraVideoView videoView) {
                    LorveraLogController.debug("[LorveraBannerView] onVideoViewCreated");
                    lorveraController.bannerLoaded();
                }
                
                @Override
                public void onVideoPlay(LorveraVideoView videoView) {
                }
                
                @Override
                public void onVideoPause(LorveraVideoView videoView) {
                }
                
                @Override
                public void onVideoFinish(LorveraVideoView videoView) {
                }
                
                @Override
                public void onVideoFail(LorveraVideoView videoView) {
                    lorveraController.webViewLoadFailed();
                }
                
                // The video's size comes from the modal's width and height, then the close and
                // countdown settings are applied.
                @Override
                public void onVideoReady(LorveraVideoView videoView) {
                    getContentSize(modal.width, modal.height);
                    applyServerSetting();
                    
                    // With fade-in enabled, readiness is left to custFadeinAnimation, so it is not
                    // reported twice.
                    if (!enableFadeInAnimation) {
                        lorveraController.bannerIsReadyToShow();
                    }
                }
                
                // Going full screen hides the close button and stops it taking clicks, then moves
                // the video into the overlay on the UI thread. Leaving full screen reverses both
                // steps.
                @Override
                public void requestLayoutChange(LorveraVideoView videoView, boolean isFullScreen) {
                    if (isFullScreen) {
                        if (LorveraBannerView.this.closeButton != null) {
                            closeButton.setVisibility(View.INVISIBLE);
                            closeButton.setClickable(false);
                        }
                        
                        LorveraBannerView.this.rootActivity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                LorveraBannerView.this.expandVideoView(LorveraBannerView.this.videoView);
                            }
                        });
                    } else {
                        if (LorveraBannerView.this.closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                            closeButton.setClickable(true);
                        }
                        LorveraBannerView.this.rootActivity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                LorveraBannerView.this.resumeVideoBanner();
                            }
                        });
                    }
                }

                @Override
                public void requestInappBrowser(LorveraVideoView videoView, String link) {
                    LorveraLogController.debug("[LorveraBannerView] loadVideoCanpaign->requestInappBrowser : " + link);
                    
                    try {
                        LorveraBannerView.this.openInAppBrowser(link);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                
                // The listener hears of every click before it is dispatched. Several action types
                // are only logged, and exceptions thrown by the handlers are printed and dropped.
                @Override
                public void didVideoBannerClick(LorveraVideoView videoView, String clickUrl) {
                    LorveraLogController.debug("[LorveraBannerView] didVideoBannerClick " + clickUrl);

                    //Tell client that it has been clicked.
                    lorveraControllerListener.didClick(lorveraController, clickUrl);

                    // The action type comes from LorveraClickHandler's classification of the click
                    // URL. Each branch picks a different opener.
                    try {
                        switch (LorveraClickHandler.getLorveraWebRequestActionType(clickUrl)) {
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_YOUTUBE_LINK] " + clickUrl);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK] " + clickUrl);
                                // Normal link.
                                openInAppBrowser(clickUrl);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK] " + clickUrl);
                                LorveraClickHandler.openDialRequest(clickUrl, rootActivity, videoView.mLorveraModal);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK] " + clickUrl);
                                LorveraClickHandler.openSMSRequest(clickUrl, rootActivity, videoView.mLorveraModal);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK] " + clickUrl);
                                LorveraClickHandler.openEmailRequest(clickUrl, rootActivity, videoView.mLorveraModal);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK] " + clickUrl);
                                LorveraClickHandler.openGooglePlay(clickUrl, rootActivity, videoView.mLorveraModal);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION] " + clickUrl);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION] " + clickUrl);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK] " + clickUrl);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK] " + clickUrl);
                                lorveraController.createVideoPlayerBroadcastReceiver();
                                LorveraClickHandler.openVideoPlayer(clickUrl, rootActivity);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK] " + clickUrl);
                                LorveraClickHandler.openExternalBrowser(clickUrl, rootActivity);
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK:
                                // Internal links are handed to the host app with their prefix
                                // removed, and nothing is opened here.
                                lorveraControllerListener.openInAppCallback(lorveraController, LorveraClickHandler.cropInternalPrefix(clickUrl));
                                break;
                            case LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR:
                                LorveraLogController.debug("[[LorveraBannerView] didVideoBannerClick: LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR] " + clickUrl);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void videoPlayerMuteStatusChanged(LorveraVideoView videoView, boolean isMute) {
                    LorveraLogController.debug("[LorveraBannerView] videoPlayerMuteStatusChanged: " + isMute);
                    lorveraControllerListener.didVideoPlayerMuteStatusChanged(lorveraController, isMute);
                }
                
                @Override
                public void lorveraVideoBannerIsChangeToFullscreenMode(LorveraVideoView videoView, boolean isFullscreenMode) {
                    LorveraLogController.debug("[LorveraBannerView] lorveraVideoBannerIsChangeToFullscreenMode(" + isFullscreenMode + ")");
                    lorveraControllerListener.lorveraBannerIsChangeToFullscreenMode(lorveraController, isFullscreenMode);
                }
            });
        }
    }
    
    /**
     * Edits this view's current params in place and does not call setLayoutParams, so callers
     * follow it with setLayoutParams to apply the change.
     */
    @Override
    public void resizeBanner() {
        if (getLayoutParams() != null) {
            getLayoutParams().width = bannerWidth;
            getLayoutParams().height = bannerHeight;
        }
    }

    /**
     * Clearing the flag lets resizeHeight measure the next campaign's page again.
     */
    @Override
    public void prepareLoadCampaign() {
        contentSizeReceived = false;
    }
    
    /**
     * Like resizeBanner, but with an explicit size, and it leaves bannerWidth and bannerHeight
     * untouched so the default size can be restored later.
     */
    public void resizeBannerWithMRAID(final int newWidth, final int newHeight) {
        LorveraLogController.debug("[LorveraBannerView] resizeBanner!");
        if (getLayoutParams() != null) {
            getLayoutParams().width = newWidth;
            getLayoutParams().height = newHeight;
        }
    }
    
    public void resizeBannerWebViewWithMRAID(final int newWidth, final int newHeight) {
        if (webView.getLayoutParams() != null) {
            webView.getLayoutParams().width = newWidth;
            webView.getLayoutParams().height = newHeight;
        }
    }
    
    /**
     * onResizeBanner is posted to the UI thread only when a listener is set.
     */
    private void notifyResizeBanner() {
        if (lorveraControllerListener != null) {
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lorveraControllerListener.onResizeBanner(lorveraController);
                }
            });
            
        }
    }
    
    /**
     * Any non-zero allowClose enables closing. The button and label are created hidden, and the
     * countdown is parsed, with invalid or negative values becoming 0. With "5", the label counts
     * 5 down to 1 and then hides, and the button appears after 5000 ms.
     */
    public void applyServerSetting() {
        if (modal != null && Integer.parseInt(modal.allowClose) != 0) {
            this.prepareCloseButton();
            this.closeButton.setVisibility(INVISIBLE);
            createCountdownLabel();
            this.countdownLabel.setVisibility(INVISIBLE);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric countdown,
            // and the catch below turns that into 0.
            try {
                this.countdownSeconds = Integer.valueOf(modal.countdowntimer);
            } catch (NumberFormatException e) {
                LorveraLogController.info("[LorveraBannerView] " + e.getMessage());
                countdownSeconds = 0;
            }
            
            if (countdownSeconds < 0) {
                countdownSeconds = 0;
            }
            
            // The button reveal and the label countdown run on separate clocks, a Handler delay
            // and a Timer, both started from the same seconds value.
            setupCloseButtonTimer(countdownSeconds);
            setupCountDownLabelWithTime(countdownSeconds);
        }
    }
    
    /**
     * With custom close, neither timer is set up and the button stays hidden. A 0 value posts the
     * reveal with no delay.
     */
    private void setupCloseButtonTimer(int timer) {
        cancelCloseButtonTimer();
        if (useCustomClose) {
            return;
        }
        
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        closeButtonHandler = new Handler();
        closeButtonHandler.postDelayed(showCloseButtonTaskBlock, timer * 1000);
    }
    
    private void cancelCloseButtonTimer() {
        if (closeButtonHandler != null) {
            // Passing null removes every pending callback and message, including a reveal that has
            // not run yet.
            closeButtonHandler.removeCallbacksAndMessages(null);
            closeButtonHandler = null;
        }
    }
    
    /**
     * Cancels any earlier countdown first. A 0 value hides the label. Otherwise the label shows
     * the full count now and tickCountdown runs every second, starting one second later.
     */
    private void setupCountDownLabelWithTime(int timer) {
        cancelCountdownTimer();
        if (useCustomClose) {
            return;
        }
        
        // The countdown timer exists only when there is time left to count.
        if (timer == 0) {
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownLabel.setVisibility(GONE);
                }
            });
        } else {
            countdownTimer = new Timer();
            // cancelCountdownTimer has just set the task to null, so a new task is always built
            // here. That matters because a cancelled TimerTask cannot be scheduled again.
            if (countdownTimerTask == null) {
                countdownTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        tickCountdown();
                    }
                };
            }
            
            // Fixed-delay scheduling: the first tick comes after 1000 ms and then every 1000 ms.
            countdownTimer.schedule(countdownTimerTask, 1000, 1000);
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the field, which applyServerSetting has just set to the same value as
                    // the timer argument.
                    countdownLabel.setText(String.valueOf(countdownSeconds));
                    countdownLabel.setVisibility(VISIBLE);
                }
            });
        }
    }
    
    private void cancelCountdownTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        
        if (countdownTimerTask != null) {
            countdownTimerTask.cancel();
            countdownTimerTask = null;
        }
    }
    
    /**
     * Runs on the countdown Timer's thread. From 3 it shows 2, then 1, and on reaching 0 it
     * cancels its own timer and hides the label.
     */
    private void tickCountdown() {
        countdownSeconds--;
        // Cancelling the Timer from inside its own task is allowed, and this task then does not
        // run again.
        if (countdownSeconds <= 0) {
            cancelCountdownTimer();
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownLabel.setVisibility(GONE);
                }
            });
            
        } else {
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownLabel.setText(String.valueOf(countdownSeconds));
                }
            });
        }
    }
    
    private void prepareCloseButton() {
        this.createCloseButton();
    }
    
    private void showCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(VISIBLE);
        }
    }
    
    /**
     * The label is a 16 dp square in the top-right corner, the same corner as the 30 dp close
     * button. Its parent is the video's control view for video campaigns and the banner layout
     * otherwise.
     */
    private void createCountdownLabel() {
        countdownLabel = new TextView(rootActivity);
        countdownLabel.setTextColor(Color.parseColor("#f88a4c"));
        countdownLabel.setBackgroundColor(Color.parseColor("#000000"));
        // An alpha of 20 out of 255 leaves the black background almost transparent behind the
        // orange digits.
        countdownLabel.getBackground().setAlpha(20);
        int labelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(labelSize, labelSize);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countdownLabel.setLayoutParams(rl);
        
        countdownLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // The parent is chosen from the controller's campaign type, not from bannerCampaignType.
        if (lorveraController.getCampaignType() == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO) {
            videoView.controlView.addView(countdownLabel);
        } else {
            bannerLayout.addView(countdownLabel);
        }
    }
    
    /**
     * A 30 dp square at the top right, 90 px at density 3. For video, no button is made while the
     * video view is loading, and closeButton keeps its previous value.
     */
    private void createCloseButton() {
        if (lorveraController.getCampaignType() == LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_VIDEO) {
            if (videoView.getViewState() == LorveraVideoView.STATE_LOADING) {
                return;
            }
            
            closeButton = new LorveraImageButton(rootActivity, CLOSE_BUTTON_IMAGE, 16, 16, LorveraImageButton.LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBanner();
                }
            });
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closeButtonSize, displayMetrics);
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(size, size);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(layoutparams);
            
            // Adding the button to the video's control view keeps it above the video while the
            // video plays.
            videoView.controlView.addView(closeButton);
        } else {
            closeButton = new LorveraImageButton(rootActivity, CLOSE_BUTTON_IMAGE, 16, 16, LorveraImageButton.LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBanner();
                }
            });
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closeButtonSize, displayMetrics);
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(size, size);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(layoutparams);
            bannerLayout.addView(closeButton);
        }
    }
    
    /**
     * Collapses the banner to 1 px and hides the web and video views, destroys the video, tells
     * the listener willHide, didHide and onResize in that order, and finally runs destroyBanner to
     * stop the timers and remove any overlay.
     */
    private void hideBanner() {
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lorveraControllerListener != null) {
                    lorveraControllerListener.willHideBanner(lorveraController);
                }
                webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                
                webLayoutParams.width = bannerWidth;
                // Heights are set to 1 px and not 0.
                webLayoutParams.height = 1;
                bannerLayoutParams.width = bannerWidth;
                bannerLayoutParams.height = 1;
                resizeBannerWithMRAID(bannerWidth, 1);
                if (webView != null) {
                    webView.setLayoutParams(webLayoutParams);
                    LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    webView.setVisibility(GONE);
                }
                
                if (videoView != null) {
                    videoView.setLayoutParams(webLayoutParams);
                    LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    videoView.setVisibility(GONE);
                    videoView.destroy();
                }
                
                if (closeButton != null)
                    closeButton.setVisibility(GONE);
                
                if (lorveraControllerListener != null) {
                    lorveraControllerListener.didHideBanner(lorveraController);
                }
                
                if (lorveraControllerListener != null) {
                    lorveraControllerListener.onResizeBanner(lorveraController);
                }
                // Teardown comes last, after the listener has been told about the hide and the
                // resize.
                LorveraBannerView.this.destroyBanner();
            }
        });
    }
    
    private void setCloseButtonByServerSettingPosition(int imgPosition) {
    }
    
    /**
     * A back or dismiss request closes whichever full-screen layer exists. The video view takes
     * priority, then the MRAID overlay, and then the base class handles its own part.
     */
    @Override
    public void resumeTheOverlayView() {
        LorveraLogController.debug("[LorveraBannerView] resumeTheOverlayView()");
        
        if (videoView != null) {
            LorveraLogController.debug("[LorveraBannerView] resumeTheOverlayView() - video view is showing on full screen");
            videoView.didClickCloseButton();
        } else if (expandedView != null) {
            LorveraLogController.debug("[LorveraBannerView] resumeTheOverlayView() - MRAID view is showing on full screen");
            handleMraidClose();
        }
        
        super.resumeTheOverlayView();
    }
    
    /**
     * Moves the video into a new full-window container added to the activity's content view, after
     * hiding the system bars through forceFullScreen.
     */
    private void expandVideoView(LorveraVideoView video) {
        LorveraLogController.debug("[LorveraBannerView] videoExpandHandle");

        // Set back to STATE_DEFAULT in resumeVideoBanner.
        videoView.setViewState(LorveraVideoView.STATE_EXPANDED);

        forceFullScreen();

        expandedView = new RelativeLayout(rootActivity);
        
        ((ViewGroup) videoView.getParent()).removeView(video);
        // The video keeps the layout params it already had when it is moved into the new
        // container.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video.getLayoutParams();
        
        expandedView.addView(video, lp);
        // addContentView places the overlay under the content view, which is where
        // resumeVideoBanner looks for it when removing it.
        rootActivity.getWindow().addContentView(expandedView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (lorveraControllerListener != null) {
            lorveraControllerListener.willShowingTheFullScreenLayout(lorveraController, true);
        } else {
            LorveraLogController.debug("[LorveraBannerView] lorveraControllerListener = null");
        }
        LorveraLogController.debug("[LorveraBannerView] refresh videoView components");
        video.invalidate();
        video.controlView.invalidate();
        video.requestLayout();
        video.controlView.requestLayout();
    }
    
    /**
     * Removes the overlay, restores the window flags on the main looper and puts the video back at
     * the end of the banner layout. The listener is told the full-screen layout is gone even when
     * there was no overlay.
     */
    private void resumeVideoBanner() {
        LorveraLogController.debug("[LorveraBannerView] resumeVideoBannerHandle!");
        
        if (expandedView != null) {
            expandedView.removeAllViews();
            FrameLayout parent = (FrameLayout) rootActivity.findViewById(android.R.id.content);
            parent.removeView(expandedView);
            expandedView = null;
            
            // The window flag change is posted rather than made inline.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    restoreWindowFlags();
                }
            });
            
            videoView.setViewState(LorveraVideoView.STATE_DEFAULT);
            // A view can have only one parent. removeAllViews above has already detached the video
            // from the overlay.
            bannerLayout.addView(videoView);
        }
        if (lorveraControllerListener != null) {
            lorveraControllerListener.willShowingTheFullScreenLayout(lorveraController, false);
        }
    }
    
    private void openInAppBrowser(String url) {
        lorveraController.createLorveraBrowserActivity(url);
    }
    
    public int getState() {
        return mraidState;
    }
    
    /**
     * Set and cleared by the page's mute events in handleLorveraBannerEvent. destroyBanner reads
     * it to decide whether to report that the sound settings should be turned off.
     */
    private boolean isVideoUnmuted = false;
    
    /******* MRAID ***********/
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The metrics are refilled in place, so every later dp conversion and screen size
        // calculation uses the new orientation's values.
        super.onConfigurationChanged(newConfig);
        LorveraLogController.debug("[LorveraBannerView] onConfigurationChanged " + ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"));
        
        // getDisplayMetrics
        rootActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }
    
    /**
     * The view's own visibility, not the window's, decides viewability and the web view's
     * visibility. The window's visibility decides whether the web view is paused or resumed. For
     * example, a VISIBLE window with this view GONE makes the ad not viewable and hides the web
     * view, but keeps it running.
     */
    public void onWindowVisibleChanged(int visibility) {
        int v = super.getVisibility();
        LorveraLogController.debug("[LorveraBannerView] onWindowVisibilityChanged " + LorveraMRAIDHelper.getVisibilityString(visibility) + " (actual " + LorveraMRAIDHelper.getVisibilityString(v) + ")");
        setViewable(v);
        if (webView != null) {
            webView.setVisibility(v);
            // Any window visibility other than VISIBLE pauses the page.
            if (visibility != VISIBLE) {
                pauseWebView(webView);
            } else {
                webView.onResume();
            }
        }
    }
    
    /**
     * A viewable-change event is sent only when the value actually changes, and only after MRAID
     * is enabled and the first layout is done. Earlier changes are recorded and sent with the
     * ready sequence.
     */
    private void setViewable(final int visibility) {
        final boolean viewable = visibility == VISIBLE;
        if (viewable != isViewable) {
            isViewable = viewable;
            // Before these conditions hold, the page has not been told its state yet.
            if (mraidEnabled && layoutComplete) {
                fireViewableChangeEvent();
            }
        }
    }
    
    /**
     * Runs only for MRAID campaigns. It refreshes sizes when expanded or resized, measures or
     * restores the default position, reapplies the resized position after a change, moves the
     * first layout from loading to default, and then measures the web view.
     */
    public void onLayoutChange(boolean changed, int l, int t, int r, int b) {
        LorveraLogController.debug("[LorveraBannerView] onLayout (" + mraidState + ") " + changed + " " + l + " " + t + " " + r + " " + b);
        if (bannerCampaignType != LorveraConstant.LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID)
            return;
        // While forcing full screen, the window is still changing size, so only the web view check
        // runs.
        if (isForcingFullScreen) {
            LorveraLogController.debug("[LorveraBannerView] onLayout ignored");
            onLayoutWebView(webView, changed, l, t, r, b);
            return;
        }
        
        // In the default and loading states, onLayoutWebView recomputes these values instead.
        if (mraidState == STATE_EXPANDED || mraidState == STATE_RESIZED) {
            calculateScreenSize();
            calculateMaxSize();
        }
        // A pending reset copies the default position into currentPosition. The copy keeps later
        // in-place edits by setResizedViewPosition from changing defaultPosition.
        if (resetPositionPending) {
            resetPositionPending = false;
            currentPosition = new Rect(defaultPosition);
            setCurrentPosition();
        } else {
            calculatePosition(false);
        }
        // A changed layout in the resized state recomputes the resized position on the main looper
        // after this pass.
        if (mraidState == STATE_RESIZED && changed) {
            mainHandler.post(new Runnable() {
                public void run() {
                    setResizedViewPosition();
                }
            });
        }
        layoutComplete = true;
        // Inline ads send state, ready and, if visible, viewable events on their first layout once
        // MRAID is enabled. When MRAID is enabled later, handleMRAIDBanner sends them instead.
        if (mraidState == STATE_LOADING) {
            if (mraidEnabled && !isInterstitial) {
                mraidState = STATE_DEFAULT;
                fireStateChangeEvent();
                fireReadyEvent();
                if (isViewable) {
                    fireViewableChangeEvent();
                }
            }
        }
        onLayoutWebView(webView, changed, l, t, r, b);
    }
    
    /**
     * Measures the current position of the controller's view and sends it, fixes the default
     * position for interstitials, and sends the state change that expandHelper left pending.
     */
    private void onLayoutWebView(WebView view, boolean changed, int l, int t, int r, int b) {
        boolean isCurrent = view == webView;
        LorveraLogController.debug("[LorveraBannerView] onLayoutWebView " + (view == webView ? "1 " : "2 ") + isCurrent + " (" + mraidState + ") " + changed + " " + l + " " + t + " " + r + " " + b);
        if (!isCurrent) {
            LorveraLogController.debug("[LorveraBannerView] onLayoutWebView ignored, not current");
            return;
        }
        // Forcing mode ends, and this pass returns early, only when the visible frame differs from
        // maxSize in both width and height. Otherwise measuring continues as normal.
        if (isForcingFullScreen) {
            Rect frame = new Rect();
            rootActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.height() != maxSize.height && frame.width() != maxSize.width) {
                LorveraLogController.debug("[LorveraBannerView] onLayoutWebView ignored, isForcingFullScreen");
                isForcingFullScreen = false;
                return;
            }
        }
        // Expanded and resized sizes are recomputed in onLayoutChange, so here only loading and
        // default are handled.
        if (mraidState == STATE_LOADING || mraidState == STATE_DEFAULT) {
            calculateScreenSize();
            calculateMaxSize();
        }
        if (!resetPositionPending) {
            calculatePosition(true);
            // For an interstitial, the default position follows the current one, so the two match
            // once it is shown.
            if (isInterstitial && !defaultPosition.equals(currentPosition)) {
                defaultPosition = new Rect(currentPosition);
                setDefaultPosition();
            }
        }
        // Fired after the position above has been sent, so the page learns it is expanded with the
        // overlay's position already known.
        if (stateChangePending) {
            stateChangePending = false;
            if (isInterstitial) {
                mraidState = STATE_DEFAULT;
                layoutComplete = true;
            }
            LorveraLogController.debug("[LorveraBannerView] calling fireStateChangeEvent 1");
            fireStateChangeEvent();
        }
    }
    
    /**
     * screenSize comes from displayMetrics and can exclude system bars. realScreenSize comes from
     * getRealSize and covers the whole display. Only a change to screenSize is sent to the page.
     */
    private void calculateScreenSize() {
        int orientation = getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        LorveraLogController.debug("[LorveraBannerView] calculateScreenSize orientation " + (portrait ? "portrait" : "landscape"));
        
        // determine real screen size
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        Display display = rootActivity.getWindowManager().getDefaultDisplay();
        
        Point mPoint = new Point();
        display.getRealSize(mPoint);
        LorveraLogController.debug("[LorveraBannerView] calculateScreenSize real screen size " + mPoint.x + "x" + mPoint.y);
        LorveraLogController.debug("[LorveraBannerView] calculateScreenSize screen size " + screenWidth + "x" + screenHeight);
        // realScreenSize is always refreshed here, because calculateMaxSize derives its height
        // from it.
        realScreenSize.width = mPoint.x;
        realScreenSize.height = mPoint.y;
        // Unchanged sizes send nothing, which avoids repeated setScreenSize calls on every layout.
        if (screenWidth != screenSize.width || screenHeight != screenSize.height) {
            screenSize.width = screenWidth;
            screenSize.height = screenHeight;
            if (mraidEnabled) {
                setScreenSize();
            }
        }
    }
    
    /**
     * Works out the largest area an expanded ad may use and records contentViewTop. For example, a
     * real height of 2400 with a 72 px status bar and a 144 px navigation bar gives 2184. With the
     * status bar to be hidden, it gives 2256, and the width then comes from screenSize instead of
     * the visible frame.
     */
    private void calculateMaxSize() {
        Rect frame = new Rect();
        Window window = rootActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize frame [" + frame.left + "," + frame.top + "][" + frame.right + "," + frame.bottom + "] (" + frame.width() + "x" + frame.height() + ")");
        
        // The visible frame's top is taken as the status bar height. The content view's top minus
        // that gives the title height.
        int statusHeight = frame.top;
        contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // title height, including action bar height
        int titleHeight = contentViewTop - statusHeight;
        int navigationBarHeight = LorveraUtil.getNavigationBarHeight(this.lorveraController.getRootActivity());
        
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize frame height " + frame.height());
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize statusHeight " + statusHeight);
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize titleHeight " + titleHeight);
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize navigationBarHeight " + navigationBarHeight);
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize contentViewTop " + contentViewTop);
        
        int width = frame.width();
        // This height is only logged. The max height comes from the real screen size below.
        int height = screenSize.height - contentViewTop;
        
        int realWidth = realScreenSize.width;
        // This is the value used when the status bar stays visible.
        int realHeight = realScreenSize.height - statusHeight - navigationBarHeight;
        int maxHeight;
        // with the status bar hidden, the status bar height is not subtracted
        if (expandAnimationProperties != null && expandAnimationProperties.isNeedToHideStatusBar == true) {
            maxHeight = realScreenSize.height - navigationBarHeight;
        } else {
            maxHeight = realHeight;
        }
        
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize max size width " + width + " height " + height);
        LorveraLogController.debug("[LorveraBannerView] calculateMaxSize real max size width " + realWidth + " height " + realHeight);
        // Only a changed size is stored and, once MRAID is enabled, sent.
        if (width != maxSize.width || maxHeight != maxSize.height) {
            if (expandAnimationProperties != null && expandAnimationProperties.isNeedToHideStatusBar == true) {
                maxSize.width = screenSize.width;
                maxSize.height = maxHeight;
            } else {
                maxSize.width = width;
                maxSize.height = maxHeight;
            }
            if (mraidEnabled) {
                setMaxSize();
                LorveraLogController.debug("[LorveraBannerView] calculateMaxSize update max size width " + maxSize.width + " height " + maxSize.height);
            }
        }
    }
    
    /**
     * Measures the controller's view for the current position, or this view for the default
     * position, in screen pixels relative to the content view's top. For example, a screen y of
     * 300 with contentViewTop 240 gives y 60.
     */
    private void calculatePosition(boolean current) {
        int[] location = new int[2];
        // The current position follows the controller's view, which wraps this banner, so the two
        // views can differ in place or size.
        View v = current ? lorveraController.lorveraView : this;
        String what = current ? "current" : "default";
        v.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        LorveraLogController.debug("[LorveraBannerView] calculatePosition " + what + " locationOnScreen [" + x + "," + y + "]");
        LorveraLogController.debug("[LorveraBannerView] calculatePosition " + what + " contentViewTop " + contentViewTop);
        // Depends on calculateMaxSize having set contentViewTop. Until it has, positions stay in
        // screen coordinates.
        y -= contentViewTop;
        int width = v.getWidth();
        int height = v.getHeight();
        LorveraLogController.debug("[LorveraBannerView] calculatePosition " + what + " position [" + x + "," + y + "] (" + width + "x" + height + ")");
        Rect rect = current ? currentPosition : defaultPosition;
        // A new Rect is made and sent only on a change, so repeated layouts with the same geometry
        // stay silent.
        if (x != rect.left || y != rect.top || width != rect.width() || height != rect.height()) {
            if (current) {
                currentPosition = new Rect(x, y, x + width, y + height);
            } else {
                defaultPosition = new Rect(x, y, x + width, y + height);
            }
            if (mraidEnabled) {
                if (current) {
                    setCurrentPosition();
                } else {
                    setDefaultPosition();
                }
            }
        }
    }
    
    /**
     * Hands the script to the banner web view client. Any failure, such as a client of another
     * type, is logged and that event is lost.
     */
    @SuppressLint("NewApi")
    private void injectJavaScript(String str) {
        try {
            ((LorveraBannerWebViewClient) webViewClient).injectJavaScript(str);
        } catch (Exception e) {
            LorveraLogController.error("[LorveraBannerView] injectJavaScript Error : " + str);
            e.printStackTrace();
        }
    }
    
    // Send Event To Creative [Start]
    private void fireReadyEvent() {
        LorveraLogController.debug("[LorveraBannerView] fireReadyEvent");
        injectJavaScript("mraid.fireReadyEvent();");
    }
    
    /**
     * Builds mraid.fireStateChangeEvent from the current state's name.
     */
    @SuppressLint("DefaultLocale")
    private void fireStateChangeEvent() {
        LorveraLogController.debug("[LorveraBannerView] fireStateChangeEvent");
        // The array's order must match the STATE_ constants, which are 0 to 4.
        String[] stateNames = {"loading", "default", "expanded", "resized", "hidden"};
        injectJavaScript("mraid.fireStateChangeEvent('" + stateNames[mraidState] + "');");
    }
    
    /**
     * Converts with integer division, which truncates. For example, 1080 px at 480 dpi gives 360,
     * and 1000 px at 440 dpi gives 160000 / 440 = 363.6, so 363.
     */
    private int pixelsToDp(int pixels) {
        return (pixels * DisplayMetrics.DENSITY_DEFAULT) / displayMetrics.densityDpi;
    }
    
    /**
     * Tells the page, one call per feature, whether calendar, inline video, SMS, store picture and
     * telephone are supported, using the flags in LorveraConstant.
     */
    private void setSupportedServices() {
        LorveraLogController.debug("[LorveraBannerView] setSupportedServices");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, " + LorveraConstant.MRAID_SUPPORTED_FEATURES_CALENDAR + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, " + LorveraConstant.MRAID_SUPPORTED_FEATURES_INLINEVIDEO + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, " + LorveraConstant.MRAID_SUPPORTED_FEATURES_SMS + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, " + LorveraConstant.MRAID_SUPPORTED_FEATURES_STOREPICTURE + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, " + LorveraConstant.MRAID_SUPPORTED_FEATURES_TEL + ");");
    }
    
    /**
     * Sends the stored isViewable value, so it reflects the last call to setViewable.
     */
    private void fireViewableChangeEvent() {
        LorveraLogController.debug("[LorveraBannerView] fireViewableChangeEvent");
        injectJavaScript("mraid.fireViewableChangeEvent(" + isViewable + ");");
    }
    
    /**
     * All four setters convert pixel values to dp before building the script, so the page always
     * receives dp.
     */
    private void setScreenSize() {
        int width = (screenSize.width);
        int height = (screenSize.height);
        LorveraLogController.debug("[LorveraBannerView] setScreenSize " + width + "x" + height);
        String url = "mraid.setScreenSize(" + pixelsToDp(width) + "," + pixelsToDp(height) + ");";
        injectJavaScript(url);
    }
    
    /**
     * Sends maxSize as computed by calculateMaxSize, including the hidden status bar case.
     */
    private void setMaxSize() {
        int width = (maxSize.width);
        int height = (maxSize.height);
        LorveraLogController.debug("[LorveraBannerView] setMaxSize " + width + "x" + height);
        String url = "mraid.setMaxSize(" + pixelsToDp(width) + "," + pixelsToDp(height) + ");";
        injectJavaScript(url);
    }
    
    /**
     * The same format as setDefaultPosition: x, y, width and height in dp, relative to the content
     * view's top.
     */
    private void setCurrentPosition() {
        int x = (currentPosition.left);
        int y = (currentPosition.top);
        int width = (currentPosition.width());
        int height = (currentPosition.height());
        LorveraLogController.debug("[LorveraBannerView] setCurrentPosition [" + x + "," + y + "] (" + width + "x" + height + ")");
        String dpstring = "mraid.setCurrentPosition(" + pixelsToDp(x) + "," + pixelsToDp(y) + "," + pixelsToDp(width) + "," + pixelsToDp(height) + ");";
        injectJavaScript(dpstring);
    }
    
    private void setDefaultPosition() {
        int x = (defaultPosition.left);
        int y = (defaultPosition.top);
        int width = (defaultPosition.width());
        int height = (defaultPosition.height());
        LorveraLogController.debug("[LorveraBannerView] setDefaultPosition [" + x + "," + y + "] (" + width + "x" + height + ")");
        String dpstring = "mraid.setDefaultPosition(" + pixelsToDp(x) + "," + pixelsToDp(y) + "," + pixelsToDp(width) + "," + pixelsToDp(height) + ");";
        injectJavaScript(dpstring);
    }
    
    /**
     * Places the resized ad at the default position plus the resize offsets and sends it only if
     * it moved or changed size. currentPosition is edited in place.
     */
    private void setResizedViewPosition() {
        LorveraLogController.debug("[LorveraBannerView] setResizedViewPosition");
        int width = resizeProperties.width;
        int height = resizeProperties.height;
        int offsetX = resizeProperties.offsetX;
        int offsetY = resizeProperties.offsetY;
        // The resize properties are treated as dp here. For example, a 10 dp offset at density 3
        // becomes 30 px.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics);
        offsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetX, displayMetrics);
        offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY, displayMetrics);
        // Offsets are measured from the default position, not from the current one, so repeated
        // resizes do not drift.
        int x = defaultPosition.left + offsetX;
        int y = defaultPosition.top + offsetY;
        if (x != currentPosition.left || y != currentPosition.top || width != currentPosition.width() || height != currentPosition.height()) {
            currentPosition.left = x;
            currentPosition.top = y;
            currentPosition.right = x + width;
            currentPosition.bottom = y + height;
            setCurrentPosition();
        }
    }
    
    /**
     * Pauses a web view that is no longer visible. From Honeycomb on, onPause keeps the page. On
     * older versions the page is replaced by about:blank and is lost.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pauseWebView(WebView wv) {
        if (wv != null) {
            LorveraLogController.debug("[LorveraBannerView] pauseWebView " + wv.toString());
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wv.onPause();
            } else {
                wv.loadUrl("about:blank");
            }
        }
    }
    
    /**
     * Sets the starting MRAID state and creates every object that the layout and MRAID methods
     * write into in place, so none of them is null later.
     */
    private void setUpMraid() {
        LorveraLogController.debug("[LorveraBannerView] setUpMRAID()");
        mraidState = STATE_LOADING;
        isViewable = false;
        useCustomClose = false;
        
        orientationProperties = new MRAIDOrientationProperties();
        resizeProperties = new MRAIDResizeProperties();
        expandAnimationProperties = new MRAIDExpandAnimationProperties();
        displayMetrics = new DisplayMetrics();
        rootActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        currentPosition = new Rect();
        defaultPosition = new Rect();
        maxSize = new Dimensions();
        screenSize = new Dimensions();
        realScreenSize = new Dimensions();
        // The orientation is captured once, at construction. Orientation changes made by expand
        // are later undone back to this value.
        originalOrientation = rootActivity.getRequestedOrientation();
        // Bound to the main looper explicitly, so posts from JavaScript or Timer threads still run
        // on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /******* MRAID Other Events ************/
    public void handleMRAIDBanner() {
        LorveraLogController.debug("[LorveraBannerView] handleMRAIDBanner");
        // The page's finish signal resets the state to loading before enabling MRAID, so the ready
        // sequence can run again.
        mraidState = STATE_LOADING;
        
        if (mraidState == STATE_LOADING) {
            mraidEnabled = true;
            injectJavaScript("mraid.setPlacementType('" + (isInterstitial ? "interstitial" : "inline") + "');");
            setSupportedServices();
            // If layout already happened, the stored sizes and positions go out now. Otherwise
            // onLayoutChange sends them on the first layout.
            if (layoutComplete) {
                setScreenSize();
                setMaxSize();
                setCurrentPosition();
                setDefaultPosition();
                // Interstitials stay in loading here and reach default through expandHelper or
                // onLayoutWebView.
                if (isInterstitial) {
                    return;
                }
                mraidState = STATE_DEFAULT;
                fireStateChangeEvent();
                fireReadyEvent();
                if (isViewable) {
                    fireViewableChangeEvent();
                }
            }
        }
    }
    
    /**
     * Parses the command URL into a map and dispatches it by group: commands with no argument,
     * commands with one value, and property setters. The value key is "url", except "eventJSON"
     * for calendar events and "useCustomClose". Unknown commands do nothing, and any exception,
     * including the two unsupported commands, is logged and dropped.
     */
    public void handleMRAIDBannerEvent(String url) {
        LorveraLogController.debug("[LorveraBannerView] handleMRAIDBannerEvent event : " + url);
        try {
            Map<String, String> data = new LorveraMRAIDHelper().parseCommandUrl(url);
            String command = data.get("command");
            List<String> singleCommands = Arrays.asList("close", "resize");
            List<String> singleValueCommands = Arrays.asList("createCalendarEvent", "expand", "open", "playVideo", "storePicture", "useCustomClose");
            List<String> propertiesCommands = Arrays.asList("setOrientationProperties", "setResizeProperties", "setExpandAnimationProperties");
            if (singleCommands.contains(command) == true) {
                if (command.equals("close")) {
                    handleMraidClose();
                } else if (command.equals("resize")) {
                    handleMraidResize();
                }
            } else if (singleValueCommands.contains(command)) {
                // Only the three commands that use their value read it. A missing key gives null.
                String key = "url";
                if (command.equals("createCalendarEvent")) {
                    key = "eventJSON";
                } else if (command.equals("useCustomClose")) {
                    key = "useCustomClose";
                }
                String value = data.get(key);
                if (command.equals("createCalendarEvent")) {
                    handleCreateCalendarEvent(value);
                } else if (command.equals("expand")) {
                    handleExpand(value);
                } else if (command.equals("open")) {
                    handleOpen(value);
                } else if (command.equals("playVideo")) {
                    // Unsupported commands throw so that the shared catch logs them.
                    throw new Exception("playVideo is not support in this version");
                } else if (command.equals("storePicture")) {
                    throw new Exception("storePicture is not support in this version");
                } else if (command.equals("useCustomClose")) {
                    applyUseCustomClose(value);
                }
            } else if (propertiesCommands.contains(command)) {
                if (command.equals("setOrientationProperties")) {
                    setOrientationProperties(data);
                } else if (command.equals("setResizeProperties")) {
                    setResizeProperties(data);
                } else if (command.equals("setExpandAnimationProperties")) {
                    setExpandAnimationProperties(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LorveraLogController.debug("[LorveraBannerView] handleLorveraBannerEvent Exception event : " + url);
        }
    }
    
    /**
     * Matches the whole URL exactly. The finish URL starts MRAID, and the two video URLs record
     * the mute state and forward it to the manager listener.
     */
    public void handleLorveraBannerEvent(String url) {
        LorveraLogController.debug("[LorveraBannerView] handleLorveraBannerEvent event : " + url);
        if (url.equals("lorvera://onMraidFinish")) {
            handleMRAIDBanner();
        } else if (url.equals("lorvera://hmCeltraVideoUnmuted")) {
            isVideoUnmuted = true;
            lorveraController.getLorveraManagerListener().lorveraBannerIsReadyChangeSoundSettings(true);
        } else if (url.equals("lorvera://hmCeltraVideoMuted")) {
            isVideoUnmuted = false;
            lorveraController.getLorveraManagerListener().lorveraBannerIsReadyChangeSoundSettings(false);
        }
    }
    
    // remove resize custom close button, and give the banner its default size back
    private void removeResizeView() {
        // bannerWidth and bannerHeight were not changed by the resize, so they are still the
        // default size to restore.
        LorveraLogController.debug("[LorveraBannerView] removeResizeView");
        bannerLayout.removeView(resizeCloseButton);
        resizeBannerWithMRAID(bannerWidth, bannerHeight);
        resizeCloseButton = null;
    }
    
    /**
     * Builds the full-window overlay around the web view. Orientation and animation are applied,
     * and the close button is added and placed, before the overlay is attached to the decor root.
     * The state change is then left pending for the next layout, and the web view is resized to
     * the max size.
     */
    private void expandHelper(WebView wv) {
        LorveraLogController.debug("[LorveraBannerView] expandHelper");
        // Inline ads become expanded first, because setCloseRegionPosition and resizeWebView read
        // the state to pick sizes.
        if (!isInterstitial) {
            mraidState = STATE_EXPANDED;
        }
        // Attaching to the decor's root view puts the overlay above the whole activity, system bar
        // areas included.
        ViewGroup parent = (ViewGroup) rootActivity.getWindow().getDecorView().getRootView();
        expandedView = new RelativeLayout(rootActivity);
        
        expandedView.addView(wv);
        // apply orientation properties
        applyOrientationProperties();
        // apply expand properties
        applyExpandProperties();
        // add default close button
        addResizeCloseButton(expandedView);
        // set custom close position inside view
        setCloseRegionPosition(expandedView);
        // add view
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parent.addView(expandedView, lp);
        // Other components hear about the overlay through a local broadcast, and the dismiss
        // broadcast in closeFromExpanded is its counterpart.
        sendShowOverlayBroadcast();
        
        // The next onLayoutWebView fires the state change once the overlay has been measured.
        stateChangePending = true;
        
        // force web view resize
        resizeWebView(webView);
        
        // Interstitials skip the pending path and report default at once.
        if (isInterstitial) {
            layoutComplete = true;
            mraidState = STATE_DEFAULT;
            fireStateChangeEvent();
        }
        
        if (lorveraControllerListener != null) {
            lorveraControllerListener.willShowingTheFullScreenLayout(lorveraController, true);
        }
    }
    
    /**
     * Changes only the height, to the resize height converted from dp. The width stays at
     * bannerWidth. For example, 250 dp at density 3 gives 750 px. bannerHeight keeps the default
     * height for closeFromResized.
     */
    private void applyResizeLayout() {
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The resize width is converted but not used. Only the height is applied.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resizeProperties.width,
                        displayMetrics);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resizeProperties.height,
                        displayMetrics);
                
                webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                
                // Both the web view and the banner params are edited in place, and the UI-thread
                // block below applies them.
                webLayoutParams.width = bannerWidth;
                webLayoutParams.height = height;
                bannerLayoutParams.width = bannerWidth;
                bannerLayoutParams.height = height;
                
                resizeBannerWithMRAID(bannerWidth, height);
                if (webView != null) {
                    webView.setLayoutParams(webLayoutParams);
                    LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    webView.setVisibility(VISIBLE);
                }
            }
        });
    }
    
    /**
     * On the UI thread, an expanded web view is sized to maxSize and a default one to the
     * controller view's size. A null argument makes the current webView fill its parent.
     */
    private void resizeWebView(final WebView wv) {
        LorveraLogController.debug("[LorveraBannerView] resizeWebview");
        try {
            // The try covers only the posting of the runnable. The sizing itself runs later on the
            // UI thread.
            rootActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wv != null) {
                        RelativeLayout.LayoutParams lp = null;
                        // The state is read when the runnable runs, so callers set mraidState
                        // before calling this.
                        if (mraidState == STATE_EXPANDED) {
                            lp = new RelativeLayout.LayoutParams(maxSize.width, maxSize.height);
                        } else if (mraidState == STATE_DEFAULT) {
                            lp = new RelativeLayout.LayoutParams(lorveraController.lorveraView.getLayoutParams().width,
                                    lorveraController.lorveraView.getLayoutParams().height);
                        }
                        
                        LorveraLogController.debug("[LorveraBannerView] resizeWebview width :" + lp.width + " height : "
                                + lp.height);
                        wv.setLayoutParams(lp);
                    } else {
                        // With no web view passed in, the current web view is set to fill its
                        // parent.
                        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            });
        } catch (Exception e) {
            LorveraLogController.error("[LorveraBannerView] resizeWebview Exception : " + e.toString());
        }
        
    }
    
    // Track the current full screen state
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void forceFullScreen() {
        // Records the window's full-screen flags and the action bar or title bar state, hides
        // them, sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN. restoreWindowFlags
        // undoes this from the recorded values.
        LorveraLogController.debug("[LorveraBannerView] forceFullScreen");
        Activity activity = rootActivity;
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        int fullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int forceNotFullScreenFlag = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // Captured before the flags are changed, so the restore knows whether full screen was
        // already on.
        wasFullScreen = (attrs.flags & fullScreenFlag) != 0;
        forceNotFullScreen = (attrs.flags & forceNotFullScreenFlag) != 0;
        // -9 is not a valid view visibility, and it marks that no title bar visibility has been
        // recorded yet.
        originalTitleBarVisibility = -9; // invalid value
        boolean hasActionBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                hasActionBar = true;
                wasActionBarShowing = actionBar.isShowing();
                actionBar.hide();
            }
        }
        if (hasActionBar == false) {
            titleBarView = null;
            try {
                // The title bar is taken to be the parent of the android.R.id.title view. When
                // there is no such view, the NullPointerException is swallowed and titleBarView
                // stays null.
                titleBarView = (View) activity.findViewById(android.R.id.title).getParent();
            } catch (NullPointerException npe) {
            }
            
            if (titleBarView != null) {
                originalTitleBarVisibility = titleBarView.getVisibility();
                titleBarView.setVisibility(View.GONE);
            }
        }
        
        LorveraLogController.debug("[LorveraBannerView] forceFullScreen : isFullScreen = " + wasFullScreen);
        LorveraLogController.debug("[LorveraBannerView] forceFullScreen : isForceNotFullScreen = " + forceNotFullScreen);
        LorveraLogController.debug("[LorveraBannerView] forceFullScreen : isActionBarShowing = " + wasActionBarShowing);
        LorveraLogController.debug("[LorveraBannerView] forceFullScreen : origTitleBarVisibility = "
                + LorveraMRAIDHelper.getVisibilityString(originalTitleBarVisibility));
        
        // Set unconditionally, even when the window was already full screen.
        rootActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // Forcing mode is entered only when this call actually changed the window, so the layout
        // code waits for it to settle.
        isForcingFullScreen = !wasFullScreen;
    }
    
    /**
     * Replaces any earlier MRAID close button with a new transparent one that closes the ad. The
     * close image is shown unless the page uses its own close. Adding the button last puts it
     * above the ad.
     */
    private void addResizeCloseButton(View adContainer) {
        if (resizeCloseButton != null) {
            resizeCloseButton.setVisibility(View.INVISIBLE);
            ((ViewGroup) adContainer).removeView(resizeCloseButton);
            resizeCloseButton.setOnClickListener(null);
            resizeCloseButton = null;
            
        }
        
        // Built without an image. updateDefaultCloseButton supplies one when a default close is
        // wanted.
        resizeCloseButton = new LorveraImageButton(rootActivity, 16, 16, LorveraImageButton.LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);
        resizeCloseButton.setBackgroundColor(Color.TRANSPARENT);
        resizeCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMraidClose();
            }
        });
        
        // bringViewToFront inside updateDefaultCloseButton does nothing here because the button
        // has no parent yet. The addView below is what stacks it on top.
        if (useCustomClose == false) {
            updateDefaultCloseButton();
        } else {
            removeDefaultCloseButton();
        }
        
        ((ViewGroup) adContainer).addView(resizeCloseButton);
    }
    
    /**
     * Acts only when the value changes. Boolean.parseBoolean treats "true" in any case as true and
     * anything else, null included, as false.
     */
    private void applyUseCustomClose(String useCustomCloseValue) {
        LorveraLogController.debug("[LorveraBannerView] useCustomClose " + useCustomCloseValue);
        // Missing or malformed values therefore turn custom close off.
        boolean customClose = Boolean.parseBoolean(useCustomCloseValue);
        if (useCustomClose != customClose) {
            useCustomClose = customClose;
            if (useCustomClose) {
                removeDefaultCloseButton();
            } else {
                updateDefaultCloseButton();
            }
        }
    }
    
    /**
     * Both states show the same image. Resized places it at the top right, and other states center
     * it in the button. The button is then shown and raised above its siblings.
     */
    private void updateDefaultCloseButton() {
        Drawable bitmap;
        if (resizeCloseButton != null) {
            // The expanded overlay's button fills a 30 dp region, so the image is centered in that
            // region.
            if (mraidState == STATE_RESIZED) {
                bitmap = LorveraMRAIDHelper.getDrawableFromBase64(getResources(), CLOSE_BUTTON_IMAGE);
                resizeCloseButton.updateImage(bitmap);
                resizeCloseButton.updateImagePosition(LorveraImageButton.LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);
            } else {
                bitmap = LorveraMRAIDHelper.getDrawableFromBase64(getResources(), CLOSE_BUTTON_IMAGE);
                resizeCloseButton.updateImage(bitmap);
                resizeCloseButton.updateImagePosition(LorveraImageButton.LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_CENTER);
            }
            
            resizeCloseButton.setVisibility(View.VISIBLE);
            bringViewToFront(resizeCloseButton);
        }
    }
    
    /**
     * Removing and re-adding a child puts it last, so it is drawn above its siblings. A view with
     * no parent is left alone.
     */
    private void bringViewToFront(View buttonView) {
        ViewGroup vg = (ViewGroup) buttonView.getParent();
        if (null != vg) {
            vg.removeView(buttonView);
            vg.addView(buttonView);
        }
    }
    
    /**
     * Hides the button without removing it, so it can be shown again if the page turns custom
     * close off.
     */
    private void removeDefaultCloseButton() {
        if (resizeCloseButton != null) {
            LorveraLogController.debug("[LorveraBannerView] removeDefaultCloseButton");
            resizeCloseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sizes the close region at 30 dp in the resized and expanded states and at 0 otherwise. In
     * the overlay it sits at the top right. In a container whose parent is this view,
     * resizeProperties.customClosePosition picks the side.
     */
    private void setCloseRegionPosition(View adContainer) {
        // A state other than resized or expanded keeps the size at 0, so the region takes no
        // space.
        int size = 0;
        if (mraidState == STATE_RESIZED) {
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closeButtonSize, displayMetrics);
        } else if (mraidState == STATE_EXPANDED) {
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, closeButtonSize, displayMetrics);
        }
        
        // For example, position 5 adds CENTER_HORIZONTAL and ALIGN_PARENT_BOTTOM. A code outside 0
        // to 6 adds no rules, which leaves the button at the container's top left.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        if (adContainer == expandedView) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (adContainer.getParent() == this) {
            // horizontal placement of the custom close region
            switch (resizeProperties.customClosePosition) {
                case 0:
                case 4:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case 1:
                case 3:
                case 5:
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                case 2:
                case 6:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
            }
            // vertical placement of the custom close region
            switch (resizeProperties.customClosePosition) {
                case 0:
                case 1:
                case 2:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case 3:
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                case 4:
                case 5:
                case 6:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        }
        resizeCloseButton.setLayoutParams(lp);
    }
    
    /**
     * Turns an ActivityInfo orientation into a name for logging. Any value other than unspecified,
     * portrait or landscape becomes "UNKNOWN".
     */
    private static String orientationName(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "UNSPECIFIED";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            default:
                return "UNKNOWN";
        }
    }
    
    /**
     * A forced portrait or landscape always wins. Otherwise, allowing changes unlocks rotation,
     * and disallowing them locks the orientation the screen has now.
     */
    private void applyOrientationProperties() {
        LorveraLogController.debug("[LorveraBannerView] applyOrientationProperties " + orientationProperties.allowOrientationChange + " " + orientationProperties.forceOrientationString());
        Activity activity = rootActivity;
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean portrait = currentOrientation == Configuration.ORIENTATION_PORTRAIT;
        LorveraLogController.debug("[LorveraBannerView] currentOrientation " + (portrait ? "portrait" : "landscape"));
        
        // Every branch below overwrites this starting value.
        int requestedOrientation = originalOrientation;
        // forceOrientation holds the code set by setOrientationProperties through
        // forceOrientationFromString.
        if (orientationProperties.forceOrientation == MRAIDOrientationProperties.FORCE_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientationProperties.forceOrientation == MRAIDOrientationProperties.FORCE_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            // For example, a landscape screen with allowOrientationChange false is locked to
            // SCREEN_ORIENTATION_LANDSCAPE.
            if (orientationProperties.allowOrientationChange) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else {
                requestedOrientation = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        
        // Requesting an orientation can recreate or rotate the activity, which in turn triggers
        // onConfigurationChanged here.
        activity.setRequestedOrientation(requestedOrientation);
    }
    
    /**
     * Only a changed request is reset, which avoids an orientation request that would change
     * nothing.
     */
    private void restoreOriginalOrientation() {
        LorveraLogController.debug("[LorveraBannerView] restoreOriginalOrientation");
        Activity activity = rootActivity;
        if (activity.getRequestedOrientation() != originalOrientation) {
            activity.setRequestedOrientation(originalOrientation);
        }
    }
    
    /**
     * Bottom-to-top slides the overlay up from screenHeight pixels below; right-to-left slides it
     * in from displayWidth pixels to the right. Both start after 200 ms and run for 500 ms while
     * fading in from transparent; other values add no animation. Hiding the status bar forces full
     * screen. Otherwise the overlay is padded down by the visible frame top, e.g. 72 px, so it
     * starts below the status bar.
     */
    private void applyExpandProperties() {
        LorveraLogController.debug("[LorveraBannerView] applyExpandProperties " + expandAnimationProperties.isNeedToHideStatusBar + " "
                + expandAnimationProperties.fadeInDirection);
        Activity activity = rootActivity;
        // With false, each child animation keeps its own interpolator. The slide and the fade
        // share the 200 ms start offset and the 500 ms duration.
        AnimationSet animation = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setStartOffset(200);
        alphaAnimation.setDuration(500);
        switch (expandAnimationProperties.fadeInDirection) {
            case MRAIDExpandAnimationProperties.MRAIDFadeInDirectionBottomToTop:
                // The overlay starts screenHeight pixels below its final place and slides up to 0.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, (float) screenHeight, 0);
                translateAnimation.setStartOffset(200);
                translateAnimation.setDuration(500);
                animation.addAnimation(translateAnimation);
                animation.addAnimation(alphaAnimation);
                expandedView.setAnimation(animation);
                animation.start();
                break;
            case MRAIDExpandAnimationProperties.MRAIDFadeInDirectionRightToLeft:
                // The overlay starts displayWidth pixels to the right and slides left to 0.
                TranslateAnimation rightToLeftAnimation = new TranslateAnimation((float) displayWidth, 0, 0, 0);
                rightToLeftAnimation.setStartOffset(200);
                rightToLeftAnimation.setDuration(500);
                animation.addAnimation(rightToLeftAnimation);
                animation.addAnimation(alphaAnimation);
                expandedView.setAnimation(animation);
                animation.start();
                break;
        }
        
        // Hiding the status bar goes through forceFullScreen, whose flags restoreWindowFlags later
        // undoes.
        if (expandAnimationProperties.isNeedToHideStatusBar) {
            forceFullScreen();
        } else {
            int contentTop = 0;
            try {
                Rect frame = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                contentTop = frame.top;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If reading the frame fails, the top padding stays 0 and the overlay starts at the
            // top of the window.
            expandedView.setPadding(0, contentTop, 0, 0);
        }
    }
    
    /**
     * Runs on the main looper and chooses by state. Loading, inline default and hidden are
     * ignored. Expanded, and interstitial default, close from expanded. Resized closes from
     * resized.
     */
    private void handleMraidClose() {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event close() ");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An inline ad in the default state has nothing to close, so open commands leave
                // it as it is.
                if (mraidState == STATE_LOADING || (mraidState == STATE_DEFAULT && !isInterstitial) || mraidState == STATE_HIDDEN) {
                    return;
                } else if (mraidState == STATE_EXPANDED || mraidState == STATE_DEFAULT) {
                    closeFromExpanded();
                } else if (mraidState == STATE_RESIZED) {
                    closeFromResized();
                }
            }
        });
    }
    
    /**
     * Sets the resized state first, so the close button gets the resize image and a 30 dp region.
     * It adds the button to the banner layout, changes the height on the UI thread, and then posts
     * the state event and the host notification.
     */
    private void handleMraidResize() {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event resize() ");
        // Set before the button is built, because addResizeCloseButton and setCloseRegionPosition
        // read the state.
        mraidState = STATE_RESIZED;
        addResizeCloseButton(bannerLayout);
        setCloseRegionPosition(bannerLayout);
        // The layout change is posted to the UI thread. The state event is posted separately to
        // the main looper afterwards.
        applyResizeLayout();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fireStateChangeEvent();
                notifyResizeBanner();
            }
        });
    }
    
    /**
     * Only a one-part expand, with an empty URL, is handled. A non-empty URL does nothing.
     * Interstitials may expand only while loading, and inline ads only from default or resized.
     */
    private void handleExpand(String command) {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event expand() ");
        // These two guards reject expand in every other state, so an already expanded ad cannot
        // expand again.
        if (isInterstitial && mraidState != STATE_LOADING) {
            return;
        }
        
        if (!isInterstitial && mraidState != STATE_DEFAULT && mraidState != STATE_RESIZED) {
            return;
        }
        
        // The max size is computed before the screen size, so it uses the stored screenSize width
        // when the status bar is to be hidden.
        if (TextUtils.isEmpty(command)) { // 1-part expand
            calculateMaxSize();
            calculateScreenSize();
            // A resized inline ad first drops its close button and takes back its default size.
            // Then the web view is detached, since a view that has a parent cannot be added to the
            // overlay.
            if (!isInterstitial && mraidState != STATE_DEFAULT) {
                if (mraidState == STATE_RESIZED) {
                    removeResizeView();
                }
            }
            // A view can have only one parent, so the web view is detached before the overlay
            // takes it.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            } else {
                removeView(webView);
            }
            // The web view is added to the overlay. closeFromExpanded puts it back in the banner
            // layout 300 ms after closing.
            expandHelper(webView);
        }
    }
    
    /**
     * Reports the first open as a click, opens the URL through the web view client, and then asks
     * for an MRAID close, which an inline ad in the default state ignores.
     */
    private void handleOpen(String command) {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event open() ");
        if (lorveraController != null) {
            // Later opens are not reported as clicks again.
            if (!hasClickedOnce) {
                hasClickedOnce = true;
                lorveraController.webViewDidClick();
            }
        }
        
        ((LorveraBannerWebViewClient) webViewClient).openUrl(command);
        // An open from an expanded or resized ad collapses it after the URL is handed off.
        handleMraidClose();
    }
    
    /**
     * The raw eventJSON string is passed to LorveraMRAIDHelper, which builds the calendar event.
     */
    private void handleCreateCalendarEvent(String command) {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event createCalendarEvent() ");
        LorveraMRAIDHelper.createCalendarEvent(rootActivity, command);
    }
    
    /**
     * Sets the new state, asks the next layout to restore the default position, posts the
     * orientation and window restores and the state event, and resizes the web view for the
     * default state. After 300 ms it takes the overlay down and puts the web view back in the
     * banner layout, then sends the dismiss broadcast and tells the listener.
     */
    private void closeFromExpanded() {
        LorveraLogController.debug("[LorveraBannerView] closeFromExpanded() ");
        
        // An interstitial in the default state becomes hidden. An expanded or resized inline ad
        // goes back to default.
        if (mraidState == STATE_DEFAULT && isInterstitial) {
            mraidState = STATE_HIDDEN;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireStateChangeEvent();
                }
            });
        } else {
            if (mraidState == STATE_EXPANDED || mraidState == STATE_RESIZED) {
                mraidState = STATE_DEFAULT;
            }
        }
        
        // The next onLayoutChange copies defaultPosition into currentPosition instead of
        // measuring.
        resetPositionPending = true;
        // The orientation and window flags are restored on the main looper, in that order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                restoreOriginalOrientation();
                restoreWindowFlags();
            }
        });
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fireStateChangeEvent();
            }
        });
        
        // The state is already default, so the web view is sized to the controller view's params.
        resizeWebView(webView);
        // The overlay is removed 300 ms later, not at once. The web view is re-added at the end of
        // the banner layout.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expandedView != null) {
                    expandedView.removeAllViews();
                    ViewGroup parent = (ViewGroup) expandedView.getParent();
                    parent.removeView(expandedView);
                }
                
                expandedView = null;
                resizeCloseButton = null;
                if (webView != null)
                    bannerLayout.addView(webView);
                LorveraLogController.debug("[LorveraBannerView] closeFromExpanded() layout resized");
            }
        }, 300);
        
        // Sent right away, before the delayed removal of the overlay.
        sendDismissOverlayBroadcast();
        
        if (lorveraControllerListener != null) {
            lorveraControllerListener.willShowingTheFullScreenLayout(lorveraController, false);
        }
    }
    
    /**
     * Puts the stored banner size back on the web view and the banner, hides the resize close
     * button, tells the page to close, and then posts the state event and the host notification.
     */
    private void closeFromResized() {
        LorveraLogController.debug("[LorveraBannerView] closeFromResized() ");
        mraidState = STATE_DEFAULT;
        // The restored position is sent on the next layout, in place of a new measurement.
        resetPositionPending = true;
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webLayoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                bannerLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                
                webLayoutParams.width = bannerWidth;
                webLayoutParams.height = bannerHeight;
                bannerLayoutParams.width = bannerWidth;
                bannerLayoutParams.height = bannerHeight;
                
                resizeBannerWithMRAID(bannerWidth, bannerHeight);
                if (webView != null) {
                    webView.setLayoutParams(webLayoutParams);
                    LorveraBannerView.this.setLayoutParams(bannerLayoutParams);
                    webView.setVisibility(VISIBLE);
                }
                
                if (resizeCloseButton != null) {
                    resizeCloseButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        // The page's own close handling runs through the injected mraid.close call, after the
        // native size has already been scheduled to change back.
        injectJavaScript("mraid.close()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fireStateChangeEvent();
                notifyResizeBanner();
            }
        });
    }
    
    /**
     * Undoes forceFullScreen from the values it recorded. FLAG_FULLSCREEN is cleared only if
     * forceFullScreen set it, and FLAG_FORCE_NOT_FULLSCREEN is added back only if it was set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void restoreWindowFlags() {
        Activity activity = rootActivity;
        if (!wasFullScreen) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            wasFullScreen = true;
        }
        if (forceNotFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // When the action bar had been showing, it is shown again and the method returns here,
            // so the title bar step is skipped.
            if (wasActionBarShowing) {
                ActionBar actionBar = activity.getActionBar();
                actionBar.show();
                return;
            }
        }
        
        // Applies only when forceFullScreen found and hid a title bar.
        if (titleBarView != null) {
            titleBarView.setVisibility(originalTitleBarVisibility);
        }
    }
    
    /**
     * Stores the page's orientation rules. They take effect at once only for interstitials or an
     * expanded ad. Otherwise the next expand applies them through applyOrientationProperties.
     */
    private void setOrientationProperties(Map<String, String> data) {
        boolean allowOrientationChange = Boolean.parseBoolean(data.get("allowOrientationChange"));
        String forceOrientation = data.get("forceOrientation");
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event setOrientationProperties() " + allowOrientationChange
                + " " + forceOrientation);
        if (orientationProperties.allowOrientationChange != allowOrientationChange || orientationProperties.forceOrientation != MRAIDOrientationProperties
                .forceOrientationFromString(forceOrientation)) {
            orientationProperties.allowOrientationChange = allowOrientationChange;
            orientationProperties.forceOrientation = MRAIDOrientationProperties.forceOrientationFromString(forceOrientation);
            // A change made while in the default state waits until the next expand.
            if (isInterstitial || mraidState == STATE_EXPANDED) {
                applyOrientationProperties();
            }
        }
    }
    
    /**
     * Parses the resize values and stores them after LorveraMRAIDHelper's adjustment. A missing or
     * non-numeric width, height or offset throws before any field is written, so the earlier
     * properties stay in place.
     */
    private void setResizeProperties(Map<String, String> data) {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event setResizeProperties() : " + data);
        // Integer.parseInt rejects null and decimals. handleMRAIDBannerEvent catches the exception
        // and logs it.
        int width = Integer.parseInt(data.get("width"));
        int height = Integer.parseInt(data.get("height"));
        int offsetX = Integer.parseInt(data.get("offsetX"));
        int offsetY = Integer.parseInt(data.get("offsetY"));
        String customClosePosition = data.get("customClosePosition");
        boolean allowOffscreen = Boolean.parseBoolean(data.get("allowOffscreen"));
        
        LorveraLogController.debug("[LorveraBannerView] setResizeProperties()" + width + " " + height + " " + offsetX + " " + offsetY + " " + customClosePosition + " " + allowOffscreen);
        // These stored values are later read as dp by applyResizeLayout and
        // setResizedViewPosition.
        resizeProperties.width = LorveraMRAIDHelper.getResizedValue(width, data, displayMetrics);
        resizeProperties.height = LorveraMRAIDHelper.getResizedValue(height, data, displayMetrics);
        resizeProperties.offsetX = LorveraMRAIDHelper.getResizedValue(offsetX, data, displayMetrics);
        resizeProperties.offsetY = LorveraMRAIDHelper.getResizedValue(offsetY, data, displayMetrics);
        resizeProperties.customClosePosition = MRAIDResizeProperties.customClosePositionFromString(customClosePosition);
        resizeProperties.allowOffscreen = allowOffscreen;
    }
    
    /**
     * Stores the expand animation and status bar settings for the next expand. The status bar
     * setting also changes the max size that calculateMaxSize reports.
     */
    private void setExpandAnimationProperties(Map<String, String> data) {
        LorveraLogController.debug("[LorveraBannerView] MRAID Banner event setExpandProperties() : " + data);
        
        String fadeInDirection = data.get("fadeInDirection");
        boolean hideStatusBar = Boolean.parseBoolean(data.get("isNeedToHideStatusBar"));
        LorveraLogController.debug("[LorveraBannerView] setExpandProperties()" + fadeInDirection + " " + hideStatusBar);
        expandAnimationProperties.fadeInDirection = MRAIDExpandAnimationProperties.getMRAIDFadeInDirectionFromString(fadeInDirection);
        expandAnimationProperties.isNeedToHideStatusBar = hideStatusBar;
    }
    
    /**
     * A local broadcast stays inside the app's process. Receivers register for this action string
     * elsewhere.
     */
    private void sendShowOverlayBroadcast() {
        Intent intent = new Intent("mLorveraVideoShowOverlay");
        LocalBroadcastManager.getInstance(rootActivity).sendBroadcast(intent);
    }
    
    /**
     * The counterpart of the show broadcast, sent by closeFromExpanded when the overlay is
     * dismissed.
     */
    private void sendDismissOverlayBroadcast() {
        Intent intent = new Intent("mLorveraVideoDismissOverlay");
        LocalBroadcastManager.getInstance(rootActivity).sendBroadcast(intent);
    }
}
