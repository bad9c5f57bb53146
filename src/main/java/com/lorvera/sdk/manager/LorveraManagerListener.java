package com.lorvera.sdk.manager;

import android.view.View;

/**
 * The listener LorveraManagerListener
 *
 */
public class LorveraManagerListener {

    /**
     * LorveraBanner success to load
     *
     * @param lorveraBannerView : The loaded lorveraBannerView
     */
    public void didLoadBanner(View lorveraBannerView) {
    }

    /**
     * LorveraBanner will show
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void willShowBanner(View lorveraBannerView) {
    }

    /**
     * LorveraBanner success to show
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didShowBanner(View lorveraBannerView) {
    }

    /**
     * LorveraBanner will hide
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void willHideBanner(View lorveraBannerView) {
    }

    /**
     * LorveraBanner success to hide
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didHideBanner(View lorveraBannerView) {
    }

    /**
     * LorveraBanner received No advertisement callback
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void openNoAdCallback(View lorveraBannerView) {
    }

    /**
     * LorveraBanner was clicked
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didClick(View lorveraBannerView) {
    }

    /**
     * LorveraBanner failed to load
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didLoadFailed(View lorveraBannerView) {
    }

    /**
     * LorveraBanner need SDK to open internal browser
     *
     * @param lorveraBannerView : The target lorveraBannerView
     * @param url       : The url in the banner
     */
    public void openInternalCallback(View lorveraBannerView, String url) {
    }

    /**
     * Lorvera InAppBrowser will open
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void willShowInAppBrowser(View lorveraBannerView) {
    }

    /**
     * Lorvera InAppBrowser success to open
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didShowInAppBrowser(View lorveraBannerView) {
    }

    /**
     * Lorvera InAppBrowser will close
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void wilLCloseInAppBrowser(View lorveraBannerView) {
    }

    /**
     * Lorvera InAppBrowser success to close
     *
     * @param lorveraBannerView : The target lorveraBannerView
     */
    public void didCloseInAppBrowser(View lorveraBannerView) {
    }

    /**
     * Lorvera InAppBrowser call back that the banner is ready change to isSoundEnable
     *
     * @param isSoundEnable
     */
    public void lorveraBannerIsReadyChangeSoundSettings(boolean isSoundEnable) {
    }

    /**
     * Lorvera InAppBrowser call back that the banner will be turn to full screen
     *
     * @param changeToFullScreenMode
     */
    public void lorveraBannerIsChangeToFullscreenMode(boolean changeToFullScreenMode) {
    }

    /**
     * Lorvera InAppBrowser call back that the banner is resize
     */
    public void onResizeBanner(View lorveraBannerView) {
    }
}
