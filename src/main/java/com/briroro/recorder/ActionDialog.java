package com.briroro.recorder;

/**
 * The confirm step before a media file is deleted, and what it reports back.
 */
public class ActionDialog {

    public interface DeleteCallback {
        void onDeleted();

        void onCancel();
    }
}
