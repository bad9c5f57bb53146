/*
 * Chrome client for banner web views that holds the banner view, its LorveraController and the
 * controller listener in addition to what LorveraWebChromeClient keeps. The constructor only
 * forwards the activity, campaign type and modal to the superclass. The three references arrive
 * later through separate setters and stay null until those are called.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;

import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant;

public class LorveraBannerWebChromeClient extends LorveraWebChromeClient {

	private LorveraBannerView bannerView;
	
	private LorveraController bannerController;
	private LorveraControllerListener controllerListener;
	
	public LorveraBannerWebChromeClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType campaignType,
			LorveraModal lorveraModal) {
		super(rootActivity, campaignType, lorveraModal);
	}
	
	public void setBannerView(LorveraBannerView bannerView) {
		this.bannerView = bannerView;
	}
	
	public void setLorveraBannerController(LorveraController mLorveraController) {
		bannerController = mLorveraController;
	}

	public void setBannerControllerListener(LorveraControllerListener mBannerControllerListener) {
		this.controllerListener = mBannerControllerListener;
	}
}
