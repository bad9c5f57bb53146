/*
 * Shows the calls an app makes: LorveraManager.start and setCurrentActivity run before any ad is
 * requested, then a banner as wide as the screen and a popup are requested with one shared
 * listener. onStart and onResume call LorveraHandler after super, while onPause and onStop call it
 * before super. Back goes to LorveraHandler first.
 */
package com.lorvera.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvera.sdk.handler.LorveraHandler;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.manager.LorveraManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an app does with the library: the lifecycle calls, start, a banner added once it loads,
 * and a popup. Each listener callback is printed and kept in events.
 */
public class ExampleActivity extends Activity {

    /**
     * Copy-on-write, so a test can read or iterate it while callbacks append to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private LinearLayout content;

    private final LorveraManagerListener listener = new LorveraManagerListener() {
        @Override public void didLoadBanner(View view) {
            // Logged first; a view is then added only if it has no parent, since adding a view
            // that already has a parent throws.
            log("didLoadBanner");
            // a popup's callbacks come with no view
            if (view != null && view.getParent() == null) content.addView(view);
        }
        @Override public void willShowBanner(View view) { log("willShowBanner"); }
        @Override public void didShowBanner(View view) { log("didShowBanner"); }
        @Override public void willHideBanner(View view) { log("willHideBanner"); }
        @Override public void didHideBanner(View view) { log("didHideBanner"); }
        @Override public void openNoAdCallback(View view) { log("openNoAdCallback"); }
        @Override public void didLoadFailed(View view) { log("didLoadFailed"); }
        @Override public void didClick(View view) { log("didClick"); }
    };

    private void log(String event) {
        events.add(event);
        System.out.println("[ExampleActivity] " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);

        LorveraManager.start(this);
        LorveraManager.setCurrentActivity(this);
        // The banner is requested at the screen's full width in pixels.
        LorveraManager.getBanner(this, listener, getResources().getDisplayMetrics().widthPixels, "example-banner", "banner-image");
        LorveraManager.getPopup(this, listener, "example-popup", "popup-image", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LorveraHandler.getInstance(this).onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LorveraHandler.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        LorveraHandler.getInstance(this).onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        LorveraHandler.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The SDK gets back first; the activity's own back, which finishes it, runs only when the
        // SDK returns false.
        if (!LorveraHandler.getInstance(this).lorveraBackButtonPressed()) super.onBackPressed();
    }
}
