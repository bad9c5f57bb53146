package com.lorvera.sdk.utilities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator
{
    private static final AtomicInteger id = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in a View's mId field.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     * @see View#setId(int)
     */
    @SuppressLint("NewApi")
    public static int generateViewId()
    {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Compare-and-set retry: if another thread changed the counter between the read and
            // the set, read again. It returns the value before the increment, so the first id is
            // 1. After 0xFFFFFF the counter wraps to 1.
            while (true)
            {
                final int result = id.get();
                int newValue = result + 1;
                // prevent newValue > 0xFFFFFF
                if (newValue > 0xFFFFFF)
                    newValue = 1;
                if (id.compareAndSet(result, newValue))
                {
                    return result;
                }
            }

        }

        // From API 17 the platform generator is used instead of this counter.
        return View.generateViewId();

    }
}
