/*
 * Computes a web view width and height from the screen size, a landscape flag and an HTML flag,
 * first in the constructor from the activity's screen and again whenever calcWebView is called
 * with explicit dimensions. In the HTML cases the leading side is rounded down to a multiple of
 * 320 and mapped to one of a few fixed sizes, and the other side is that value times 23/16.
 * Otherwise the leading side is the full screen dimension. The getters return whatever the last
 * calculation stored.
 */
package com.lorvera.sdk.utilities;

import android.app.Activity;

public class LorveraInformationGetter {
	private final static int MIN_SIZE = 320;
	private final static int STEP_SIZE = 320;
	
	private final static int SIZE_480 = 480;
	private final static int SIZE_640 = 640;
	private final static int SIZE_960 = 960;
	private final static int SIZE_1280 = 1280;
	
	private int webViewWidth;
	private int webViewHeight;
	
	private Activity activity	= null;
	private boolean forceLandscape	= false;
	private boolean showHtml	= false;
	
	public LorveraInformationGetter(Activity activity, boolean forceLandscape, boolean showHTML) {
		this.activity = activity;
		this.forceLandscape = forceLandscape;
		this.showHtml = showHTML;
		
		calcWebViewSize();
	}
	
	/**
	 * Reads the screen from the activity itself; the four branches cover every combination of the
	 * two flags.
	 */
	private void calcWebViewSize() {
		if (!forceLandscape && showHtml) {
			// portrait: size from the screen width
			int screenWidth = LorveraUtil.getScreenWidth(activity);
			
			
			// Rounds down to a multiple of 320, e.g. 1000 becomes 960 and 700 becomes 640.
			webViewWidth = screenWidth - screenWidth % STEP_SIZE;
			// check the webview limitation
			if (webViewWidth >= SIZE_1280) {
				webViewWidth = SIZE_1280;
			} else if (webViewWidth >= SIZE_960) {
				webViewWidth = SIZE_960;
			} else if (webViewWidth >= SIZE_640) {
				webViewWidth = SIZE_640;
			} else if (screenWidth == SIZE_480) {
				webViewWidth = SIZE_480;
			} else {
				webViewWidth = MIN_SIZE;
			}
			
			// Divides before multiplying in integers, which is exact here since every allowed
			// width is a multiple of 16, e.g. 640 / 16 * 23 = 920.
			webViewHeight = webViewWidth / 16 * 23;
			
		} else if (forceLandscape && showHtml) {
			// landscape: size from the screen height
			int screenHeight = LorveraUtil.getScreenHeight(activity);
			
			webViewHeight = screenHeight - screenHeight % STEP_SIZE;
			// check the webview limitation
			if (webViewHeight >= SIZE_1280) {
				webViewHeight = SIZE_1280;
			} else if (webViewHeight >= SIZE_960) {
				webViewHeight = SIZE_960;
			} else if (webViewHeight >= SIZE_640) {
				webViewHeight = SIZE_640;
			} else if (screenHeight == SIZE_480) {
				webViewHeight = SIZE_480;
			} else {
				webViewHeight = MIN_SIZE;
			}
			
			// In landscape the width comes from the height by the same factor, e.g. a height of
			// 640 gives a width of 920.
			webViewWidth = webViewHeight / 16 * 23;
		}
		else if (!forceLandscape && !showHtml) {
			// use the full screen width
			webViewWidth = LorveraUtil.getScreenWidth(activity);
			// Float division keeps the fraction for an arbitrary screen width before the cast
			// truncates, e.g. 1080 gives 1552.5, stored as 1552.
			webViewHeight = (int) ((float) webViewWidth / 16 * 23);
		} else if (forceLandscape && !showHtml) {
			// use the full screen height
			webViewHeight = LorveraUtil.getScreenHeight(activity);
			webViewWidth = (int) ((float) webViewHeight / 16 * 23);
		}
	}
	
	/**
	 * Overwrites the constructor's result using caller-supplied dimensions; only the side chosen
	 * by forceLandscape is read.
	 */
	public void calcWebView(int screenWidth, int screenHeight) {
		if (!forceLandscape && showHtml) {
			// portrait: size from the screen width
			webViewWidth = screenWidth - screenWidth % STEP_SIZE;
			// check the webview limitation
			if (webViewWidth >= SIZE_1280) {
				webViewWidth = SIZE_1280;
			} else if (webViewWidth >= SIZE_960) {
				webViewWidth = SIZE_960;
			} else if (webViewWidth >= SIZE_640) {
				webViewWidth = SIZE_640;
			} else if (screenWidth == SIZE_480) {
				webViewWidth = SIZE_480;
			} else {
				webViewWidth = MIN_SIZE;
			}
			
			webViewHeight = webViewWidth / 16 * 23;
			
		} else if (forceLandscape && showHtml) {
			// landscape: size from the screen height
			webViewHeight = screenHeight - screenHeight % STEP_SIZE;
			// check the webview limitation
			if (webViewHeight >= SIZE_1280) {
				webViewHeight = SIZE_1280;
			} else if (webViewHeight >= SIZE_960) {
				webViewHeight = SIZE_960;
			} else if (webViewHeight >= SIZE_640) {
				webViewHeight = SIZE_640;
			} else if (screenHeight == SIZE_480) {
				webViewHeight = SIZE_480;
			} else {
				webViewHeight = MIN_SIZE;
			}
			
			webViewWidth = webViewHeight / 16 * 23;
		}
		else if (!forceLandscape && !showHtml) {
			// use the full screen width
			webViewWidth = screenWidth;
			webViewHeight = (int) ((float) webViewWidth / 16 * 23);
		} else if (forceLandscape && !showHtml) {
			// use the full screen height
			webViewHeight = screenHeight;
			webViewWidth = (int) ((float) webViewHeight / 16 * 23);
		}
	}
	
	public int getWebViewWidth() {
		return webViewWidth;
	}
	
	public int getWebViewHeight() {
		return webViewHeight;
	}
}
