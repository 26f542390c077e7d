/*
 * Stand-in for OpenCV's Android camera view base: a SurfaceView that hands camera frames to a
 * listener as Mats and shows the Mat the listener returns.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int CAMERA_ID_ANY = -1;

    protected int mCameraIndex = CAMERA_ID_ANY;
    protected CvCameraViewListener2 mListener;
    private final Mat mShown = new Mat();
    private Bitmap mBitmap;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public int getCameraIndex() {
        return mCameraIndex;
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public abstract void enableView();

    public abstract void disableView();

    /** Gives the frame to the listener and draws what it returns, scaled to the view. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener.onCameraFrame(frame);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        if (modified != null) {
            Mat shown = modified;
            if (modified.channels() == 1) {
                Imgproc.cvtColor(modified, mShown, Imgproc.COLOR_GRAY2RGBA);
                shown = mShown;
            }
            if (mBitmap == null || mBitmap.getWidth() != shown.cols() || mBitmap.getHeight() != shown.rows()) {
                mBitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
            }
            // ARGB_8888 keeps its pixels as R, G, B, A bytes: the RGBA Mat's own layout.
            byte[] pixels = new byte[(int) shown.total() * 4];
            shown.get(0, 0, pixels);
            mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }
}
