/*
 * Repairs a damaged MP4 into a new file, the public entry point that drives BrokenMp4Parser and
 * then Mp4Muxer. Callers set the paths, formats and optional moov cache, then call start, which
 * checks the paths and runs a RepairTask on its own thread. The task starts the parser, and its
 * finish callback starts the muxer, so the work runs on the parser and muxer threads. Progress
 * from both is mapped onto one 0..100 scale. Callbacks from a task that is no longer the current
 * worker are ignored, and error or cancel results delete the destination file.
 */
package com.briroro.recorder;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.briroro.recorder.module.media.mp4repair.util.RepairException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 用来修复损坏的MP4文件
 */
public class Mp4Repairer {

    private String brokenPath;
    private String destPath;
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;
    private Mp4MoovCache trackInfo;
    private Map<String, String> metadata;
    
    private RepairListener listener;
    /**
     * Volatile because parser and muxer callbacks on other threads compare their task with it to
     * drop results from replaced runs.
     */
    private volatile RepairTask worker;
    
    /**
     * 修复监听器
     */
    public interface RepairListener {
        /**
         * 开始
         */
        void onStart(Mp4Repairer repairer);
        
        /**
         * 进度
         */
        void onProgress(Mp4Repairer repairer, int progress);
        
        /**
         * 出错
         */
        void onError(Mp4Repairer repairer, Exception e);
        
        /**
         * 修复成功
         */
        void onSuccess(Mp4Repairer repairer, String path);
        
        /**
         * 被取消了
         */
        void onCancel(Mp4Repairer repairer);
    }
    
    public void setListener(RepairListener listener) {
        this.listener = listener;
    }
    
    public void setBrokenPath(String brokenPath) {
        this.brokenPath = brokenPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    /**
     * A format missing any of the four keys is stored as null, so the repair then runs without an
     * audio track.
     */
    public void setAudioFormat(MediaFormat format) {
        if (format != null
            && format.containsKey(MediaFormat.KEY_MIME)
            && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
            && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
            && format.containsKey("csd-0")
            ) {
            audioFormat = format;
        } else {
            audioFormat = null;
        }
    }
    
    /**
     * A format missing any required key becomes null, which makes the run fail with "No video
     * format found!".
     */
    public void setVideoFormat(MediaFormat format) {
        if (format != null
            && format.containsKey(MediaFormat.KEY_MIME)
            && format.containsKey(MediaFormat.KEY_WIDTH)
            && format.containsKey(MediaFormat.KEY_HEIGHT)
            && format.containsKey("csd-0")
            && format.containsKey("csd-1")
            ) {
            videoFormat = format;
        } else {
            videoFormat = null;
        }
    }
    
    /**
     * The argument must not be null. A cache with samples replaces both formats, possibly with
     * null if its formats are incomplete; a cache without samples is dropped and the formats are
     * left as they were.
     */
    public void setTrackInfo(Mp4MoovCache trackInfo) {
        if (trackInfo.hasSamples()) {
            this.trackInfo = trackInfo;
            setAudioFormat(trackInfo.getAudioFormat());
            setVideoFormat(trackInfo.getVideoFormat());
        } else {
            this.trackInfo = null;
        }
    }
    
    public String getBrokenPath() {
        return brokenPath;
    }
    
    /**
     * 开始修复
     */
    public void start() {
        // Both checks throw on the caller's thread before any thread is started.
        if (TextUtils.isEmpty(brokenPath) || !new File(brokenPath).exists()) {
            throw new IllegalArgumentException("The broken video <" + brokenPath + "> is not exists");
        }
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("You must set dest video path first");
        }
        
        // A new start cancels the running repair and does not wait for it; the cancelled run then
        // reports nothing and leaves destPath to the new one.
        if (worker != null) {
            worker.cancel();
        }
        
        // The task takes the fields as they are now, so later setter calls only affect the next
        // start.
        worker = new RepairTask(audioFormat, videoFormat, trackInfo, metadata);
        new Thread(worker, "mp4repair").start();
    }
    
    /**
     * 取消修复
     */
    public void cancel() {
        if (worker != null) {
            worker.cancel();
        }
    }
    
    private void notifyStart() {
        if (listener != null) {
            listener.onStart(this);
        }
    }
    
    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(this, destPath);
        }
    }
    
    private void notifyCancelled() {
        if (listener != null) {
            listener.onCancel(this);
        }
        
        // Deletion follows the callback, so the listener runs before the partial output is
        // removed.
        FileUtils.delete(new File(destPath));
    }
    
    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(this, e);
        }
        
        FileUtils.delete(new File(destPath));
    }
    
    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }
    
    /**
     * 修复线程
     */
    class RepairTask implements Runnable {

        private volatile boolean cancelled;
        private MediaFormat audioFormat;
        private MediaFormat videoFormat;
        private Mp4MoovCache trackInfo;
        private Map<String, String> metadata;
        
        private Mp4Muxer muxer;
        private BrokenMp4Parser parser;
        
        /**
         * Share of the 0..100 scale given to parsing: 30, or 60 once the parser reports REBUILD.
         */
        private int progressWeight;
        
        RepairTask(MediaFormat audioFormat, MediaFormat videoFormat,
                   Mp4MoovCache trackInfo, Map<String, String> metadata) {
            
            cancelled = false;
            muxer = new Mp4Muxer();
            parser = new BrokenMp4Parser();
            progressWeight = 30;
            this.audioFormat = audioFormat;
            this.videoFormat = videoFormat;
            this.metadata = metadata;
            this.trackInfo = trackInfo;
        }

        /**
         * 取消修复
         */
        void cancel() {
            // Cancels both stages; the parser still calls onFinish, which then reports
            // cancellation instead of muxing.
            cancelled = true;
            parser.cancel();
            muxer.cancel();
        }
        
        /**
         * Returns right after the parser thread starts; exceptions caught here come only from the
         * video format check or from parser.start itself.
         */
        @Override
        public void run() {
            notifyStart();
            notifyProgress(0);
            
            try {
                if (videoFormat == null) {
                    throw new RepairException("No video format found!");
                }
                
                Logger.i("mre", "aFormat:" + audioFormat);
                Logger.i("mre", "vFormat:" + videoFormat);
                
                parse(audioFormat, videoFormat, trackInfo);
            } catch (Exception e) {
                // A replaced task stays silent, so it cannot delete the destination now used by
                // the newer task.
                if (worker == this) {
                    notifyError(e);
                }
            }
        }

        private void parse(MediaFormat aFormat, MediaFormat vFormat,
                           Mp4MoovCache trackInfo) {
            parser.start(brokenPath, aFormat, vFormat, trackInfo, new BrokenMp4Parser.ParseListener() {
                
                int lastProgress = -1;
                
                @Override
                public void onFinish(BrokenMp4Parser parser, Exception e, List<AbstractTrack> tracks, SampleInfoMap sampleTable) {
                    if (worker != RepairTask.this) {
                        return;
                    }
                    // An error wins over cancellation, and cancellation wins over starting the
                    // mux.
                    if (e != null) {
                        notifyError(e);
                    } else if (cancelled) {
                        notifyCancelled();
                    } else {
                        // Runs on the parser thread and only starts the muxer thread.
                        mux(tracks, sampleTable);
                    }
                }
                
                @Override
                public void onProgress(BrokenMp4Parser parser, int progress) {
                    // Example: parser progress 50 with weight 60 becomes 30.
                    progress = progress * progressWeight / 100;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyProgress(progress);
                    }
                }
                
                @Override
                public void onParseSource(BrokenMp4Parser.ParseSource source) {
                    // REBUILD arrives before the mdat scan, so the larger weight covers the scan's
                    // progress.
                    if (source == BrokenMp4Parser.ParseSource.REBUILD) {
                        progressWeight = 60;
                    } else {
                        progressWeight = 30;
                    }
                }
            });
        }
        
        private void mux(List<AbstractTrack> tracks, SampleInfoMap sampleTable) {
            muxer.start(tracks, metadata, brokenPath, sampleTable, destPath, new Mp4Muxer.MuxListener() {
                
                int lastProgress = -1;
                
                @Override
                public void onError(Mp4Muxer mp4Muxer, Exception e) {
                    if (worker != RepairTask.this) {
                        return;
                    }
                    // A null exception from the muxer means success unless the task was cancelled.
                    if (e != null) {
                        notifyError(e);
                    } else if (cancelled) {
                        notifyCancelled();
                    } else {
                        notifySuccess();
                    }
                }
                
                @Override
                public void onProgress(Mp4Muxer mp4Muxer, int progress) {
                    // Example: weight 60 and mux progress 50 give 60 + 50 * 40 / 100 = 80.
                    progress = progressWeight + progress * (100 - progressWeight) / 100;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyProgress(progress);
                    }
                }
            });
        }
    }
}
