/*
 * Declares a subclass of MergeVideoAndImageActivity that adds no members of its own.
 */
package com.briroro.recorder.components.activities;

public class VideoEdit2Activity extends MergeVideoAndImageActivity {
}
