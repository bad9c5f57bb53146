package com.lorvera.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class MRAIDResizeProperties {

    public static final int CUSTOM_CLOSE_POSITION_TOP_LEFT = 0,
            CUSTOM_CLOSE_POSITION_TOP_CENTER = 1,
            CUSTOM_CLOSE_POSITION_TOP_RIGHT = 2,
            CUSTOM_CLOSE_POSITION_CENTER = 3,
            CUSTOM_CLOSE_POSITION_BOTTOM_LEFT = 4,
            CUSTOM_CLOSE_POSITION_BOTTOM_CENTER = 5,
            CUSTOM_CLOSE_POSITION_BOTTOM_RIGHT = 6;

    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int customClosePosition;
    public boolean allowOffscreen;

    /**
     * Defaults to no size, a close region at the top right and an ad that may go off screen.
     */
    public MRAIDResizeProperties() {
        this(0, 0, 0, 0, CUSTOM_CLOSE_POSITION_TOP_RIGHT, true);
    }

    public MRAIDResizeProperties(int width, int height, int offsetX, int offsetY, int customClosePosition, boolean allowOffscreen) {
        super();
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.customClosePosition = customClosePosition;
        this.allowOffscreen = allowOffscreen;
    }

    public static int customClosePositionFromString(String name) {
        final List<String> available = Arrays.asList("top-left", "top-center", "top-right", "center",
                "bottom-left", "bottom-center", "bottom-right");
        // The list position is the constant itself; null or unknown strings give top-right.
        final int indexOfAvailable = available.indexOf(name);
        return indexOfAvailable == -1 ? CUSTOM_CLOSE_POSITION_TOP_RIGHT : indexOfAvailable;
    }
}
