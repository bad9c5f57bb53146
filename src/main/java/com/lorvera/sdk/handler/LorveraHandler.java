/*
 * Tracks the host app's activity lifecycle calls so LorveraManager learns when the app comes to
 * the foreground or goes to the background, when activity focus changes, and when banners should
 * reload. One shared instance keeps the context from its first getInstance call. activeCount is
 * static and counts onStart calls minus onStop calls. Only a change from 0 to 1 reports the app
 * becoming active, and any drop to zero or below reports it resigning. onResume schedules a
 * focus-change notice one second later, and also a banner reload once onPause has run, so the host
 * must call onStart and onStop in pairs.
 */
package com.lorvera.sdk.handler;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.utilities.LorveraLogController;

/**
 * This class is a helper class for detect focus goes to other activity or other app.
 *
 */
public class LorveraHandler {

    private final String tag = LorveraHandler.class.getName();
    private Context context;
    private static LorveraHandler instance;

    private PowerManager powerManager;
    /**
     * Shared by all instances; with two activities started it is 2, and it must fall back to 0
     * before the background notice fires.
     */
    private static int activeCount = 0;
    private static boolean backPressed = false;
    private boolean paused = false;
    private Handler handler;

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static LorveraHandler getInstance(Context context) {
        if (instance == null) {
            instance = new LorveraHandler(context);
        }
        return instance;
    }

    private LorveraHandler(Context context) {
        // A null context fails here with a NullPointerException, so no instance is stored and the
        // next call tries again.
        if (context == null) {
            throw new NullPointerException("context cannot be null.");
        }

        this.context = context;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public void onStart() {
        LorveraLogController.debug("[LorveraHandler] onStart()");
        Log.i(tag, "onStart active:" + activeCount);
        activeCount++;
        // A second activity starting while one is already visible (count 1 to 2) does not notify
        // again.
        if (activeCount == 1) {
            Log.i(tag, "applicationWillEnterForeground");
            // Application was brought to foreground...that is in background
            // before.
            LorveraManager.notifyApplicationBecomeActive(context);
        }
    }

    public void onStop() {
        LorveraLogController.debug("[LorveraHandler] onStop()");
        Log.i(tag, "onStop active:" + activeCount);
        activeCount--;
        // Because the test is <= rather than ==, it also fires when onStop outruns onStart; from
        // -1, one onStart only brings the count to 0, so foreground is not reported.
        if (activeCount <= 0) {
            Log.i(tag, "applicationDidEnterBackground");

            // Application went to background due to call to onStop()
            LorveraManager.notifyApplicationResignActive(context);
        }
    }

    public void onBackPressed() {
        LorveraLogController.debug("[LorveraHandler] onBackPressed()");
        backPressed = true;
    }

    /**
     * Returns true after notifying the manager when it wants to consume the back press, and false
     * so the caller handles back normally.
     */
    public boolean lorveraBackButtonPressed() {
        LorveraLogController.debug("[LorveraHandler] lorveraBackButtonPressed()");
        if (LorveraManager.isLorveraNeedOverrideBackPress()) {
            LorveraManager.notifyBackButtonDidPress(context);
            return true;
        }
        return false;
    }

    public void onResume() {
        LorveraLogController.debug("[LorveraHandler] onResume()");
        Log.i(tag, "onResume");

        // The Handler binds to the calling thread's looper, so both runnables run there after 1000
        // ms; each resume makes a new Handler and earlier posts are not cancelled.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activityDidChange();
            }
        }, 1000);

        // Once any onPause has run, paused stays true in this class, so every later resume also
        // reloads the banner.
        if (paused) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadBanner();
                }
            }, 1000);
        }
    }

    public void onPause() {
        LorveraLogController.debug("[LorveraHandler] onPause()");
        Log.i(tag, "onPause");

        if (!paused) {
            paused = true;
        }
    }

    private void activityDidChange() {
        LorveraLogController.debug("[LorveraHandler] activityDidChange()");
        Log.i(tag, "activityDidChange");

        LorveraManager.notifyActivityFocusChanged(context);
    }

    private void reloadBanner() {
        LorveraLogController.debug("[LorveraHandler] reloadBanner()");
        Log.i(tag, "reloadBanner");

        LorveraManager.notifyBannerReload(context);
    }

    public void onFragmentViewCreated() {
        LorveraLogController.debug("[LorveraHandler] onFragmentViewCreated()");
        Log.i(tag, "onFragmentViewCreated");

        // Reloads at once, without the one-second delay that onResume uses.
        reloadBanner();
    }

}
