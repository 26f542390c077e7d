/*
 * Shows the camera preview through OpenCV and marks lane lines on a band of each frame, the region
 * of interest (ROI), which spans columns 15–85% and runs from a touch-set row down to 90% of the
 * height. On the camera thread, onCameraFrame turns the ROI to gray, blurs it, takes an Otsu level
 * to set the Canny limits, and finds edges. It then hands a copy of the edges to a background
 * AsyncTask. That worker runs probabilistic Hough, splits the segments into left and right by
 * angle, prunes outliers, and publishes the kept segments and one average segment per side. Each
 * frame draws whatever was last published into the ROI view of the returned frame, which the
 * worker and frame code swap under the activity's lock. Floating buttons toggle the edge view, the
 * lines and the FPS text, and pick the camera or preview size, which restarts the camera and
 * reallocates the working Mats.
 */
package me.daldemex.lanedetector;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as the camera view listener: onCameraViewStarted sizes the working Mats, onCameraFrame
 * processes every delivered frame and returns the Mat to display, and onCameraViewStopped releases
 * what was allocated.
 */
public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2 {
    JavaCameraView javaCameraView;
    /**
     * mRGBA starts as an allocated Mat but is repointed at each delivered frame; mRGBACannyView is
     * a full-frame single-channel Mat that holds the edge image and is returned instead of mRGBA
     * while the edge view is on.
     */
    Mat mRGBA, imgGray, imgCanny, mRGBACannyView;
    Mat lines;
    Mat halfmRGBA;
    /**
     * roi is set every frame to a submat of mRGBA, so lines drawn into it appear in the frame that
     * is returned; halfRoi is half its height and width.
     */
    Mat roi, halfRoi;
    /**
     * roiCannyBlurred is the blurred edge ROI that is sent to the worker while the edge view is
     * on; it is always full ROI size, even in the half-size mode.
     */
    Mat roiGray, roiBlur, roiCannyBlurred;
    Mat roiCanny;
    Mat roiClahe;
    Mat blur;
    Mat temp;
    /**
     * highthresh is the Otsu level of the gray ROI and lowthresh is 0.75 of it; together they are
     * the Canny limits, and the worker captures lowthresh as its Hough vote threshold.
     */
    double highthresh, lowthresh, usethresh;
    /**
     * Bounds of the one-second window in which frames are counted for the FPS text.
     */
    long currTime, prevTime;
    /**
     * Bounds of the three-second window after which laneDetectorTopDists is emptied;
     * laneDetectorPrevTime starts at 0, so the very first frame already triggers a clear.
     */
    long laneDetectorCurrTime, laneDetectorPrevTime;

    private static final String TAG = "MainActivity";

    /**
     * The segments drawn on each frame, paired by index: segment i runs from starts.get(i) to
     * ends.get(i); the worker's onPostExecute replaces both lists with fresh copies.
     */
    ArrayList<Point> starts = new ArrayList<Point>();
    ArrayList<Point> ends = new ArrayList<Point>();
    /**
     * Working output of the worker's updateHoughLines, which are copied into starts/ends only
     * after the worker finishes.
     */
    ArrayList<Point> starts2 = new ArrayList<Point>();
    ArrayList<Point> ends2 = new ArrayList<Point>();
    ArrayList<ArrayList<Point>> startsends = new ArrayList<ArrayList<Point> >();


    /**
     * Per-side candidates from the worker: an angle, a start and an end are kept at the same index
     * in three lists, so every removal must be applied to all three at once.
     */
    ArrayList<Double> leftAngles = new ArrayList<Double>();
    ArrayList<Double> rightAngles = new ArrayList<Double>();
    ArrayList<Point> leftStarts = new ArrayList<Point>();
    ArrayList<Point> rightStarts = new ArrayList<Point>();
    ArrayList<Point> leftEnds = new ArrayList<Point>();
    ArrayList<Point> rightEnds = new ArrayList<Point>();

    /**
     * The most recent AsyncTask; because one instance can run only once, onCameraFrame makes a new
     * instance whenever this one is not RUNNING.
     */
    DoStuffThread dostuffThread = new DoStuffThread();

    /**
     * When true, gray, blur and Canny work on half-size Mats and drawn line widths drop to 2
     * pixels.
     */
    boolean useHalfROI = false;
    int timer = 0;
    /**
     * frameCounter counts frames in the current second, and fps holds the count of the last
     * complete second, which is drawn on the frame.
     */
    int frameCounter = 0;
    int fps = 0;
    int roiEndRow, roiEndCol;
    int roiStartRow, roiStartCol;
    /**
     * Origin of the FPS text: the left edge, with its baseline 25 pixels below the top.
     */
    Point fpsCoordinates = new Point(0.0, 25.0);
    /**
     * Each list is either empty or holds exactly four ints, x1, y1, x2, y2, which are the mean
     * start and mean end of that side's kept segments in ROI coordinates; the worker fills them
     * under the activity's lock and drawCenterLine reads them.
     */
    ArrayList<Integer> avgLefts = new ArrayList<Integer>();
    ArrayList<Integer> avgRights = new ArrayList<Integer>();
    /**
     * Fraction of the frame height at which the ROI starts: the default 0.6 on a 720-row frame
     * gives rows 432 to 648, since the end is fixed at 0.9.
     */
    double percentHeightMultiplier = 0.6;
    int width, height;
    /**
     * Display size in pixels, read once in onCreate; onTouchEvent divides the touch y by
     * screenheight.
     */
    int screenwidth = 0;
    int screenheight = 0;
    DisplayMetrics metrics;
    /**
     * Adapter over supportedPreviewResolutionStrings, whose entries are "WxH" strings that
     * setPreviewResolution parses back.
     */
    ArrayAdapter<String> supportedPreviewResolutionAdapter;
    List<Camera.Size> supportedPreviewResolutions;


    /* resolution and camera ints */
    int mCurrResWidth = 1280, mCurrResHeight = 720;
    ArrayList<String> supportedPreviewResolutionStrings = new ArrayList<String>();
    int mCurrResolutionPos = 0;

    /**
     * cameraNames and cameraObjects are appended together in onCreate, so a list position picked
     * in the camera ListView indexes both.
     */
    ArrayList<String> cameraNames = new ArrayList<String>();
    ArrayAdapter<String> camerasAdapter;
    ArrayList<CameraObj> cameraObjects = new ArrayList<CameraObj>();
    CameraObj currCameraObj;
    int mCurrCameraPos = 0;

    /* display booleans */
    boolean runOnce = true;
    /**
     * Gaps in pixels between the left and right average lines at the ROI's top edge, one per drawn
     * frame that has both sides; the list is cleared every three seconds.
     */
    ArrayList<Double> laneDetectorTopDists = new ArrayList<Double>();
    double topDistanceAverage = 0.0;
    boolean isChangingLanes = false;
    /**
     * Display flags toggled by the floating buttons on the UI thread and read by every frame on
     * the camera thread.
     */
    boolean useCannyView = false;
    boolean useNoLines = false;
    boolean showFPSCounter = true;
    /* Initializes openCV library */
    static {
        // initDebug loads the OpenCV native libraries packaged with the app; the result is only
        // logged here, and onResume tries again.
        if (OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV successfully loaded!");
        }
        else {
            Log.d(TAG, "OpenCV unsuccessfully loaded");
        }
    }

    /**
     * On SUCCESS, enabling the view connects the camera and starts frame delivery to
     * onCameraFrame; other statuses get the base class's handling.
     */
    BaseLoaderCallback mLoaderCallBack = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch(status) {
                case BaseLoaderCallback.SUCCESS: {
                    javaCameraView.enableView();
                    break;
                }

                default: {
                    super.onManagerConnected(status);
                    break;
                }
            } // end of switch
        } // end of void
    }; // end of BaseLoaderCallback

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below can find its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ask for permission to use camera
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.CAMERA},
                1);

        // Get the view to display the camera
        javaCameraView = findViewById(R.id.java_camera_view);
        // Registering this activity as the listener routes each frame to onCameraFrame and each
        // start or stop to the matching callback.
        javaCameraView.setVisibility(SurfaceView.VISIBLE);
        javaCameraView.setCvCameraViewListener(this);


        /* Get the available cameras for selection */
        CameraManager cameraManager;
        // Enumerates Camera2 ids to build a display name for each camera; a non-numeric id or a
        // missing LENS_FACING value throws, and the catch below then ends the loop for the
        // remaining ids.
        cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraObj cObj = new CameraObj();
                cObj.cameraId = cameraId;
                cObj.characteristics = cameraManager.getCameraCharacteristics(cameraId);
                cObj.cameraName = getCameraName(cObj.cameraId, cObj.characteristics);
                cameraObjects.add(cObj);
                cameraNames.add(cObj.cameraName);
                // While the view's index is still CAMERA_ID_ANY, the first camera whose name
                // contains "Back Facing" becomes the view's camera; after that the index is no
                // longer ANY, so later back cameras are not picked.
                if(javaCameraView.getCameraIndex() == CameraBridgeViewBase.CAMERA_ID_ANY) {
                    if(cObj.cameraName.contains("Back Facing")){
                        javaCameraView.setCameraIndex(Integer.parseInt(cObj.cameraId));
                    }
                }
            }
        } catch (Exception e) {
            // camera list not available; continue without it
        }


        /* screen orientation */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Screen size in pixels, used to turn a touch height into a fraction of the frame.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        /* get the screen width and height */
        screenheight = metrics.heightPixels;
        screenwidth = metrics.widthPixels;

        final FloatingActionsMenu actionPlusMenu = findViewById(R.id.multiple_actions);

        /* View Change */
        final FloatingActionButton actionNormalCannyView = findViewById(R.id.action_normal_canny_view);
        // Each toggle button flips its flag, which the next frame reads, then retitles itself with
        // the action a second press would do and collapses the menu.
        actionNormalCannyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                useCannyView = !useCannyView;
                if(useCannyView){
                    actionNormalCannyView.setTitle("Normal View");
                } else {
                    actionNormalCannyView.setTitle("Canny View");
                }
                actionPlusMenu.collapse();
            }
        });


        /* Lane Detection Stop */
        final FloatingActionButton actionUseNoLines = findViewById(R.id.action_c);
        actionUseNoLines.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                useNoLines = !useNoLines;
                if(useNoLines) {
                    actionUseNoLines.setTitle("Enable Lines");
                } else {
                    actionUseNoLines.setTitle("Disable Lines");
                }
                actionPlusMenu.collapse();
            }
        });

        /* show list of supported camera preview resolutions listview */
        final ListView resolutionView = findViewById(R.id.listview_preview_resolutions);
        final FloatingActionButton actionChangeResolution = findViewById(R.id.action_view_preview_resolutions);
        // The adapter wraps supportedPreviewResolutionStrings, so setResolutionListView's clear
        // and add calls change that list and the visible rows.
        supportedPreviewResolutionAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, supportedPreviewResolutionStrings);
        resolutionView.setAdapter(supportedPreviewResolutionAdapter);

        /* camera preview listview button to show supported resolutions */
        actionChangeResolution.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* show the supported camera preview resolutions */
                resolutionView.setSelector(R.color.deepskyblue);
                resolutionView.setVisibility(View.VISIBLE);
                actionPlusMenu.collapse();
            }
        });

        /* handle resolution clicks on list items */
        resolutionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // setPreviewResolution must run first because initCamera is passed the
            // mCurrResWidth/mCurrResHeight fields it sets.
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                /* set current camera resolution position */
                mCurrResolutionPos = i;
                /* get the resolution dimension and set */
                setPreviewResolution(a.getItemAtPosition(i).toString());
                /* change camera preview resolution */
                initCamera(mCurrResWidth, mCurrResHeight);
                /* make it invisible after done setting it */
                resolutionView.setVisibility(View.GONE);
            }
        });

        /* show list of cameras available */
        final ListView cameraSelectView = findViewById(R.id.listview_camera_select);
        final FloatingActionButton actionChangeCamera = findViewById(R.id.action_change_camera);
        camerasAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, cameraNames);
        cameraSelectView.setAdapter(camerasAdapter);
        actionChangeCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* show the cameras available */
                cameraSelectView.setSelector(R.color.deepskyblue);
                cameraSelectView.setVisibility(View.VISIBLE);
                actionPlusMenu.collapse();
            }
        });


        /* handle camera selected click on listview items */
        cameraSelectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Camera ids are parsed as ints to select the camera; the restart keeps the last
            // chosen width and height, and the resolution list is reloaded for the new camera.
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                /* get the selected camera position */
                mCurrCameraPos = i;
                /* select the camera by its id */
                javaCameraView.setCameraIndex(Integer.parseInt(cameraObjects.get(i).cameraId));

                /* refresh the supported resolutions for the selected camera */
                supportedPreviewResolutions = javaCameraView.getCameraPreviewResolutions();
                setResolutionListView(supportedPreviewResolutions);
                /* change camera */
                initCamera(mCurrResWidth, mCurrResHeight);
                /* make it invisible after done setting it */
                cameraSelectView.setVisibility(View.GONE);
            }
        });

        /* fps counter show/hide */
        final FloatingActionButton actionShowHideFPS = findViewById(R.id.action_show_hide_fps);
        actionShowHideFPS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFPSCounter = !showFPSCounter;
                if(showFPSCounter) {
                    actionShowHideFPS.setTitle("Hide FPS");
                } else {
                    actionShowHideFPS.setTitle("Show FPS");
                }
                actionPlusMenu.collapse();
            }
        });
    }

    /* called when the activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
        // disableView stops frame delivery and the camera; it is undone by enableView through
        // mLoaderCallBack in onResume.
        if(javaCameraView != null) {
            javaCameraView.disableView();
        }
    }

    /* called when activity is destroyed */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(javaCameraView != null) {
            javaCameraView.disableView();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // When initDebug succeeds, the callback is called directly with SUCCESS, which enables the
        // view; otherwise loading goes through the OpenCV manager, which calls the same callback
        // when it is done.
        if(OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV successfully loaded!");
            mLoaderCallBack.onManagerConnected(BaseLoaderCallback.SUCCESS);
        }
        else {
            Log.d(TAG, "OpenCV unsuccessfully loaded");
            OpenCVLoader.initAsync("2.4.13", this, mLoaderCallBack);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The cases have no break, so ACTION_DOWN logs all three messages, ACTION_UP logs two, and
        // every one of the three actions reaches the ROI update; any other action skips it all and
        // is still consumed by returning true.
        int xpos = (int)e.getX();
        int ypos = (int)e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("DEBUG", "On touch (down) (" + String.valueOf(xpos) + ", " + String.valueOf(ypos) + ")");
            case MotionEvent.ACTION_UP:
                Log.i("DEBUG", "On touch (up) (" + String.valueOf(xpos) + ", " + String.valueOf(ypos) + ")");
            case MotionEvent.ACTION_MOVE:
                Log.i("DEBUG", "On touch (move) (" + String.valueOf(xpos) + ", " + String.valueOf(ypos) + ")");
                if(!useNoLines && ypos < 0.9 * screenheight) {
                    // The touch height becomes the fraction of the frame where the ROI starts.
                    // Touching y = 540 on a 1080 px screen gives 0.5, which is row 360 of a 720
                    // row frame. The ROI ends at 90%, so touches below that leave it as it is.
                    percentHeightMultiplier = (ypos * 1.0) / (1.0 * screenheight);
                }
                Log.i("DEBUG", "percentHeightMultiplier = " + String.valueOf(percentHeightMultiplier));
                // The ROI Mats are sized from the bounds, so they must be rebuilt whenever
                // percentHeightMultiplier changes. It needs mRGBA; before onCameraViewStarted,
                // that sizes them from the new value itself.
                if(mRGBA != null) {
                    updateROI();
                }
                break;
        }
        return true;
    }

    /* called when the camera view is created */
    @Override
    public void onCameraViewStarted(int width, int height) {
        // Only the first start fills the resolution list; starts made later by initCamera leave it
        // as it is.
        if(runOnce) {
            runOnce = false;
            supportedPreviewResolutions = javaCameraView.getCameraPreviewResolutions();
            setResolutionListView(supportedPreviewResolutions);
        }
        // CV_8UC4 matches the RGBA frames, and the other frame-level Mats are half the frame's
        // height and width.
        mRGBA = new Mat(height, width, CvType.CV_8UC4);
        halfmRGBA = new Mat((int)(height * 0.5), (int)(width * 0.5), CvType.CV_8UC4);
        imgGray = new Mat((int)(height * 0.5), (int)(width * 0.5), CvType.CV_8UC1);
        blur = new Mat((int)(height * 0.5), (int)(width * 0.5), CvType.CV_8UC1);
        imgCanny = new Mat((int)(height * 0.5), (int)(width * 0.5), CvType.CV_8UC1);

        // Example for 1280x720 at 0.6: columns 192 to 1088 and rows 432 to 648 give an 896x216 ROI
        // and a 448x108 halfRoi; the ROI has rows only while percentHeightMultiplier stays below
        // 0.9, which onTouchEvent keeps.
        roiStartCol = (int)(0.15*width);
        roiEndCol = (int)(0.85*width);
        roiStartRow = (int)(percentHeightMultiplier*height);
        roiEndRow = (int)(0.9*height);
        int halfRoiHeight = (int)((roiEndRow - roiStartRow)*0.5);
        int halfRoiWidth = (int)((roiEndCol - roiStartCol)*0.5);
        roi = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC4);
        halfRoi = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC4);
        roiClahe = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC4);
        // In half mode, gray, blur, Canny and temp are half size, while roiCannyBlurred stays at
        // full ROI size in both branches.
        if(useHalfROI == true) {
            roiGray = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiBlur = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiCanny = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            temp = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiCannyBlurred = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
        } else {
            roiGray = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiBlur = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiCanny = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            temp = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiCannyBlurred = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
        }
        // Full-frame single-channel Mat; the edge view overwrites it in place with gray, blur and
        // Canny each frame.
        mRGBACannyView = new Mat(height, width, CvType.CV_8UC1);

        // Both FPS times start equal, so the first window counts from this start.
        currTime = System.currentTimeMillis();
        prevTime = System.currentTimeMillis();
    }

    /**
     * Recomputes the ROI bounds and reallocates the ROI Mats with the same formulas as
     * onCameraViewStarted, but takes the size from mRGBA; the two copies must stay in step, or a
     * touch would give Mats a different size from a restart.
     */
    public void updateROI() {
        int height = mRGBA.height();
        int width = mRGBA.width();
        roiStartCol = (int)(0.15*width);
        roiEndCol = (int)(0.85*width);
        roiStartRow = (int)(percentHeightMultiplier*height);
        roiEndRow = (int)(0.9*height);
        int halfRoiHeight = (int)((roiEndRow - roiStartRow)*0.5);
        int halfRoiWidth = (int)((roiEndCol - roiStartCol)*0.5);
        roi = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC4);
        halfRoi = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC4);
        roiClahe = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC4);
        if(useHalfROI == true) {
            roiGray = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiBlur = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiCanny = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            temp = new Mat(halfRoiHeight, halfRoiWidth, CvType.CV_8UC1);
            roiCannyBlurred = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
        } else {
            roiGray = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiBlur = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiCanny = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            temp = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
            roiCannyBlurred = new Mat(roiEndRow - roiStartRow, roiEndCol - roiStartCol, CvType.CV_8UC1);
        }

        currTime = System.currentTimeMillis();
        prevTime = System.currentTimeMillis();
    }


    /* called when the camera view is destroyed */
    @Override
    public void onCameraViewStopped() {
        // Releases the Mats allocated in onCameraViewStarted; initCamera calls this directly
        // before reconnecting, and onCameraViewStarted then allocates them again.
        mRGBA.release();
        halfmRGBA.release();
        imgGray.release();
        blur.release();
        imgCanny.release();
        roi.release();
        halfRoi.release();
        roiGray.release();
        roiBlur.release();
        roiCanny.release();
        temp.release();
        roiClahe.release();
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // mRGBA now refers to the view's frame Mat, so everything drawn into it or into its
        // submats is what gets displayed.
        mRGBA = inputFrame.rgba();

        // A submat shares pixels with mRGBA rather than copying them, which is why drawing on roi
        // later marks the full frame.
        roi = mRGBA.submat(roiStartRow, roiEndRow, roiStartCol, roiEndCol);

        // using half for speed
        if(useHalfROI == true) {
            Imgproc.resize(roiClahe, halfRoi, halfRoi.size());
            Imgproc.cvtColor(halfRoi, roiGray, Imgproc.COLOR_BGR2GRAY);
        } else {
            Imgproc.cvtColor(roi, roiGray, Imgproc.COLOR_BGR2GRAY);
        }
        // Apply blurring filter
        Imgproc.GaussianBlur(roiGray, roiBlur, new Size(5.0, 5.0), 50);

        // With THRESH_OTSU the given level of 0.0 is ignored and the computed level is returned;
        // the Otsu level is taken from the unblurred gray ROI, and a level of 120 gives Canny
        // limits of 90 and 120.
        highthresh = Imgproc.threshold(roiGray, temp, 0.0, 255.0, Imgproc.THRESH_OTSU);
        lowthresh = 0.75*highthresh;
        usethresh = lowthresh/2;


        // run Canny Edge Detection
        if(useCannyView) {
            Imgproc.cvtColor(mRGBA, mRGBACannyView, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(mRGBACannyView, mRGBACannyView, new Size(5.0, 5.0), 2.0f);
            Imgproc.Canny(mRGBACannyView, mRGBACannyView, lowthresh, highthresh);
            roiCanny = mRGBACannyView.submat(roiStartRow, roiEndRow, roiStartCol, roiEndCol);
            Imgproc.GaussianBlur(roiCanny, roiCannyBlurred, new Size(5.0, 5.0), 50);
        } else {
            Imgproc.Canny(roiBlur, roiCanny, lowthresh, highthresh);
        }

        /* detect lines in the background */
        if(useCannyView) {
            if (useNoLines) {
                // With lines off, the segment lists are emptied, so turning lines back on shows no
                // segments until a worker publishes again; avgLefts/avgRights are kept.
                clearLineVars();
            } else if (dostuffThread.getStatus() != AsyncTask.Status.RUNNING) {
                // Later frames write into the same Mat, so the task gets its own copy. Frames
                // that come while it runs start no task.
                dostuffThread = new DoStuffThread();
                dostuffThread.execute(roiCannyBlurred.clone());
            }
        } else {
            if(useNoLines) {
                clearLineVars();
            } else if (dostuffThread.getStatus() != AsyncTask.Status.RUNNING) {
                dostuffThread = new DoStuffThread();
                dostuffThread.execute(roiCanny.clone());
            }
        }

        // put lines on the image
        if(useHalfROI) {
            if(useCannyView) {
                if(!useNoLines) {
                    putLinesOntoImage(roiCanny);
                    // resize roi back to larger version
                    Imgproc.resize(halfRoi, roiCanny, roiCanny.size());
                }
            } else {
                if(!useNoLines) {
                    putLinesOntoImage(roi);
                    // resize roi back to larger version
                    Imgproc.resize(halfRoi, roi, roi.size());
                }
            }
        } else {
            // The edge view draws into roiCanny, a view of mRGBACannyView, and the colour view
            // into roi, a view of mRGBA; each is the Mat that is returned.
            if(!useNoLines) {
                if(useCannyView) {
                    putLinesOntoImage(roiCanny);
                } else {
                    putLinesOntoImage(roi);
                }
            }
        }

        // get number of frames
        currTime = System.currentTimeMillis();
        System.out.print(String.valueOf(currTime - prevTime));
        if(currTime - prevTime >= 1000) {
            fps = frameCounter;
            frameCounter = 0;
            prevTime = System.currentTimeMillis();
        } else {
            frameCounter++;
        }

        // update lane detector averages and standard deviations
        laneDetectorCurrTime = System.currentTimeMillis();
        // Clearing every three seconds limits the top-gap statistics to recent frames.
        if(laneDetectorCurrTime - laneDetectorPrevTime >= 3000) { // reset every 3 seconds
            laneDetectorPrevTime = System.currentTimeMillis();
            laneDetectorTopDists.clear();
        }
        // Mean and spread of the top gaps gathered in the current window, or 0 and 0 when none
        // have been gathered yet.
        double laneAvgStd[] = laneDetectorGetAvgAndStd();
        double laneAvg = laneAvgStd[0];
        double laneStd = laneAvgStd[1];

        Mat retView;
        // On the single-channel edge view Scalar(255) is white; on the RGBA frame it fills only
        // the first channel, which is red.
        if(useCannyView) {
            if(showFPSCounter) {
                Imgproc.putText(mRGBACannyView, String.valueOf(fps), fpsCoordinates, Imgproc.FONT_ITALIC, 1.0, new Scalar(255)); // white
            }
            retView = mRGBACannyView;
        } else {
            if(showFPSCounter) {
                Imgproc.putText(mRGBA, String.valueOf(fps), fpsCoordinates, Imgproc.FONT_ITALIC, 1.0, new Scalar(255));
            }
            retView = mRGBA;
        }

        return retView;
    }

    /**
     * Empties the drawn segment lists and the worker's staging lists.
     */
    public void clearLineVars() {
        if(!starts.isEmpty()){
            starts.clear();
        }

        if(!ends.isEmpty()){
            ends.clear();
        }

        if(!starts2.isEmpty()) {
            starts2.clear();
        }

        if(!ends2.isEmpty()) {
            ends2.clear();
        }

        if(!startsends.isEmpty()) {
            startsends.clear();
        }
    }

    /**
     * Gives the population mean and standard deviation through sqrt(n·Σx² − (Σx)²)/n; for gaps of
     * 100 and 110, n·Σx² − (Σx)² = 2·22100 − 44100 = 100, giving a std of 10/2 = 5 and a mean of
     * 105, and an empty list gives {0, 0}.
     */
    public double[] laneDetectorGetAvgAndStd() {
        double x = 0;
        double x2 = 0;
        for(int i = 0; i < laneDetectorTopDists.size(); i++) {
            x = x + laneDetectorTopDists.get(i);
            x2 = x2 + Math.pow(laneDetectorTopDists.get(i), 2);
        }
        double std = 0;
        double avg = 0;
        if(!laneDetectorTopDists.isEmpty()) {
            std = Math.sqrt(laneDetectorTopDists.size() * x2 - Math.pow(x, 2)) / laneDetectorTopDists.size();
            avg = x / (laneDetectorTopDists.size() * 1.0);
        }
        return new double[] {avg, std};
    }

    /**
     * Converts the input to Lab, applies contrast-limited adaptive histogram equalization with
     * clip limit 3 to the L channel only, and converts back into dst; with fewer than three
     * channels, dst is left untouched.
     */
    public void applyCLAHE(Mat src, Mat dst) {
        if(src.channels() >= 3) {
            Mat channel = new Mat();
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2Lab);
            Core.extractChannel(dst, channel, 0);
            CLAHE clahe = Imgproc.createCLAHE();
            clahe.setClipLimit(3);
            clahe.apply(channel, channel);
            Core.insertChannel(channel, dst, 0);
            Imgproc.cvtColor(dst, dst, Imgproc.COLOR_Lab2BGR);
            channel.release();
        }
    }

    /**
     * Runs probabilistic Hough on an edge image and draws each segment that passes the filter in
     * green onto imgOverlay, which it also returns.
     */
    public Mat doHough(Mat imgCanny, Mat imgOverlay) {
        Mat newLines = new Mat();
        // set up variables for Hough Transformation
        int threshold = 45;
        double minLineSize = 60;
        double lineGap = 20;

        // detect edges with Hough Transformation
        Imgproc.HoughLinesP(imgCanny, newLines, 1, Math.PI/90, threshold, minLineSize, lineGap);

        // draw green lines on the image
        for(int x = 0; x < newLines.rows(); x++) {
            double[] vec = newLines.get(x, 0);
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];
            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);



            /* Lane detection for autonomous car */
            double dx = x1 - x2;
            double dy = y1 - y2;
            double dist = Math.sqrt(dx*dx + dy*dy);

            /* get angle of line */
            double lineAngleR = Math.atan2(y2 - y1, x2 - x1);
            // Because image y grows downward, a segment from (100,200) to (200,100) has an angle
            // of −45°; listed the other way round, it gives 135° and falls outside both bands.
            double lineAngleD = Math.toDegrees(lineAngleR);

            // Keeps segments between 30° and 45° in magnitude that have at least one end in the
            // lower half of the edge image and are longer than 50 pixels.
            if( ((lineAngleD >= -45.0 && lineAngleD <= -30.0) || (lineAngleD <= 45 && lineAngleD >= 30)) &&
                    (y1 >= 0.5*imgCanny.rows() || y2 >= 0.5*imgCanny.rows()) && dist > 50) {
                Imgproc.line(imgOverlay, start, end, new Scalar(0.0, 255.0, 0.0, 255.0), 5);
            }
        }

        return imgOverlay;
    }

    /**
     * Same Hough settings and filter as doHough, but the segments that pass replace the contents
     * of starts/ends instead of being drawn.
     */
    public void updateHoughLines(Mat imgCanny) {
        starts.clear();
        ends.clear();
        Mat newLines = new Mat();
        // set up variables for Hough Transformation
        int threshold = 45;
        double minLineSize = 60;
        double lineGap = 20;


        // detect edges with Hough Transformation
        Imgproc.HoughLinesP(imgCanny, newLines, 1, Math.PI/90, threshold, minLineSize, lineGap);



        // collect the lines that look like lanes
        for(int x = 0; x < newLines.rows(); x++) {
            double[] vec = newLines.get(x, 0);
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];
            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);



            /* Lane detection for autonomous car */
            double dx = x1 - x2;
            double dy = y1 - y2;
            double dist = Math.sqrt(dx*dx + dy*dy);

            /* get angle of line */
            double lineAngleR = Math.atan2(y2 - y1, x2 - x1);
            double lineAngleD = Math.toDegrees(lineAngleR);

            if( ((lineAngleD >= -45.0 && lineAngleD <= -30.0) || (lineAngleD <= 45 && lineAngleD >= 30)) &&
                    (y1 >= 0.5*imgCanny.rows() || y2 >= 0.5*imgCanny.rows()) && dist > 50) {
                starts.add(start);
                ends.add(end);
            }
        }

    }

    /**
     * Holds the activity's lock while it reads starts/ends and avgLefts/avgRights, which the
     * detection task replaces from other threads.
     */
    public synchronized Mat putLinesOntoImage(Mat imgOverlay) {
        // The single-channel Canny view draws in white.
        Scalar lineColor = (imgOverlay.channels() == 1) ? new Scalar(255.0) : new Scalar(0.0, 255.0, 0.0, 255.0);
        // Widths are 2 pixels in half mode and 6 otherwise, matching drawCenterLine.
        int lineSize = (useHalfROI) ? (2) : (6);

        // Bounding by both sizes means lists of unequal length draw only the pairs they share.
        for(int i = 0; i < starts.size() && i < ends.size(); i++) {
            Imgproc.line(imgOverlay, starts.get(i), ends.get(i), lineColor, lineSize);
        }
        // The average lines and border are drawn after the segments, so they are painted on top.
        imgOverlay = drawCenterLine(imgOverlay);
        imgOverlay = drawBorder(imgOverlay);
        return imgOverlay;
    }

    /**
     * Extends each side's average segment across the overlay through y = m·x + b: for an average
     * of (100,200) to (200,100), m = −1 and b = 300, so the line is drawn from x = 84 at the
     * bottom (height 216) to x = 300 at the top.
     */
    public Mat drawCenterLine(Mat imgOverlay) {
        // Scalar(255,0,0) is red on RGBA and white on the single-channel edge view, since only the
        // first channel is read; both side lines use it, while the centre line uses lineColorR,
        // which is blue on RGBA.
        Scalar lineColorL = new Scalar(255.0, 0.0, 0.0);
        Scalar lineColorR = (imgOverlay.channels() == 1) ? new Scalar(255.0) : new Scalar(0.0, 0.0, 255.0);
        int lineSize = (useHalfROI) ? (2) : (6);
        int x1avgl = 0, x2avgl = 0, x1avgr = 0, x2avgr = 0;
        // A side is drawn only when the worker published its four values; otherwise its top and
        // bottom x stay 0.
        if(avgLefts.size() >= 4) {
            int x1l = avgLefts.get(0);
            int y1l = avgLefts.get(1);
            int x2l = avgLefts.get(2);
            int y2l = avgLefts.get(3);
            double slopeL = (y2l - y1l) / (1.0*(x2l - x1l));
            double interceptL = y1l - (slopeL*x1l);

            // get the corresponding x values
            x1avgl = (int)((0.0 - interceptL) / slopeL);
            x2avgl = (int)((imgOverlay.height() - interceptL) / slopeL);

            // draw line
            Imgproc.line(imgOverlay, new Point(x2avgl, imgOverlay.height()), new Point(x1avgl, 0.0), lineColorL, lineSize);
        }
        if(avgRights.size() >= 4) {
            int x1r = avgRights.get(0);
            int y1r = avgRights.get(1);
            int x2r = avgRights.get(2);
            int y2r = avgRights.get(3);
            double slopeR = (y2r - y1r) / (1.0*(x2r - x1r));
            double interceptR = y1r - (slopeR*x1r);

            // get the corresponding x values
            x1avgr = (int)((0.0 - interceptR) / slopeR);
            x2avgr = (int)((imgOverlay.height() - interceptR) / slopeR);

            // draw line
            Imgproc.line(imgOverlay, new Point(x2avgr, imgOverlay.height()), new Point(x1avgr, 0.0), lineColorL, lineSize);
        }


        // The top gap is the right line's x at y = 0 minus the left line's; tops of 300 and 700
        // add 400 to the three-second window.
        if(avgLefts.size() >= 4 && avgRights.size() >= 4 ) {
            double dist = x1avgr - x1avgl;
            // add distance to arraylist to determine average and standard deviation
            laneDetectorTopDists.add(dist);
        }

        // The centre line joins the midpoints of the two side lines at the top and at the bottom:
        // tops of 300 and 700 give a top x of 500.
        if(avgLefts.size() >= 4 && avgRights.size() >= 4) {
            // average the lines together
            int avgX1top, avgX2bot;
            avgX1top = (int)((x1avgl + x1avgr) / 2.0);
            avgX2bot = (int)((x2avgl + x2avgr) / 2.0);
            Imgproc.line(imgOverlay, new Point(avgX2bot, imgOverlay.height()), new Point(avgX1top, 0.0), lineColorR, lineSize);
        }

        return imgOverlay;
    }

    /**
     * Outlines the overlay's edges with four lines; since each line is centred on an edge, only
     * about half its thickness falls inside the Mat.
     */
    public Mat drawBorder(Mat imgOverlay) {

        int height = imgOverlay.height();
        int width = imgOverlay.width();

        Point bottomLeft = new Point(0.0,0.0);
        Point topLeft = new Point(0.0, height);
        Point topRight = new Point(width, height);
        Point bottomRight = new Point(width, 0.0);

        int lineSize = (useHalfROI) ? (2) : (10);

        // On RGBA, Scalar(0,255,255,255) sets the green and blue channels; on the single-channel
        // edge view, it draws white.
        Scalar lineColor = (imgOverlay.channels() == 1) ? new Scalar(255.0) : new Scalar(0.0, 255.0, 255.0, 255.0);
        Imgproc.line(imgOverlay, bottomLeft, topLeft, lineColor, lineSize);
        Imgproc.line(imgOverlay, topLeft, topRight, lineColor, lineSize);
        Imgproc.line(imgOverlay, topRight, bottomRight, lineColor, lineSize);
        Imgproc.line(imgOverlay, bottomRight, bottomLeft, lineColor, lineSize);

        return imgOverlay;
    }

    /**
     * A looser variant of updateHoughLines: 5° theta steps, segments of at least 10 pixels, gaps
     * up to 5, an angle band of 30–48° and a minimum length of 5.
     */
    public void updateHoughLines2(Mat imgCanny) {
        starts.clear();
        ends.clear();
        Mat newLines = new Mat();

        int threshold = 45;
        double minLineSize = 10;
        double lineGap = 5;

        // detect edges with hough transformation
        Imgproc.HoughLinesP(imgCanny, newLines, 1, Math.PI/36.0f, threshold, minLineSize, lineGap);

        // collect the lines that look like lanes
        for(int x = 0; x < newLines.rows(); x++) {
            double[] vec = newLines.get(x, 0);

            // original points from the hough space
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];

            Point start = new Point(x1,y1);
            Point end = new Point(x2, y2);

            /* Lane detection for autonomous car */
            double dx = x1 - x2;
            double dy = y1 - y2;
            double dist = Math.sqrt(dx*dx + dy*dy);

            // get the angle of the line
            double lineAngleR = Math.atan2(y2 - y1, x2 - x1);
            double lineAngleD = Math.toDegrees(lineAngleR);

            if( ((lineAngleD >= -48.0 && lineAngleD <= -30.0) || (lineAngleD <= 48.0 && lineAngleD >= 30.0)) &&
                    (y1 >= 0.5*imgCanny.rows() || y2 >= 0.5*imgCanny.rows()) && dist > 5) {
                starts.add(start);
                ends.add(end);
            }
        }
    }

    /**
     * Estimates the median of all elements in hist, read as ints, so hist must be a CV_32S Mat; it
     * bins only the values within mean ± one population std into 1000 bins and returns the centre
     * of the bin that holds the k-th smallest value.
     */
    double getMedian(Mat hist) {

        long n = hist.total();
        int[] histBuff = new int[(int) n];
        hist.get(0,0, histBuff);

        int i;
        double sum=0.0;
        for (i=0; i<n; i++)
            sum += histBuff[i];
        double mu = sum/n;

        sum=0.0; for (i=0; i<n; i++) sum += (histBuff[i]-mu)*(histBuff[i]-mu);
        double sigma = Math.sqrt(sum/n);

        int bottomcount = 0;
        int[] bincounts = new int[1001];
        for (i=0; i<1001; i++) bincounts[i] = 0;
        // Values from mu−sigma up to mu+sigma map to bins 0 to 999, so each bin is 2σ/1000 wide;
        // values below go into bottomcount, and values at or above mu+sigma are not counted.
        double scalefactor = 1000.0 / (2 * sigma);
        double leftend = mu-sigma, rightend = mu+sigma;
        int bin, k;
        for (i=0; i<n; i++) {
            if (histBuff[i] < leftend) ++bottomcount;
            else if (histBuff[i] < rightend) {//  approx mu +- sigma
                bin = (int) ( (histBuff[i] - leftend) * scalefactor );
                ++bincounts[bin];
            }
        }

        int count;
        double median = 0.0;
        // For the values 1 to 9, mu is 5 and sigma about 2.58, values 1 and 2 fall into
        // bottomcount, and the count reaches k = 5 at value 5's bin near 500, which gives a median
        // of about 5.0.
        if(n % 2 != 0) {//      n is odd
            k = (int) ((1+n)/2);
            count = bottomcount;
            for (i=0; i<1001; i++) {
                count += bincounts[i];
                if (count >= k) {
                    median = (i+0.5)/(scalefactor) + (leftend);
                    break;
                }
            }
        } else {//  n is even
            // For an even n, if the count lands exactly on n/2, the loop moves on to the next
            // non-empty bin j and returns the mean of the centres of bins i and j.
            k = (int) (n / 2);
            count = bottomcount;
            for (i=0; i<1001; i++) {
                count += bincounts[i];
                if (count >= k) {
                    int j=i;
                    while(count == k && j < 1000) {
                        count += bincounts[++j];
                    }
                    median = (i + j + 1) / (2.0 * scalefactor) + (leftend);
                    break;
                }
            }
        }
        // This stays 0.0 when the median lies outside the binned range, or when sigma is 0, since
        // every value then equals leftend and no value is binned.
        return median;
    }

    /* following method sets the new resolution received from
     * the resolution ListView. Expects a single String param
     * of the format [axb] where a and b are the width and
     * height respectively.
     * */
    private void setPreviewResolution(String resTitle) {
        /* split the string at 'x' */
        int x_index = resTitle.indexOf("x");
        // Splits at the first 'x', so "1280x720" gives 1280 and 720; a string without 'x' makes
        // substring throw.
        int width = Integer.parseInt(resTitle.substring(0, x_index));
        int height = Integer.parseInt(resTitle.substring(x_index+1));
        mCurrResWidth = width;
        mCurrResHeight = height;
    }

    /* handles creating and setting a new camera w/ a different resolution */
    private void initCamera(int width, int height) {
        /* terminate camera view */
        onCameraViewStopped();
        /* disconnect camera */
        javaCameraView.signal_disconnectCamera();
        /* connect camera w/ different resolution */
        javaCameraView.signal_connectCamera(width, height);
        /* call camera start */
        onCameraViewStarted(width, height);
    }

    /* simple method to set supported resolutions list */
    private void setResolutionListView(List<Camera.Size> resolutions){
        // A null list leaves the rows shown before; otherwise the list is rebuilt as "WxH" strings
        // in the given order.
        if(resolutions != null){
            supportedPreviewResolutionAdapter.clear();
            for(Camera.Size res : resolutions) {
                supportedPreviewResolutionAdapter.add(Integer.toString(res.width) + "x" + Integer.toString(res.height));
            }
        }
    }

    /* gets the camera's name given its characteristics */
    private String getCameraName(String cameraId, CameraCharacteristics characteristics) {
        // Builds names such as "Camera 0: Back Facing"; onCreate searches for the "Back Facing"
        // part when it picks the default camera.
        String cameraName = "Camera " + cameraId;
        // The switch unboxes the Integer from get, so a missing LENS_FACING value throws a
        // NullPointerException, which the caller's catch absorbs.
        switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                cameraName = cameraName + ": Front Facing";
                break;

            case CameraCharacteristics.LENS_FACING_BACK:
                cameraName = cameraName + ": Back Facing";
                break;

            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                cameraName = cameraName + ": External";
                break;

            default:
                cameraName = cameraName + ": Unknown";
                break;
        }
        return cameraName;
    }



    /**
     * A frame starts a task only when the last one has finished, with a copy of its Canny Mat.
     * execute() runs it on AsyncTask's serial executor. Results reach the drawing code through the
     * shared fields starts2/ends2 and avgLefts/avgRights, not through the return value.
     */
    private class DoStuffThread extends AsyncTask<Mat, Integer, ArrayList<ArrayList<Point>> > {
        ArrayList<ArrayList<Point>> startendReturn = new ArrayList<ArrayList<Point>>();
        // The frame's own threshold, taken when the task is made; later frames overwrite lowthresh.
        double frameLowthresh = lowthresh;

        /**
         * Runs on the UI thread after doInBackground() and publishes the detected lines.
         */
        @Override
        protected void onPostExecute(ArrayList<ArrayList<Point>> result) {
            // AsyncTask marks a task FINISHED only after this method returns, so onCameraFrame
            // cannot start the next worker before these lines are published.
            super.onPostExecute(result);
            updateStartStop();
        }

        /**
         * Runs on a worker thread with the parameters given to AsyncTask.execute().
         */
        @Override
        protected ArrayList<ArrayList<Point>> doInBackground(Mat... params) {
            // Clears the list this worker returns from doInBackground.
            if(!startendReturn.isEmpty()) {
                startendReturn.clear();
            }
            // onCameraFrame always passes a single Mat, but every Mat given is handled and
            // released.
            int numMats = params.length;
            for(int i = 0; i < numMats; i++) {
                try {
                    // Update Hough Lines
                    updateHoughLines(params[i]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Each Mat is the frame's own copy, so it is freed here.
                params[i].release();
            }
            return startendReturn;
        }


        /**
         * Builds new lists from starts2/ends2 so that the drawn lists never share storage with the
         * worker's staging lists, and swaps them in while holding the same lock as
         * putLinesOntoImage.
         */
        public void updateStartStop() {
            synchronized (MainActivity.this) {
                starts.clear();
                ends.clear();
                starts = new ArrayList<Point>(starts2);
                ends = new ArrayList<Point>(ends2);
            }
        }

        /**
         * Hough segments are split by angle sign into left and right, then pruned by angle spread;
         * each side is then sorted and pruned by start x twice. The result is staged in
         * starts2/ends2, and the per-side mean endpoints go into avgLefts/avgRights.
         */
        public void updateHoughLines(Mat imgCanny) {
            // The staging and per-side lists are activity fields, so each run starts by emptying
            // them.
            starts2.clear();
            ends2.clear();
            Mat newLines = new Mat();

            // reset the left and right line lists
            leftAngles.clear();
            rightAngles.clear();
            leftStarts.clear();
            rightStarts.clear();
            leftEnds.clear();
            rightEnds.clear();

            // set up variables for Hough Transformation
            double minLineSize = 30;
            // The Hough vote threshold below is (int)frameLowthresh, so the votes needed follow
            // the frame's Otsu level: Otsu 120 gives 90 votes. theta π/36 is a 5° step.
            double lineGap = 10;

            // detect edges with Hough Transformation
            Imgproc.HoughLinesP(imgCanny, newLines, 1, Math.PI / 36.0f, (int)frameLowthresh, minLineSize, lineGap);

            for (int x = 0; x < newLines.rows(); x++) {
                double[] vec = newLines.get(x, 0);
                double x1 = vec[0],
                        y1 = vec[1],
                        x2 = vec[2],
                        y2 = vec[3];
                Point start = new Point(x1, y1);
                Point end = new Point(x2, y2);


            /* Lane detection for autonomous car */
                double dx = x1 - x2;
                double dy = y1 - y2;
                double dist = Math.sqrt(dx * dx + dy * dy);

                /* get angle of line */
                double lineAngleR = Math.atan2(y2 - y1, x2 - x1);
                double lineAngleD = Math.toDegrees(lineAngleR);

            /* Separate into left lanes and right lanes */
                if (((lineAngleD >= -60.0 && lineAngleD <= -20.0) || (lineAngleD <= 60 && lineAngleD >= 20)) &&
                        dist > 10) {
                    // Separate them into leftStarts and rightStarts arraylists
                    if (lineAngleD < 0) { // left side lanes
                        leftAngles.add(lineAngleD);
                        leftStarts.add(start);
                        leftEnds.add(end);
                    } else {
                        rightAngles.add(lineAngleD);
                        rightStarts.add(start);
                        rightEnds.add(end);
                    }
                }
            }
            newLines.release();

            // remove points that are not what we want
            double sumLeftAngles = 0, sumRightAngles = 0;
            double powersumL = 0, powersumL2 = 0;
            double powersumR = 0, powersumR2 = 0;
            double stdevL, stdevR;

            for(int i = 0; i < leftAngles.size(); i++) {
                sumLeftAngles += leftAngles.get(i);
                powersumL += leftAngles.get(i);
                powersumL2 += Math.pow(leftAngles.get(i), 2);
            }
            stdevL = Math.sqrt(leftAngles.size() * powersumL2 - Math.pow(powersumL, 2)) / leftAngles.size();
            for(int i = 0; i < rightAngles.size(); i++) {
                sumRightAngles += rightAngles.get(i);
                powersumR += rightAngles.get(i);
                powersumR2 += Math.pow(rightAngles.get(i), 2);
            }
            stdevR = Math.sqrt(rightAngles.size() * powersumR2 - Math.pow(powersumR, 2)) / rightAngles.size();

            double avgLeftD = 0, avgRightD = 0;
            if(!leftAngles.isEmpty()) {
                avgLeftD = sumLeftAngles / leftAngles.size();
            }
            if(!rightAngles.isEmpty()) {
                avgRightD = sumRightAngles / rightAngles.size();
            }

            ArrayList<Integer> spotsToRemoveL = new ArrayList<Integer>();
            ArrayList<Integer> spotsToRemoveR = new ArrayList<Integer>();

            // collect the indexes of angles that are too far from the average
            double top = avgLeftD + 1.25*stdevL, bottom = avgLeftD - 1.25*stdevL;
            for(int i = 0; leftAngles.size() > 5 && i < leftAngles.size();i++) {
                if( !(leftAngles.get(i) < top && leftAngles.get(i) > bottom) ) {
                    // remove index
                    spotsToRemoveL.add(i);
                }
            }
            top = avgRightD + 1.25*stdevR; bottom = avgRightD - 1.25*stdevR;
            for(int i = 0; rightAngles.size() > 5 && i < rightAngles.size();i++) {
                if( !(rightAngles.get(i) < top && rightAngles.get(i) > bottom) ) {
                    // remove index
                    spotsToRemoveR.add(i);
                }
            }

            // remove values
            for(int i = spotsToRemoveL.size() - 1; i >= 0; i--) {
                leftAngles.remove((int) spotsToRemoveL.get(i));
                leftStarts.remove((int) spotsToRemoveL.get(i));
                leftEnds.remove((int) spotsToRemoveL.get(i));
            }
            for(int i = spotsToRemoveR.size() - 1; i >= 0; i--) {
                rightAngles.remove((int) spotsToRemoveR.get(i));
                rightStarts.remove((int) spotsToRemoveR.get(i));
                rightEnds.remove((int) spotsToRemoveR.get(i));
            }

            // Sorts each side by start x, then takes the mean and population std of the start x
            // values; a std above 200 is replaced with 150, and a std of exactly 150 then tells
            // getX1OutliersIndexes to skip the lower bound.
            double leftX1Avg, rightX1Avg, leftX1Stdev, rightX1Stdev;
            leftX1Avg = rightX1Avg = leftX1Stdev = rightX1Stdev = 0.0;
            // get average and stdev for x1s
            if (leftStarts.size() > 0) {
                sortByX1s(leftStarts, leftEnds);
                leftX1Avg = getX1Sum(leftStarts) / leftStarts.size();
                leftX1Stdev = getX1Stdev(leftStarts, leftX1Avg);
                leftX1Stdev = (leftX1Stdev > 200.0) ? (150.0) : (leftX1Stdev);
            }
            if (rightStarts.size() > 0) {
                sortByX1s(rightStarts, rightEnds);
                rightX1Avg = getX1Sum(rightStarts) / rightStarts.size();
                rightX1Stdev = getX1Stdev(rightStarts, rightX1Avg);
                rightX1Stdev = (rightX1Stdev > 200.0) ? (150.0) : (rightX1Stdev);
            }


            ArrayList<Integer> leftOutliers = new ArrayList<Integer>();
            ArrayList<Integer> rightOutliers = new ArrayList<Integer>();

            // get outliers
            // get start points outside of the allowed x range around the average
            if (leftStarts.size() > 0) {
                leftOutliers = getX1OutliersIndexes(leftStarts, leftX1Avg, leftX1Stdev, true);
            }
            if (rightStarts.size() > 0) {
                rightOutliers = getX1OutliersIndexes(rightStarts, rightX1Avg, rightX1Stdev, false);
            }

            // remove outliers
            if (!leftOutliers.isEmpty()) {
                for (int i = leftOutliers.size() - 1; i >= 0; i--) {
                    leftStarts.remove((int) leftOutliers.get(i));
                    leftEnds.remove((int) leftOutliers.get(i));
                    leftAngles.remove((int) leftOutliers.get(i));
                }
            }
            if (!rightOutliers.isEmpty()) {
                for (int i = rightOutliers.size() - 1; i >= 0; i--) {
                    rightStarts.remove((int) rightOutliers.get(i));
                    rightEnds.remove((int) rightOutliers.get(i));
                    rightAngles.remove((int) rightOutliers.get(i));
                }
            }



            // collect the remaining lines and sum their coordinates
            starts2.clear();
            ends2.clear();

            int x1avgl = 0, x2avgl = 0, x1avgr = 0, x2avgr = 0, y1avgl = 0, y2avgl = 0, y1avgr = 0, y2avgr = 0;
            for(int i = 0; i < leftStarts.size(); i++) {
                starts2.add(leftStarts.get(i));
                ends2.add(leftEnds.get(i));
                x1avgl += leftStarts.get(i).x;
                y1avgl += leftStarts.get(i).y;
                x2avgl += leftEnds.get(i).x;
                y2avgl += leftEnds.get(i).y;
            }
            for(int i = 0; i < rightStarts.size(); i++) {
                starts2.add(rightStarts.get(i));
                ends2.add(rightEnds.get(i));
                x1avgr += rightStarts.get(i).x;
                y1avgr += rightStarts.get(i).y;
                x2avgr += rightEnds.get(i).x;
                y2avgr += rightEnds.get(i).y;
            }



            // A second pass recomputes the x statistics on the survivors, so the range tightens
            // around what is left after the first pass.
            leftX1Avg = rightX1Avg = leftX1Stdev = rightX1Stdev = 0.0;
            // get average and stdev for x1s
            if (leftStarts.size() > 0) {
                sortByX1s(leftStarts, leftEnds);
                leftX1Avg = getX1Sum(leftStarts) / leftStarts.size();
                leftX1Stdev = getX1Stdev(leftStarts, leftX1Avg);
                leftX1Stdev = (leftX1Stdev > 200.0) ? (150.0) : (leftX1Stdev);
            }
            if (rightStarts.size() > 0) {
                sortByX1s(rightStarts, rightEnds);
                rightX1Avg = getX1Sum(rightStarts) / rightStarts.size();
                rightX1Stdev = getX1Stdev(rightStarts, rightX1Avg);
                rightX1Stdev = (rightX1Stdev > 200.0) ? (150.0) : (rightX1Stdev);
            }


            leftOutliers.clear();
            rightOutliers.clear();

            // get outliers
            // get start points outside of the allowed x range around the average
            if (leftStarts.size() > 0) {
                leftOutliers = getX1OutliersIndexes(leftStarts, leftX1Avg, leftX1Stdev, true);
            }
            if (rightStarts.size() > 0) {
                rightOutliers = getX1OutliersIndexes(rightStarts, rightX1Avg, rightX1Stdev, false);
            }

            // remove outliers
            if (!leftOutliers.isEmpty()) {
                for (int i = leftOutliers.size() - 1; i >= 0; i--) {
                    leftStarts.remove((int) leftOutliers.get(i));
                    leftEnds.remove((int) leftOutliers.get(i));
                    leftAngles.remove((int) leftOutliers.get(i));
                }
            }
            if (!rightOutliers.isEmpty()) {
                for (int i = rightOutliers.size() - 1; i >= 0; i--) {
                    rightStarts.remove((int) rightOutliers.get(i));
                    rightEnds.remove((int) rightOutliers.get(i));
                    rightAngles.remove((int) rightOutliers.get(i));
                }
            }



            // collect the remaining lines and sum their coordinates
            starts2.clear();
            ends2.clear();

            x1avgl = x2avgl = x1avgr = x2avgr = y1avgl = y2avgl = y1avgr = y2avgr = 0;
            for(int i = 0; i < leftStarts.size(); i++) {
                starts2.add(leftStarts.get(i));
                ends2.add(leftEnds.get(i));
                x1avgl += leftStarts.get(i).x;
                y1avgl += leftStarts.get(i).y;
                x2avgl += leftEnds.get(i).x;
                y2avgl += leftEnds.get(i).y;
            }
            for(int i = 0; i < rightStarts.size(); i++) {
                starts2.add(rightStarts.get(i));
                ends2.add(rightEnds.get(i));
                x1avgr += rightStarts.get(i).x;
                y1avgr += rightStarts.get(i).y;
                x2avgr += rightEnds.get(i).x;
                y2avgr += rightEnds.get(i).y;
            }




            int numLeftLines = leftStarts.size();
            int numRightLines = rightStarts.size();

            // Publishes under the activity's lock, which putLinesOntoImage also holds while
            // drawCenterLine reads these lists; integer division truncates, so start x sums of 610
            // over 3 lines give 203.
            synchronized (MainActivity.this) {
                avgLefts.clear();
                avgRights.clear();


                if(numLeftLines > 0) {
                    avgLefts.add(x1avgl / numLeftLines);
                    avgLefts.add(y1avgl / numLeftLines);
                    avgLefts.add(x2avgl / numLeftLines);
                    avgLefts.add(y2avgl / numLeftLines);
                }
                if(numRightLines > 0) {
                    avgRights.add(x1avgr / numRightLines);
                    avgRights.add(y1avgr / numRightLines);
                    avgRights.add(x2avgr / numRightLines);
                    avgRights.add(y2avgr / numRightLines);
                }
            }
        }


        /**
         * Sorts starts by x in ascending order and reorders ends to match: starts with x values
         * 300, 100, 200 become 100, 200, 300, the indexes are 1, 2, 0, and the ends are rearranged
         * to e1, e2, e0.
         */
        void sortByX1s(ArrayList<Point> starts, ArrayList<Point> ends) {
            ArrayList<Point> startscopy = new ArrayList<Point>(starts);
            ArrayList<Point> endscopy = new ArrayList<Point>(ends);

            Collections.sort(starts, new Comparator<Point>() {
                @Override public int compare(Point p1, Point p2) {
                    return Double.valueOf(p1.x).compareTo(p2.x);
                }
            });

            int[] indexes = new int[starts.size()];
            for(int i = 0; i < starts.size(); i++) {
                // indexOf matches by Point.equals, i.e. by coordinates, to find each sorted
                // start's old position. A found start is cleared so that a repeat finds the next.
                indexes[i] = startscopy.indexOf(starts.get(i));
                startscopy.set(indexes[i], null);
            }

            // ends is rebuilt in place from its copy, so the caller's list keeps its pairing with
            // starts.
            ends.clear();
            for(int i = 0; i < indexes.length; i++) {
                ends.add(endscopy.get(indexes[i]));
            }
        }

        /**
         * Returns the indexes, in ascending order, of starts outside the allowed x range; the left
         * side keeps avg − 0.5σ to avg + 2σ and the right side avg − 2σ to avg + 0.5σ. For
         * example, a left side with avg 200 and σ 40 keeps 180 to 280, and a right side with avg
         * 900 and σ 40 keeps 820 to 920.
         */
        ArrayList<Integer> getX1OutliersIndexes(ArrayList<Point> starts, double avgX1s, double x1Stdev, boolean isLeftSide) {
            ArrayList<Integer> outliers = new ArrayList<Integer>();
            double upperMultiplier = (isLeftSide) ? (2.0) : (0.5);
            double lowerMultiplier = (isLeftSide) ? (0.5) : (2.0);
            boolean[] withinUpperBound = new boolean[starts.size()];
            for(int i = 0; i < starts.size(); i++) {
                withinUpperBound[i] = (starts.get(i).x <= avgX1s + upperMultiplier * x1Stdev);
            }
            // When the std is 150, only the upper bound applies, so a left side then keeps
            // everything up to avg + 300.
            if(x1Stdev != 150.0) { // only check the lower bound if the stdev was not capped
                boolean[] withinLowerBound = new boolean[starts.size()];
                for (int i = 0; i < starts.size(); i++) {
                    withinLowerBound[i] = (starts.get(i).x >= avgX1s - lowerMultiplier * x1Stdev);
                }
                for (int i = 0; i < starts.size(); i++) {
                    if (!(withinUpperBound[i] && withinLowerBound[i])) { // not within bounds
                        outliers.add(i); // we want the index
                    }
                }
            } else {
                for (int i = 0; i < starts.size(); i++) {
                    if (!(withinUpperBound[i])) { // not within bounds
                        outliers.add(i); // we want the index
                    }
                }
            }

            return outliers;
        }

        /**
         * Population std of the x values around the given mean; an empty list gives 0/0 = NaN, so
         * callers only call it when the list is non-empty.
         */
        double getX1Stdev(ArrayList<Point> l, double avg) {
            double temp = 0;
            for(int i = 0; i < l.size(); i++) {
                temp += (l.get(i).x-avg)*(l.get(i).x-avg);
            }
            double variance = temp/l.size();
            return Math.sqrt(variance);
        }

        /**
         * Sum of the x values, which callers divide by the list size to get the mean start x.
         */
        double getX1Sum(ArrayList<Point> l) {
            double sum = 0;
            for(int i = 0; i < l.size(); i++) {
                sum += l.get(i).x;
            }
            return sum;
        }

    }


}
