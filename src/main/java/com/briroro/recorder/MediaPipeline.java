/*
 * Drives one export. setup builds a video-side processor (image-based or video-file, chosen by
 * speed) and an audio processor. It wires video into a plain passthrough link and audio into an
 * AudioEncodeProcessor. start prepares video first, then audio over the video's range, and records
 * which tracks exist. Both links report to encoderListener, which collects one output format per
 * present track, reports them once through onFormatsReady and holds back buffers until then.
 * Processor state changes arrive via processorCallback, and everything reaches the caller through
 * PipelineListener.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import java.io.IOException;

public class MediaPipeline {

    private VideoFileProcessor videoProcessor;
    private ImageVideoProcessor imageProcessor;
    private AudioProcessor audioProcessor;
    private ChainedProcessor audioEncoderProcessor;
    private ChainedProcessor videoPassthrough;
    private FilterConfig filterConfig;
    private AudioFilter audioParams;
    private boolean audioTrackEnabled;
    private PipelineListener pipelineListener;
    private MediaFormat audioFormat, videoFormat;
    private boolean hasAudio, hasVideo;
    private boolean started = false, prepared = false;
    /**
     * Runs on the threads that feed the chain and locks on itself, not on the pipeline. It
     * therefore polls started, prepared and formatsReady in 10 ms waits while start() runs under
     * the pipeline's own lock.
     */
    private ChainedProcessor.ProcessorListener encoderListener = new ChainedProcessor.ProcessorListener() {
        @Override
        public void onFormatChanged(ChainedProcessor processor, MediaFormat format, boolean isAudio) {
            synchronized (this) {
                // Formats are reported only once; later format changes are ignored.
                if (formatsReady) {
                    return;
                }

                try {
                    // A format can arrive before start() has prepared both tracks, and hasAudio
                    // and hasVideo are known only after that, so it waits while start is in
                    // progress.
                    while (started && !prepared) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }

                if (started && prepared) {
                    // Collect all passthrough format, and check if they are ready
                    if (isAudio) {
                        audioFormat = format;
                    } else {
                        videoFormat = format;
                    }

                    // Ready when each track that exists has a format. Example: with both tracks
                    // present, a video format alone leaves audioFormat null and nothing is
                    // reported; the audio format that follows completes the pair.
                    if ((!hasAudio || audioFormat != null) &&
                            (!hasVideo || videoFormat != null)) {
                        Logger.debug("dpor", "all onOutputFormatReceived " + format + " " + isAudio);
                        if (pipelineListener != null) {
                            pipelineListener.onFormatsReady(MediaPipeline.this, audioFormat, videoFormat);
                        }
                        formatsReady = true;
                    }
                }
            }
        }

        @Override
        public void onBufferReady(ChainedProcessor processor, FrameBuffer buffer, boolean isAudio) {
            synchronized (this) {
                try {
                    // Buffers are held until all formats have been reported, so the caller sees
                    // formats before any sample.
                    while (started && !formatsReady) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }

                // A stopped pipeline sends the buffer back to its pool instead of delivering it.
                if (!started || !formatsReady) {
                    buffer.recycle();
                    return;
                }
            }

            if (pipelineListener != null) {
                // Without a listener the buffer is recycled instead.
                pipelineListener.onBufferReady(MediaPipeline.this, buffer, !isAudio);
            } else {
                buffer.recycle();
            }
        }

        @Override
        public void onProcessorError(ChainedProcessor processor, boolean isAudio, Exception e) {
            if (pipelineListener != null) {
                // A null exception is how a link reports a stop, so it becomes onCanceled rather
                // than onError.
                if (e != null) {
                    pipelineListener.onError(MediaPipeline.this, e, !isAudio);
                } else {
                    pipelineListener.onCanceled(MediaPipeline.this, !isAudio);
                }
            }
        }
    };
    private boolean formatsReady = false;
    private MediaProcessor.ProcessorCallback processorCallback = new MediaProcessor.ProcessorCallback() {

        @Override
        public void onStateChanged(MediaProcessor processor, int state, Object object, boolean isAudioTrack) {
            if (pipelineListener == null) {
                return;
            }
            switch (state) {
                case STATE_FAILED:
                    pipelineListener.onError(MediaPipeline.this, (Exception) object, isAudioTrack);
                    break;
                case STATE_END:
                    pipelineListener.onEndOfStream(MediaPipeline.this, isAudioTrack);
                    break;
                case STATE_DRAINING:
                    // Draining before every track's format has arrived is reported as an error
                    // instead of onDrained.
                    if (!formatsReady) {
                        pipelineListener.onError(MediaPipeline.this, new IllegalStateException("Cannot find all output format"), isAudioTrack);
                    } else {
                        pipelineListener.onDrained(MediaPipeline.this, isAudioTrack);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public MediaPipeline(VideoProcessor.ProcessFormat videoParams,
                         AudioProcessor.AudioProcessFormat audioParams,
                         FilterConfig filterParams,
                         AudioFilter audioFader,
                         boolean audioTrackEnabled) {
        this.filterConfig = filterParams;
        this.audioParams = audioFader;
        this.audioTrackEnabled = audioTrackEnabled;
        // The encoder is created only when an audio filter is given; without one the audio link
        // accepts no raw PCM.
        audioEncoderProcessor = new AudioEncodeProcessor(audioParams.sampleRate, audioParams.channelCount, audioFader != null, encoderListener);
        videoPassthrough = new ChainedProcessor(false, encoderListener);
    }

    /**
     * 初始化解码器
     *
     * @param outputFile     输出文件
     * @param videoParams    视频剪裁相关类
     * @param audioFadParams 音频参数
     */
    public void setup(String outputFile,
                      VideoProcessor.ProcessFormat videoParams,
                      AudioProcessor.AudioProcessFormat audioFadParams) {
        // The filter's sample rate and channel count must match the audio input format, or setup
        // fails before anything is built.
        if (audioFadParams != null && audioParams != null) {
            if (audioParams.getSampleRate() != audioFadParams.sampleRate ||
                    audioParams.getChannelCount() != audioFadParams.channelCount) {
                throw new IllegalArgumentException("Audio format error!");
            }
        }

        // Calling setup again replaces any earlier processors.
        if (started || videoProcessor != null || imageProcessor != null || audioProcessor != null){
            releaseProcessors();
        }

        // speed 16 selects the image-based processor and speed 1 the video-file processor; any
        // other value is rejected.
        if (videoParams.speed == 16) {
            imageProcessor = new ImageVideoProcessor(outputFile, videoParams, filterConfig);
            imageProcessor.setListener(processorCallback);
            imageProcessor.setPipeline(videoPassthrough);
        } else if (videoParams.speed == 1) {
            videoProcessor = new VideoFileProcessor(outputFile, videoParams, filterConfig);
            videoProcessor.setListener(processorCallback);
            videoProcessor.setPipeline(videoPassthrough);
        } else {
            throw new IllegalArgumentException("VideoProcessor and ImageProcessor are both null!");
        }

        audioProcessor = new AudioProcessor(outputFile, audioFadParams, audioParams, audioTrackEnabled);
        audioProcessor.setListener(processorCallback);
        audioProcessor.setPipeline(audioEncoderProcessor);
        //是否允许推pcm数据
        audioProcessor.setPcmOutput(audioParams != null);
    }

    public synchronized boolean start() throws IOException {
        if ((videoProcessor == null && imageProcessor == null) || audioProcessor == null) {
            throw new IllegalStateException("DuVideoProcessor has been released!");
        }

        // A repeated start returns true without preparing again.
        if (started) {
            return true;
        }

        started = true;
        try {
        /*
          先提取视频数据，重要要initialize解码器，计算编码器参数，然后再initialzie音频提取器
         */
        if (imageProcessor != null) {
            // A failed video prepare resets started and returns false without preparing audio.
            hasVideo = imageProcessor.prepare();
            if (!hasVideo) {
                started = false;
                return false;
            }
        } else {
            hasVideo = videoProcessor.prepare();
            if (!hasVideo) {
                started = false;
                return false;
            }
            // Audio follows the video's range as prepared (start moved to a key frame, end clamped
            // to the duration), so video must be prepared before audio.
            audioProcessor.getFormat().rangeStart = videoProcessor.getFormat().startUs;
            audioProcessor.getFormat().rangeEnd = videoProcessor.getFormat().endUs;
        }
        // hasAudio may be false, and then format readiness waits only for video.
        hasAudio = audioProcessor.prepareAudio();
        } catch (IOException e) {
            // Resetting started lets a waiting format or buffer callback stop waiting, and lets
            // start be tried again.
            started = false;
            throw e;
        }
        // Setting prepared releases onFormatChanged calls that are waiting in the listener.
        prepared = true;

        return true;
    }

    public synchronized void releaseProcessors() {

        // Clearing started first makes waiting listener callbacks give up and recycle their
        // buffers.
        started = false;

        if (videoProcessor != null) {
            videoProcessor.start();
            videoProcessor.release();
            videoProcessor = null;
        }

        if (audioProcessor != null) {
            audioProcessor.start();
            audioProcessor.release();
            audioProcessor = null;
        }

        if (imageProcessor != null) {
            imageProcessor.start();
            imageProcessor.release();
            imageProcessor = null;
        }
    }


    public synchronized void release() {
        releaseProcessors();
        // The audio link's flush releases its encoder; the passthrough link's flush does nothing.
        videoPassthrough.flush();
        audioEncoderProcessor.flush();
    }

    public synchronized void stopEncoding() {
        // Sends end of stream into the encoder. The passthrough link's finish reports a null
        // error, which encoderListener passes on as onCanceled for video.
        audioEncoderProcessor.finish();
        videoPassthrough.finish();
    }

    public synchronized boolean hasAudioTrack() {
        return hasAudio;
    }

    public synchronized boolean hasVideoTrack() {
        return hasVideo;
    }

    /**
     * 获取当前图片
     */
    public Bitmap getCurrentFrame() {
        // Returns null until setup has built a video-side processor.
        if (videoProcessor != null) {
            return videoProcessor.captureBitmap();
        } else if (imageProcessor != null) {
            return imageProcessor.takeBitmap();
        }
        return null;
    }

    /**
     * Each existing processor gets the same start time; the base MediaProcessor implementation
     * ignores it.
     */
    public synchronized void seekTo(long startTimeUs) {
        if (videoProcessor != null) {
            videoProcessor.setStartTimeUs(startTimeUs);
        }

        if (audioProcessor != null) {
            audioProcessor.setStartTimeUs(startTimeUs);
        }

        if (imageProcessor != null) {
            imageProcessor.setStartTimeUs(startTimeUs);
        }
    }

    public void setListener(PipelineListener listener) {
        this.pipelineListener = listener;
    }


    public interface PipelineListener {
        void onFormatsReady(MediaPipeline pipeline, MediaFormat audioFormat, MediaFormat videoFormat);

        void onBufferReady(MediaPipeline pipeline, FrameBuffer buffer, boolean isVideo);

        void onError(MediaPipeline pipeline, Exception e, boolean isPassthrough);

        void onEndOfStream(MediaPipeline pipeline, boolean isAudio);

        void onDrained(MediaPipeline pipeline, boolean isAudio);

        void onCanceled(MediaPipeline pipeline, boolean isVideo);
    }
}
