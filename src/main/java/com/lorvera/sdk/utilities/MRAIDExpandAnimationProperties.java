/*
 * Holds how an expanded MRAID ad is shown: a fade-in direction code and whether the status bar is
 * hidden. The string parser maps a direction name to the same integer codes that the constants
 * define.
 */
package com.lorvera.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class MRAIDExpandAnimationProperties {

    public static final int MRAIDFadeInDirectionNone = 0,
            MRAIDFadeInDirectionBottomToTop = 1,
            MRAIDFadeInDirectionRightToLeft = 2;

    public int fadeInDirection;
    public boolean isNeedToHideStatusBar;

    public MRAIDExpandAnimationProperties() {
        // By default there is no fade-in and the status bar is hidden.
        this(MRAIDFadeInDirectionNone, true);
    }
    public MRAIDExpandAnimationProperties(int fadeInDirection, boolean isNeedToHideStatusBar) {
        super();
        this.fadeInDirection = fadeInDirection;
        this.isNeedToHideStatusBar = isNeedToHideStatusBar;
    }

    public static int getMRAIDFadeInDirectionFromString(String name) {
        int fadeInDirection = MRAIDFadeInDirectionNone;
        final List<String> available = Arrays.asList("None",
                "bottom-top", "right-left");

        // Lookup is by list position, so the list order must stay aligned with the constant values
        // 0, 1 and 2. Matching is exact and case-sensitive, and an unknown or null name gives
        // None.
        final int indexOfAvailable = available.indexOf(name);
        if (indexOfAvailable == -1) {
            fadeInDirection = MRAIDFadeInDirectionNone;
        } else
            fadeInDirection = indexOfAvailable;
        return fadeInDirection;
    }
}
