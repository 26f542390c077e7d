/*
 * Calls MainActivity's image helpers directly on small synthetic Mats and checks what they
 * produce. The shared edge image is 300 by 200 pixels. It holds one segment sloping about 40° and
 * one level line at row 40, so the Hough helpers can be told apart by what they keep or draw. The
 * other tests cover contrast raising on colour versus grey input and the median of a histogram.
 */
package me.daldemex.lanedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The public image helpers of the activity. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {
    /**
     * Only built, with no onCreate, because these helpers need no views or camera.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    /** An edge image with a lane edge rising at 40° and a level line above it. */
    static Mat edges() {
        Mat edges = new Mat(200, 300, CvType.CV_8UC1, new Scalar(0));
        // The segment rises 126 rows over 150 columns, and atan(126 / 150) is about 40°.
        Imgproc.line(edges, new Point(50, 190), new Point(200, 64), new Scalar(255));
        Imgproc.line(edges, new Point(20, 40), new Point(280, 40), new Scalar(255));
        return edges;
    }

    static double stdDev(Mat mat) {
        MatOfDouble mean = new MatOfDouble(), stdDev = new MatOfDouble();
        Core.meanStdDev(mat, mean, stdDev);
        // Reads the standard deviation of the first channel.
        return stdDev.get(0, 0)[0];
    }

    @Test
    public void claheRaisesTheContrastOfColourPicturesOnly() {
        Mat dull = new Mat(100, 100, CvType.CV_8UC3);
        for (int x = 0; x < 100; x++) {
            // Column x gets the level 100 + x / 5 with integer division, so levels run 100 to 119
            // in steps every five columns.
            dull.col(x).setTo(new Scalar(100 + x / 5, 100 + x / 5, 100 + x / 5));
        }
        Mat dst = new Mat();
        activity.applyCLAHE(dull, dst);
        assertTrue(stdDev(dst) > 1.5 * stdDev(dull));

        Mat grey = new Mat(100, 100, CvType.CV_8UC1, new Scalar(120));
        Mat untouched = new Mat();
        activity.applyCLAHE(grey, untouched);
        // A single-channel input leaves dst untouched and therefore still empty.
        assertTrue(untouched.empty());
    }

    @Test
    public void doHoughDrawsTheLaneEdgeInGreenAndNotTheLevelLine() {
        Mat overlay = new Mat(200, 300, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        activity.doHough(edges(), overlay);
        // (125, 127) is the midpoint of the sloped segment, so its green channel must be full.
        assertEquals(255.0, overlay.get(127, 125)[1], 0.0);
        assertEquals(0.0, overlay.get(40, 250)[1], 0.0);
    }

    @Test
    public void houghLineUpdatesKeepOnlyTheSlantedSegments() {
        activity.updateHoughLines(edges());
        assertSlantedOnly();
        activity.updateHoughLines2(edges());
        assertSlantedOnly();
    }

    void assertSlantedOnly() {
        assertFalse(activity.starts.isEmpty());
        assertEquals(activity.starts.size(), activity.ends.size());
        for (int i = 0; i < activity.starts.size(); i++) {
            Point start = activity.starts.get(i), end = activity.ends.get(i);
            // Absolute differences make the angle the same whichever end a segment starts from,
            // and a tolerance of 3° is allowed.
            double angle = Math.toDegrees(Math.atan2(Math.abs(end.y - start.y), Math.abs(end.x - start.x)));
            assertEquals(40.0, angle, 3.0);
        }
    }

    static Mat histogram(int... values) {
        // One int column with row i holding values[i].
        Mat hist = new Mat(values.length, 1, CvType.CV_32S);
        hist.put(0, 0, values);
        return hist;
    }

    @Test
    public void medianOfOddAndEvenHistograms() {
        // The expected medians are the middle of the sorted entries: 1 to 9 gives 5, and 1 to 8
        // gives the mean of 4 and 5.
        assertEquals(5.0, activity.getMedian(histogram(3, 9, 1, 7, 5, 2, 8, 4, 6)), 0.01);
        assertEquals(4.5, activity.getMedian(histogram(8, 1, 7, 2, 6, 3, 5, 4)), 0.01);
    }
}
