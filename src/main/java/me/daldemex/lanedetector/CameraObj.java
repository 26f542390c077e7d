package me.daldemex.lanedetector;

import android.hardware.camera2.CameraCharacteristics;

/**
 * One camera of the device as listed in onCreate: its id, its characteristics and the name shown
 * in the camera list.
 */
public class CameraObj {
    String cameraId;
    CameraCharacteristics characteristics;
    String cameraName;
}
