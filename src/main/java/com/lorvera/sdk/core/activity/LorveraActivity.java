/*
 * Base Android activity for the SDK's own screens. It declares the intent-extra key names, keeps a
 * root activity and a class name read from the application's manifest meta-data, and offers empty
 * hooks for subclasses to override. The lifecycle overrides only pass through to Activity.
 */
package com.lorvera.sdk.core.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorvera.sdk.utilities.LorveraLogController;

public class LorveraActivity extends Activity
{
	public static final String LORVERA_POPUP_STARTING_MODE_KEY = "lorvera_popup_starting_mode_key";
	public static final String LORVERA_POPUP_DYNAMIC_AD_CODE_KEY = "lorvera_popup_ad_code_key";
	public static final String LORVERA_POPUP_LORVERA_BEAN_KEY = "lorvera_popup_lorvera_bean_key";
	
	protected Activity mRootActivity;
	protected String mDirectionClassName = null;
	
	/**
	 * Empty hooks: a subclass overrides the ones it supports, and calling any other one on that
	 * subclass does nothing.
	 */
	protected synchronized void close() { }
	public void startHideElementsByCustomView() { }
	public void endHideElementsByCustomView() { }
	public void setCustomProgress(int progress) { }

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Reads the string under direction_class_name from the application's meta-data. If the
	 * application declares no meta-data, the bundle is null. The exception that follows is caught
	 * and logged, as is a failed package lookup, and mDirectionClassName keeps its previous value.
	 */
	protected void getInformationFromMetaData()
	{
		try
		{
	        ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        mDirectionClassName = bundle.getString("direction_class_name");

		}
		catch (Exception e)
		{
			LorveraLogController.error("[LorveraActivity] getInformationFromMetaData()", e);
		}
	}
}
