/*
 * Stand-in for OpenCV's Android JavaCameraView: it drives the device's camera through
 * android.hardware.Camera and hands each NV21 preview frame to the listener as an RGBA Mat.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private static final String TAG = "JavaCameraView";

    private Camera mCamera;
    private int mOpenIndex;
    private int mFrameWidth, mFrameHeight;
    private final Mat mYuv = new Mat();
    private final Mat mRgba = new Mat();

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the camera at the current index at its own preview size and starts the listener. */
    @Override
    public void enableView() {
        if (mCamera == null && signal_connectCamera(0, 0)) {
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
    }

    /** Releases the camera and stops the listener; does nothing while no camera is open. */
    @Override
    public void disableView() {
        if (mCamera != null) {
            signal_disconnectCamera();
            mListener.onCameraViewStopped();
        }
    }

    /** The preview sizes of the camera at the current index, or null when it can't be opened. */
    public List<Camera.Size> getCameraPreviewResolutions() {
        int index = currentIndex();
        if (mCamera != null && mOpenIndex == index) {
            return mCamera.getParameters().getSupportedPreviewSizes();
        }
        try {
            Camera camera = Camera.open(index);
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            camera.release();
            return sizes;
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + index + " could not be opened", e);
            return null;
        }
    }

    /** Opens the camera at the current index with the given preview size (its own when 0). */
    public boolean signal_connectCamera(int width, int height) {
        mOpenIndex = currentIndex();
        try {
            mCamera = Camera.open(mOpenIndex);
            if (width > 0 && height > 0) {
                Camera.Parameters params = mCamera.getParameters();
                params.setPreviewSize(width, height);
                mCamera.setParameters(params);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mFrameWidth = size.width;
            mFrameHeight = size.height;
            // A device delivers preview frames only to a camera with a preview target.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            return true;
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "Camera " + mOpenIndex + " could not be started", e);
            signal_disconnectCamera();
            return false;
        }
    }

    public void signal_disconnectCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mYuv.create(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        mYuv.put(0, 0, data);
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(() -> mRgba);
    }

    private int currentIndex() {
        return (mCameraIndex == CAMERA_ID_ANY) ? 0 : mCameraIndex;
    }
}
