/*
 * Drives the app's controls the way a user does and checks what the screen then shows. Each test
 * launches MainActivity with camera 0 facing back and camera 1 facing front. It then clicks a
 * floating button or list item, or dispatches a touch, and feeds grey road pictures through
 * Screen.show. The results are judged by counting pixels of the colours the app draws, by channel
 * counts and by the activity's own fields. Lines found in one frame appear only on the next, so
 * tests that look for lines show the road twice.
 */
package me.daldemex.lanedetector;

import static me.daldemex.lanedetector.LaneDetectionTest.BACK;
import static me.daldemex.lanedetector.LaneDetectionTest.FRONT;
import static me.daldemex.lanedetector.LaneDetectionTest.colourPixels;
import static me.daldemex.lanedetector.LaneDetectionTest.launch;
import static me.daldemex.lanedetector.LaneDetectionTest.pixels;
import static me.daldemex.lanedetector.LaneDetectionTest.road;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** The menu's buttons, the two lists, touch, pause and resume, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Clicks the button once and returns it, so the caller can read the title it now offers for
     * the next click.
     */
    static FloatingActionButton button(LaneDetectorStart.Screen screen, int id) {
        FloatingActionButton button = screen.activity.findViewById(id);
        button.performClick();
        return button;
    }

    /** The FPS digits are drawn in red in the frame's top rows. */
    static int fpsPixels(Mat frame) {
        // colourPixels ignores alpha, so only the R, G and B values must match red exactly, and
        // only rows 0 to 39 are searched.
        return colourPixels(frame.rowRange(0, 40), 255, 0, 0);
    }

    @Test
    public void fpsButtonHidesAndShowsTheCounter() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        // The counter is on from the start, so the very first frame already has red digits.
        assertTrue(fpsPixels(screen.show(road(false))) > 0);
        FloatingActionButton fps = button(screen, R.id.action_show_hide_fps);
        assertEquals("Show FPS", fps.getTitle());
        // One click hides the counter, and the title now offers to show it again.
        assertEquals(0, fpsPixels(screen.show(road(false))));
        fps.performClick();
        assertEquals("Hide FPS", fps.getTitle());
        assertTrue(fpsPixels(screen.show(road(false))) > 0);
    }

    @Test
    public void cannyViewShowsTheEdgeImageWithTheLines() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        FloatingActionButton view = button(screen, R.id.action_normal_canny_view);
        assertEquals("Normal View", view.getTitle());
        // This first frame only feeds detection; the frame shown next carries its lines.
        screen.show(road(true));
        Mat edges = screen.show(road(true));
        // The edge view hands back a single-channel image rather than the 4-channel RGBA frame.
        assertEquals(1, edges.channels());
        // The markings' edges alone are under 1000 pixels; the lane lines drawn in white add more.
        assertTrue(Core.countNonZero(edges.rowRange(240, 480)) > 2000);
        view.performClick();
        assertEquals("Canny View", view.getTitle());
        assertEquals(4, screen.show(road(true)).channels());
    }

    @Test
    public void disabledLinesAreNeitherDetectedNorDrawn() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        screen.show(road(true));
        FloatingActionButton lines = button(screen, R.id.action_c);
        assertEquals("Enable Lines", lines.getTitle());
        Mat shown = screen.show(road(true));
        // Green segments, red lane lines and the cyan ROI border (0, 255, 255) are all absent from
        // the lower half, so the ROI border goes with the lines.
        assertEquals(0, pixels(shown, 0, 255, 0) + pixels(shown, 255, 0, 0) + pixels(shown, 0, 255, 255));
        assertTrue(screen.activity.starts.isEmpty() && screen.activity.ends.isEmpty());
        int roiStartRow = screen.activity.roiStartRow;
        // While lines are off, a touch leaves the ROI's start row where it was.
        touch(screen.activity, 0.3);
        assertEquals(roiStartRow, screen.activity.roiStartRow);

        lines.performClick();
        assertEquals("Disable Lines", lines.getTitle());
        // Shown twice because lines found in one frame are drawn on the next.
        screen.show(road(true));
        assertTrue(pixels(screen.show(road(true)), 255, 0, 0) > 500);
    }

    @Test
    public void aChosenResolutionRestartsTheCameraAtThatSize() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        ListView list = screen.activity.findViewById(R.id.listview_preview_resolutions);
        assertEquals(View.GONE, list.getVisibility());
        button(screen, R.id.action_view_preview_resolutions);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The sizes are listed as width "x" height strings in the order the camera reports them.
        assertEquals(Arrays.asList("320x240", "640x480"), screen.activity.supportedPreviewResolutionStrings);

        // Position 0 is 320x240; choosing it hides the list and the next frame arrives at that
        // size.
        list.performItemClick(null, 0, 0);
        assertEquals(View.GONE, list.getVisibility());
        Mat shown = screen.show(road(true));
        assertEquals(320, shown.cols());
        assertEquals(240, shown.rows());
        // 144 is 60% of the 240 rows and 272 is 85% of the 320 columns.
        assertEquals(144, screen.activity.roiStartRow);
        assertEquals(272, screen.activity.roiEndCol);
    }

    @Test
    public void aChosenCameraShowsItsOwnResolutionsAndPreviews() throws Exception {
        // Gives the front camera an 800x600 size that the back camera lacks, then releases it so
        // the app can open it.
        Camera front = Camera.open(1);
        Shadow.<ShadowCamera.ShadowParameters>extract(front.getParameters()).addSupportedPreviewSize(800, 600);
        front.release();
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        ListView list = screen.activity.findViewById(R.id.listview_camera_select);
        button(screen, R.id.action_change_camera);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Camera 0: Back Facing", list.getItemAtPosition(0));
        assertEquals("Camera 1: Front Facing", list.getItemAtPosition(1));

        // Position 1 is the front camera; choosing it must reopen the camera with id 1.
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(screen.activity.supportedPreviewResolutionStrings.contains("800x600"));
        assertTrue(shadowOf(screen.camera()).isPreviewing());
        assertNotNull(screen.show(road(true)));
    }

    static void touch(MainActivity activity, double heightFraction) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x = 10; y is the given fraction of the activity's screenheight.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10,
                (float) (heightFraction * activity.screenheight), 0));
    }

    @Test
    public void aTouchMovesTheStartOfTheRoi() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        screen.show(road(false));
        touch(screen.activity, 0.5);
        // 240 is half of the 480 rows of a 640x480 frame.
        assertEquals(240, screen.activity.roiStartRow);
        // The ROI ends at 90% of the height, so a touch below that leaves it as it is.
        touch(screen.activity, 0.95);
        assertEquals(240, screen.activity.roiStartRow);
        Mat shown = screen.show(road(false));
        // The ROI's border now runs along row 240.
        assertEquals(255.0, shown.get(242, 320)[2], 0.0);
        assertEquals(0.0, shown.get(242, 320)[0], 0.0);

        // A touch before the camera starts sets where the ROI will start.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        touch(created, 0.5);
        assertEquals(0.5, created.percentHeightMultiplier, 0.01);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        LaneDetectorStart.Screen screen = launch(BACK, FRONT);
        Camera camera = screen.camera();
        // Pausing releases the camera and reports one stop through the Screen listener.
        screen.controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, screen.stops);
        // With no camera previewing, deliver fails and show returns null.
        assertNull(screen.show(road(true)));

        screen.controller.resume();
        assertTrue(shadowOf(screen.camera()).isPreviewing());
        assertNotNull(screen.show(road(true)));
        // Shutting down after the resume reports a second stop.
        screen.controller.pause().stop().destroy();
        assertEquals(2, screen.stops);
    }
}
