/*
 * A plain WebView subclass with no added behaviour, giving the SDK's makers, clients and
 * activities one shared type.
 */
package com.lorvera.sdk.core.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows an ad creative, a popup or an in-app browser page.
 */
public class LorveraWebView extends WebView {

	public LorveraWebView(Context context) {
		super(context);
	}
}
