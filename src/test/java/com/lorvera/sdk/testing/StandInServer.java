/*
 * A JUnit rule that starts LorveraAdServer on a free loopback port before each test, points
 * LorveraConstant.serverUrl at it, and stops it afterwards. Its static helpers do what a
 * Robolectric test can't get by itself. waitFor pumps the main looper until background results
 * arrive, answering gives a one-reply HTTP server, first finds a view in a tree, and finishPage
 * and closeWithBackAfterTimer play the web view's and the user's part.
 */
package com.lorvera.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.stubs.LorveraAdServer;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in ad server on a free loopback port for a test and points the SDK at it.
 */
public class StandInServer extends ExternalResource {

    public LorveraAdServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the OS choose a free port. The properties path is relative to the working
        // directory, and a missing file fails the test before its body starts.
        server = LorveraAdServer.start(0, Paths.get("stubs/ads.properties"));
        LorveraConstant.serverUrl = server.baseUrl();
    }

    @Override
    protected void after() {
        // serverUrl stays on the stopped loopback server, so a request still running after the
        // test goes nowhere else
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            // Runs the tasks queued on the main looper, which is where results from background
            // threads are posted. The 20 ms sleep then gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A loopback server of the test's own that gives every request the same answer. */
    public static HttpServer answering(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length sent is the UTF-8 byte count, not the character count: "é" is one char
            // but two bytes.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The first view in the tree, depth first, that matches. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T first(View view, Class<T> type, Predicate<View> matches) {
        // A view is tested before its children, so a matching parent wins over matching
        // descendants. A null result means nothing in the tree matched.
        if (type.isInstance(view) && matches.test(view)) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) return found;
            }
        return null;
    }

    /** The host's part that Robolectric's web view doesn't do: the page finished loading. */
    public static void finishPage(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }

    /** A person closes the popup with back once its close button shows, after a 1 s timer. */
    public static void closeWithBackAfterTimer(ActivityController<LorveraPopupActivity> popup) {
        // 1300 ms lets the 1 s timer fire, with room to spare, before back is pressed. The further
        // 500 ms lets the close run before the activity goes through pause, stop and destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        popup.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        popup.pause().stop().destroy();
    }
}
