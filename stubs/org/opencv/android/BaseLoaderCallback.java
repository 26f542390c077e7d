/*
 * Stand-in for OpenCV's Android loader callback: the app overrides onManagerConnected, and this
 * base only reports a failed load.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback {
    public static final int SUCCESS = 0;
    public static final int INIT_FAILED = 255;

    public BaseLoaderCallback(Context appContext) {
    }

    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
        }
    }
}
