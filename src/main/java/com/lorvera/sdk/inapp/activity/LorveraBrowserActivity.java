/*
 * Opens the lorveraBrowserLoadUrl extra in a web view with a horizontal progress bar above it and
 * a row of four buttons below. The controller and listener are static and are set before the
 * activity starts. The web view client gets the controller, and the listener hears
 * willCloseInAppBrowser and then didCloseInAppBrowser, each once per browser. The progress and
 * custom-view overrides are LorveraActivity hooks that update the bar and the controls. A local
 * broadcast in onCreate and LorveraManager.handleCloseInAppBrowser in onDestroy mark the start and
 * end of the browser's life.
 */
package com.lorvera.sdk.inapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorvera.sdk.core.activity.LorveraActivity;
import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.view.LorveraWebView;
import com.lorvera.sdk.inapp.view.LorveraBrowserWebChromeClient;
import com.lorvera.sdk.inapp.view.LorveraBrowserWebViewClient;
import com.lorvera.sdk.inapp.view.util.LorveraBrowserWebViewMaker;
import com.lorvera.sdk.manager.LorveraManager;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.utilities.LorveraLogController;

/**
 * The in-app browser: a web view for a link clicked in an ad, with back, forward, reload and close
 * controls and a progress bar. The controller that opened it last is the one it reports to.
 */
public class LorveraBrowserActivity extends LorveraActivity {

	/**
	 * Static, so every browser instance reports to whatever values were set last; a later setter
	 * call also changes what an open browser reports to when it closes.
	 */
	private static LorveraController lorveraController;
	private static LorveraControllerListener lorveraControllerListener;

	private LorveraWebView webView;
	private LorveraBrowserWebChromeClient webChromeClient;
	private ProgressBar progressBar;
	private LinearLayout controls;
	private String loadUrl;
	/**
	 * Set by the first close(); it keeps willCloseInAppBrowser from being sent twice and tells
	 * onDestroy whether close already ran.
	 */
	private boolean closing = false;

	public static void setLorveraController(LorveraController controller) {
		lorveraController = controller;
	}

	public static void setLorveraControllerListener(LorveraControllerListener listener) {
		lorveraControllerListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LorveraLogController.debug("[LorveraBrowserActivity] onCreate()");

		Intent intent = getIntent();
		// Passed to both clients as is; null when the launching intent has no lorveraCampaignType
		// extra.
		LorveraConstant.LorveraBannerCampaignType campaignType = (LorveraConstant.LorveraBannerCampaignType) intent.getSerializableExtra("lorveraCampaignType");
		LorveraLogController.debug("[LorveraBrowserActivity] bannerType = " + intent.getSerializableExtra("lorveraBannerType")
				+ ", adCode = " + intent.getStringExtra("lorvera_popup_ad_code_key"));
		// Only landscape is ever requested; without the extra, no orientation is requested here.
		if (intent.getBooleanExtra("lorvera_popup_landscape", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// Horizontal style so setProgress fills a bar; a max of 100 matches the 0 to 100 scale
		// that setCustomProgress treats as done at 100.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		mainLayout.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		webView = new LorveraWebView(this);
		// The true flag is passed for every page, whatever the campaign type.
		LorveraBrowserWebViewMaker.setupWebViewSetting(webView, this, true);
		// The client receives the controller as it is now; a later setLorveraController does not
		// change what was passed here.
		LorveraBrowserWebViewClient webViewClient = new LorveraBrowserWebViewClient(this, campaignType, lorveraController);
		webViewClient.setWebView(webView);
		webView.setWebViewClient(webViewClient);
		webChromeClient = new LorveraBrowserWebChromeClient(this, campaignType);
		webChromeClient.setLorveraWebView(webView);
		webView.setWebChromeClient(webChromeClient);
		// Height 0 with weight 1 gives the web view all the height left after the progress bar and
		// the button row.
		mainLayout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		controls = new LinearLayout(this);
		// Back and Forward do nothing when there is no history in that direction; they never leave
		// the browser.
		addControl("Back", new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoBack()) webView.goBack();
			}
		});
		addControl("Forward", new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) webView.goForward();
			}
		});
		addControl("Reload", new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
		// Unlike the hardware back key, Close always ends the browser, even when there is history.
		addControl("Close", new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		mainLayout.addView(controls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(mainLayout);

		// Kept in a field because close and onDestroy report it to the listener; onNewIntent
		// replaces it.
		loadUrl = intent.getStringExtra("lorveraBrowserLoadUrl");
		webView.loadUrl(loadUrl);

		// LorveraManager hides the banners and holds their refresh while the browser shows
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kLorveraShowInAppbrowserNotification"));
	}

	/**
	 * Width 0 and weight 1 make the buttons share the row equally, whatever their labels.
	 */
	private void addControl(String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		controls.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * The controller starts the browser with SINGLE_TOP, so a second link arrives here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the newest link rather than the one the
		// activity was created with.
		setIntent(intent);
		loadUrl = intent.getStringExtra("lorveraBrowserLoadUrl");
		// Loads into the same web view, so earlier pages stay in its back history.
		webView.loadUrl(loadUrl);
	}

	@Override
	public void setCustomProgress(int progress) {
		progressBar.setProgress(progress);
		// Shown while loading and gone at 100; for example, 40 shows a bar 40% full, and 100 hides
		// it until a later page reports less.
		progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void startHideElementsByCustomView() {
		// The progress bar is not shown again by endHideElementsByCustomView; setCustomProgress
		// brings it back on the next value below 100.
		controls.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void endHideElementsByCustomView() {
		controls.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Leaving a custom view comes first, then stepping back in history, and the browser closes
		// only when neither applies.
		if (webChromeClient.isInCustomView()) {
			webChromeClient.onHideCustomView();
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			close();
		}
	}

	@Override
	protected synchronized void close() {
		// Synchronized together with the flag, so two close calls at once still send
		// willCloseInAppBrowser only once.
		if (closing) return;
		closing = true;
		if (lorveraControllerListener != null) {
			lorveraControllerListener.willCloseInAppBrowser(lorveraController, loadUrl);
		}
		// finish leads to onDestroy, which sends didCloseInAppBrowser.
		finish();
	}

	@Override
	protected void onDestroy() {
		LorveraLogController.debug("[LorveraBrowserActivity] onDestroy()");
		webView.destroy();
		super.onDestroy();
		// Tells LorveraManager the browser is gone, the counterpart of the broadcast sent from
		// onCreate.
		LorveraManager.handleCloseInAppBrowser(this);
		if (lorveraControllerListener != null) {
			// When the activity ends without close having run, willCloseInAppBrowser is sent here
			// first, so the listener always hears will before did.
			if (!closing) lorveraControllerListener.willCloseInAppBrowser(lorveraController, loadUrl);
			lorveraControllerListener.didCloseInAppBrowser(lorveraController, loadUrl);
		}
	}
}
