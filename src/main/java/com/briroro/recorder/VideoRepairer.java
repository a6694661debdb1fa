/*
 * Repairs a broken recording on a background thread. It hands a RepairEngine the broken path,
 * other recordings of the same kind and a set of video and audio parameters, then relays the
 * engine's callbacks to a Listener. Unless reparse is requested, a file with any readable track is
 * simply copied to the destination. Parameters come first from numbers read off the path or the
 * stored name, otherwise from the attached VideoFileInfo, the recorder settings and the audio
 * track or nearby recordings. The info, including each frame size tried, is saved onto the broken
 * file on error and onto the output on success, so a later attempt on the same file picks another
 * resolution.
 */
package com.briroro.recorder;

import android.util.Pair;
import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.briroro.recorder.module.media.mp4repair.util.RepairException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 视音频修复：创建实例，设置好参数后启动修复（可中断）。
 */
public class VideoRepairer implements Mp4Repairer.RepairListener {

    /**
     * Only used when no attached frame size exists; NONE keeps the configured resolution exactly
     * as stored.
     */
    public enum Orientation {Horizontal, Vertical, NONE}
    /**
     * onStart and the first onProgress(0) run on the thread calling start; later calls come from
     * the worker thread or from the engine's callbacks.
     */
    public interface Listener {
        void onStart(VideoRepairer repairer);
        void onProgress(VideoRepairer repairer, int progress);
        void onError(VideoRepairer repairer, Exception e);
        void onFinished(VideoRepairer repairer, final String repairedPath);
        /**
         * Sent when a copy is interrupted or the engine reports a cancel.
         */
        void onStop(VideoRepairer repairer);
    }

    private String brokenPath;
    private String repairedPath;
    private Orientation orientation = Orientation.NONE;
    /**
     * volatile because stop clears it from another thread while the worker polls it in the copy
     * loop and the audio search.
     */
    private volatile boolean running = false;
    private Listener listener;
    private VideoFileInfo mediaInfo;
    private RepairEngine repairEngine;

    /**
     * One object filled in place by the resolve steps and handed to the engine before it starts.
     */
    private final RepairEngine.VideoParams videoParams = new RepairEngine.VideoParams();
    /**
     * Starts at -1 so the initial 0 is reported.
     */
    private int lastProgress = -1;

    public VideoRepairer(Context context) {
        repairEngine = new RepairEngine(context);
        repairEngine.setListener(this);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBrokenPath(String brokenPath) {
        this.brokenPath = brokenPath;
        // The engine receives the path at once, so the setters must be called before start.
        repairEngine.setBrokenPath(brokenPath);
    }

    public void setRepairedPath(String repairedPath) {
        this.repairedPath = repairedPath;
        repairEngine.setDestPath(repairedPath);
    }

    public void start(final boolean reparse) {
        // A second start while one is running is ignored.
        if (running) {
            return;
        }

        final String path = brokenPath;
        // Checked on the caller's thread before running is set, so the exception reaches the
        // caller and a later start is still allowed.
        if (TextUtils.isEmpty(path) || (!new File(path).exists())) {
            throw new IllegalArgumentException("The broken video <" + path + "> is not exists");
        }

        running = true;
        notifyStart();
        notifyProgress(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only recordings of the same kind as the broken one, basic or not, go to the
                // engine.
                repairEngine.setRecordedFiles(listRecordedFiles(path, true));
                loadMediaInfo(path);
                MediaFormat[] formats = VideoCodecHelper.getTrackFormats(path);
                // With reparse true the copy shortcut is skipped, and the file always goes through
                // the engine.
                if (!reparse && tryCopyIfPlayable(formats)) {
                    return;
                }

                try {
                    // A RepairException for a missing size or frame rate, or an
                    // IllegalArgumentException, ends the attempt through notifyError, which also
                    // saves the info.
                    repairVideo(path, formats, mediaInfo);
                    repairEngine.setVideoParams(videoParams);
                    repairEngine.start();
                } catch (RepairException | IllegalArgumentException e) {
                    notifyError(e);
                }
            }
        }).start();
    }

    public void stop() {
        // Clearing running also makes the copy loop and the audio search exit early.
        repairEngine.stop();
        running = false;
    }

    @Override
    public void onStart(Mp4Repairer repairer) {
    }

    @Override
    public void onProgress(Mp4Repairer repairer, int progress) {
        notifyProgress(progress);
    }

    @Override
    public void onSuccess(Mp4Repairer repairer, String repairedPath) {
        onRepairFinished(repairedPath);
    }

    @Override
    public void onError(Mp4Repairer repairer, Exception e) {
        notifyError(e);
    }

    @Override
    public void onCancel(Mp4Repairer repairer) {
        // An engine cancel reaches the listener as onStop.
        notifyFinished();
    }

    private boolean tryCopyIfPlayable(MediaFormat[] formats) {
        // Any readable track counts as a playable file.
        if (formats != null && (formats[1] != null || formats[0] != null)) {
            String path = brokenPath;
            String repairedPath = this.repairedPath;
            if (copyFile(path, repairedPath)) {
                Logger.info("vidrep", "The broken video <" + path + "> is a playable mp4.");
                // copyFile returns true even when stop cut the loop short, so running tells a full
                // copy from a partial one; a partial copy is deleted and reported as a stop.
                if (running) {
                    onRepairFinished(repairedPath);
                } else {
                    notifyFinished();
                    FileUtils.deleteFile(new File(repairedPath));
                }
                return true;
            }
        }
        return false;
    }

    private void loadMediaInfo(String path) {
        try {
            // A read failure is treated like a file without attached info.
            mediaInfo = VideoFileInfo.load(new File(path));
        } catch (IOException e) {
            // ignore
        }
        if (mediaInfo == null) {
            mediaInfo = new VideoFileInfo();
        }
        if (TextUtils.isEmpty(mediaInfo.getObfuscatedName())) {
            // The stored name defaults to the file's own name.
            mediaInfo.setObfuscatedName(new File(path).getName());
        }
    }

    /**
     * The parameter sources are tried in a fixed order: path numbers first, then the stored name,
     * and only then the attached sizes and the audio.
     */
    private void repairVideo(String path, MediaFormat[] formats, VideoFileInfo mediaInfo) throws RepairException {
        // try load params from path
        if (applyParamsFromPath(path)) {
            return;
        }

        // try load params from obfuscation
        if (applyParamsFromPath(mediaInfo.getObfuscatedName())) {
            return;
        }

        // try load params from video and audio
        resolveVideoParams(mediaInfo);
        resolveAudioParams(formats[0]);

        Logger.info("vidrep", videoParams.toString());
        // Audio cannot fail here because defaults exist; only a missing size or frame rate aborts.
        if (videoParams.width <= 0 || videoParams.height <= 0 || videoParams.frameRate <= 0) {
            throw new RepairException("prepare video params failed");
        }

        // The derived frame rate is written back, so a later attempt reuses it once the info is
        // saved.
        if (mediaInfo.getFrameRate() <= 0) {
            mediaInfo.setFrameRate(videoParams.frameRate);
        }
    }

    private boolean applyParamsFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // A null result means nothing usable was found; otherwise five values are used, and the
        // third is replaced by 25 when not positive.
        int[] params = PathParamsReader.readParams(path);
        if (params != null) {
            Logger.info("vidrep", "prepare params from path:" + params[0] + " " + params[1] + " " + params[2] + " " + params[3] + " " + params[4]);
            videoParams.set(params[0], params[1],
                    params[2] > 0 ? params[2] : 25, params[3], params[4]);
            return true;
        }

        return false;
    }

    private void resolveVideoParams(VideoFileInfo mediaInfo) throws RepairException {
        // frameSize is the first size stored in the info and lowResSize the one setVideoSize
        // stored on a later attempt, so repeated failed attempts move to a new size each time.
        Size frameSize = mediaInfo.getFrameSize();
        Size lowResSize = mediaInfo.getLowResSize();
        if (frameSize != null) {
            Logger.info("vidrep", "get video params from attach info");
            if (lowResSize != null) {
                // Compares the frame size's sides; for example, 720x1280 gives true.
                boolean vertical = frameSize.getHeight() > frameSize.getWidth();
                // When the latest size has the frame's orientation and is not square, its sides
                // are used swapped: frame 1280x720 with latest 854x480 gives width 480 and height
                // 854. That swapped size is stored as the new lowResSize, so the next attempt sees
                // differing orientations and moves on to pickResolution.
                if ((lowResSize.getHeight() > lowResSize.getWidth()) == vertical && lowResSize.getWidth() != lowResSize.getHeight()) {
                    videoParams.width = lowResSize.getHeight();
                    videoParams.height = lowResSize.getWidth();
                } else {
                    // Otherwise another entry of the resolution list is chosen and oriented like
                    // the frame size.
                    Size nextSize = pickResolution(frameSize, lowResSize);
                    if (nextSize == null) {
                        throw new RepairException("There is no resolution settings!");
                    }
                    Logger.info("vidrep", "firstSize:" + frameSize.toString() + " lastSize:" + lowResSize.toString() + " nextSize:" + nextSize.toString());
                    videoParams.width = vertical ? nextSize.getHeight() : nextSize.getWidth();
                    videoParams.height = vertical ? nextSize.getWidth() : nextSize.getHeight();
                }
            } else {
                // With only a frame size, its sides are used swapped: 1280x720 becomes width 720
                // and height 1280.
                videoParams.width = frameSize.getHeight();
                videoParams.height = frameSize.getWidth();
            }
            // An attached frame rate overrides this settings value below.
            videoParams.frameRate = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getFrameRate();
        } else {
            applyCurrentSettings();
        }
        // update recording params
        setVideoSize(videoParams.width, videoParams.height);

        int frameRate = mediaInfo.getFrameRate();
        if (frameRate > 0) {
            videoParams.frameRate = frameRate;
        }
    }

    /**
     * Matching ignores orientation, so 720x1280 and 1280x720 find the same entry; the result is -1
     * when the size is absent or the list is empty.
     */
    private static int findResolutionIndex(Size size) {
        List<Pair<Integer, Integer>> resolutionList = ResolutionOptions.getResolutionList();
        if (resolutionList == null || resolutionList.isEmpty()) {
            return -1;
        }
        final int max = Math.max(size.getWidth(), size.getHeight());
        final int min = Math.min(size.getWidth(), size.getHeight());
        for (int i = 0; i < resolutionList.size(); i++) {
            Pair<Integer, Integer> resolution = resolutionList.get(i);
            if (max == Math.max(resolution.first, resolution.second) && min == Math.min(resolution.first, resolution.second)) {
                return i;
            }
        }
        return -1;
    }

    private static Size pickResolution(Size lastSize, Size currSize) {
        List<Pair<Integer, Integer>> resolutionList = ResolutionOptions.getResolutionList();
        if (resolutionList == null || resolutionList.isEmpty()) {
            return null;
        }

        // With a single option there is nothing to cycle to, so the frame size is reused.
        if (resolutionList.size() == 1) {
            return lastSize;
        }

        int lastIndex = findResolutionIndex(lastSize);
        int currIndex = findResolutionIndex(currSize);
        int nextIndex = nextIndex(lastIndex, currIndex, resolutionList.size());
        Pair<Integer, Integer> nextResolution = resolutionList.get(nextIndex);
        // Returned landscape-first; the caller re-orients it.
        return new Size(Math.max(nextResolution.first, nextResolution.second),
                Math.min(nextResolution.first, nextResolution.second));
    }

    /**
     * Walks outward from lastIndex, alternating below and above it. With lastIndex 2 and total 5,
     * successive currIndex values 2, 1, 3, 0, 4 give 1, 3, 0, 4 and then 2 again once both ends
     * are passed. When both sizes are missing from the list (both -1), the result is 0. Any
     * out-of-range result falls back to lastIndex.
     */
    private static int nextIndex(int lastIndex, int currIndex, int total) {
        int changed;
        if (currIndex >= lastIndex) {
            changed = lastIndex - (currIndex - lastIndex + 1);
            if (changed < 0) {
                changed = currIndex + 1;
            }
        } else {
            changed = lastIndex - currIndex + lastIndex;
            // Past the end, the walk steps just below currIndex instead.
            if (changed >= total) {
                changed = currIndex - 1;
            }
        }
        if (changed < 0 || changed >= total) {
            return lastIndex;
        }
        return changed;
    }

    private void setVideoSize(int width, int height) {
        VideoFileInfo mediaInfo = this.mediaInfo;
        // The first stored size becomes the frame size; every later one overwrites lowResSize,
        // which resolveVideoParams reads as the latest attempt.
        if (mediaInfo.getFrameSize() == null) {
            mediaInfo.setFrameSize(width, height);
        } else {
            mediaInfo.setLowResSize(width, height);
        }
    }

    private void applyCurrentSettings() {
        Logger.info("vidrep", "get video params from current setting");
        Pair<Integer, Integer> resolution = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getResolution();

        // For a setting of (1280, 720), Vertical gives 720x1280, Horizontal 1280x720, and NONE
        // keeps 1280x720.
        int widthMax = Math.max(resolution.first, resolution.second);
        int heightMin = Math.min(resolution.first, resolution.second);
        if (orientation == Orientation.Vertical) {
            videoParams.width = heightMin;
            videoParams.height = widthMax;
        } else if (orientation == Orientation.Horizontal) {
            videoParams.width = widthMax;
            videoParams.height = heightMin;
        } else {
            videoParams.width = resolution.first;
            videoParams.height = resolution.second;
        }
        videoParams.frameRate = ResolutionOptions.getInstance(FenixRecorderApplication.getAppContext()).getFrameRate();
    }

    private void resolveAudioParams(MediaFormat audioFormat) {
        // Both keys are needed; a format lacking either falls through to the recordings.
        if (audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            Logger.info("vidrep", "get audio params from broken file");
            videoParams.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            videoParams.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return;
        }

        if (resolveAudioFromRecording()) {
            return;
        }

        Logger.info("vidrep", "get default audio params");
        // Used when neither the broken file nor any recording yields audio parameters.
        videoParams.sampleRate = 44100;
        videoParams.channelCount = 1;
    }

    /**
     * Any exception, including one from a recording that lacks an audio key, ends the search with
     * false, so the defaults apply.
     */
    private boolean resolveAudioFromRecording() {
        try {
            Logger.info("vidrep", "get audio params from recorded video");
            // Searches every mp4 recording here, not only those of the same kind, newest first.
            List<File> recordedFiles = listRecordedFiles(brokenPath, false);
            if (recordedFiles.isEmpty()) {
                return false;
            }

            int start = findStartIndex(brokenPath, recordedFiles);
            // 从修改时间最接近损坏文件的视频开始，先向较新、再向较旧的方向逐个读取，读到就停。
            for (int i = start; i >= 0; --i) {
                // A stop ends the search and leads to the defaults.
                if (!running) {
                    return false;
                }
                if (probeAudioParams(recordedFiles.get(i))) {
                    return true;
                }
            }

            // Starts again at start, so that file is probed a second time before the older ones.
            for (int i = start; i < recordedFiles.size(); ++i) {
                if (!running) {
                    return false;
                }
                if (probeAudioParams(recordedFiles.get(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * In the newest-first list, start is the entry just before the first file older than the
     * broken one; with none older it is 0. For example, times 50, 40, 30, 20 and a broken file at
     * 35 give start 1.
     */
    private static int findStartIndex(String brokenPath, List<File> recordedFiles) {
        int start = 0;
        long brokenModifyTime = new File(brokenPath).lastModified();
        for (int i = 0; i < recordedFiles.size(); ++i) {
            if (recordedFiles.get(i).lastModified() < brokenModifyTime) {
                start = i > 0 ? i - 1 : 0;
                break;
            }
        }
        return start;
    }

    private boolean probeAudioParams(File file) {
        MediaFormat[] formats = VideoCodecHelper.getTrackFormats(file.getPath());
        // MediaFormat.getInteger throws when a key is absent, and the caller's catch turns that
        // into a failed search.
        if (formats[0] != null) {
            videoParams.sampleRate = formats[0].getInteger(MediaFormat.KEY_SAMPLE_RATE);
            videoParams.channelCount = formats[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return true;
        }
        return false;
    }

    private void notifyStart() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onStart(this);
        }
    }

    /**
     * The listener is told first, then the info is saved onto the output so the sizes tried travel
     * with it; a save failure is only printed.
     */
    private void onRepairFinished(String repairedPath) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFinished(this, repairedPath);
        }

        VideoFileInfo mediaInfo = this.mediaInfo;
        if (mediaInfo != null) {
            try {
                VideoFileInfo.save(new File(repairedPath), mediaInfo, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyProgress(int progress) {
        // Repeated values are dropped, for example successive chunks that round to the same
        // percent.
        if (progress != lastProgress) {
            lastProgress = progress;
            Listener listener = this.listener;
            if (listener != null) {
                listener.onProgress(this, progress);
            }
        }
    }

    private void notifyFinished() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onStop(this);
        }
    }

    private void notifyError(Exception e) {
        Logger.info("vidrep", "notifyError: " + e);
        Listener listener = this.listener;
        if (listener != null) {
            listener.onError(this, e);
        }

        // Saved back onto the broken file, so the sizes just tried are there for the next attempt.
        final VideoFileInfo mediaInfo = this.mediaInfo;
        if (mediaInfo != null) {
            try {
                VideoFileInfo.save(new File(brokenPath), mediaInfo, false);
            } catch (Exception e2) {
                // ignore
            }
        }
    }

    private boolean copyFile(String from, String dest) {
        /* 1MB */
        final int BUFFER_SIZE = 1024 * 1024;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (!(new File(from)).exists()) {
                return false;
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(dest);

            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            // available() on a file stream gives the bytes left, which is the file size at open;
            // an empty file reads -1 at once, so the division never runs with total 0.
            long total = in.available();
            long current = 0;
            // A stop ends the loop early, but the method still returns true.
            while (running && (len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                current += len;
                // A 3 MB file reports 33, 66 and 100 after each 1 MB chunk; min caps the value at
                // 100 if the file grew.
                int progress = (int) Math.min(current * 100 / total, 100);
                notifyProgress(progress);
            }
            FileUtils.scanFiles(new String[]{from, dest}, null);
            return true;
        } catch (Exception e) {
            // The partial destination is removed, and false sends the caller on to a full repair.
            FileUtils.deleteFile(new File(dest));
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static List<File> listRecordedFiles(String brokenPath, boolean sameType) {
        // The broken file's kind is decided by the _basic_ marker in its path.
        boolean recordBasic = brokenPath.contains("_basic_");
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Earlier repair outputs are excluded.
                if (file.isFile() && file.getName().endsWith(".mp4") && !file.getName().startsWith("Repaired_")) {
                    VideoFileInfo mediaInfo = null;
                    try {
                        mediaInfo = VideoFileInfo.load(file);
                    } catch (IOException e) {
                    }
                    // With sameType, a basic broken file keeps files whose info has recommend 1,
                    // and any other keeps files without info or with another value; without
                    // sameType every mp4 passes.
                    return !sameType
                            || (recordBasic && mediaInfo != null && mediaInfo.getRecommend() == 1)
                            || (!recordBasic && (mediaInfo == null || mediaInfo.getRecommend() != 1));
                }
                return false;
            }
        };

        List<File> recordedFiles = new ArrayList<File>();
        List<String> validPaths = StoragePaths.instance.getPaths();
        for (String path : validPaths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            // listFiles returns null for a missing or unreadable directory, which is skipped.
            File[] files = new File(path).listFiles(filter);
            if (files != null && files.length > 0) {
                recordedFiles.addAll(Arrays.asList(files));
            }
        }

        Collections.sort(recordedFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return compareModifiedTime(o1, o2);
            }

            public int compareModifiedTime(File o1, File o2) {
                // Passing o2 first sorts newest first; the long difference is clamped to -1..1
                // before the int cast so a large gap cannot overflow into the wrong sign.
                long diff = o2.lastModified() - o1.lastModified();
                return (int) Math.max(Math.min(diff, 1L), -1L);
            }
        });
        return recordedFiles;
    }
}
