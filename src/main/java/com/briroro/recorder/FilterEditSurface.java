package com.briroro.recorder;

/**
 * The editor's render surface as the video and still-image processors name it: an
 * EditSurfaceRenderer drawing into the encoder's input surface.
 */
class FilterEditSurface extends EditSurfaceRenderer {

    FilterEditSurface(int width, int height, int videoWidth, int videoHeight) {
        super(width, height, videoWidth, videoHeight);
    }
}
