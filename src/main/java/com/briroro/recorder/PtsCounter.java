package com.briroro.recorder;

/**
 * The GL encoder's frame-time sync slot: it is created with the encoder and holds no state of its
 * own, since adjustPts keeps the times.
 */
class PtsCounter {
}
