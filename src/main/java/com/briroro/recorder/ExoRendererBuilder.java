/*
 * Builds the ExoPlayer renderers for one media source, given either as a Uri opened through a
 * Context or as a plain url string; each constructor sets one and leaves the other null, and the
 * Uri wins when present. The video renderer reads from one FrameworkSampleSource while the audio
 * and text renderers share a second one. All renderer events are sent to the player's main handler
 * with the player itself as listener, and the finished array goes back through onRenderers
 * together with a bandwidth meter.
 */
package com.briroro.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class ExoRendererBuilder implements ExoMediaPlayer.RendererBuilder {
  private final Context context;
  private final String userAgent;
  private final Uri uri;
  private final String url;

  public ExoRendererBuilder(Context context, String userAgent, Uri uri) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
    this.url = null;
  }

  public ExoRendererBuilder(Context context, String userAgent, String url) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = null;
    this.url = url;
  }

  @Override public void buildRenderers(ExoMediaPlayer player) {
    // The meter reports on the player's main handler and has no listener of its own.
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
    FrameworkSampleSource sampleSource = uri != null
        ? new FrameworkSampleSource(context, uri, null)
        : new FrameworkSampleSource(url); 

    // 5000 is the allowed joining time in milliseconds and 50 the dropped-frame count after which
    // the player is notified.
    MediaCodecVideoTrackRenderer videoRenderer =
        new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, player.getMainHandler(),
            player,
            50);

    FrameworkSampleSource frameworkSampleSource = uri != null
        ? new FrameworkSampleSource(context, uri, null)
        : new FrameworkSampleSource(url); 
    // No DRM session manager is given and clear samples may play without keys; output goes to the
    // music stream with the device's current audio capabilities.
    MediaCodecAudioTrackRenderer audioRenderer =
        new MediaCodecAudioTrackRenderer(frameworkSampleSource, MediaCodecSelector.DEFAULT,
            null,
            true, player.getMainHandler(), player,
            AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

    // Text output is delivered to the player on the main handler's looper.
    TextTrackRenderer textRenderer = new TextTrackRenderer(frameworkSampleSource, player, player.getMainHandler().getLooper());

    TrackRenderer[] renderers = new TrackRenderer[4];
    renderers[0] = videoRenderer;
    renderers[1] = audioRenderer;
    renderers[2] = textRenderer;
    player.onRenderers(renderers, bandwidthMeter);
  }

  /**
   * Building happens synchronously inside buildRenderers, so there is nothing to cancel.
   */
  @Override public void cancel() {
  }
}
