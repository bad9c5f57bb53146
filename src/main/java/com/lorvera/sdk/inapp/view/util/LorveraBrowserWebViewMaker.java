package com.lorvera.sdk.inapp.view.util;

import com.lorvera.sdk.core.view.util.LorveraWebViewMaker;

/**
 * Adds nothing; browser web views are built exactly as LorveraWebViewMaker builds them.
 */
public class LorveraBrowserWebViewMaker extends LorveraWebViewMaker {
}
