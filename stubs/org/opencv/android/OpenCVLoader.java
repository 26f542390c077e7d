/*
 * Stand-in for OpenCV's Android loader, which needs Android's own native build of OpenCV. This
 * one loads the OpenCV natives that org.bytedeco:opencv serves for the desktop JVM.
 */
package org.opencv.android;

import android.content.Context;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /** Loads the bundled OpenCV natives; true when org.opencv.* can be used. */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** There is no OpenCV Manager app here: the callback hears whether the natives loaded. */
    public static boolean initAsync(String version, Context appContext, BaseLoaderCallback callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? BaseLoaderCallback.SUCCESS : BaseLoaderCallback.INIT_FAILED);
        return loaded;
    }
}
