package com.lorvera.sdk.inapp.activity;

import com.lorvera.sdk.core.activity.LorveraActivity;
import com.lorvera.sdk.core.controller.LorveraController;
import com.lorvera.sdk.core.controller.LorveraControllerListener;

public class LorveraBrowserActivity extends LorveraActivity {
	private static LorveraController lorveraController;
	private static LorveraControllerListener lorveraControllerListener;

	public static void setLorveraController(LorveraController controller) {
		lorveraController = controller;
	}

	public static void setLorveraControllerListener(LorveraControllerListener listener) {
		lorveraControllerListener = listener;
	}
}
