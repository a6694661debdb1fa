/*
 * Wraps one MP4 source for re-encoding. The constructor parses the file with Mp4Parser, keeps its
 * video track and optional audio track, and derives the file size, the bytes outside both tracks'
 * samples, and the source bits per pixel. The estimate methods use those values so a caller can
 * choose an output size and bitrate before calling compress. compress hands the settings to a
 * VideoStitcher; the inner callback forwards each stitcher event to the current CompressListener
 * with this instance attached. release cancels the stitcher.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class VideoCompressor2
{
    private CompressListener listener;
    private String sourcePath;
    private String destPath;
    private Mp4TrackInfo videoTrack;
    private Mp4TrackInfo audioTrack;
    private double bitsPerPixel;
    private long sourceSize;
    private long containerOverhead;
    private VideoStitcher compressor;
    /**
     * Reads listener on every event, so a listener set later receives the events raised after that
     * point. With no listener set, events are dropped.
     */
    private VideoStitcher.StitchListener callback = new VideoStitcher.StitchListener()
    {
        @Override
        public void onStart()
        {
            if (listener != null)
            {
                listener.onStart(VideoCompressor2.this);
            }
        }

        // The stitcher's duration is discarded; the listener receives only the output path.
        @Override
        public void onFinish(String destPath, long duration)
        {
            if (listener != null)
            {
                listener.onSuccess(VideoCompressor2.this, destPath);
            }
        }

        @Override
        public void onCancel()
        {
            if (listener != null)
            {
                listener.onCancel(VideoCompressor2.this);
            }
        }

        @Override
        public void onError(Exception exception)
        {
            if (listener != null)
            {
                listener.onError(VideoCompressor2.this, exception);
            }

        }

        @Override
        public void onProgress(int progress)
        {
            if (listener != null)
            {
                listener.onProgress(VideoCompressor2.this, progress);
                return;
            }
        }
    };

    public VideoCompressor2(String sourcePath, String destPath) throws ExceptionUtil.UnsupportedFileException
    {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        final Mp4Parser parser = new Mp4Parser();

        try
        {
            parser.open(sourcePath);
            this.videoTrack = parser.getVideoTrack();
            this.audioTrack = parser.getAudioTrack();
            // A file with audio but no video is rejected here. The IllegalArgumentException is
            // caught below and rewrapped, so callers see only UnsupportedFileException.
            if (this.videoTrack == null)
            {
                throw new IllegalArgumentException("The source doesn't has video track.");
            }
            else
            {
                // Feeds the overhead below. Example: a 10,000,000-byte file with 9,000,000 video
                // and 800,000 audio sample bytes gives an overhead of 200,000.
                this.sourceSize = new File(sourcePath).length();
                // Bytes of the file that belong to neither the video nor the audio samples
                this.containerOverhead = this.sourceSize - this.videoTrack.sampleTable.totalSize - (this.audioTrack == null ? 0L : this.audioTrack.sampleTable.totalSize);
                // Example: 4,000,000 over 1280x720 (921,600 pixels) is about 4.34. The area is
                // computed in int before conversion, and a zero area gives infinity or NaN rather
                // than an exception.
                this.bitsPerPixel = this.videoTrack.format.bitrate * 1.0 / (this.videoTrack.format.width * this.videoTrack.format.height);
                this.compressor = new VideoStitcher();
            }
        }
        catch (final Exception e)
        {
            throw new ExceptionUtil.UnsupportedFileException("The source cannot be compressed. " + sourcePath, e);
        }
    }

    public Size getVideoSize()
    {
        return new Size(this.videoTrack.format.width, this.videoTrack.format.height);
    }

    public int getBitrate()
    {
        return this.videoTrack.format.bitrate;
    }

    public long getOriginalSize()
    {
        return this.sourceSize;
    }

    public long getDuration()
    {
        // The longer of the two track durations; a missing audio track counts as 0.
        return Math.max(this.videoTrack.durationUs, (this.audioTrack == null) ? 0L : this.audioTrack.durationUs);
    }

    public int estimateBitrate(final Size size)
    {
        // Scales the source bits per pixel to the requested area. With about 4.34 as above,
        // 640x360 (230,400 pixels) gives 1,000,000.
        return (int)(this.bitsPerPixel * size.getWidth() * size.getHeight());
    }

    public long estimateSize(final int bitrate)
    {
        // Sums the overhead, the video byte count VideoCodecHelper computes from the video
        // duration divided by 1000 and the given bitrate, and the audio sample bytes at their
        // source size.
        return this.containerOverhead + VideoCodecHelper.calcByteCount(this.videoTrack.format.durationUs / 1000L, bitrate) + ((this.audioTrack == null) ? 0L : this.audioTrack.sampleTable.totalSize);
    }

    public void setListener(final CompressListener listener)
    {
        this.listener = listener;
    }

    public void compress(int bitrate, Size size)
    {
        if (this.compressor == null)
        {
            throw new IllegalStateException("The compressor has been released!");
        }
        else
        {
            // A null size keeps the source dimensions.
            if (size == null)
            {
                size = this.getVideoSize();
            }
            int index = this.getBitrate();
            // Clamps to the source bitrate. With a 4,000,000 source, both 0 and 6,000,000 become
            // 4,000,000, while 2,000,000 is kept.
            if(bitrate <= 0 || bitrate > index) {
                bitrate = index;
            }

            this.compressor.setOutputSize(size.getWidth(), size.getHeight());
            this.compressor.setBitrate(bitrate);
            this.compressor.setListener(this.callback);
            int i = this.compressor.start(this.destPath, new VideoStitcher.StitchSource(this.sourcePath, 1));
            // A start result of 1 is reported through the same onError path as stitcher errors.
            // Other results raise no event here.
            if (i == 1)
            {
                this.callback.onError(new FileNotFoundException("File not found"));
            }
            return;
        }
    }

    public void release()
    {
        if (this.compressor != null)
        {
            // Cancellation reaches the listener only if the stitcher raises onCancel through the
            // callback.
            this.compressor.cancel();
            return;
        }
    }

    /**
     * Each method receives the VideoCompressor2 that raised the event, so one listener can serve
     * several compressors.
     */
    public interface CompressListener
    {
        void onStart(VideoCompressor2 compressor);

        void onProgress(VideoCompressor2 compressor, int progress);

        void onError(VideoCompressor2 compressor, Exception exception);

        void onSuccess(VideoCompressor2 compressor, String outputPath);

        void onCancel(VideoCompressor2 compressor);
    }
}
