/*
 * Shows a prepared ad web view as a full-screen popup and runs an MRAID container around it.
 * onCreate reads the ad from the intent, locks the orientation, centres the web view taken from
 * LorveraPopupWebViewMaker in a translucent layout, adds a close button and a countdown over it,
 * and animates it in. The public handlers take command and event URLs, update the MRAID state and
 * geometry fields, and report them to the page by injecting mraid.* JavaScript through the web
 * view client. setUpMRAID runs last in onCreate, so mainHandler and the MRAID fields exist only
 * after it. Closing plays an exit animation and then calls finishPopup, which broadcasts the
 * overlay dismissal before finishing; onDestroy then tears down the borrowed web view.
 */
package com.lorvera.sdk.core.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.core.view.LorveraPopupWebChromeClient;
import com.lorvera.sdk.core.view.LorveraPopupWebView;
import com.lorvera.sdk.core.view.LorveraPopupWebViewClient;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.utilities.Extention.LorveraImageButton;
import com.lorvera.sdk.utilities.Extention.LorveraImageButton.LorveraImageButtonPosition;
import com.lorvera.sdk.utilities.Helper.LorveraMRAIDHelper;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraConstant.LorveraBannerCampaignType;
import com.lorvera.sdk.utilities.LorveraInformationGetter;
import com.lorvera.sdk.utilities.LorveraLogController;
import com.lorvera.sdk.utilities.LorveraUtil;
import com.lorvera.sdk.utilities.MRAIDExpandAnimationProperties;
import com.lorvera.sdk.utilities.MRAIDOrientationProperties;
import com.lorvera.sdk.utilities.MRAIDResizeProperties;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class serves two roles. The popup half builds and animates the views and times the close
 * button. The MRAID half keeps a state number and the screen, max-size and position rectangles,
 * and pushes them to the page once bannerReady is set.
 */
public class LorveraPopupActivity extends LorveraActivity {

    /**
     * Root content view for the whole popup. The entrance and exit animations run on it as a unit,
     * so everything inside fades and scales together.
     */
    private FrameLayout mainLayout;

    /**
     * White frame centred in mainLayout. It holds the web view, then the close button, then the
     * countdown, in that child order, so the later children are drawn over the ad.
     */
    private FrameLayout webViewLayout;

    /**
     * Borrowed from a static field of LorveraPopupWebViewMaker rather than created here, and
     * destroyed in onDestroy.
     */
    private LorveraPopupWebView webView;
    private LorveraPopupWebViewClient webViewClient;
    private LorveraPopupWebChromeClient webChromeClient;
    /**
     * Public, and its visibility is also read by backPressedAndNeedToClose. While it is not
     * VISIBLE, back does not close a non-MRAID popup.
     */
    public ImageButton mCloseButton;
    /**
     * Decoded once in setUpCloseButton. Its width sets the close button margins, and its presence
     * decides whether the countdown gets margins at all.
     */
    private Bitmap closeButtonBitmap;
    /**
     * Params of webViewLayout inside mainLayout. applyResizeLayout replaces this reference with
     * the live params object before changing it.
     */
    private FrameLayout.LayoutParams webViewLayoutParams;
    /**
     * Params of the web view inside webViewLayout. onConfigurationChanged, handleMRAIDBanner and
     * applyResizeLayout resize this object and reapply it.
     */
    private FrameLayout.LayoutParams webViewLayoutParamsFull;

    /**
     * Read from the intent. It chooses the requested orientation and is passed to
     * LorveraInformationGetter for the web view size.
     */
    private boolean landscape = false;
    /**
     * True when the configuration at creation did not match the wanted orientation, so a rotation
     * was requested. onPause finishes the popup only while this is false, so the pause that may
     * come with that rotation does not close it.
     */
    private boolean orientationForced = false;

    public static final int START_POPUP_MODE_FIRST_TIME = 0;
    public static final int START_POPUP_MODE_FROM_RESUME = 1;

    @SuppressWarnings("unused")
    private int startingMode = START_POPUP_MODE_FIRST_TIME;

    private boolean stopped = false;

    public static final int LORVERA_POPUP_ACTIVITY_REQUEST_CODE = 62511;
    public static final int LORVERA_POPUP_ACTIVITY_RESULT_CODE = 65874;

    /**
     * Set to true on every touch-down on the popup web view. Being static, it is shared by all
     * instances and outlives this one, and this class never sets it back to false.
     */
    public static boolean backgroundWebViewClicked = false;

    private LorveraModal modal;
    private LorveraInformationGetter informationGetter;

    /**
     * Width and height in pixels from LorveraInformationGetter. Non-MRAID popups use them as the
     * fixed size of the web view; MRAID popups fill the frame instead.
     */
    private int webViewWidth = 0;
    private int webViewHeight = 0;

    private int resizeWidth;
    private int resizeHeight;

    /**
     * closing is true from the start of close() until its exit animation ends. It keeps a second
     * close() from starting another animation, and onCreate reads it to stop after setUpWebView.
     * closed makes sure finishPopup runs only once.
     */
    private boolean closing = false;
    private boolean closed = false;

    /**
     * Display width and height in pixels at creation. They are the start offsets of the expand
     * slide-in animations. screenHeight starts at 1 only until onCreate overwrites it.
     */
    private double offscreenX;
    private double screenHeight = 1;

    /**
     * Created on the main thread in scheduleCloseButton, so the delayed close-button reveal runs
     * on the UI thread. Null when nothing is pending.
     */
    private Handler closeButtonHandler;

    /**
     * Seconds left on the visible countdown. The Timer thread decrements it in tickCountdown, and
     * the UI thread reads it when showing the text.
     */
    private int countdownSeconds;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    private TextView countdownView;

    /**
     * One shared Runnable that reveals the close button. cancelCloseButtonTimer removes it along
     * with any other pending message of the handler.
     */
    public  Runnable showCloseButtonTaskBlock = new Runnable() {
        @Override
        public void run() {
            showCloseButton();
        }
    };

    /**
     * Platform status bar height in pixels, or 0. It is subtracted from the screen height wherever
     * the web view is sized to fill the screen.
     */
    private int statusBarHeight;

    /**
     * Chosen from modal.bannerType in onCreate. The MRAID type makes the web view match its
     * parent; any other type uses the computed fixed size.
     */
    LorveraConstant.LorveraBannerCampaignType campaignType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LorveraLogController.debug("[LorveraPopupActivity] onCreate()");

        // Raw display size in pixels, read before this method requests any orientation, so it
        // reflects the orientation the activity was started in.
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        offscreenX = this.getWindowManager().getDefaultDisplay().getWidth();

        // A do-while(false) block, so any step can break to the end of onCreate. This is used
        // after finishing early and after a failed web view set-up.
        do {
            if (!LorveraUtil.enableLorveraBanner()) {
                LorveraLogController.debug("[LorveraPopupActivity] onCreate(): Disable show lorvera popup on Android 3.x");
                // Finishes immediately: no layout is built, and no close button or countdown is
                // set up.
                finishPopup();
                break;
            }

            // Lorvera Modal
            modal = (LorveraModal) getIntent().getSerializableExtra("lorvera_popup_lorvera_bean_key");
            // Defaults to portrait when the intent carries no flag.
            landscape = getIntent().getBooleanExtra("lorvera_popup_landscape", false);
            // bannerType is a 1-based index into LorveraBannerCampaignType.values(), so "1" picks
            // the first constant and "3" picks values()[2]. A non-numeric value, "0", or a value
            // past the last constant throws here. A null modal also throws here, before any layout
            // exists.
            campaignType = LorveraBannerCampaignType.values()[Integer.parseInt(modal.bannerType) - 1];

            statusBarHeight = getStatusBarHeight();

            // When the current configuration differs from the wanted one, the rotation is
            // requested and remembered in orientationForced. For example, a landscape ad started
            // while the device is in portrait sets the flag and requests landscape.
            if (landscape) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    orientationForced = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    orientationForced = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // When the orientation already matches, the same orientation is still requested, which
            // locks it for the popup's lifetime.
            if (!orientationForced) {
                LorveraLogController.debug("[LorveraPopupActivity] forceLandscape = [" + ((landscape) ? "true" : "false") + "]");
                LorveraLogController.debug("[LorveraPopupActivity] onCreate(): lorveraModal = [" + ((modal == null) ? "null" : modal.id) + "]");

                if (landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // Whether the modal carries HTML is passed to the size calculator together with the
            // orientation.
            boolean hasHTML = modal.html != null;
            informationGetter = new LorveraInformationGetter(this, landscape, hasHTML);

            webViewWidth = informationGetter.getWebViewWidth();
            webViewHeight = informationGetter.getWebViewHeight();

            // Must be filled before setUpCountdownView and before any dp or pixel conversion: the
            // countdown size, the resize maths and pxToDp all read these metrics.
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            getInformationFromMetaData();
            // The order matters. setUpWebView adds webViewLayout to mainLayout, so the main layout
            // must exist first, and the close button and countdown are added into webViewLayout
            // after the web view.
            setUpMainLayout();
            setUpWebView();
            // Without its web view or clients the popup is closing: its exit animation is left
            // to finish it.
            if (closing) {
                break;
            }
            // These run only when the web view was set up. The close button and countdown start
            // invisible, and setUpMRAID creates mainHandler and resets the MRAID state to LOADING.
            setUpCloseButton();
            setUpCountdownView();
            broadcastShowOverlay();
            setUpMRAID();

            // Entrance animation: 200 ms of alpha from 0.4 to 1 together with a scale from 0.5 to
            // 1 around the centre. fillAfter keeps the final, full-size frame.
            AnimationSet animationSet = new AnimationSet(true);
            Animation alphaAnimation = new AlphaAnimation(0.4f, 1.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setFillAfter(true);
            animationSet.addAnimation(alphaAnimation);

            ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.f, 0.5f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setFillAfter(true);
            animationSet.addAnimation(scaleAnimation);

            mainLayout.startAnimation(animationSet);
            // Made visible only now. setUpMainLayout left it INVISIBLE, so the popup is not drawn
            // before the animation starts.
            mainLayout.setVisibility(View.VISIBLE);

            // Integer.valueOf throws on a null or non-numeric value. Negative values are clamped,
            // so "-3" becomes 0 and the close button is scheduled without delay.
            countdownSeconds = Integer.valueOf(modal.countdowntimer);
            if ( countdownSeconds < 0) {
                countdownSeconds = 0;
            }

            // When the entrance animation ends and the ad allows closing, the reveal is
            // rescheduled at the plain countdown and the visible countdown starts. With
            // countdowntimer "5", the button appears about 5 s after the 200 ms animation.
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (Integer.parseInt(modal.allowClose) != 0) {
                        scheduleCloseButton(countdownSeconds);
                        startCountdown(countdownSeconds);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            // Scheduled right away at twice the countdown, for example 10 s for "5".
            // scheduleCloseButton cancels any pending reveal first, so the call from
            // onAnimationEnd replaces this one. An allowClose of "0" skips both, and the close
            // button never appears.
            if (Integer.parseInt(modal.allowClose) != 0) {
                scheduleCloseButton(countdownSeconds * 2);
            }

        }while (false);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Orientation is judged from the screen sizes reported by LorveraUtil, not from
        // newConfig.orientation.
        int screenWidth = LorveraUtil.getScreenWidth(this);
        int screenHeight = LorveraUtil.getScreenHeight(this);

        // Landscape keeps the web view's aspect ratio and fits its height to the screen minus the
        // status bar. With params of 600x1000, a screen height of 1080 and a status bar of 60, the
        // height becomes 1020 and the width 1020*0.6 = 612. The width is computed first because it
        // reads the old height.
        if (screenWidth > screenHeight) {
            webViewWidth = informationGetter.getWebViewWidth();
            webViewHeight = informationGetter.getWebViewHeight();
            if (webViewLayoutParamsFull != null) {
                webViewLayoutParamsFull.width = (int) ((screenHeight - statusBarHeight) * ((float) webViewLayoutParamsFull.width / webViewLayoutParamsFull.height));
                webViewLayoutParamsFull.height = screenHeight - statusBarHeight;
                webView.setLayoutParams(webViewLayoutParamsFull);
            }
        }else{
            // Portrait recomputes the size from newConfig's dp values converted to pixels. At
            // density 2.0, 360x640 dp is passed as 720x1280.
            float density = getResources().getDisplayMetrics().density;
            informationGetter.calcWebView((int)(density * newConfig.screenWidthDp), (int)(density * newConfig.screenHeightDp));

            webViewWidth = informationGetter.getWebViewWidth();
            webViewHeight = informationGetter.getWebViewHeight();
            if (webViewLayoutParamsFull != null) {
                webViewLayoutParamsFull.width = webViewWidth;
                webViewLayoutParamsFull.height = webViewHeight;
                webView.setLayoutParams(webViewLayoutParamsFull);
            }
        }
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
     * when no such resource exists, and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setUpMainLayout() {
        mainLayout = new FrameLayout(this);

        // White with alpha 0xE6 (230 of 255, about 90% opaque), so the screen behind shows faintly
        // around the ad.
        mainLayout.setBackgroundColor(0xE6FFFFFF);
        mainLayout.setVisibility(View.INVISIBLE);

        setContentView(mainLayout);
    }

    /**
     * Ends with webViewLayout added to mainLayout even when the web view is missing, so the exit
     * animation started by close() has content to run on.
     */
    @SuppressLint("NewApi")
    private void setUpWebView() {

        if (webViewLayout == null)
            webViewLayout = new FrameLayout(this);

        webViewLayout.setBackgroundColor(Color.WHITE);

        // An MRAID frame fills the popup. Any other type wraps the fixed-size web view, and
        // gravity centres the frame either way.
        if (campaignType == LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
            webViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            webViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        webViewLayoutParams.gravity = Gravity.CENTER;

        if (webView == null) {
            // The web view and both clients come from static fields of LorveraPopupWebViewMaker,
            // which must be filled before this activity starts. If any is null, the popup closes
            // instead of showing.
            webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
            webViewClient = LorveraPopupWebViewMaker.lorveraPopupWebViewClient;
            webChromeClient = LorveraPopupWebViewMaker.lorveraPopupWebChromeClient;

            if (webView != null) {
                // Back-reference so the web view can reach this activity.
                webView.setPopUpActivity(this);
            }
        }

        if (webView != null && webViewClient != null && webChromeClient != null) {

            // Touch-downs record the click in the static flag and move focus to the web view, so
            // keyboard input goes to the page. Returning false leaves the event for the web view
            // to handle.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            backgroundWebViewClicked = true;
                            if (!v.isFocused()) {
                                v.requestFocus();
                            }
                            break;
                        default:
                            break;
                    }

                    return false;
                }
            });

            // The client gets this activity so it can call the public MRAID handlers below.
            webViewClient.setPopupActivity(this);

            if (campaignType == LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
                webViewLayoutParamsFull = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            } else {
                // Non-MRAID sizes come from LorveraInformationGetter, computed in onCreate.
                webViewLayoutParamsFull = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
            }
            webViewLayoutParamsFull.gravity = Gravity.CENTER;
            webViewLayout.addView(webView, webViewLayoutParamsFull);

            webView.requestFocus();

        } else {
            // close() sets closing, which makes onCreate stop before the close button, the
            // countdown and MRAID are set up.
            close();
        }

        mainLayout.addView(webViewLayout, webViewLayoutParams);
    }

    /**
     * The button starts INVISIBLE and is shown by showCloseButton after the scheduled delay. A
     * click closes the popup.
     */
    private void setUpCloseButton() {
        if (closeButtonBitmap == null) {
            // Decoded only once, since the bitmap is kept until onDestroy recycles it.
            closeButtonBitmap = LorveraUtil.getBitmapFromBase64String("iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACnVJREFUeNrsnAtQVOcVx/fJ8nKXl4K8FhB5hSDy8C0ClhSVyhQ1aZNRp6NNTSeZlki0pCRKtWFEiNXW0Zh2tKGZhmqcJjET4wN5ykOsb8UILg9BVFze72W397Qy4zjsvbuwj/vde/4zjuPuGfzuOT++e7/vO/cvFAgE0QIUbyVEABAABAABQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCACbSd+tfSlrgM22dQiaJ7B7WXFV1DpVHHbr6GaadWf95K3KDv7PtkvHcVbX0Hl9RcOssMQBA8ZNnO+e8+Hlrz8i33nk1O7DE+vUgY162l9xm1Yufn77XmWlqCETmugjqN3/tRJ/DhbW9N283lnliQW4mKj5dTlkJADV1zdX33cxpNsnt2+bvkcvEIiz5/wW5gJxAbiaTU9YBQN23rtB97+4oXd6QHpMX4mYn43vxIQeQC8jJVHLKKgAutfadZIpxs5fGVfxyTv7yACc5X4sP1w45gFyYIqfGSkz98TTHhRVce9zwi7nurk62kjC6ODupyHt1iEtYY+dQ1a3HA4N8Kv5r4W6un60JynG2k8xnim3qGv4y+vDVY8QAAPpTZVv5El95c4CLbSJdnK1E5JU0y+ll9aCm5nJbXx8fiv9mjIfHgZUBOdQvCOMq7FxDV5Y5im92AJ7NBPUR7g53QqfbJzNA4JHgr4jqHNRU1nIcgi2xHjPzkv3z5DJJOFPsydtP01M+v11krrGYHQDQv252NPs5yWojZzr+hC7ORixyo+6Jiwc02otVLb09XCx++iIv79xX/P/sYCMOZIo9duXRm6+fuFttzvFYBADQV3Xqh9RSp2yBtzxVKNT/8CkVC53i/RTxYzpdRXlTTzeXip8Z563clag8ZEs999DF6XSCsX2VrRt/farhhrnHZDEAQGfquzp0AkFRnFK+UiQU2uiLk4iEjsv8FElCgbCipLG7kwvF/zDeN2Bngu8RapabThc3ptX1Zxe3rP/9uaZ7lhiXRQEAQUFHtboLcUpFglgkdNC7PhUK7SgIVtmIhWVFqm41ycXfvVwZmBXve5S6Xtrl7uiY7vGHF5o2/7GkpdFSY7M4ACCY2jU6XfkiH/lCaspX6IujbhXSOD/FWi+5TfU3d9WPSCz+kdTAOb9d6FUA10IXNziqbc4ubn4np/RBkyXHZxUAxiGgHvYqqGViNDUtutLFRns6plKriBsnbnU8IKn4X7wasnBD5IzDTHH9I2P3soqa391b3tpi6TFaDQAQPOl3DGgqqOVfJNO9MXyG/coYT8f6f954oiKh+N+8EZaYFua6jymub2Ts9tbTqoyD1Q/brDFOVjSEwI7YJ6sD9yhsJZFMsbAj5vfxpRw2F7/x3dhMpZNsDVNc95Dm6q++rt9eeLPjqbXGatUZYFywBXytvb9kRZBLiB3DEgm2ljdFubvtq2wrY2Pxm7fGvu9rQPHVg5rqN07c3f7vOrVVVzmsAABUrx4armntLUsJdgmwl4qVdLHUTBHKRgig+D4KWRpTXMfAaOnawrqscw1dVt/sYl1PIByNlmyK2DXDQZrIFNvSPfyVb/6lXSwp/gdU8VOZ4h73jxYt+9v1D+o6BofZMG7WNoVCcwTT+TiotWfklHdezU5rjvVBxryd1FI1hSnuUd/oeY/c6u1syjOru4KhPYquQ2ZcD3tHTnvurcnCMXIMALb/dpE0SxELABvvr6Q+pxALgLFP2OsK63YUq7p7zTGOeH/FtOOvhWQb0sJFFf8kVfyP2JxX1iwDmQRLPlj6wRKQLg6WkKtDXENvPOqvgKWlKcewYrazovDVkBxXe+liLhSfKADGITC0zzAl2GWOqnOowlR9hrBbeSwtaK+znSSGKRZ2K5Us360kEgAQ9BnCmUCQm10SXRy0mCXPdo5+OqCpnGqfIfTvHUyZlS+XSV5mij11V71t/pFrBaTkkzgAQHAgBKeDcEBEFwcHTIn+ithBja56si1m0MK1J8kv39FGHMIUW3iz4501X9wpIymXRAIAgqNh6BOAo2IGCFzjlIpFWoGuytgWM2jhyk5Q7re3EQcwxX56uX3TxpM/1JKWR2IBAEGTiFQkLFqiVKyka7iAphPoQIImFEMheFb8QzKJiDY/Wp1g4KPSlvXp36nukJhDogEAPWsXK1mqlC+HNjK9FyoSOsT7KVKolW8pU58h9O9lJ/j+XSIWOtPFabQ69R+KWzbvuNDcQGr+iAcABAWlilG6xFe+DBpK9cVBIyoFQZrcVlwBDaoTxeQn+4dmLvX5h0gkpH1ncVijbd95oXmLJfv3EAAawdTeP6otpaZ66DN00hcHLekLfeRp8J4CtKo//93Rn86OemvezKN0beugwVFt0/vnm962RgsXAkAjeNJ/OjhaFu+viIKXTOhi4SUVeGMJXlqBf3/5s9ClP4+YfpDp/+gbGavL+F6V/hcrtXCZWpz0CIJ1e+4rfrsNaTGD9+7g7x/NcmI0rYAWrm1nGrOO1La3cyVXnDWJgp27w6sDdzvZSmJN8fO6hjSXtnxdn2XN/j28BRgh2AKube2DFrNgpj5DJqkHNVXrCusyqWVnF9fyxHmbODi6LdsckWPI6d1EgtPFpX+9nsmWFi4EYBIC/50ffhOTY0jzxvOCJpOg/bWZPcNjWq7mhldGkYa2b4HY2sJlaqFLF8+FtwC8BeBDIJ8fAjm7DASBBdvpDeG5hrRw6RO0mL0eMeOly2195arOoWEEgBAZY8HGJC5b2XESAGMt2O53DhXx1cqOcwBMxoKNz1Z2nAJgKhZsfLWy4wwAprBg46OVHScAMKUFG9+s7IgHwBwWbHyysiMaAHNasPHFyo5YACxhwcYHKzsiAbCkBRuXrez+N4MJCDsLsJYFG9es7IicAaxpwcYlKzsiAWCDBRsXrOyIvAWgRQyPAUCTKB4DgDZxPAYAjSJ5CgBaxfIYANIt2NhiZUfkMpALFmxssLIjEgAuWbBZ08qOSAC4aMFmDSs7IgHgsgWbJa3siASADxZslrCyIxIAvliwgcxpZUckAHyyYBuXOazsiASAbxZsz8uUVnZEAsBHC7YXZQorOyIB4KsF20SaipUdkQCc3RievCrYJZcpDlq43vu+8XefcMiCTZ/gtTJq7X8xTikPg70Aulh4XY26bTTD62vmGItZzwIM7d/jqgUbk4yxsjNXn6HZZoAzG8N/HOXp+DZTHJct2JhkjJUdbC0v9pU3UTOBSVdFZvMIivVyNOhUbPGn17aev9/VI+Cp4NohB5ALU+SUNQAoZJK5dN9Dc8SsfbUZXLVeMUaQA8gF5GQqOWUVAN3Dmiv6voP2KOiM4bL5krGCXEBOIDeTySnrAKCWOycm+ry1Z+RbPvjvTVaQG8iRMTll5UPg59ef3F/gPU3l5iB1kYlF7kDvnScDx4MPXN6PZabXxxdbi1NDXIaoB0PpeO6KVd0HVhTcOkvUMhDFfiEACAACgACgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUN/RfAQYAqMFkdHrXCysAAAAASUVORK5CYII=",
                    960);
        }

        mCloseButton = new ImageButton(this);

        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Resource 0 removes the default button background, so only the image shows.
        mCloseButton.setBackgroundResource(0);

        if (closeButtonBitmap != null) {
            mCloseButton.setImageBitmap(closeButtonBitmap);
        }

        LayoutParams closeButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        if (closeButtonBitmap != null) {
            // Margins scale with the bitmap width: a quarter from the top and a sixth from the
            // right. For a bitmap 120 px wide that is 30 px and 20 px.
            closeButtonLayoutParams.setMargins(0, closeButtonBitmap.getWidth()/4, closeButtonBitmap.getWidth()/6, 0);
        }

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mCloseButton.setBackgroundResource(0);

        mCloseButton.setVisibility(View.GONE);

        if (webViewLayout != null) {
            // Added after the web view, so the button is drawn over the ad.
            webViewLayout.addView(mCloseButton, closeButtonLayoutParams);
        }

        // INVISIBLE, not GONE, so the button keeps its layout space while hidden.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    private void setUpCountdownView() {
        // Orange digits on a black background at alpha 20 of 255, so the background is barely
        // visible.
        countdownView = new TextView(this);
        countdownView.setTextColor(Color.parseColor("#f88a4c"));
        countdownView.setBackgroundColor(Color.parseColor("#000000"));
        countdownView.getBackground().setAlpha(20);
        // A 20 dp square. The margin is also 20 dp, rounded by the added 0.5. At density 3 both
        // come to 60 px; at density 1.5 both come to 30 px.
        int countdownViewSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int marginsize = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
        LayoutParams layoutParams = new LayoutParams(countdownViewSize, countdownViewSize);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        // The margins are applied only when the close bitmap exists.
        if (closeButtonBitmap != null) {
            layoutParams.setMargins(0, marginsize, marginsize, 0);
        }

        countdownView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        if (webViewLayout != null) {
            // Added last, so the countdown is drawn over the close button in the same top-right
            // corner.
            webViewLayout.addView(countdownView, layoutParams);
        }

        countdownView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected synchronized void close() {
        try
        {
            LorveraLogController.debug("[LorveraPopupActivity] MRAID Popup event close() ");
            // mainHandler is created only in setUpMRAID. When close() runs from setUpWebView,
            // which comes earlier in onCreate, this line throws and the catch below absorbs it, so
            // the exit animation still runs.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Loading, hidden, and default-inline states need no MRAID state change here.
                    // Default interstitial and expanded states go through closeFromExpanded, and
                    // resized goes through closeFromResized.
                    if (state == STATE_LOADING ||
                            (state == STATE_DEFAULT && interstitial == false) ||
                            state == STATE_HIDDEN)
                    {

                    } else if (state == STATE_DEFAULT ||
                            state == STATE_EXPANDED) {
                        closeFromExpanded();
                    } else if (state == STATE_RESIZED) {
                        closeFromResized();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        LorveraLogController.debug("[LorveraPopupActivity] Popup event close() ");

        // A later call while the exit animation runs does nothing beyond the MRAID post, so
        // finishPopup is reached once.
        if (!closing) {
            closing = true;

            // Exit animation, the reverse of the entrance: 200 ms of alpha from 1 to 0 with a
            // scale from 1 to 0.5 around the centre.
            AnimationSet animationSet = new AnimationSet(true);
            Animation alphaAnimation = new AlphaAnimation(1.f, 0.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setFillAfter(true);
            animationSet.addAnimation(alphaAnimation);

            ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 0.5f, 1.f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setFillAfter(true);
            animationSet.addAnimation(scaleAnimation);


            mainLayout.startAnimation(animationSet);

            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Finishing waits for the end of the animation, and closed guards against
                    // running finishPopup twice. Both timers are cancelled here too, so a pending
                    // close-button reveal or countdown tick does not touch the closing views.
                    if (!closed) {
                        closed = true;

                        LorveraLogController.debug("[LorveraPopupActivity] currentStartingMode == LorveraPopupActivity.START_POPUP_MODE_FROM_RESUME");
                        finishPopup();
                    }

                    closing = false;
                    cancelCloseButtonTimer();
                    cancelCountdown();
                }
            });

            // The layout is hidden right away, and finishing still waits for the animation
            // listener above.
            mainLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void startHideElementsByCustomView() {
        if (mCloseButton != null)
            mCloseButton.setVisibility(View.GONE);
    }

    @Override
    public void endHideElementsByCustomView() {
        if (mCloseButton != null)
            mCloseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webViewLayout != null) {

                if (backPressedAndNeedToClose()) {
                    close();
                }
            }
        }

        return false;
    }

    /**
     * Returns true when back should close the popup. While the close button is not visible, back
     * is ignored, except for MRAID ads using a custom close. An open custom view is hidden instead
     * of closing, and web history is walked back first. A missing web view means close.
     */
    public boolean backPressedAndNeedToClose() {
        if (webView != null) {
            if (webChromeClient != null) {
                if ( mCloseButton == null) {
                    return false;
                }

                if (mCloseButton.getVisibility() != View.VISIBLE) {
                    if (campaignType != LorveraBannerCampaignType.LORVERA_CAMPAIGN_TYPE_MRAID) {
                        return false;
                    }else{
                        if (!useCustomClose) {
                            return false;
                        }
                    }
                }

                // The custom view is dismissed on the UI thread, and this back press is used up.
                if (webChromeClient.isInCustomView()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webChromeClient.onHideCustomView();
                        }
                    });

                    return false;
                }
            }

            // Back navigates the page while it has history; only with no history left does it
            // close.
            if (webView.canGoBack()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.goBack();
                    }
                });

                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    @Override
    protected void onStop() {
        // The flag is only recorded here.
        stopped = true;
        super.onStop();
        LorveraLogController.debug("[LorveraPopupActivity] onStop()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LorveraLogController.debug("[LorveraPopupActivity] onPause()");

        // An unforced popup is finished as soon as it loses the foreground. A forced one survives
        // the pause that may come with the rotation it requested.
        if (!orientationForced) {
            finishPopup();
        }
    }

    /**
     * Tells listeners and the client that the popup is going away, then finishes. Only an NPE from
     * readyToHidePopup is caught, so the broadcast and finish() still run.
     */
    private void finishPopup() {
        broadcastDismissOverlay();

        try {
            if (webViewClient != null) {
                webViewClient.readyToHidePopup();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        finish();
    }

    /**
     * Tears down in order: the timers, the client notification, the view detachment, then the web
     * view destruction and the bitmap recycling. Any exception skips the rest of the cleanup, but
     * finally still calls super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        LorveraLogController.debug("[LorveraPopupActivity] onDestroy()");
        // A popup finished by onPause may still have its close button and countdown pending.
        cancelCloseButtonTimer();
        cancelCountdown();

        try {
            if (webViewClient != null) {
                LorveraLogController.debug("[LorveraPopupActivity] destroy web view client.");

                // The client is told before the views are removed and the web view is destroyed.
                webViewClient.didHidePopup();
                webViewClient = null;
            }

            if (mainLayout != null) {
                LorveraLogController.debug("[LorveraPopupActivity] remove all views in main layout.");

                mainLayout.removeAllViews();
            }

            if (webViewLayout != null) {
                LorveraLogController.debug("[LorveraPopupActivity] remove all views in webViewLayout.");

                webViewLayout.removeAllViews();
            }

            // The destroyed web view is the instance taken from LorveraPopupWebViewMaker's static
            // field in setUpWebView. That static field still points at this destroyed object.
            if (webView != null) {
                LorveraLogController.debug("[LorveraPopupActivity] remove all views in webview.");

                webView.removeAllViews();

                webView.clearHistory();
                webView.clearMatches();
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearAnimation();
                webView.destroyDrawingCache();
                webView.freeMemory();
                webView.destroy();
                webView = null;
            }

            if (mCloseButton != null) {
                mCloseButton.destroyDrawingCache();
                mCloseButton = null;
            }

            if (closeButtonBitmap != null) {
                // Recycled here, and never used again, since the reference is cleared.
                closeButtonBitmap.recycle();
                closeButtonBitmap = null;
            }

            if (webViewClient != null) {
                webViewClient = null;
            }

            if (webChromeClient != null) {
                webChromeClient = null;
            }

        } catch (Exception e) {
            return;
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Sent on the app-local LocalBroadcastManager bus with a fixed action string; only receivers
     * registered in this app for that action get it.
     */
    private void broadcastShowOverlay() {
        Intent intent = new Intent("mLorveraVideoShowOverlay");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void broadcastDismissOverlay() {
        Intent intent = new Intent("mLorveraVideoDismissOverlay");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Cancels any pending reveal first, so only the latest schedule stands. A custom close from
     * the ad means no default button is ever scheduled. The delay is seconds times 1000 ms, so 5
     * gives 5000 ms.
     */
    private void scheduleCloseButton(int seconds) {
        cancelCloseButtonTimer();
        if (useCustomClose) {
            return;
        }
        closeButtonHandler = new Handler();
        closeButtonHandler.postDelayed(showCloseButtonTaskBlock, seconds * 1000);
    }

    private void cancelCloseButtonTimer(){
        // removeCallbacksAndMessages(null) clears every message of this handler, not just the
        // reveal Runnable.
        if (closeButtonHandler != null) {
            closeButtonHandler.removeCallbacksAndMessages(null);
            closeButtonHandler = null;
        }
    }

    private void showCloseButton(){
        if (mCloseButton != null){
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the argument's zero check is used. The text and the ticks read the countdownSeconds
     * field, which the Timer thread decrements. With 3 seconds, it shows 3, then 2 after 1 s, 1
     * after 2 s, and hides and cancels after 3 s.
     */
    private void startCountdown(int seconds) {
        cancelCountdown();
        if (useCustomClose) {
            return;
        }

        if (seconds == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownView.setVisibility(View.GONE);
                }
            });
            return;
        }

        // A cancelled Timer cannot be reused, so a new one is made each time. cancelCountdown also
        // clears countdownTask, so a fresh task is created here too.
        countdownTimer = new Timer();

        if (countdownTask == null) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    tickCountdown();
                }
            };
        }
        // The first tick comes 1 s after scheduling, then one every second.
        countdownTimer.schedule(countdownTask, 1000, 1000);

        // The first number is shown at once on the UI thread, since the Timer's ticks only update
        // it afterwards.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownView.setText(String.valueOf(countdownSeconds));
                countdownView.setVisibility(View.VISIBLE);
            }
        });
    }

    // Synchronized, since the Timer thread's last tick and the main thread's close or destroy
    // both check and null the same fields.
    private synchronized void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * Runs on the Timer thread, so every view change is posted to the UI thread. The countdown
     * stops as soon as the value reaches zero or below.
     */
    private void tickCountdown() {
        countdownSeconds--;
        if ( countdownSeconds <= 0) {
            cancelCountdown();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdownView.setVisibility(View.GONE);
                }
            });
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownView.setText(String.valueOf(countdownSeconds));
            }
        });
    }

    /**
     * Set to true in setUpMRAID, and nothing in this class sets it back to false. The inline
     * branches below run only while it is false.
     */
    private boolean interstitial;
    private boolean viewable;
    /**
     * Toggled by the mute and unmute event URLs in handleLorveraBannerEvent.
     */
    private boolean videoUnmuted = false;

    private MRAIDOrientationProperties orientationProperties;
    private MRAIDResizeProperties resizeProperties;
    private MRAIDExpandAnimationProperties expandProperties;

    // MRAID
    private static final int CLOSE_BUTTON_DP = 30;
    /**
     * Recorded in setUpMRAID, after onCreate has requested its orientation, so it holds that
     * locked value.
     */
    private int originalOrientation;

    /**
     * RelativeLayout created by expand and added to the decor root view; it takes the web view out
     * of the popup's frame.
     */
    private RelativeLayout expandLayout;

    private LorveraImageButton closeRegionButton;

    /**
     * Set by handleMRAIDBanner. Until then, the geometry methods update their fields without
     * injecting JavaScript, and handleMRAIDBanner pushes them all later.
     */
    private boolean bannerReady;
    /**
     * Set after a layout pass, or by expand for interstitials. Together with bannerReady, it gates
     * the ready and viewable events.
     */
    private boolean layoutDone;
    /**
     * Set by expand, so the state event fires on the next layout of the web view.
     */
    private boolean pendingStateChange;

    /**
     * These values index the stateNames array in fireStateChangeEvent, so their order must match
     * it.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_DEFAULT = 1;
    public static final int STATE_EXPANDED = 2;
    public static final int STATE_RESIZED = 3;
    public static final int STATE_HIDDEN = 4;

    private int state;

    /**
     * Set while forceFullScreen waits for the window to grow. Layouts in the meantime skip the
     * size and position updates.
     */
    private boolean forcingFullScreen;

    private Handler mainHandler;
    private DisplayMetrics displayMetrics;

    /**
     * Rectangles in pixels, measured from the top of the content area (contentViewTop), not from
     * the screen top.
     */
    private Rect currentPosition;
    private Rect defaultPosition;

    private int contentViewTop;

    private boolean resetPosition;

    /**
     * Public, and read by backPressedAndNeedToClose. When true, the default close button, the
     * countdown and the close region stay hidden.
     */
    public boolean useCustomClose;

    private final class Size {
        public int width;
        public int height;
    }

    private Size maxSize;
    private Size screenSize;

    /**
     * Window state saved by forceFullScreen, and used by restoreFullScreen to undo it.
     * originalTitleBarVisibility is set to -9 before it is captured.
     */
    private boolean wasFullScreen;
    private boolean forceNotFullScreen;
    private boolean actionBarShowing;
    private int originalTitleBarVisibility;
    private View titleBarView;

    /**
     * Makes sure the click listener's didClick is reported at most once per activity.
     */
    private boolean clickReported = false;

    /**
     * Resets the MRAID fields to LOADING, not viewable and no custom close, with empty rectangles
     * and sizes. It creates the main-looper handler that close() and the resize and close paths
     * post to.
     */
    private void setUpMRAID() {

        LorveraLogController.debug("[LorveraPopupActivity] setUpMRAID()");

        state = STATE_LOADING;

        viewable = false;

        useCustomClose = false;

        orientationProperties = new MRAIDOrientationProperties();
        resizeProperties = new MRAIDResizeProperties();
        expandProperties = new MRAIDExpandAnimationProperties();

        currentPosition = new Rect();
        defaultPosition = new Rect();
        maxSize = new Size();
        screenSize = new Size();

        originalOrientation = this.getRequestedOrientation();

        mainHandler = new Handler(Looper.getMainLooper());

        interstitial = true;

    }

    /**
     * The viewable state follows the web view's own visibility, while the window visibility passed
     * in decides whether the web view is paused or resumed.
     */
    public void onWindowVisibleChanged(int visibility) {

        int webViewVisibility = webView.getVisibility();
        LorveraLogController.debug("[LorveraPopupActivity] onWindowVisibilityChanged "
                + LorveraMRAIDHelper.getVisibilityString(visibility)
                + " (actual "
                + LorveraMRAIDHelper.getVisibilityString(webViewVisibility) + ")");

        updateViewable(webViewVisibility);

        if (webView != null) {
            if (visibility != View.VISIBLE) {
                pauseWebView(webView);
            } else {
                webView.onResume();
            }
        }
    }

    /**
     * The change is stored always, but the event fires only after both bannerReady and layoutDone.
     * Otherwise the later ready path fires it if the view is viewable then.
     */
    private void updateViewable(int webViewVisibility) {
        boolean newViewable = (webViewVisibility == View.VISIBLE);
        if (newViewable != viewable) {
            viewable = newViewable;

            if (bannerReady && layoutDone) {
                fireViewableChangeEvent();
            }
        }
    }

    /**
     * Runs on each layout of the web view. Expanded and resized states refresh the screen and max
     * sizes, the positions are updated, inline ads may leave LOADING, and then onLayoutWebView
     * handles the current position.
     */
    public void onLayoutChange(boolean changed, int left, int top, int right, int bottom) {

        LorveraLogController.debug("[LorveraPopupActivity] onLayout ("
                + state + ") "
                + changed + " "
                + left + " "
                + top + " "
                + right + " "
                + bottom
        );

        // While full screen is being forced, the size and position updates here are skipped, and
        // onLayoutWebView decides when forcing is over.
        if (forcingFullScreen) {
            LorveraLogController.debug("[LorveraPopupActivity] onLayout ignored");
            onLayoutWebView(webView, changed, left, top, right, bottom);
            return;
        }

        if (state == STATE_EXPANDED || state == STATE_RESIZED) {
            calculateScreenSize();
            calculateMaxSize();
        }

        // closeFromResized sets resetPosition, so the first layout after a close restores the
        // reported current position to the default one instead of measuring it.
        if (resetPosition) {
            resetPosition = false;
            currentPosition = new Rect(defaultPosition);
            setCurrentPosition();
        } else {
            // Outside a reset, this layout pass refreshes defaultPosition (current false).
            // onLayoutWebView then refreshes currentPosition.
            calculatePosition(false);
        }

        // When a resized view's layout changed, its reported position is recomputed from the
        // resize properties after this layout pass.
        if (state == STATE_RESIZED && changed) {
            mainHandler.post(new Runnable() {
                public void run() {
                    setResizedViewPosition();
                }
            });
        }

        // Marks that at least one layout pass happened, which lets handleMRAIDBanner push the
        // geometry and fire ready.
        layoutDone = true;

        // Only inline placements leave LOADING here. Interstitials reach DEFAULT through
        // handleMRAIDBanner, onLayoutWebView or expand.
        if (state == STATE_LOADING && bannerReady && interstitial == false) {
            state = STATE_DEFAULT;
            fireStateChangeEvent();
            fireReadyEvent();
            if (viewable) {
                fireViewableChangeEvent();
            }
        }

        onLayoutWebView(webView, changed, left, top, right, bottom);
    }

    /**
     * Handles only the popup's own web view. It refreshes sizes while LOADING or DEFAULT and
     * updates currentPosition, which an interstitial's defaultPosition follows. It then fires any
     * state change that expand left pending.
     */
    private void onLayoutWebView(WebView view,
                                 boolean changed,
                                 int left, int top, int right, int bottom) {
        boolean isCurrentView = (view == webView);

        LorveraLogController.debug("[LorveraPopupActivity] onLayoutWebView "
                + ((view == webView) ? "1 " : "2 ") + isCurrentView + " ("
                + state + ") "
                + changed + " "
                + left + " "
                + top + " "
                + right + " "
                + bottom
        );

        if (!isCurrentView) {
            LorveraLogController.debug("[LorveraPopupActivity] onLayoutWebView ignored, not current");
            return;
        }

        // When the visible frame differs from the max size in both width and height, forcing is
        // taken as finished and this layout is skipped.
        if (forcingFullScreen) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.height() != maxSize.height && frame.width() != maxSize.width) {
                LorveraLogController.debug("[LorveraPopupActivity] onLayoutWebView ignored, isForcingFullScreen");
                forcingFullScreen = false;
                return;
            }
        }

        if (state == STATE_LOADING || state == STATE_DEFAULT) {
            calculateScreenSize();
            calculateMaxSize();
        }

        if (!resetPosition) {
            calculatePosition(true);
            // An interstitial's default position follows its current one, so the two are always
            // reported the same.
            if (interstitial && !defaultPosition.equals(currentPosition)) {
                defaultPosition = new Rect(currentPosition);
                setDefaultPosition();
            }
        }

        // Set by expand, so the state event fires on the first layout after the web view has been
        // moved into the expand layout.
        if (pendingStateChange) {
            pendingStateChange = false;
            if (interstitial) {
                state = STATE_DEFAULT;
                layoutDone = true;
            }
            LorveraLogController.debug("[LorveraPopupActivity] calling fireStateChangeEvent 1");
            fireStateChangeEvent();
        }
    }

    /*** Utility Methods *****************************************************/

    private void calculateScreenSize() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        LorveraLogController.debug("[LorveraPopupActivity] calculateScreenSize orientation "
                + (isPortrait ? "portrait" : "landscape"));

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        LorveraLogController.debug("[LorveraPopupActivity] calculateScreenSize screen size " + width + "x" + height);

        if (width != screenSize.width || height != screenSize.height) {
            screenSize.width = width;
            screenSize.height = height;

            if (bannerReady) {
                setScreenSize();
            }
        }
    }

    /**
     * The status height is the visible frame's top. The title height is the content view's top
     * minus that. The max height is the screen height below the content top. With a 1920-px
     * screen, a frame top of 72 and a content top of 72, the title height is 0 and the max height
     * 1848, at the frame's width.
     */
    private void calculateMaxSize() {
        Rect frame = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        LorveraLogController.debug("[LorveraPopupActivity] calculateMaxSize frame [" + frame.left + "," + frame.top + "]["
                + frame.right + "," + frame.bottom + "] (" + frame.width() + "x" + frame.height() + ")");
        int statusHeight = frame.top;
        int titleHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - statusHeight;
        contentViewTop = statusHeight + titleHeight;
        LorveraLogController.debug("[LorveraPopupActivity] calculateMaxSize statusHeight " + statusHeight);
        LorveraLogController.debug("[LorveraPopupActivity] calculateMaxSize titleHeight " + titleHeight);
        LorveraLogController.debug("[LorveraPopupActivity] calculateMaxSize contentViewTop " + contentViewTop);
        int width = frame.width();
        int height = screenSize.height - contentViewTop;

        LorveraLogController.debug("[LorveraPopupActivity] calculateMaxSize max size " + width + "x" + height);

        if (width != maxSize.width || height != maxSize.height) {
            maxSize.width = width;
            maxSize.height = height;

            if (bannerReady) {
                setMaxSize();
            }
        }
    }

    /**
     * The screen location is shifted up by contentViewTop, so positions are relative to the
     * content area. With a location of (40, 372), a contentViewTop of 72 and a 1000x500 view, the
     * rectangle is (40, 300, 1040, 800). A rectangle is replaced, and injected, only when it
     * changed.
     */
    private void calculatePosition(boolean current) {
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1] - contentViewTop;

        int width = webView.getWidth();
        int height = webView.getHeight();

        LorveraLogController.debug("[LorveraPopupActivity] calculatePosition position [" + left + "," + top + "] ("
                + width + "x" + height + ")");

        Rect rect = (current ? currentPosition : defaultPosition);

        if (left != rect.left || top != rect.top || width != rect.width() || height != rect.height()) {
            if (current) {
                currentPosition = new Rect(left, top, left + width, top + height);
            } else {
                defaultPosition = new Rect(left, top, left + width, top + height);
            }

            if (bannerReady) {
                if (current) {
                    setCurrentPosition();
                } else {
                    setDefaultPosition();
                }
            }
        }
    }

    /*** Inject Javascript Methods *****************************************************/

    @SuppressLint("NewApi")
    private void injectJavaScript(String js) {
        // Every mraid.* call goes through the web view client. Any exception, such as a null
        // client after onDestroy, is logged and the call is dropped.
        try {
            webViewClient.injectJavaScript(js);
        }catch (Exception exception){
            LorveraLogController.error("[LorveraPopupActivity] injectJavaScript Error : " + js);
            exception.printStackTrace();
        }
    }

    private void fireReadyEvent() {
        LorveraLogController.debug("[LorveraPopupActivity] fireReadyEvent");
        injectJavaScript("mraid.fireReadyEvent();");
    }

    @SuppressLint("DefaultLocale")
    private void fireStateChangeEvent() {
        LorveraLogController.debug("[LorveraPopupActivity] fireStateChangeEvent");
        // Indexed by state, so the STATE_* values from 0 to 4 must stay in this order.
        String[] stateNames = { "loading", "default", "expanded", "resized", "hidden" };
        injectJavaScript("mraid.fireStateChangeEvent('" + stateNames[state] + "');");
    }

    /**
     * Integer maths, so the result truncates: 1080 px at 480 dpi gives 1080*160/480 = 360 dp, and
     * 1001 px gives 333.
     */
    private int pxToDp(int px) {
        return (px * DisplayMetrics.DENSITY_DEFAULT) / displayMetrics.densityDpi;
    }

    /**
     * Declares each MRAID feature to the page using the true or false constants in
     * LorveraConstant.
     */
    private void setSupportedServices() {
        LorveraLogController.debug("[LorveraPopupActivity] setSupportedServices");

        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, "
                + LorveraConstant.MRAID_SUPPORTED_FEATURES_CALENDAR + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, "
                + LorveraConstant.MRAID_SUPPORTED_FEATURES_INLINEVIDEO + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, "
                + LorveraConstant.MRAID_SUPPORTED_FEATURES_SMS + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, "
                + LorveraConstant.MRAID_SUPPORTED_FEATURES_STOREPICTURE + ");");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, "
                + LorveraConstant.MRAID_SUPPORTED_FEATURES_TEL + ");");
    }

    private void fireViewableChangeEvent() {
        LorveraLogController.debug("[LorveraPopupActivity] fireViewableChangeEvent");
        injectJavaScript("mraid.fireViewableChangeEvent(" + viewable + ");");
    }

    private void setScreenSize() {
        int width = screenSize.width;
        int height = screenSize.height;

        LorveraLogController.debug("[LorveraPopupActivity] setScreenSize " + width + "x" + height);

        injectJavaScript("mraid.setScreenSize(" + pxToDp(width) +
                "," + pxToDp(height) + ");");
    }

    private void setMaxSize() {
        int width = maxSize.width;
        int height = maxSize.height;

        LorveraLogController.debug("[LorveraPopupActivity] setMaxSize " + width + "x" + height);

        injectJavaScript("mraid.setMaxSize(" + pxToDp(width) +
                "," + pxToDp(height) + ");");
    }

    private void setCurrentPosition() {
        int left = currentPosition.left;
        int top = currentPosition.top;
        int width = currentPosition.width();
        int height = currentPosition.height();

        LorveraLogController.debug("[LorveraPopupActivity] setCurrentPosition [" + left + "," + top + "] ("
                + width + "x" + height + ")");

        injectJavaScript("mraid.setCurrentPosition(" + pxToDp(left) +
                "," + pxToDp(top) +
                "," + pxToDp(width) +
                "," + pxToDp(height) + ");");
    }

    private void setDefaultPosition() {
        int left = defaultPosition.left;
        int top = defaultPosition.top;
        int width = defaultPosition.width();
        int height = defaultPosition.height();

        LorveraLogController.debug("[LorveraPopupActivity] setDefaultPosition [" + left + "," + top + "] ("
                + width + "x" + height + ")");

        injectJavaScript("mraid.setDefaultPosition(" + pxToDp(left) +
                "," + pxToDp(top) +
                "," + pxToDp(width) +
                "," + pxToDp(height) + ");");
    }

    /**
     * The resize properties are in dp. They are converted to pixels and placed relative to the
     * default position. At density 2, with a default left of 0, a width of 320 dp and an offsetX
     * of 10 dp, the left becomes 20 and the right 660. The position is injected only when it
     * changed.
     */
    private void setResizedViewPosition() {
        LorveraLogController.debug("[LorveraPopupActivity] setResizedViewPosition");

        int width = resizeProperties.width;
        int height = resizeProperties.height;
        int offsetX = resizeProperties.offsetX;
        int offsetY = resizeProperties.offsetY;

        int pixelWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                width,
                displayMetrics);
        int pixelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height,
                displayMetrics);
        int pixelOffsetX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                offsetX,
                displayMetrics);
        int pixelOffsetY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                offsetY,
                displayMetrics);

        int left = defaultPosition.left + pixelOffsetX;
        int top = defaultPosition.top + pixelOffsetY;

        if (left != currentPosition.left ||
                top != currentPosition.top ||
                pixelWidth != currentPosition.width() ||
                pixelHeight != currentPosition.height()) {
            currentPosition.left = left;
            currentPosition.top = top;
            currentPosition.right = left + pixelWidth;
            currentPosition.bottom = top + pixelHeight;
            setCurrentPosition();
        }
    }

    /*** WebView Utility Methods *****************************************************/

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pauseWebView(WebView webView) {
        // From API 11 the web view is paused; before that, loading about:blank is used instead.
        if (webView != null) {
            LorveraLogController.debug("[LorveraPopupActivity] pauseWebView " + webView.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    /*** Handle Response Url Methods *****************************************************/

    public void handleMRAIDBanner() {

        LorveraLogController.debug("[LorveraPopupActivity] handleMRAIDBanner");

        state = STATE_LOADING;
        if (state == STATE_LOADING) {
            bannerReady = true;
            injectJavaScript("mraid.setPlacementType('" +
                    (interstitial ? "interstitial" : "inline") + "');");
            setSupportedServices();
            {
                int width = LorveraUtil.getScreenWidth(this);
                int height = LorveraUtil.getScreenHeight(this);

                if (webViewLayoutParamsFull != null) {
                    webViewLayoutParamsFull.width = width;
                    webViewLayoutParamsFull.height = height - statusBarHeight;
                }

                try {
                    // Applied through runOnUiThread, so it works from whichever thread calls this
                    // method.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setLayoutParams(webViewLayoutParamsFull);
                        }
                    });
                } catch (Exception exception) {
                    LorveraLogController.error("[LorveraPopupActivity] resizeWebview Exception : " + exception.toString());
                }
            }
            // With a layout already done, the whole geometry is pushed, the state becomes DEFAULT,
            // and ready fires. Without one, the state stays LOADING and no ready event is sent
            // from here.
            if (layoutDone) {
                setScreenSize();
                setMaxSize();
                setCurrentPosition();
                setDefaultPosition();
                state = STATE_DEFAULT;
                fireStateChangeEvent();
                fireReadyEvent();
                if (viewable) {
                    fireViewableChangeEvent();
                }
            }
        }
    }

    /**
     * Parses the command URL into a map and sends it by name. close and resize need no data.
     * createCalendarEvent reads eventJSON, useCustomClose reads useCustomClose, and the rest read
     * url. The three property setters get the whole map.
     */
    public void handleMRAIDBannerEvent(String url) {
        LorveraLogController.debug("[LorveraPopupActivity] handleMRAIDBannerEvent event : " + url);

        try {
            LorveraMRAIDHelper helper = new LorveraMRAIDHelper();
            Map<String, String> response = helper.parseCommandUrl(url);
            String command = response.get("command");
            String key = null;

            String[] basicCommands = { "close", "resize" };
            String[] dataCommands = { "createCalendarEvent", "expand", "open", "playVideo", "storePicture", "useCustomClose" };
            String[] propertyCommands = { "setOrientationProperties", "setResizeProperties", "setExpandAnimationProperties" };

            // A command that parseCommandUrl rejects throws into the catch below, and an unknown
            // one matches none of the lists. Either is ignored.
            if (Arrays.asList(basicCommands).contains(command)) {
                if (command.equals("close")) {
                    close();
                } else if (command.equals("resize")) {
                    handleMRAIDResize();
                }
            } else if (Arrays.asList(dataCommands).contains(command)) {

                if (command.equals("createCalendarEvent")) {
                    key = "eventJSON";
                } else if (command.equals("useCustomClose")){
                    key = "useCustomClose";
                } else {
                    key = "url";
                }

                String value = response.get(key);

                if (command.equals("createCalendarEvent")) {
                    handleCreateCalendarEvent(value);
                } else if (command.equals("expand")) {
                    handleMRAIDExpand(value);
                } else if (command.equals("open")) {
                    handleMRAIDOpen(value);
                } else if (command.equals("playVideo")) {
                    // These two commands throw on purpose, so the catch below logs them and
                    // nothing else happens.
                    throw new Exception("playVideo is not support in this version");
                } else if (command.equals("storePicture")) {
                    throw new Exception("storePicture is not support in this version");
                } else if (command.equals("useCustomClose")) {
                    setUseCustomClose(value);
                }
            } else if (Arrays.asList(propertyCommands).contains(command)) {
                if (command.equals("setOrientationProperties")) {
                    setOrientationProperties(response);
                } else if (command.equals("setResizeProperties")) {
                    setResizeProperties(response);
                } else if (command.equals("setExpandAnimationProperties")) {
                    setExpandProperties(response);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LorveraLogController.debug("[LorveraPopupActivity] handleLorveraBannerEvent Exception event : " + url);
        }

    }

    /**
     * Matches whole URLs exactly. An unknown URL is ignored, and a null url throws here.
     */
    public void handleLorveraBannerEvent(String url) {

        LorveraLogController.debug("[LorveraPopupActivity] handleLorveraBannerEvent event : " + url);

        if (url.equals("lorvera://onMraidFinish")) {

            handleMRAIDBanner();

        } else if (url.equals("lorvera://hmCeltraVideoUnmuted")) {

            videoUnmuted = true;

        } else if (url.equals("lorvera://hmCeltraVideoMuted")) {

            videoUnmuted = false;

        }

    }

    /**
     * Only the field is cleared. The following addCloseRegion creates a new region.
     */
    private void removeResizeView() {
        LorveraLogController.debug("[LorveraPopupActivity] removeResizeView");

        closeRegionButton = null;
    }

    /**
     * The web view must already be detached, because addView throws for a view that has a parent.
     * Interstitials keep their state, while inline ads become EXPANDED. The view moves into a
     * full-screen RelativeLayout on the decor root, with the orientation, animation and a
     * top-right close region applied.
     */
    private void expand(WebView urlView) {
        LorveraLogController.debug("[LorveraPopupActivity] expandHelper");

        if (interstitial) {

        } else {
            state = STATE_EXPANDED;
        }

        ViewGroup rootView = (ViewGroup)getWindow().getDecorView().getRootView();

        expandLayout = new RelativeLayout(this);

        expandLayout.addView(urlView);

        applyOrientationProperties();
        applyExpandProperties();

        addCloseRegion(expandLayout);
        positionCloseRegion(expandLayout);
        rootView.addView(expandLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        sendShowOverlayFromActivity();

        // An interstitial fires DEFAULT immediately below, and this flag makes the next layout of
        // the web view fire the state event again.
        pendingStateChange = true;

        resizeWebView(webView);
        if (interstitial) {

            layoutDone = true;
            state = STATE_DEFAULT;

            fireStateChangeEvent();
        }
    }

    /**
     * Changes the frame's current params object in place, without calling setLayoutParams;
     * applyResizeLayout does that right after.
     */
    public void resizeBannerWithMRAID(int width, int height){
        LorveraLogController.debug("[LorveraPopupActivity] resizeBanner!");

        if (webViewLayout.getLayoutParams() != null) {
            webViewLayout.getLayoutParams().width = width;
            webViewLayout.getLayoutParams().height = height;
        }
    }

    /**
     * Converts the resize properties from dp to pixels and gives the web view and its frame the
     * same size. At density 2, 300x250 dp becomes 600x500 px. The frame stays centred in
     * mainLayout by the gravity set in setUpWebView.
     */
    private void applyResizeLayout() {

        runOnUiThread(new Runnable() {
            public void run() {

                int pixelWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        resizeProperties.width,
                        displayMetrics);
                int pixelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        resizeProperties.height,
                        displayMetrics);

                // Both casts require the views to still sit in FrameLayouts. If expand has moved
                // the web view into a RelativeLayout, the first cast throws.
                webViewLayoutParamsFull = (FrameLayout.LayoutParams) webView.getLayoutParams();
                webViewLayoutParams = (FrameLayout.LayoutParams) webViewLayout.getLayoutParams();

                webViewLayoutParamsFull.width = pixelWidth;
                webViewLayoutParamsFull.height = pixelHeight;

                webViewLayoutParams.width = pixelWidth;
                webViewLayoutParams.height = pixelHeight;

                resizeBannerWithMRAID(pixelWidth, pixelHeight);

                if (webView!=null){
                    webView.setLayoutParams(webViewLayoutParamsFull);
                    webViewLayout.setLayoutParams(webViewLayoutParams);
                    webView.setVisibility(View.VISIBLE);
                }


            }
        });
    }

    private void resizeWebView(final WebView urlView) {

        LorveraLogController.debug("[LorveraPopupActivity] resizeWebview");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The web view now sits in expand's RelativeLayout, so it takes that layout's
                    // params.
                    if (urlView != null) {
                        // A null urlView falls back to the popup's own web view.
                        urlView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    } else {
                        webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }
                }
            });
        } catch (Exception exception) {
            LorveraLogController.error("[LorveraPopupActivity] resizeWebview Exception : " + exception.toString());
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void forceFullScreen() {

        LorveraLogController.debug("[LorveraPopupActivity] forceFullScreen");

        boolean hasActionBar = false;
        Activity activity = this;
        int flags = activity.getWindow().getAttributes().flags;
        wasFullScreen = ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        forceNotFullScreen = ((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        originalTitleBarVisibility = -9;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                hasActionBar = true;
                actionBarShowing = actionBar.isShowing();
                actionBar.hide();
            }
        }
        if (!hasActionBar) {
            titleBarView = null;
            try {
                titleBarView = ((View)activity.findViewById(android.R.id.title).getParent());
            } catch (NullPointerException e){
                // title view may be absent
            }

            if (titleBarView != null) {
                originalTitleBarVisibility = titleBarView.getVisibility();
                titleBarView.setVisibility(View.GONE);
            }
        }

        LorveraLogController.debug("[LorveraPopupActivity] forceFullScreen : isFullScreen = " + wasFullScreen);
        LorveraLogController.debug("[LorveraPopupActivity] forceFullScreen : isForceNotFullScreen = " + forceNotFullScreen);
        LorveraLogController.debug("[LorveraPopupActivity] forceFullScreen : isActionBarShowing = " + actionBarShowing);
        LorveraLogController.debug("[LorveraPopupActivity] forceFullScreen : origTitleBarVisibility = " + LorveraMRAIDHelper.getVisibilityString(originalTitleBarVisibility));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (!wasFullScreen) {
            forcingFullScreen = true;
        } else {
            forcingFullScreen = false;
        }
    }

    /**
     * Any earlier region is removed from the given view first, so each container holds one. The
     * new region is transparent and closes the popup on click. It is added as the last child, so
     * it is drawn over the ad.
     */
    private void addCloseRegion(View view) {
        LorveraLogController.debug("[LorveraPopupActivity] addCloseRegion");

        if (closeRegionButton != null) {
            closeRegionButton.setVisibility(View.INVISIBLE);
            ((ViewGroup)view).removeView(closeRegionButton);
            closeRegionButton.setOnClickListener(null);

            closeRegionButton = null;
        }

        closeRegionButton = new LorveraImageButton(this,
                                                  16,
                                                  16,
                                                  LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);

        closeRegionButton.setBackgroundColor(Color.TRANSPARENT);
        closeRegionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close();
            }
        });

        // Runs before the region is added, so moveViewToFront finds no parent and does nothing;
        // the addView below puts the region last anyway.
        if (!useCustomClose) {
            showDefaultCloseButton();
        } else {
            removeDefaultCloseButton();
        }

        ((ViewGroup)view).addView(closeRegionButton);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so null or any other text means
     * false. The buttons are updated only when the value actually changes.
     */
    private void setUseCustomClose(String commandUrl) {
        LorveraLogController.debug("[LorveraPopupActivity] useCustomClose " + commandUrl);

        boolean newValue = Boolean.parseBoolean(commandUrl);

        if (useCustomClose != newValue) {
            useCustomClose = newValue;

            if (newValue) {
                removeDefaultCloseButton();
            } else {
                showDefaultCloseButton();
            }
        }
    }

    /**
     * The resized state pins the image to the region's top-right corner; any other state centres
     * it.
     */
    private void showDefaultCloseButton() {
        LorveraLogController.debug("[LorveraPopupActivity] showDefaultCloseButton");

        if (closeRegionButton != null) {

            if (state == STATE_RESIZED) {

                Drawable closeButton = LorveraMRAIDHelper.getDrawableFromBase64(getResources(),
                        "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACnVJREFUeNrsnAtQVOcVx/fJ8nKXl4K8FhB5hSDy8C0ClhSVyhQ1aZNRp6NNTSeZlki0pCRKtWFEiNXW0Zh2tKGZhmqcJjET4wN5ykOsb8UILg9BVFze72W397Qy4zjsvbuwj/vde/4zjuPuGfzuOT++e7/vO/cvFAgE0QIUbyVEABAABAABQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCACbSd+tfSlrgM22dQiaJ7B7WXFV1DpVHHbr6GaadWf95K3KDv7PtkvHcVbX0Hl9RcOssMQBA8ZNnO+e8+Hlrz8i33nk1O7DE+vUgY162l9xm1Yufn77XmWlqCETmugjqN3/tRJ/DhbW9N283lnliQW4mKj5dTlkJADV1zdX33cxpNsnt2+bvkcvEIiz5/wW5gJxAbiaTU9YBQN23rtB97+4oXd6QHpMX4mYn43vxIQeQC8jJVHLKKgAutfadZIpxs5fGVfxyTv7yACc5X4sP1w45gFyYIqfGSkz98TTHhRVce9zwi7nurk62kjC6ODupyHt1iEtYY+dQ1a3HA4N8Kv5r4W6un60JynG2k8xnim3qGv4y+vDVY8QAAPpTZVv5El95c4CLbSJdnK1E5JU0y+ll9aCm5nJbXx8fiv9mjIfHgZUBOdQvCOMq7FxDV5Y5im92AJ7NBPUR7g53QqfbJzNA4JHgr4jqHNRU1nIcgi2xHjPzkv3z5DJJOFPsydtP01M+v11krrGYHQDQv252NPs5yWojZzr+hC7ORixyo+6Jiwc02otVLb09XCx++iIv79xX/P/sYCMOZIo9duXRm6+fuFttzvFYBADQV3Xqh9RSp2yBtzxVKNT/8CkVC53i/RTxYzpdRXlTTzeXip8Z563clag8ZEs999DF6XSCsX2VrRt/farhhrnHZDEAQGfquzp0AkFRnFK+UiQU2uiLk4iEjsv8FElCgbCipLG7kwvF/zDeN2Bngu8RapabThc3ptX1Zxe3rP/9uaZ7lhiXRQEAQUFHtboLcUpFglgkdNC7PhUK7SgIVtmIhWVFqm41ycXfvVwZmBXve5S6Xtrl7uiY7vGHF5o2/7GkpdFSY7M4ACCY2jU6XfkiH/lCaspX6IujbhXSOD/FWi+5TfU3d9WPSCz+kdTAOb9d6FUA10IXNziqbc4ubn4np/RBkyXHZxUAxiGgHvYqqGViNDUtutLFRns6plKriBsnbnU8IKn4X7wasnBD5IzDTHH9I2P3soqa391b3tpi6TFaDQAQPOl3DGgqqOVfJNO9MXyG/coYT8f6f954oiKh+N+8EZaYFua6jymub2Ts9tbTqoyD1Q/brDFOVjSEwI7YJ6sD9yhsJZFMsbAj5vfxpRw2F7/x3dhMpZNsDVNc95Dm6q++rt9eeLPjqbXGatUZYFywBXytvb9kRZBLiB3DEgm2ljdFubvtq2wrY2Pxm7fGvu9rQPHVg5rqN07c3f7vOrVVVzmsAABUrx4armntLUsJdgmwl4qVdLHUTBHKRgig+D4KWRpTXMfAaOnawrqscw1dVt/sYl1PIByNlmyK2DXDQZrIFNvSPfyVb/6lXSwp/gdU8VOZ4h73jxYt+9v1D+o6BofZMG7WNoVCcwTT+TiotWfklHdezU5rjvVBxryd1FI1hSnuUd/oeY/c6u1syjOru4KhPYquQ2ZcD3tHTnvurcnCMXIMALb/dpE0SxELABvvr6Q+pxALgLFP2OsK63YUq7p7zTGOeH/FtOOvhWQb0sJFFf8kVfyP2JxX1iwDmQRLPlj6wRKQLg6WkKtDXENvPOqvgKWlKcewYrazovDVkBxXe+liLhSfKADGITC0zzAl2GWOqnOowlR9hrBbeSwtaK+znSSGKRZ2K5Us360kEgAQ9BnCmUCQm10SXRy0mCXPdo5+OqCpnGqfIfTvHUyZlS+XSV5mij11V71t/pFrBaTkkzgAQHAgBKeDcEBEFwcHTIn+ithBja56si1m0MK1J8kv39FGHMIUW3iz4501X9wpIymXRAIAgqNh6BOAo2IGCFzjlIpFWoGuytgWM2jhyk5Q7re3EQcwxX56uX3TxpM/1JKWR2IBAEGTiFQkLFqiVKyka7iAphPoQIImFEMheFb8QzKJiDY/Wp1g4KPSlvXp36nukJhDogEAPWsXK1mqlC+HNjK9FyoSOsT7KVKolW8pU58h9O9lJ/j+XSIWOtPFabQ69R+KWzbvuNDcQGr+iAcABAWlilG6xFe+DBpK9cVBIyoFQZrcVlwBDaoTxeQn+4dmLvX5h0gkpH1ncVijbd95oXmLJfv3EAAawdTeP6otpaZ66DN00hcHLekLfeRp8J4CtKo//93Rn86OemvezKN0beugwVFt0/vnm962RgsXAkAjeNJ/OjhaFu+viIKXTOhi4SUVeGMJXlqBf3/5s9ClP4+YfpDp/+gbGavL+F6V/hcrtXCZWpz0CIJ1e+4rfrsNaTGD9+7g7x/NcmI0rYAWrm1nGrOO1La3cyVXnDWJgp27w6sDdzvZSmJN8fO6hjSXtnxdn2XN/j28BRgh2AKube2DFrNgpj5DJqkHNVXrCusyqWVnF9fyxHmbODi6LdsckWPI6d1EgtPFpX+9nsmWFi4EYBIC/50ffhOTY0jzxvOCJpOg/bWZPcNjWq7mhldGkYa2b4HY2sJlaqFLF8+FtwC8BeBDIJ8fAjm7DASBBdvpDeG5hrRw6RO0mL0eMeOly2195arOoWEEgBAZY8HGJC5b2XESAGMt2O53DhXx1cqOcwBMxoKNz1Z2nAJgKhZsfLWy4wwAprBg46OVHScAMKUFG9+s7IgHwBwWbHyysiMaAHNasPHFyo5YACxhwcYHKzsiAbCkBRuXrez+N4MJCDsLsJYFG9es7IicAaxpwcYlKzsiAWCDBRsXrOyIvAWgRQyPAUCTKB4DgDZxPAYAjSJ5CgBaxfIYANIt2NhiZUfkMpALFmxssLIjEgAuWbBZ08qOSAC4aMFmDSs7IgHgsgWbJa3siASADxZslrCyIxIAvliwgcxpZUckAHyyYBuXOazsiASAbxZsz8uUVnZEAsBHC7YXZQorOyIB4KsF20SaipUdkQCc3RievCrYJZcpDlq43vu+8XefcMiCTZ/gtTJq7X8xTikPg70Aulh4XY26bTTD62vmGItZzwIM7d/jqgUbk4yxsjNXn6HZZoAzG8N/HOXp+DZTHJct2JhkjJUdbC0v9pU3UTOBSVdFZvMIivVyNOhUbPGn17aev9/VI+Cp4NohB5ALU+SUNQAoZJK5dN9Dc8SsfbUZXLVeMUaQA8gF5GQqOWUVAN3Dmiv6voP2KOiM4bL5krGCXEBOIDeTySnrAKCWOycm+ry1Z+RbPvjvTVaQG8iRMTll5UPg59ef3F/gPU3l5iB1kYlF7kDvnScDx4MPXN6PZabXxxdbi1NDXIaoB0PpeO6KVd0HVhTcOkvUMhDFfiEACAACgACgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUN/RfAQYAqMFkdHrXCysAAAAASUVORK5CYII=");
                closeRegionButton.updateImage(closeButton);
                closeRegionButton.updateImagePosition(LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_TOP_RIGHT);

            } else {

                Drawable closeButton = LorveraMRAIDHelper.getDrawableFromBase64(getResources(),
                        "iVBORw0KGgoAAAANSUhEUgAAAIAAAACACAYAAADDPmHLAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACnVJREFUeNrsnAtQVOcVx/fJ8nKXl4K8FhB5hSDy8C0ClhSVyhQ1aZNRp6NNTSeZlki0pCRKtWFEiNXW0Zh2tKGZhmqcJjET4wN5ykOsb8UILg9BVFze72W397Qy4zjsvbuwj/vde/4zjuPuGfzuOT++e7/vO/cvFAgE0QIUbyVEABAABAABQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCACbSd+tfSlrgM22dQiaJ7B7WXFV1DpVHHbr6GaadWf95K3KDv7PtkvHcVbX0Hl9RcOssMQBA8ZNnO+e8+Hlrz8i33nk1O7DE+vUgY162l9xm1Yufn77XmWlqCETmugjqN3/tRJ/DhbW9N283lnliQW4mKj5dTlkJADV1zdX33cxpNsnt2+bvkcvEIiz5/wW5gJxAbiaTU9YBQN23rtB97+4oXd6QHpMX4mYn43vxIQeQC8jJVHLKKgAutfadZIpxs5fGVfxyTv7yACc5X4sP1w45gFyYIqfGSkz98TTHhRVce9zwi7nurk62kjC6ODupyHt1iEtYY+dQ1a3HA4N8Kv5r4W6un60JynG2k8xnim3qGv4y+vDVY8QAAPpTZVv5El95c4CLbSJdnK1E5JU0y+ll9aCm5nJbXx8fiv9mjIfHgZUBOdQvCOMq7FxDV5Y5im92AJ7NBPUR7g53QqfbJzNA4JHgr4jqHNRU1nIcgi2xHjPzkv3z5DJJOFPsydtP01M+v11krrGYHQDQv252NPs5yWojZzr+hC7ORixyo+6Jiwc02otVLb09XCx++iIv79xX/P/sYCMOZIo9duXRm6+fuFttzvFYBADQV3Xqh9RSp2yBtzxVKNT/8CkVC53i/RTxYzpdRXlTTzeXip8Z563clag8ZEs999DF6XSCsX2VrRt/farhhrnHZDEAQGfquzp0AkFRnFK+UiQU2uiLk4iEjsv8FElCgbCipLG7kwvF/zDeN2Bngu8RapabThc3ptX1Zxe3rP/9uaZ7lhiXRQEAQUFHtboLcUpFglgkdNC7PhUK7SgIVtmIhWVFqm41ycXfvVwZmBXve5S6Xtrl7uiY7vGHF5o2/7GkpdFSY7M4ACCY2jU6XfkiH/lCaspX6IujbhXSOD/FWi+5TfU3d9WPSCz+kdTAOb9d6FUA10IXNziqbc4ubn4np/RBkyXHZxUAxiGgHvYqqGViNDUtutLFRns6plKriBsnbnU8IKn4X7wasnBD5IzDTHH9I2P3soqa391b3tpi6TFaDQAQPOl3DGgqqOVfJNO9MXyG/coYT8f6f954oiKh+N+8EZaYFua6jymub2Ts9tbTqoyD1Q/brDFOVjSEwI7YJ6sD9yhsJZFMsbAj5vfxpRw2F7/x3dhMpZNsDVNc95Dm6q++rt9eeLPjqbXGatUZYFywBXytvb9kRZBLiB3DEgm2ljdFubvtq2wrY2Pxm7fGvu9rQPHVg5rqN07c3f7vOrVVVzmsAABUrx4armntLUsJdgmwl4qVdLHUTBHKRgig+D4KWRpTXMfAaOnawrqscw1dVt/sYl1PIByNlmyK2DXDQZrIFNvSPfyVb/6lXSwp/gdU8VOZ4h73jxYt+9v1D+o6BofZMG7WNoVCcwTT+TiotWfklHdezU5rjvVBxryd1FI1hSnuUd/oeY/c6u1syjOru4KhPYquQ2ZcD3tHTnvurcnCMXIMALb/dpE0SxELABvvr6Q+pxALgLFP2OsK63YUq7p7zTGOeH/FtOOvhWQb0sJFFf8kVfyP2JxX1iwDmQRLPlj6wRKQLg6WkKtDXENvPOqvgKWlKcewYrazovDVkBxXe+liLhSfKADGITC0zzAl2GWOqnOowlR9hrBbeSwtaK+znSSGKRZ2K5Us360kEgAQ9BnCmUCQm10SXRy0mCXPdo5+OqCpnGqfIfTvHUyZlS+XSV5mij11V71t/pFrBaTkkzgAQHAgBKeDcEBEFwcHTIn+ithBja56si1m0MK1J8kv39FGHMIUW3iz4501X9wpIymXRAIAgqNh6BOAo2IGCFzjlIpFWoGuytgWM2jhyk5Q7re3EQcwxX56uX3TxpM/1JKWR2IBAEGTiFQkLFqiVKyka7iAphPoQIImFEMheFb8QzKJiDY/Wp1g4KPSlvXp36nukJhDogEAPWsXK1mqlC+HNjK9FyoSOsT7KVKolW8pU58h9O9lJ/j+XSIWOtPFabQ69R+KWzbvuNDcQGr+iAcABAWlilG6xFe+DBpK9cVBIyoFQZrcVlwBDaoTxeQn+4dmLvX5h0gkpH1ncVijbd95oXmLJfv3EAAawdTeP6otpaZ66DN00hcHLekLfeRp8J4CtKo//93Rn86OemvezKN0beugwVFt0/vnm962RgsXAkAjeNJ/OjhaFu+viIKXTOhi4SUVeGMJXlqBf3/5s9ClP4+YfpDp/+gbGavL+F6V/hcrtXCZWpz0CIJ1e+4rfrsNaTGD9+7g7x/NcmI0rYAWrm1nGrOO1La3cyVXnDWJgp27w6sDdzvZSmJN8fO6hjSXtnxdn2XN/j28BRgh2AKube2DFrNgpj5DJqkHNVXrCusyqWVnF9fyxHmbODi6LdsckWPI6d1EgtPFpX+9nsmWFi4EYBIC/50ffhOTY0jzxvOCJpOg/bWZPcNjWq7mhldGkYa2b4HY2sJlaqFLF8+FtwC8BeBDIJ8fAjm7DASBBdvpDeG5hrRw6RO0mL0eMeOly2195arOoWEEgBAZY8HGJC5b2XESAGMt2O53DhXx1cqOcwBMxoKNz1Z2nAJgKhZsfLWy4wwAprBg46OVHScAMKUFG9+s7IgHwBwWbHyysiMaAHNasPHFyo5YACxhwcYHKzsiAbCkBRuXrez+N4MJCDsLsJYFG9es7IicAaxpwcYlKzsiAWCDBRsXrOyIvAWgRQyPAUCTKB4DgDZxPAYAjSJ5CgBaxfIYANIt2NhiZUfkMpALFmxssLIjEgAuWbBZ08qOSAC4aMFmDSs7IgHgsgWbJa3siASADxZslrCyIxIAvliwgcxpZUckAHyyYBuXOazsiASAbxZsz8uUVnZEAsBHC7YXZQorOyIB4KsF20SaipUdkQCc3RievCrYJZcpDlq43vu+8XefcMiCTZ/gtTJq7X8xTikPg70Aulh4XY26bTTD62vmGItZzwIM7d/jqgUbk4yxsjNXn6HZZoAzG8N/HOXp+DZTHJct2JhkjJUdbC0v9pU3UTOBSVdFZvMIivVyNOhUbPGn17aev9/VI+Cp4NohB5ALU+SUNQAoZJK5dN9Dc8SsfbUZXLVeMUaQA8gF5GQqOWUVAN3Dmiv6voP2KOiM4bL5krGCXEBOIDeTySnrAKCWOycm+ry1Z+RbPvjvTVaQG8iRMTll5UPg59ef3F/gPU3l5iB1kYlF7kDvnScDx4MPXN6PZabXxxdbi1NDXIaoB0PpeO6KVd0HVhTcOkvUMhDFfiEACAACgACgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUAoBCAFAIAAoBQCEAKAQAhQCgEAAUN/RfAQYAqMFkdHrXCysAAAAASUVORK5CYII=");

                closeRegionButton.updateImage(closeButton);
                closeRegionButton.updateImagePosition(LorveraImageButtonPosition.LORVERA_IMAGE_BUTTON_POSITION_CENTER);

            }

            closeRegionButton.setVisibility(View.VISIBLE);
            // The last child is drawn last, so the region is drawn over the ad.
            moveViewToFront(closeRegionButton);
        }
    }

    /*
     * Removes the view from its parent and adds it back as its last child.
     */

    private void moveViewToFront(View view) {

        ViewGroup parent = (ViewGroup)view.getParent();

        if (null != parent) {

            parent.removeView(view);

            parent.addView(view);
        }
    }

    /**
     * Hides the popup's close button, the countdown and the close region, and cancels the pending
     * reveal, so a later timer cannot show the button again.
     */
    private void removeDefaultCloseButton() {
        LorveraLogController.debug("[LorveraPopupActivity] removeDefaultCloseButton");

        cancelCloseButtonTimer();
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.GONE);
        }

        if (closeRegionButton != null) {
            closeRegionButton.setVisibility(View.GONE);
        }

        if (countdownView != null) {
            countdownView.setVisibility(View.GONE);
        }
    }

    /**
     * The region is 30 dp square only in the resized or expanded state, and 0x0 otherwise. In an
     * expand layout it is pinned top right. For a view inside webViewLayout, customClosePosition
     * picks a column and a row: 5 gives CENTER_HORIZONTAL plus ALIGN_PARENT_BOTTOM. Values outside
     * 0 to 6 add no rules.
     */
    private void positionCloseRegion(View view) {

        int closeRegionWidth = 0, closeRegionHeight = 0;
        if (state == STATE_RESIZED) {

            closeRegionWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CLOSE_BUTTON_DP,
                    displayMetrics);
            closeRegionHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CLOSE_BUTTON_DP,
                    displayMetrics);
        } else if (state == STATE_EXPANDED) {

            closeRegionWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CLOSE_BUTTON_DP,
                    displayMetrics);
            closeRegionHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CLOSE_BUTTON_DP,
                    displayMetrics);

        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                closeRegionWidth, closeRegionHeight);
        if (view == expandLayout) {

            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else if (view.getParent() == webViewLayout) {

            switch (resizeProperties.customClosePosition) {
                case 0:		//	TopLeft
                case 4:		//	BottomLeft
                {

                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                }
                break;

                case 1:		//	TopCenter
                case 3:		//	Center
                case 5:		//	BottomCenter
                {

                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                }
                break;

                case 2:		//	TopRight
                case 6:		//	BottomRight
                {

                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                }
                break;

                default: {

                }
                break;
            }

            switch (resizeProperties.customClosePosition) {
                case 0:		//	TopLeft
                case 1:		//	TopCenter
                case 2:		//	TopRight
                {

                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                }
                break;

                case 3:		//	Center
                {

                    lp.addRule(RelativeLayout.CENTER_VERTICAL);

                }
                break;

                case 4:		//	BottomLeft
                case 5:		//	BottomCenter
                case 6:		//	BottomRight
                {

                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                }
                break;

                default: {

                }
                break;
            }

        }

        // A FrameLayout, such as the resized popup's webViewLayout, measures its children with its
        // own params, so the region gets those, of the same size, with no rules.
        closeRegionButton.setLayoutParams(view instanceof FrameLayout ? new FrameLayout.LayoutParams(lp) : lp);
    }

    /**
     * Names only the three orientation values this class requests; any other value is "UNKNOWN".
     */
    private static String orientationName(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "UNSPECIFIED";
            default:
                return "UNKNOWN";
        }
    }

    private void applyOrientationProperties() {
        LorveraLogController.debug("[LorveraPopupActivity] applyOrientationProperties "
                + orientationProperties.allowOrientationChange
                + " " + orientationProperties.forceOrientationString());

        Activity activity = this;
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean currentOrientationIsPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        LorveraLogController.debug("[LorveraPopupActivity] currentOrientation "
                + (currentOrientationIsPortrait ? "portrait" : "landscape"));

        int newOrientation = originalOrientation;

        // A forced portrait or landscape orientation is locked. Otherwise
        // allowOrientationChange frees the orientation, and without it the current orientation is
        // locked.
        if (orientationProperties.forceOrientation == MRAIDOrientationProperties.FORCE_ORIENTATION_PORTRAIT) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientationProperties.forceOrientation == MRAIDOrientationProperties.FORCE_ORIENTATION_LANDSCAPE) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientationProperties.allowOrientationChange) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            newOrientation = (currentOrientationIsPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Takes effect at once. restoreOriginalOrientation sets the orientation recorded in
        // setUpMRAID back.
        activity.setRequestedOrientation(newOrientation);
    }

    private void restoreOriginalOrientation() {
        LorveraLogController.debug("[LorveraPopupActivity] restoreOriginalOrientation");

        Activity activity = this;
        // Calls setRequestedOrientation only when the value differs, so no request is made when
        // nothing changed.
        if (activity.getRequestedOrientation() != originalOrientation) {
            activity.setRequestedOrientation(originalOrientation);
        }
    }

    /**
     * Plays the chosen slide-in on the expand layout and then handles the status bar: it is either
     * hidden through forceFullScreen, or the layout is padded down by the visible frame's top, for
     * example 72 px.
     */
    private void applyExpandProperties() {
        LorveraLogController.debug("[LorveraPopupActivity] applyExpandProperties "
                + expandProperties.isNeedToHideStatusBar
                + " " + expandProperties.fadeInDirection);

        // false means each child keeps its own interpolator. Both the slide and the fade wait 200
        // ms, then run for 500 ms, with the fade going from 0 to 1.
        AnimationSet animSet = new AnimationSet(false);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setStartOffset(200);
        alphaAnim.setDuration(500);

        // Bottom-to-top slides up from one screen height below. Right-to-left slides in
        // horizontally from offscreenX. Any other value adds no animation.
        switch (expandProperties.fadeInDirection) {
            case MRAIDExpandAnimationProperties.MRAIDFadeInDirectionBottomToTop:
            {
                TranslateAnimation translateAnim = new TranslateAnimation(0, 0, (float)screenHeight, 0);
                translateAnim.setStartOffset(200);
                translateAnim.setDuration(500);

                animSet.addAnimation(translateAnim);
                animSet.addAnimation(alphaAnim);

                // setAnimation plus start makes the animation begin when the newly added layout is
                // first drawn.
                expandLayout.setAnimation(animSet);
                animSet.start();
            }
            break;

            case MRAIDExpandAnimationProperties.MRAIDFadeInDirectionRightToLeft:
            {
                TranslateAnimation translateAnim = new TranslateAnimation((float)offscreenX, 0, 0, 0);
                translateAnim.setStartOffset(200);
                translateAnim.setDuration(500);

                animSet.addAnimation(translateAnim);
                animSet.addAnimation(alphaAnim);

                expandLayout.setAnimation(animSet);
                animSet.start();
            }
            break;

        }

        if (expandProperties.isNeedToHideStatusBar) {
            forceFullScreen();
        } else {
            int statusHeight = 0;
            try {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                statusHeight = frame.top;
            } catch (Exception e) {
                e.printStackTrace();
            }

            expandLayout.setPadding(0, statusHeight, 0, 0);
        }
    }

    /**
     * The state becomes RESIZED before the close region is built, so it gets the 30 dp size and
     * the top-right image. The resize itself and the state event both run on the main thread.
     */
    private void handleMRAIDResize() {
        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event resize() ");

        state = STATE_RESIZED;
        addCloseRegion(webViewLayout);
        positionCloseRegion(webViewLayout);
        applyResizeLayout();

        mainHandler.post(new Runnable() {
            public void run() {
                fireStateChangeEvent();
            }
        });
    }

    /**
     * An interstitial may expand only from LOADING, and an inline ad only from DEFAULT or RESIZED;
     * other states return. Only an empty URL expands the current web view, and a non-empty one
     * does nothing here.
     */
    private void handleMRAIDExpand(final String commandUrl) {
        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event expand() ");

        if (interstitial && state != STATE_LOADING) {
            return;
        } else if (!interstitial &&
                (state != STATE_DEFAULT && state != STATE_RESIZED)) {
            return;
        }

        if (TextUtils.isEmpty(commandUrl)) {

            // The web view is detached from whatever parent it has, which is the precondition for
            // expand adding it to the new layout.
            if (interstitial || state == STATE_DEFAULT) {
                if ( webView.getParent() != null) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                } else {
                    webViewLayout.removeView(webView);
                }

            } else if (state == STATE_RESIZED){
                removeResizeView();
            }

            expand(webView);
        }
    }

    /**
     * Reports the click to the listener the first time only, then has the client open the URL and
     * closes the popup. With no listener, no click is reported, but the URL is still opened.
     */
    private void handleMRAIDOpen(final String commandUrl) {
        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event open() ");

        if (this.webViewClient.getLorveraBannerControllerListener() != null) {

            if (!clickReported) {

                clickReported = true;
                this.webViewClient.getLorveraBannerControllerListener().didClick(this.webViewClient.getLorveraController(), commandUrl);

            }

        }

        this.webViewClient.openUrl(commandUrl);
        close();
    }

    private void handleCreateCalendarEvent(final String commandUrl) {
        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event createCalendarEvent() ");
        // The eventJSON value from the command map is passed on unchanged.
        LorveraMRAIDHelper.createCalendarEvent(this, commandUrl);
    }

    private void closeFromExpanded() {
        LorveraLogController.debug("[LorveraPopupActivity] closeFromExpanded() ");
        closeFromResized();
    }

    /**
     * Returns to DEFAULT and sets resetPosition, so the next layout reports the default position
     * as current. mraid.close() is injected into the page, and the state event is posted to the
     * main handler.
     */
    private void closeFromResized() {
        LorveraLogController.debug("[LorveraPopupActivity] closeFromResized() ");

        state = STATE_DEFAULT;
        resetPosition = true;
        injectJavaScript("mraid.close()");

        mainHandler.post(new Runnable() {
            public void run() {
                fireStateChangeEvent();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void restoreFullScreen() {
        Activity activity = this;

        if (!wasFullScreen) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (forceNotFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && actionBarShowing) {
            activity.getActionBar().show();

        } else if (titleBarView != null) {
            titleBarView.setVisibility(originalTitleBarVisibility);
        }
    }

    /**
     * A missing allowOrientationChange parses as false. The new values are stored only when one of
     * them differs, and applied at once only for an interstitial or an expanded ad; otherwise
     * expand applies them later.
     */
    private void setOrientationProperties(final Map<String, String> response) {
        boolean allowOrientationChange = Boolean.parseBoolean(response.get("allowOrientationChange"));
        String forceOrientationString = response.get("forceOrientation");

        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event setOrientationProperties() "
                + allowOrientationChange + " " + forceOrientationString);

        if (orientationProperties.allowOrientationChange != allowOrientationChange ||
                orientationProperties.forceOrientation != MRAIDOrientationProperties.forceOrientationFromString(forceOrientationString)) {
            orientationProperties.allowOrientationChange = allowOrientationChange;
            orientationProperties.forceOrientation = MRAIDOrientationProperties.forceOrientationFromString(forceOrientationString);

            if (interstitial || state == STATE_EXPANDED) {
                applyOrientationProperties();
            }
        }
    }

    /**
     * All four numbers are parsed before anything is assigned, so a missing or non-numeric value
     * throws into handleMRAIDBannerEvent's catch and leaves the old properties intact. The values
     * are then stored through LorveraMRAIDHelper.getResizedValue.
     */
    private void setResizeProperties(final Map<String, String> response) {

        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event setResizeProperties() : " + response);

        int width = Integer.parseInt(response.get("width"));
        int height = Integer.parseInt(response.get("height"));
        int offsetX = Integer.parseInt(response.get("offsetX"));
        int offsetY = Integer.parseInt(response.get("offsetY"));
        String customClosePositionString = response.get("customClosePosition");
        boolean allowOffscreen = Boolean.parseBoolean(response.get("allowOffscreen"));

        LorveraLogController.debug("[LorveraPopupActivity] setResizeProperties()"
                + width + " "
                + height + " "
                + offsetX + " "
                + offsetY + " "
                + customClosePositionString + " "
                + allowOffscreen);

        resizeProperties.width = LorveraMRAIDHelper.getResizedValue(width, response, displayMetrics);
        resizeProperties.height = LorveraMRAIDHelper.getResizedValue(height, response, displayMetrics);
        resizeProperties.offsetX = LorveraMRAIDHelper.getResizedValue(offsetX, response, displayMetrics);
        resizeProperties.offsetY = LorveraMRAIDHelper.getResizedValue(offsetY, response, displayMetrics);
        resizeProperties.customClosePosition = MRAIDResizeProperties.customClosePositionFromString(customClosePositionString);
        resizeProperties.allowOffscreen = allowOffscreen;

    }

    /**
     * Only stored here. The next expand reads them in applyExpandProperties for the slide-in
     * direction and the status bar handling.
     */
    private void setExpandProperties(final Map<String, String> response) {

        LorveraLogController.debug("[LorveraPopupActivity] MRAID Banner event setExpandProperties() : " + response);

        String fadeInDirectionString = response.get("fadeInDirection");
        boolean isNeedToHideStatusBar = Boolean.parseBoolean(response.get("isNeedToHideStatusBar"));

        LorveraLogController.debug("[LorveraPopupActivity] setExpandProperties()" + fadeInDirectionString + " " + isNeedToHideStatusBar);

        expandProperties.fadeInDirection = MRAIDExpandAnimationProperties.getMRAIDFadeInDirectionFromString(fadeInDirectionString);
        expandProperties.isNeedToHideStatusBar = isNeedToHideStatusBar;

    }

    /**
     * Same action as broadcastShowOverlay, but built from the activity context. expand uses it
     * when the web view moves to the decor root.
     */
    private void sendShowOverlayFromActivity() {
        Intent intent = new Intent("mLorveraVideoShowOverlay");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDismissOverlayFromActivity() {
        Intent intent = new Intent("mLorveraVideoDismissOverlay");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
