/*
 * Drives ExampleActivity through a whole run under Robolectric. It waits for both load callbacks,
 * marks the banner's page finished, then takes the popup's web view from the popup maker's static
 * field and marks it finished too. It builds the popup activity from the intent the host tried to
 * start and has it closed. Finally it checks that the banner's load, show and hide callbacks all
 * fired and that openNoAdCallback never did.
 */
package com.lorvera.example;

import static com.lorvera.sdk.testing.StandInServer.closeWithBackAfterTimer;
import static com.lorvera.sdk.testing.StandInServer.finishPage;
import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.view.util.LorveraPopupWebViewMaker;
import com.lorvera.sdk.testing.StandInServer;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the examples against the stand-in ad server. Robolectric's web view runs no page, so this
 * does the host's part: it tells each ad's web view client that its page finished, and it plays
 * the person who shows and closes the popups.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Rule
    public StandInServer stub = new StandInServer();

    /** A popup's web view finished; its activity starts, shows, and is closed with back after its timer. */
    private static void showAndClosePopup(android.app.Activity host) {
        // Waits until the popup maker has published its web view before reading the field.
        waitFor(() -> LorveraPopupWebViewMaker.lorveraPopupWebView != null);
        WebView popupWebView = LorveraPopupWebViewMaker.lorveraPopupWebView;
        finishPage(popupWebView);
        // Robolectric's shadow records the intent the host tried to start instead of launching it,
        // so the test builds the popup activity from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // setup runs create, start and resume, as a real launch would.
        ActivityController<LorveraPopupActivity> popup = Robolectric.buildActivity(LorveraPopupActivity.class, intent).setup();
        closeWithBackAfterTimer(popup);
    }

    @Test
    public void exampleShowsItsBannerAndPopup() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity example = controller.get();

        // the banner's and the popup's
        waitFor(() -> example.events.stream().filter("didLoadBanner"::equals).count() == 2);
        // The first WebView under the content view is taken as the banner's; the popup's web view
        // is not added to this layout, since its didLoadBanner comes with no view.
        WebView bannerWebView = StandInServer.first(example.findViewById(android.R.id.content), WebView.class, v -> true);
        finishPage(bannerWebView);
        showAndClosePopup(example);
        waitFor(() -> example.events.contains("didHideBanner"));
        // Pause, stop and destroy pass through ExampleActivity's forwarding to LorveraHandler
        // before the checks.
        controller.pause().stop().destroy();
        System.out.println("[ExampleActivityTest] " + example.events);
        // The event list is the failure message, so a failing run shows which callbacks did fire.
        assertTrue(example.events.toString(), example.events.containsAll(Arrays.asList("didLoadBanner", "willShowBanner", "didShowBanner", "didHideBanner")));
        assertEquals(0, example.events.stream().filter("openNoAdCallback"::equals).count());
    }
}
