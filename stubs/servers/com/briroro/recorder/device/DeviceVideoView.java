package com.briroro.recorder.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;

/**
 * Stand-in for the device's video playback (Robolectric shadow, set for all
 * tests in robolectric.properties): the platform VideoView runs as it is, over Robolectric's media player,
 * which learns the clip's duration from the device's metadata reader; the window shows the view's
 * surface once it is attached. No picture is decoded.
 */
@Implements(VideoView.class)
public class DeviceVideoView extends ShadowSurfaceView {

    @RealObject
    private VideoView real;

    @Implementation
    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        if (uri != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uri.getPath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                        new ShadowMediaPlayer.MediaInfo(duration == null ? 0 : Integer.parseInt(duration), 0));
            } catch (RuntimeException unreadable) {
                ShadowMediaPlayer.addException(DataSource.toDataSource(uri.toString()), new IllegalArgumentException(unreadable));
            } finally {
                try {
                    retriever.release();
                } catch (java.io.IOException ignored) {
                    // nothing held
                }
            }
        }
        reflector(VideoViewReflector.class, real).setVideoURI(uri, headers);
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(SurfaceViewReflector.class, real).onAttachedToWindow();
        SurfaceHolder holder = real.getHolder();
        for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, real.getWidth(), real.getHeight());
        }
    }

    @ForType(VideoView.class)
    interface VideoViewReflector {
        @Direct
        void setVideoURI(Uri uri, Map<String, String> headers);
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
