/*
 * WebView for popups that forwards each layout pass and each window visibility change to the popup
 * activity set through setPopUpActivity. Until one is set, both callbacks run only the default
 * WebView behaviour.
 */
package com.lorvera.sdk.core.view;

import android.content.Context;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;

public class LorveraPopupWebView extends LorveraWebView {

	LorveraPopupActivity popupActivity;

	public LorveraPopupWebView(Context context) {
		super(context);
	}
	
	public void setPopUpActivity(LorveraPopupActivity activity) {
		this.popupActivity = activity;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		super.onLayout(changed, l, t, r, b);

		if(popupActivity!=null){
			popupActivity.onLayoutChange(changed,l,t,r,b);
		}

	}
	
	@Override
	protected void onWindowVisibilityChanged (int visibility) {
		// The activity hears about visibility before the superclass handles it, whereas layout
		// changes reach it after super.onLayout.
		if(popupActivity!=null){
			popupActivity.onWindowVisibleChanged(visibility);
		}
		super.onWindowVisibilityChanged(visibility);
	}
 
}
