/*
 * Popup chrome client that passes its activity, campaign type and modal to the base client;
 * isInCustomView always answers false, and setPopupActivity keeps nothing.
 */
package com.lorvera.sdk.core.view;

import android.app.Activity;

import com.lorvera.sdk.core.activity.LorveraPopupActivity;
import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant;

public class LorveraPopupWebChromeClient extends LorveraWebChromeClient{

	public LorveraPopupWebChromeClient(Activity rootActivity, LorveraConstant.LorveraBannerCampaignType bannerCampaignType, LorveraModal lorveraModal) {
		
		super(rootActivity,bannerCampaignType,lorveraModal);

	}
	
	public void setPopupActivity(LorveraPopupActivity lorveraPopupActivity) {
		
	}
	
	
	
	@Override
	public boolean isInCustomView() {
		return false;
	}
}
