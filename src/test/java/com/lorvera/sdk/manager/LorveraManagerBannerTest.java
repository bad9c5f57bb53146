package com.lorvera.sdk.manager;

import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.handler.LorveraHandler;
import com.lorvera.sdk.testing.RecordingListener;
import com.lorvera.sdk.testing.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LorveraManagerBannerTest {

    @Rule
    public StandInServer stub = new StandInServer();

    private ActivityController<Activity> controller;
    private Activity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        LorveraManager.start(activity);
        LorveraHandler.getInstance(activity).onStart();
    }

    @After
    public void stopApp() {
        LorveraHandler.getInstance(activity).onStop();
    }

    private LorveraBannerView loadBanner(String adCode) {
        LorveraManager.setCurrentActivity(activity);
        LorveraManager.getBanner(activity, listener, 320, "home-" + adCode, adCode);
        waitFor(() -> listener.count("didLoadBanner") + listener.count("openNoAdCallback") > 0);
        return (LorveraBannerView) listener.loaded.get(0);
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void imageBannerLoadsTheImageTemplateAndShowsAfterThePageFinishes() {
        LorveraBannerView banner = loadBanner("banner-image");
        WebView webView = webViewIn(banner);
        String data = shadowOf(webView).getLastLoadData().data;
        assertTrue(data, data.contains(stub.server.baseUrl() + "/files/banner.png"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        waitFor(() -> listener.count("didShowBanner") == 1);
        assertEquals(1, listener.count("willShowBanner"));
        assertEquals("banner-image", stub.server.requests("adx.do").get(0).get("k"));
    }
}
