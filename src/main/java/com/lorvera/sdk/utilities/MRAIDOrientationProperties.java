/*
 * Holds an MRAID ad's orientation properties and maps the strings portrait, landscape and none to
 * and from the int constants by their position in one list.
 */
package com.lorvera.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class MRAIDOrientationProperties {

    public static final int FORCE_ORIENTATION_PORTRAIT = 0,
            FORCE_ORIENTATION_LANDSCAPE = 1,
            FORCE_ORIENTATION_NONE = 2;

    // Defaults to an orientation that may change and is not forced.
    public boolean allowOrientationChange = true;
    public int forceOrientation = FORCE_ORIENTATION_NONE;

    private static final List<String> available = Arrays.asList("portrait", "landscape", "none");

    public static int forceOrientationFromString(String name) {
        // The list position is the constant itself, so the list order must match the values 0, 1,
        // 2. Null or unknown strings give none.
        final int indexOfAvailable = available.indexOf(name);
        return indexOfAvailable == -1 ? FORCE_ORIENTATION_NONE : indexOfAvailable;
    }

    public String forceOrientationString() {
        // Reverse of forceOrientationFromString, so 1 gives "landscape"; forceOrientation must be
        // 0, 1 or 2.
        return available.get(forceOrientation);
    }
}
