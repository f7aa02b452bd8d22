/*
 * Static helpers that set window flags on a given activity; the private constructor blocks
 * instances.
 */
package com.welvetor.gViewer;

import android.app.Activity;
import android.view.WindowManager;

class Util {

    private Util() {}

    public static void setFullscreenWorkaround(Activity activity)
    {
        // Lets the window extend beyond the screen edges.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        		WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    @SuppressWarnings("deprecation")
	public static void setFullscreenTitle(Activity activity)
    {
        // Hides the status bar.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
