package com.briroro.recorder;

/**
 * The plain program for an external (OES) texture, as a SurfaceTexture fed by a virtual display
 * or a decoder gives.
 */
public class OesFilter2 extends DefaultRenderer {
}
