/*
 * Drives LorveraManager's banner and popup flows end to end under Robolectric, against the
 * StandInServer rule's ad server. ShadowRecordingWebView keeps every script the SDK evaluates.
 * Each test starts from an activity set up in startApp, with the manager started and
 * LorveraHandler told the app is in the foreground; stopApp moves it back to the background. Ads
 * are requested through the manager, and a RecordingListener collects callback names in order.
 * Helpers such as loadBanner, readyMraidBanner, shownBanner and popupIntent bring an ad to a known
 * state before a test drives its web view client, its views or the main looper.
 */
package com.lorvera.sdk.manager;

import static com.lorvera.sdk.testing.StandInServer.first;
import static com.lorvera.sdk.testing.StandInServer.finishPage;
import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorvera.sdk.core.view.LorveraBannerView;
import com.lorvera.sdk.utilities.Extention.LorveraImageButton;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import com.lorvera.sdk.testing.ShadowRecordingWebView;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.sun.net.httpserver.HttpServer;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;

import android.content.Intent;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.ImageButton;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.inapp.activity.LorveraBrowserActivity;
import com.lorvera.sdk.R;
import com.lorvera.sdk.video.activity.LorveraVideoAdsActivity;
import com.lorvera.sdk.video.activity.LorveraVideoPlayerActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.widget.RelativeLayout;

import com.lorvera.sdk.core.view.LorveraVideoView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRecordingWebView.class)
public class LorveraManagerTest {

    @Rule
    public StandInServer stub = new StandInServer();

    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * One listener per test. Its calls list keeps callback names in the order they arrived, which
     * later assertions on indexOf depend on.
     */
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        LorveraManager.start(activity);
        // Without this onStart the handler is in the background state, and
        // refreshIsRefusedWhileTheAppIsInTheBackground shows that refreshes are refused in that
        // state.
        LorveraHandler.getInstance(activity).onStart();
    }

    @After
    public void stopApp() {
        // Pairs with onStart in startApp, so each test leaves the handler instance for this
        // activity in the background state.
        LorveraHandler.getInstance(activity).onStop();
    }

    private LorveraBannerView loadBanner(String adCode) {
        LorveraManager.setCurrentActivity(activity);
        // The position name is "home-" plus the ad code, and the last argument is the ad code sent
        // to the server as k.
        LorveraManager.getBanner(activity, listener, 320, "home-" + adCode, adCode);
        // The wait ends on either a load or a no-ad callback, so an unfilled code does not hang
        // here. The return still casts the first entry of listener.loaded, so callers pass only ad
        // codes that produce a banner.
        waitFor(() -> listener.count("didLoadBanner") + listener.count("openNoAdCallback") > 0);
        return (LorveraBannerView) listener.loaded.get(0);
    }


    @Test
    public void imageBannerLoadsTheImageTemplateAndShowsAfterThePageFinishes() {
        LorveraBannerView banner = loadBanner("banner-image");
        WebView webView = first(banner, WebView.class, v -> true);
        // An image banner is built from an HTML template given to loadData, so the test searches
        // that data for the image file's URL.
        String data = shadowOf(webView).getLastLoadData().data;
        assertTrue(data, data.contains(stub.server.baseUrl() + "/files/banner.png"));

        // didShowBanner and willShowBanner come only after the page finishes; before finishPage
        // neither is counted.
        finishPage(webView);
        waitFor(() -> listener.count("didShowBanner") == 1);
        assertEquals(1, listener.count("willShowBanner"));
        // The first adx.do request must carry the ad code as its k parameter.
        assertEquals("banner-image", stub.server.requests("adx.do").get(0).get("k"));
    }

    /**
     * Busy-waits through waitFor until the wall clock passes the end time, giving background work
     * the chance to run. Tests use it to show that nothing more happens within that time.
     */
    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void startAppliesTheSettingsSoAdRequestsCarryTheLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(22.28);
        location.setLongitude(114.16);
        location.setTime(System.currentTimeMillis());
        // Grants fine location and plants a GPS fix of 22.28, 114.16 timestamped now, so it is the
        // last known location the SDK can read.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // EnableLocation=1 comes from the settings answer; the location is read on becoming active
        waitFor(() -> activity.getSharedPreferences("LorveraSettings", Context.MODE_PRIVATE).getInt("EnableLocation", 0) == 1);
        // Stopping and starting the handler makes the app become active again, which is when the
        // location is read, now that EnableLocation is 1.
        LorveraHandler.getInstance(activity).onStop();
        LorveraHandler.getInstance(activity).onStart();
        loadBanner("banner-image");

        Map<String, String> request = stub.server.requests("adx.do").get(0);
        // Latitude travels as l and longitude as g, formatted as given.
        assertEquals("22.28", request.get("l"));
        assertEquals("114.16", request.get("g"));
    }

    @Test
    public void htmlBannerLoadsTheCreativeUrl() {
        LorveraBannerView banner = loadBanner("banner-html");
        // An HTML banner loads the creative's own URL rather than templated data.
        assertEquals(stub.server.baseUrl() + "/files/creative.html", shadowOf(first(banner, WebView.class, v -> true)).getLastLoadedUrl());
    }

    /** An MRAID banner on screen whose page has had its ready event; returns its web view. */
    private WebView readyMraidBanner() {
        LorveraBannerView banner = loadBanner("banner-mraid");
        WebView webView = first(banner, WebView.class, v -> true);
        assertEquals(stub.server.baseUrl() + "/files/mraid.html", shadowOf(webView).getLastLoadedUrl());

        // The banner is placed in a real content view so it gets a layout pass, which the ready
        // event depends on.
        LinearLayout content = new LinearLayout(activity);
        activity.setContentView(content);
        content.addView(banner);
        // The client's onPageFinished is called directly with the URL last loaded, rather than
        // through finishPage.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        waitFor(() -> webView.isLaidOut());
        // A second layout after the first is what the test waits on for mraid.fireReadyEvent() to
        // appear among the recorded scripts.
        webView.requestLayout();
        waitFor(() -> scripts(webView).contains("mraid.fireReadyEvent();"));
        return webView;
    }

    private static List<String> scripts(WebView webView) {
        // The recording shadow's scripts list holds every script evaluated on this web view, in
        // order.
        return ((ShadowRecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** The page's command, as its navigation reaches the web view client (a popup's runs it a second later). */
    private static void command(WebView webView, String url) {
        // true means the SDK took over the mraid: navigation instead of letting the web view load
        // it. Idling 1100 ms covers the popup's one-second delay before running the command.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void mraidBannerGetsItsSizesAndReadyEventOnceLaidOut() {
        List<String> scripts = scripts(readyMraidBanner());
        // Screen and max size calls are matched by prefix because their numbers depend on the
        // emulated display.
        assertTrue(scripts.toString(), scripts.stream().anyMatch(js -> js.startsWith("mraid.setScreenSize(")));
        assertTrue(scripts.toString(), scripts.stream().anyMatch(js -> js.startsWith("mraid.setMaxSize(")));
        assertTrue(scripts.contains("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, false);"));
    }

    @Test
    public void mraidCommandsThatAreUnknownOrLackTheirDataAreIgnored() {
        WebView webView = readyMraidBanner();
        // "fly" is unknown and "open" lacks its url. Neither may stop the expand that follows from
        // firing the expanded state change.
        command(webView, "mraid://fly");
        command(webView, "mraid://open");
        command(webView, "mraid://expand");
        assertTrue(scripts(webView).contains("mraid.fireStateChangeEvent('expanded');"));
    }

    @Test
    public void defaultCloseButtonComesBackAboveTheExpandedAd() {
        WebView webView = readyMraidBanner();
        command(webView, "mraid://expand");
        // Custom close is turned on and then off again, so the SDK has to put its default close
        // button back.
        command(webView, "mraid://useCustomClose?useCustomClose=true");
        command(webView, "mraid://useCustomClose?useCustomClose=false");
        ViewGroup overlay = (ViewGroup) webView.getParent();
        // The last child of the web view's overlay is the topmost view, and it must be the visible
        // default close button.
        View top = overlay.getChildAt(overlay.getChildCount() - 1);
        assertTrue(top instanceof LorveraImageButton && top.getVisibility() == View.VISIBLE);
        // centred, without the top right rules it was made with
        RelativeLayout.LayoutParams image = (RelativeLayout.LayoutParams) ((ViewGroup) top).getChildAt(0).getLayoutParams();
        // getRule returns 0 when a rule is not set, so this checks that the ALIGN_PARENT_RIGHT
        // rule the button was made with has been removed.
        assertEquals(0, image.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void closingTheExpandedAdLeavesTheAppInFullScreen() {
        WebView webView = readyMraidBanner();
        // The window is put in full screen before the ad expands, and isNeedToHideStatusBar=false
        // is set ahead of expand.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        command(webView, "mraid://setExpandAnimationProperties?fadeInDirection=None&isNeedToHideStatusBar=false");
        command(webView, "mraid://expand");
        command(webView, "mraid://close");
        // 400 ms lets the close finish its delayed work before the window flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void certificateErrorLoadsNoPageWhicheverButtonIsTapped() {
        WebView webView = first(loadBanner("banner-html"), WebView.class, v -> true);
        List<String> answers = new ArrayList<>();
        // Records which handler method the SDK calls, so the test can tell proceed from cancel.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.example.com/"));
        // Taps the positive button, yet the only answer expected is cancel: neither button lets
        // the page load.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void pageThatSizesItsOwnImageIsNotMeasuredAgain() {
        WebView webView = first(loadBanner("banner-html-fit"), WebView.class, v -> true);
        finishPage(webView);
        // Once the page finishes, the SDK asks the page whether it defines setImageSize.
        assertEquals("typeof setImageSize", shadowOf(webView).getLastEvaluatedJavascript());
        // the page's answer, as the web view gives it: a JSON string
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"function\"");
        // 900 ms gives any measuring script time to run. Because the page answered "function",
        // document.body.offsetWidth must never be evaluated.
        pause(900);
        assertFalse(scripts(webView).contains("document.body.offsetWidth"));
    }

    @Test
    public void expandFromResizedShowsTheOverlayAndCloseGivesBackTheDefaultBanner() {
        WebView webView = readyMraidBanner();
        LorveraBannerView banner = (LorveraBannerView) listener.loaded.get(0);
        // The default height is kept so the resize can be shown to grow it and the close to
        // restore it.
        int height = banner.getHeight();
        command(webView, "mraid://setResizeProperties?width=320&height=250&offsetX=0&offsetY=0&customClosePosition=top-right&allowOffscreen=false");
        command(webView, "mraid://resize");
        // Resizing to 320 by 250 has to make the banner taller than its default height.
        assertTrue(banner.getHeight() > height);

        command(webView, "mraid://expand");
        assertTrue(scripts(webView).contains("mraid.fireStateChangeEvent('expanded');"));
        // Expanding moves the web view out of the banner layout into an overlay, and close must
        // put it back.
        assertTrue(webView.getParent() != banner.getBannerLayout());
        command(webView, "mraid://close");
        assertEquals(banner.getBannerLayout(), webView.getParent());
        // The last recorded script must be the default state change, so nothing is evaluated after
        // the return.
        assertEquals("mraid.fireStateChangeEvent('default');", scripts(webView).get(scripts(webView).size() - 1));
        assertEquals(height, banner.getHeight());
    }

    @Test
    public void unknownAdCodeGivesOneNoAdCallback() {
        // An ad code the server has no ad for.
        LorveraManager.getBanner(activity, listener, 320, "home", "no-such-ad");
        waitFor(() -> listener.count("openNoAdCallback") == 1);
        // After the first no-ad callback, a 300 ms pause shows that no second callback follows.
        pause(300);
        assertEquals(1, listener.count("openNoAdCallback"));
        assertEquals(0, listener.count("didLoadBanner"));
    }

    @Test
    public void malformedAnswerGivesOneNoAdCallback() throws Exception {
        // The answer stops inside the type element with no closing tags, so it cannot be parsed as
        // XML.
        HttpServer broken = StandInServer.answering("<ad><id>7</id><type>1");
        try {
            // Points the static serverUrl at this server's port, replacing whatever address an
            // earlier test left there.
            LorveraConstant.serverUrl = "http://127.0.0.1:" + broken.getAddress().getPort();
            LorveraManager.getBanner(activity, listener, 320, "home", "banner-image");
            waitFor(() -> listener.count("openNoAdCallback") == 1);
            pause(300);
            assertEquals(1, listener.count("openNoAdCallback"));
        } finally {
            // Stops the broken server even when an assertion fails.
            broken.stop(0);
        }
    }

    /** An image banner that the app sets up once it loads, then shown. */
    private LorveraBannerView shownBanner(Consumer<LorveraBannerView> settings) {
        LorveraBannerView banner = loadBanner("banner-image");
        // Settings are applied after the load but before the page finishes, so they are in place
        // when the banner shows.
        settings.accept(banner);
        LorveraManager.setCurrentActivity(activity);
        finishPage(first(banner, WebView.class, v -> true));
        return banner;
    }

    @Test
    public void autoRefreshDelayReloadsTheBanner() {
        // An int delay of 200 ms, so a second request should follow soon after the banner shows.
        shownBanner(b -> LorveraManager.set(LorveraManager.LorveraBannerSetAutoRefreshDelay, 200, b));

        waitFor(() -> listener.count("didLoadBanner") == 2);
        // Each refresh is a new adx.do request, so two loads mean exactly two requests.
        assertEquals(2, stub.server.requests("adx.do").size());
    }

    @Test
    public void doubleDelayIsSetAsTheWholeMilliseconds() {
        // The same delay as a double, 200.0. The second request shows it is taken as 200 ms.
        shownBanner(b -> LorveraManager.set(LorveraManager.LorveraBannerSetAutoRefreshDelay, 200.0, b));

        waitFor(() -> stub.server.requests("adx.do").size() == 2);
    }

    @Test
    public void destroyedBannerStopsItsAutoRefresh() {
        LorveraBannerView banner = shownBanner(b -> LorveraManager.set(LorveraManager.LorveraBannerSetAutoRefreshDelay, 200, b));
        // Waits until the banner has shown before counting calls, so the baseline already includes
        // the show callbacks.
        waitFor(() -> listener.count("didShowBanner") == 1);
        int calls = listener.calls.size();

        LorveraManager.destroyBanner(banner);
        // 800 ms is four of the 200 ms refresh periods. One request and an unchanged call count
        // show the destroy stopped the refresh.
        pause(800);
        assertEquals(1, stub.server.requests("adx.do").size());
        assertEquals(calls, listener.calls.size());
    }

    @Test
    public void fadeOutDirectionDecidesWhichEdgeOfTheAdStaysInView() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(content);
        // Two banners fade in opposite directions inside one vertical layout.
        LorveraBannerView toTop = fadingBanner(content, LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionToTop);
        LorveraBannerView toBottom = fadingBanner(content, LorveraManager.LorveraBannerFadeoutDirection.LorveraBannerFadeoutDirectionToBottom);

        // A height between 0 and 40 catches each banner partway through its fade, after it has
        // shrunk but before it is gone.
        waitFor(() -> toTop.getHeight() > 0 && toTop.getHeight() < 40 && toBottom.getHeight() > 0 && toBottom.getHeight() < 40);
        // Fading to the top moves the ad layout up, giving it a negative top, while fading to the
        // bottom leaves its top at 0.
        assertTrue("the ad is lifted", toTop.getBannerLayout().getTop() < 0);
        assertEquals("the ad keeps its top", 0, toBottom.getBannerLayout().getTop());
    }

    private LorveraBannerView fadingBanner(LinearLayout content, LorveraManager.LorveraBannerFadeoutDirection direction) {
        // Each banner gets its own listener, so the two loads can be awaited separately.
        RecordingListener own = new RecordingListener();
        LorveraManager.setCurrentActivity(activity);
        View banner = LorveraManager.getBanner(activity, own, 320, "fade-" + direction, "banner-image");
        // Direction and a 300 ms delay are set on the returned view before its load completes.
        LorveraManager.set(LorveraManager.LorveraBannerSetFadeoutDirection, direction, banner);
        LorveraManager.set(LorveraManager.LorveraBannerSetFadeoutDelay, 300, banner);
        waitFor(() -> own.count("didLoadBanner") == 1);
        content.addView(banner);
        // the image template's script reports the image's size, then the page finishes
        ((LorveraBannerView) banner).getImageSize("320", "50");
        finishPage(first(banner, WebView.class, v -> true));
        return (LorveraBannerView) banner;
    }

    @Test
    public void refreshIsRefusedWhileTheAppIsInTheBackground() {
        LorveraBannerView banner = loadBanner("banner-image");
        LorveraHandler.getInstance(activity).onStop();
        // With the app in the background the refresh is refused, so after 300 ms there is still
        // only one request.
        LorveraManager.refreshBanner(banner);
        pause(300);
        assertEquals(1, stub.server.requests("adx.do").size());

        LorveraHandler.getInstance(activity).onStart();
        // Once the app is in the foreground again, the same call produces a second request.
        LorveraManager.refreshBanner(banner);
        waitFor(() -> stub.server.requests("adx.do").size() == 2);
    }


    @Test
    public void popupShowsTheAdAndItsCloseButtonClosesIt() {
        // Requests a popup at position "launch" for ad code popup-image, with false as the last
        // argument.
        LorveraManager.getPopup(activity, listener, "launch", "popup-image", false);
        waitFor(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null && listener.count("didLoadBanner") == 1);
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        // The popup uses the same image template as the banner, loaded into the static popup web
        // view.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains(stub.server.baseUrl() + "/files/banner.png"));
        finishPage(webView);

        // finishPage is what starts LorveraPopupActivity. didShowBanner is counted at that point,
        // before the activity is even built.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraPopupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, listener.count("didShowBanner"));
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
        View content = popup.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms into the popup no close button is visible yet; the close button appears only
        // after a delay.
        assertEquals(null, first(content, ImageButton.class, v -> v.getVisibility() == View.VISIBLE));

        // After a further second a visible close button exists; tapping it and idling 500 ms
        // leaves the activity finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageButton close = first(content, ImageButton.class, v -> v.getVisibility() == View.VISIBLE);
        assertNotNull(close);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(popup.get().isFinishing());
        popup.pause().stop().destroy();
        // finishPopup runs from both close() and onPause, each telling willHideBanner
        int willHide = listener.calls.indexOf("willHideBanner");
        // willHideBanner is only required to come before didHideBanner, while didHideBanner itself
        // must be reported once.
        assertTrue(willHide >= 0 && willHide < listener.calls.indexOf("didHideBanner"));
        assertEquals(1, listener.count("didHideBanner"));
    }

    /** The popup of the ad code, loaded and its page finished: the intent that starts it. */
    private Intent popupIntent(String adCode) {
        // The ad code is used as the position name as well.
        LorveraManager.getPopup(activity, listener, adCode, adCode, false);
        waitFor(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null && listener.count("didLoadBanner") == 1);
        finishPage(LorveraPopupWebViewMaker.lorveraPopupWebView);
        // The intent the popup page started once finishPage ran, ready for the test to build the
        // matching activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void popupWithoutItsWebViewClosesItself() {
        Intent intent = popupIntent("popup-image");
        // The popup activity is built after the static web view has been cleared, so it has no ad
        // to show and must finish within 500 ms.
        LorveraPopupWebViewMaker.lorveraPopupWebView = null;
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void popupKeepsItsAdsProportionsInLandscape() {
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, popupIntent("popup-image")).setup();
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        ViewGroup.LayoutParams portrait = webView.getLayoutParams();
        // The portrait width to height ratio, which landscape must keep to within 0.05.
        float ratio = (float) portrait.width / portrait.height;
        // Switching the qualifiers to landscape before configurationChange makes the resources
        // report the new orientation.
        RuntimeEnvironment.setQualifiers("+land");
        popup.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        ViewGroup.LayoutParams landscape = webView.getLayoutParams();
        assertEquals(ratio, (float) landscape.width / landscape.height, 0.05f);
    }

    @Test
    public void expandedMraidPopupIsLaidOutInItsOverlay() {
        Robolectric.buildActivity(LorveraPopupActivity.class, popupIntent("popup-mraid")).setup();
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        // the command's layout pass measures the web view in the overlay
        command(webView, "mraid://expand");
        // After expand, the web view sits in a RelativeLayout overlay.
        assertTrue(webView.getParent() instanceof RelativeLayout);
    }

    @Test
    public void mraidPopupOpensALinkWithAPercentSignInTheInAppBrowser() {
        Robolectric.buildActivity(LorveraPopupActivity.class, popupIntent("popup-mraid")).setup();
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        // The url's trailing percent sign is not encoded, and it must still open
        // LorveraBrowserActivity rather than being dropped.
        command(webView, "mraid://open?url=https://www.example.com/sale?off=50%");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraBrowserActivity.class.getName(), browser.getComponent().getClassName());
    }

    @Test
    public void mraidPopupIgnoresRejectedCommandsAndBringsItsCloseRegionBackAboveTheAd() {
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, popupIntent("popup-mraid")).setup();
        WebView webView = LorveraPopupWebViewMaker.lorveraPopupWebView;

        // An unknown command, open without a url, a resize, and custom close turned on and then
        // off, each run through the web view client.
        for (String url : new String[] {"mraid://sparkle", "mraid://open",
                "mraid://setResizeProperties?width=300&height=250&offsetX=0&offsetY=0&customClosePosition=top-right&allowOffscreen=false",
                "mraid://resize", "mraid://useCustomClose?useCustomClose=true", "mraid://useCustomClose?useCustomClose=false"}) {
            command(webView, url);
        }
        // None of these commands may close the popup.
        assertFalse(popup.get().isFinishing());
        ViewGroup region = (ViewGroup) webView.getParent();
        // The topmost child of the web view's parent must again be the visible default close
        // button.
        View top = region.getChildAt(region.getChildCount() - 1);
        assertTrue(top instanceof LorveraImageButton && top.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapOnTheClickLinkReportsTheClickAndOpensTheLandingPageInTheInAppBrowser() throws Exception {
        LorveraBannerView banner = loadBanner("banner-image");
        WebView webView = first(banner, WebView.class, v -> true);
        // The click link carries the ad code as k and the creative's c.
        String click = stub.server.baseUrl() + "/hmapi/api/click.do?k=banner-image&c=img-banner";
        // The template holds the click link HTML-encoded inside an href attribute.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("href=\"" + TextUtils.htmlEncode(click)));
        // the web view follows the click link, and then the stand-in's redirect
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click));
        // Following the click link counts as one click.
        assertEquals(1, listener.count("didClick"));
        HttpURLConnection connection = (HttpURLConnection) new URL(click).openConnection();
        // Redirects are not followed, so the server's Location header can be read directly.
        connection.setInstanceFollowRedirects(false);
        String link = connection.getHeaderField("Location");
        assertEquals("https://www.example.com/landing?c=img-banner", link);
        // The landing page, unlike the click link, is taken over and opened in the in-app browser.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraBrowserActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LorveraBrowserActivity> browser = Robolectric.buildActivity(LorveraBrowserActivity.class, intent).setup();
        // The browser's own web view must have loaded the landing link exactly.
        WebView page = first(browser.get().findViewById(android.R.id.content), WebView.class, v -> true);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        LorveraManager.refreshBanner(banner);
        pause(300);
        // While the browser is open, a refresh request makes no new request.
        assertEquals("refresh is held while the browser shows", 1, stub.server.requests("adx.do").size());

        browser.get().onBackPressed();
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        // Closing the browser with back reports didCloseInAppBrowser once, and afterwards a
        // refresh is allowed again.
        assertEquals(1, listener.count("didCloseInAppBrowser"));
        LorveraManager.refreshBanner(banner);
        waitFor(() -> stub.server.requests("adx.do").size() == 2);
    }

    @Test
    public void videoPopupPlaysReportsMuteAndClosesLikeThePopup() {
        String video = stub.server.baseUrl() + "/files/video.mp4";
        // A 3000 ms media entry for the video URL lets the shadow media player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = popupIntent("popup-video");
        // A video popup starts LorveraVideoAdsActivity instead of LorveraPopupActivity.
        assertEquals(LorveraVideoAdsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LorveraVideoAdsActivity> popup = Robolectric.buildActivity(LorveraVideoAdsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // playing: the pause button shows
        assertEquals(View.VISIBLE, popup.get().findViewById(R.id.lorvera_video_ads_control_pause_button).getVisibility());

        // Tapping sound-on mutes the video, which the listener records as sound:false.
        popup.get().findViewById(R.id.lorvera_video_ads_control_sound_on_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.calls.contains("sound:false"));

        popup.get().onBackPressed();
        // Back is ignored until the popup timer runs out; after two seconds the same back press
        // closes the popup.
        assertTrue("no closing before the popup timer", !popup.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        popup.get().onBackPressed();
        assertTrue(popup.get().isFinishing());
        popup.pause().stop().destroy();
        // Closing the video popup reports didHideBanner once, as the image popup does.
        assertEquals(1, listener.count("didHideBanner"));

        int requests = stub.server.requests("adx.do").size();
        LorveraManager.getPopup(activity, listener, "next", "popup-image", false);
        // A later popup request still reaches the server, so closing this one left nothing
        // blocking the next.
        waitFor(() -> stub.server.requests("adx.do").size() == requests + 1);
    }


    @Test
    public void videoBannerShowsItsPlayer() {
        String video = stub.server.baseUrl() + "/files/video.mp4";
        // The media entry is registered under the context and Uri form of the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        LorveraBannerView banner = loadBanner("banner-video");
        LinearLayout content = new LinearLayout(activity);
        activity.setContentView(content);
        content.setPadding(0, 100, 0, 0);
        content.addView(banner);
        // the device's part: the player's surface becomes available
        waitFor(() -> first(banner, TextureView.class, v -> true) != null);
        TextureView player = first(banner, TextureView.class, v -> true);
        // Reports the player's surface as available at 320 by 180.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        waitFor(() -> listener.count("didShowBanner") == 1);
        // the app's scroll hook: the banner is on screen, so it plays
        for (int i = 0; i < 10; i++) LorveraManager.updateBannerPosition(activity);
        // its playback is tracked with the ad code and the c of its click url
        waitFor(() -> stub.server.requests("onAction").stream().anyMatch(t -> "play".equals(t.get("a"))));
        // The first onAction request is the one asserted: it carries the ad code as k, the click
        // url's c, and a non-empty i.
        Map<String, String> track = stub.server.requests("onAction").get(0);
        assertEquals("banner-video", track.get("k"));
        assertEquals("video-banner", track.get("c"));
        assertTrue(!track.get("i").isEmpty());

        // it starts muted: a tap on the sound unmutes it, the next one mutes it
        banner.findViewById(R.id.lorvera_video_sound_on_view).performClick();
        // The second tap, on sound-off, mutes again and must be tracked as a mute action.
        banner.findViewById(R.id.lorvera_video_sound_off_view).performClick();
        waitFor(() -> stub.server.requests("onAction").stream().anyMatch(t -> "mute".equals(t.get("a"))));

        // after a seek, the player's report of a third played is tracked as its first quartile
        LorveraVideoView view = first(banner, LorveraVideoView.class, v -> true);
        // A seek start and stop come first, and the position update after them is what must still
        // be tracked.
        view.didSeekBarStartSeeking();
        view.didSeekBarStopSeeking();
        // Reports 1000 ms played of 3000, a third of the video and so past the 25 percent mark,
        // which is tracked as play25.
        view.updateVideoControlView(3000, 1000);
        waitFor(() -> stub.server.requests("onAction").stream().anyMatch(t -> "play25".equals(t.get("a"))));
        // a seek after the person's pause leaves it paused
        view.didClickPauseButton();
        view.didSeekBarStartSeeking();
        view.didSeekBarStopSeeking();
        // A seek after a pause must leave the state at STATE_VIDEO_PAUSE rather than resuming
        // play.
        assertEquals(LorveraVideoView.STATE_VIDEO_PAUSE, view.getVideoState());
        // the texture view may release its texture once it goes
        assertTrue(player.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
    }

    @Test
    public void videoBannerWithAnEmptyHeightStartsWithTheSoundItsAdAsksFor() {
        String video = stub.server.baseUrl() + "/files/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        LorveraBannerView banner = loadBanner("banner-video-sound");
        // The banner is the whole content view, with no layout height set for it.
        activity.setContentView(banner);
        waitFor(() -> first(banner, TextureView.class, v -> true) != null);
        first(banner, TextureView.class, v -> true).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        waitFor(() -> listener.count("didShowBanner") == 1);
        // This ad asks for sound, so the banner starts unmuted and reports sound:true.
        assertTrue(listener.calls.contains("sound:true"));
    }

    @Test
    public void videoLinkInABannerPlaysInThePlayerActivity() {
        LorveraBannerView banner = loadBanner("banner-image");
        WebView webView = first(banner, WebView.class, v -> true);
        String video = stub.server.baseUrl() + "/files/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, android.net.Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A video URL inside a banner page is taken over instead of being loaded by the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveraVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LorveraVideoPlayerActivity> player = Robolectric.buildActivity(LorveraVideoPlayerActivity.class, intent).setup();
        TextureView texture = player.get().findViewById(R.id.lorvera_video_activity_texture_view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the surface is available and 100 ms pass, the progress bar is gone.
        assertEquals(View.GONE, player.get().findViewById(R.id.lorvera_video_player_progress_bar).getVisibility());

        player.get().findViewById(R.id.lorvera_video_player_control_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.get().isFinishing());
        // Closing the player finishes the activity and reports sound:false.
        assertTrue(listener.calls.contains("sound:false"));
        player.pause().stop().destroy();
    }
}
