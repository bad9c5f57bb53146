/*
 * Serializable holder for one parsed ad. Every field is a public String that starts as null,
 * including sizes, timers and option flags, so readers must convert numbers themselves and check
 * for null.
 */
package com.lorvera.sdk.core.modal;

import java.io.Serializable;

public class LorveraModal implements Serializable
{
	/**
	 * Kept fixed so that serialized instances still match this class while its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -8777405956848525153L;
	
	public String adCode = null;
	public String identifier = null;
	public String deviceId = null;
	
	public String id = null;
	public String creativeId = null;

	public String width = null;
	public String height = null;
	
	public String bannerType = null;
	public String img = null;
	public String html = null;
	public String videoUrl = null;
	public String url = null;
	
	public String content = null;
	public String cancel = null;
	public String confirm = null;
	
	public String allowClose = null;
	public String popuptimer = null;
	public String countdowntimer = null;

	public String optionClickToActionSetting = null;
	public String optionPlayButtonSetting = null;
	public String optionProgressBarSetting = null;
	public String optionControlBarSetting = null;
	public String optionControlBarDismissSetting = null;
	public String optionPopUpCloseButtonDisplaySetting = null;
	public String optionMuteButtonSetting = null;
	public String optionInstantPlaySetting = null;
	public String optionPlayerModeSetting = null;
	public String optionClickToActionDisplay = null;
	public String optionMuteButtonDisplay = null;
	
	/**
	 * Returns an empty string for every instance, so logging a modal shows none of its fields.
	 */
	public String toString()
	{
		return "";
	}
}
