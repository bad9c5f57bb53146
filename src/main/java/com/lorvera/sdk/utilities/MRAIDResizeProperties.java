/*
 * Holds an MRAID ad's resize request: size, offset, where the close region goes and whether the ad
 * may go off screen, along with the mapping from close-position strings to ints.
 */
package com.lorvera.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class MRAIDResizeProperties {

    /**
     * Only top-right has a named constant; its value 2 is the index of "top-right" in the list
     * below, and "bottom-left", for example, maps to 4.
     */
    public static final int CUSTOM_CLOSE_POSITION_TOP_RIGHT = 2;

    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    // Defaults to a close region at the top right and an ad that may go off screen.
    public int customClosePosition = CUSTOM_CLOSE_POSITION_TOP_RIGHT;
    public boolean allowOffscreen = true;

    public static int customClosePositionFromString(String name) {
        // The list position is the constant itself: 0 top-left to 6 bottom-right, as the banner
        // and popup place the close region. Null or unknown strings give top-right.
        final List<String> available = Arrays.asList("top-left", "top-center", "top-right", "center",
                "bottom-left", "bottom-center", "bottom-right");
        final int indexOfAvailable = available.indexOf(name);
        return indexOfAvailable == -1 ? CUSTOM_CLOSE_POSITION_TOP_RIGHT : indexOfAvailable;
    }
}
