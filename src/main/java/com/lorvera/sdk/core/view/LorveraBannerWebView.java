/*
 * Forwards a web view's layout and window visibility callbacks to the banner view set on it, so
 * the banner can react to its own creative's bounds and visibility. Until setBannerView gives a
 * non-null banner, both callbacks run only the WebView handling.
 */
package com.lorvera.sdk.core.view;

import android.content.Context;

public class LorveraBannerWebView extends LorveraWebView {

	/**
	 * Package-private and null by default; null means neither callback is forwarded.
	 */
	LorveraBannerView bannerView;

	public LorveraBannerWebView(Context context) {
		super(context);
	}

	public void setBannerView(LorveraBannerView bannerView) {
		this.bannerView = bannerView;
	}

	/**
	 * The banner gets the bounds only after super.onLayout, so it sees the finished layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (bannerView != null) {
			bannerView.onLayoutChange(changed, l, t, r, b);
		}
	}

	/**
	 * The banner hears of the visibility change before the view's own super handling runs.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (bannerView != null) {
			bannerView.onWindowVisibleChanged(visibility);
		}
		super.onWindowVisibilityChanged(visibility);
	}
}
