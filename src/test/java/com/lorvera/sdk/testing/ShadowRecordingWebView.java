/*
 * Robolectric shadow for WebView that appends each script passed to evaluateJavascript to scripts,
 * in call order, so a test can read back what the SDK tried to run.
 */
package com.lorvera.sdk.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, keeping every script evaluated in it, since it runs none.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Handing the call on to ShadowWebView keeps its own handling of it.
        super.evaluateJavascript(script, callback);
    }
}
