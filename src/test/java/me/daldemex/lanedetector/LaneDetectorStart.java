package me.daldemex.lanedetector;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric, which stands in for the device, on image files given
 * as camera frames, and writes the frames the screen would show as PNG files:
 * mvn -q test -Dtest=LaneDetectorStart -Dimages=road.jpg[,more.png] [-Dout=frames]
 * The tests use its Screen for the same host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class LaneDetectorStart {
    @Test
    public void start() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class));
        File out = new File(System.getProperty("out", "frames"));
        out.mkdirs();
        for (String name : System.getProperty("images", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            Mat image = Imgcodecs.imread(name);
            if (image.empty()) {
                throw new IllegalArgumentException("cannot read " + name);
            }
            // Lines found in one frame are drawn on the next.
            screen.show(image);
            Mat shown = screen.show(image);
            Mat bgr = new Mat();
            Imgproc.cvtColor(shown, bgr, shown.channels() == 1 ? Imgproc.COLOR_GRAY2BGR : Imgproc.COLOR_RGBA2BGR);
            File png = new File(out, new File(name).getName().replaceFirst("\\.[^.]*$", "") + ".png");
            Imgcodecs.imwrite(png.getPath(), bgr);
            System.out.println(png.getPath());
        }
    }

    /** A camera the device has, as the camera2 list and android.hardware.Camera see it. */
    static void addCamera(String id, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** The device's screen and camera: it feeds preview frames and keeps the frame shown. */
    static class Screen implements CameraBridgeViewBase.CvCameraViewListener2 {
        final ActivityController<MainActivity> controller;
        final MainActivity activity;
        final JavaCameraView view;
        Mat shown;
        int stops;

        /** Starts the activity as a user does and takes its camera view's frames. */
        Screen(ActivityController<MainActivity> controller) {
            this.controller = controller;
            activity = controller.setup().get();
            view = activity.findViewById(R.id.java_camera_view);
            view.setCvCameraViewListener(this);
        }

        @Override
        public void onCameraViewStarted(int width, int height) {
            activity.onCameraViewStarted(width, height);
        }

        @Override
        public void onCameraViewStopped() {
            stops++;
            activity.onCameraViewStopped();
        }

        @Override
        public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
            return shown = activity.onCameraFrame(inputFrame);
        }

        /** The camera that previews now, or null. */
        Camera camera() {
            return ReflectionHelpers.getField(view, "mCamera");
        }

        /**
         * Delivers a BGR picture as the camera's next preview frame, at the preview size, lets the
         * background detection finish and returns the frame shown; null when no camera previews.
         */
        Mat show(Mat bgr) throws InterruptedException {
            if (!deliver(bgr)) {
                return null;
            }
            // The serial executor runs this after every task queued before it.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            return shown;
        }

        /** Sends a BGR picture as the camera's next NV21 preview frame; false when none previews. */
        boolean deliver(Mat bgr) {
            shown = null;
            Camera camera = camera();
            if (camera == null) {
                return false;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            Mat sized = new Mat();
            Imgproc.resize(bgr, sized, new Size(size.width, size.height));
            Mat i420 = new Mat();
            Imgproc.cvtColor(sized, i420, Imgproc.COLOR_BGR2YUV_I420);
            byte[] yuv = new byte[(int) i420.total()];
            i420.get(0, 0, yuv);
            // I420 holds the U plane and then the V plane; NV21 interleaves them as V, U.
            byte[] nv21 = yuv.clone();
            int ySize = size.width * size.height, quarter = ySize / 4;
            for (int i = 0; i < quarter; i++) {
                nv21[ySize + 2 * i] = yuv[ySize + quarter + i];
                nv21[ySize + 2 * i + 1] = yuv[ySize + i];
            }
            shadowOf(camera).invokePreviewCallback(nv21);
            return true;
        }
    }
}
