/*
 * Base class for banner controller events with an empty body in every method, so a subclass
 * overrides only the callbacks it needs and the rest do nothing. Each call passes the
 * LorveraController that raised it, and click and in-app browser events also carry an htmlTag
 * string.
 */
package com.lorvera.sdk.core.controller;

public class LorveraControllerListener
{
	// Lorvera default function
	public void didLoadBanner(LorveraController lorveraController) { }
	public void willShowBanner(LorveraController lorveraController) { }
	public void didShowBanner(LorveraController lorveraController) { }
	public void willHideBanner(LorveraController lorveraController) { }
	public void didHideBanner(LorveraController lorveraController) { }
	public void didLoadFailed(LorveraController lorveraController) { }
	public void didClick(LorveraController lorveraController, String htmlTag) { }
	public void willShowInAppBrowser(LorveraController lorveraController, String htmlTag) { }
	public void didShowInAppBrowser(LorveraController lorveraController, String htmlTag) { }
	public void didCloseInAppBrowser(LorveraController lorveraController, String htmlTag) { }
	public void willCloseInAppBrowser(LorveraController lorveraController, String htmlTag) { }
	
	/**
	 * This callback and the special callbacks below sit outside the will/did pairs above. Their
	 * boolean arguments give the new state, such as whether the player is muted or the banner is
	 * now full screen.
	 */
	public void onResizeBanner(LorveraController lorveraController) { }
	
	// Lorvera special function
	public void willShowingTheFullScreenLayout(LorveraController lorveraController, boolean needToShowTheVideoPlayerAsFullScreen)  { }
	public void openInAppCallback(LorveraController lorveraController, String url) { }
	public void openNoAdCallback(LorveraController lorveraController) { }
	public void didVideoPlayerMuteStatusChanged(LorveraController lorveraController, boolean isMute)  { }
	public void lorveraBannerIsChangeToFullscreenMode(LorveraController lorveraController, boolean isFullScreen) { }
}
