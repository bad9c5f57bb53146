package com.lorvera.sdk.video.activity;

import com.lorvera.sdk.core.activity.LorveraActivity;

public class LorveraVideoAdsActivity extends LorveraActivity {
}
