/*
 * Converts density-independent pixels to whole screen pixels using the system display density.
 */
package com.t4f.aics.thirdtool.htmlspanner;

import android.content.res.Resources;

public class ViewUtil {
    public static int dpToPixel(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
