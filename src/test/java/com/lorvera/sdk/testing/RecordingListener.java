/*
 * Records, in arrival order, the name of every LorveraManagerListener callback the SDK makes, so a
 * test can assert which ones came and how often. didLoadBanner also keeps the view it was handed
 * in loaded. Both lists are CopyOnWriteArrayLists, so a callback appending on one thread doesn't
 * break a test iterating on another.
 */
package com.lorvera.sdk.testing;

import android.view.View;

import com.lorvera.sdk.manager.LorveraManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's listener that records each callback's name, and the banner views it was given.
 */
public class RecordingListener extends LorveraManagerListener {

    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<View> loaded = new CopyOnWriteArrayList<>();

    /**
     * Counts exact string matches over calls and returns 0 when there are none. Sound callbacks
     * are stored with their flag, so count("sound:true") counts only the ones with sound on.
     */
    public int count(String call) {
        int n = 0;
        for (String c : calls) if (c.equals(call)) n++;
        return n;
    }

    @Override public void didLoadBanner(View view) { calls.add("didLoadBanner"); loaded.add(view); }
    @Override public void willShowBanner(View view) { calls.add("willShowBanner"); }
    @Override public void didShowBanner(View view) { calls.add("didShowBanner"); }
    @Override public void willHideBanner(View view) { calls.add("willHideBanner"); }
    @Override public void didHideBanner(View view) { calls.add("didHideBanner"); }
    @Override public void openNoAdCallback(View view) { calls.add("openNoAdCallback"); }
    @Override public void didLoadFailed(View view) { calls.add("didLoadFailed"); }
    @Override public void didClick(View view) { calls.add("didClick"); }
    @Override public void didCloseInAppBrowser(View view) { calls.add("didCloseInAppBrowser"); }
    @Override public void lorveraBannerIsReadyChangeSoundSettings(boolean soundOn) { calls.add("sound:" + soundOn); }
}
