package me.daldemex.lanedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and live lane detection, through the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class LaneDetectionTest {
    static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;

    /** Cameras "0", "1", ... facing as given, then the app started as a user starts it. */
    static LaneDetectorStart.Screen launch(int... lensFacings) {
        for (int i = 0; i < lensFacings.length; i++) {
            LaneDetectorStart.addCamera(String.valueOf(i), lensFacings[i]);
        }
        return new LaneDetectorStart.Screen(Robolectric.buildActivity(MainActivity.class));
    }

    /** A grey road, with two straight white lane markings at 40° when asked. */
    static Mat road(boolean markings) {
        Mat road = new Mat(480, 640, CvType.CV_8UC3, new Scalar(70, 70, 70));
        if (markings) {
            Imgproc.line(road, new Point(30, 480), new Point(260, 288), new Scalar(255, 255, 255), 14);
            Imgproc.line(road, new Point(610, 480), new Point(380, 288), new Scalar(255, 255, 255), 14);
        }
        return road;
    }

    /** How many pixels of an RGBA area have this colour, whatever their alpha. */
    static int colourPixels(Mat area, double r, double g, double b) {
        Mat mask = new Mat();
        Core.inRange(area, new Scalar(r, g, b, 0), new Scalar(r, g, b, 255), mask);
        return Core.countNonZero(mask);
    }

    /** How many pixels of an RGBA frame's lower half (the FPS digits stay above) have this colour. */
    static int pixels(Mat rgba, double r, double g, double b) {
        return colourPixels(rgba.rowRange(rgba.rows() / 2, rgba.rows()), r, g, b);
    }

    @Test
    public void startListsTheCamerasAndPreviewsTheFirstBackFacingOne() {
        LaneDetectorStart.Screen screen = launch(FRONT, BACK, BACK);
        MainActivity activity = screen.activity;
        assertEquals(Arrays.asList("Camera 0: Front Facing", "Camera 1: Back Facing", "Camera 2: Back Facing"),
                activity.cameraNames);
        assertEquals(1, screen.view.getCameraIndex());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(shadowOf(screen.camera()).isPreviewing());
        assertEquals(Arrays.asList("320x240", "640x480"), activity.supportedPreviewResolutionStrings);
    }

    @Test
    public void laneMarkingsAreDrawnOnTheFollowingFrame() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        Mat first = screen.show(road(true));
        assertEquals(0, pixels(first, 0, 255, 0));
        assertEquals(4, screen.activity.avgLefts.size());
        assertEquals(4, screen.activity.avgRights.size());

        Mat shown = screen.show(road(true));
        assertTrue("segments", pixels(shown, 0, 255, 0) > 100);
        assertTrue("lane lines", pixels(shown, 255, 0, 0) > 500);
        assertTrue("midline", pixels(shown, 0, 0, 255) > 300);
        assertTrue("ROI border", pixels(shown, 0, 255, 255) > 5000);

        // While detection is busy, a plain frame after the markings neither replaces what the
        // running task reads nor queues a task of its own.
        CompletableFuture<Void> busy = new CompletableFuture<>();
        AsyncTask.SERIAL_EXECUTOR.execute(busy::join);
        screen.deliver(road(true));
        screen.deliver(road(false));
        busy.complete(null);
        screen.show(road(false));
        assertTrue(pixels(screen.show(road(false)), 0, 255, 0) > 100);
    }

    @Test
    public void aRoadWithoutMarkingsGivesNoLaneLines() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        screen.show(road(false));
        Mat shown = screen.show(road(false));
        assertTrue(screen.activity.avgLefts.isEmpty() && screen.activity.avgRights.isEmpty());
        assertEquals(0, pixels(shown, 255, 0, 0) + pixels(shown, 0, 255, 0));
        assertTrue(pixels(shown, 0, 255, 255) > 5000);
    }
}
