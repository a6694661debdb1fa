package com.briroro.recorder;

/** The live tools' and the settings' name for the camera window controller, BrushController. */
public class CameraManager extends BrushController {
}
