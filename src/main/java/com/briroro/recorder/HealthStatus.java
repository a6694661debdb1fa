package com.briroro.recorder;

/**
 * Network health of a live stream, reported by LivePublisher while publishing.
 */
public enum HealthStatus {
    GOOD,
    BAD,
    /** Nothing goes out. */
    NODATA
}
