/*
 * Parses a damaged MP4 file on a background thread into per-track sample tables plus a map of
 * where its top-level boxes lie. start cancels any earlier task and runs a new ParseTask on its
 * own thread. The task first walks the top-level boxes and records each one in a SampleInfoMap. It
 * then fills the tracks from the moov cache, from the file's own moov read by Mp4Parser, or by
 * scanning the mdat payload, trying them in that order. Progress, the source used and the final
 * result reach the ParseListener on the worker thread, and tracks left without samples are dropped
 * before onFinish.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

import com.briroro.recorder.module.media.mp4repair.util.RepairException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析损坏的MP4文件
 */
class BrokenMp4Parser {

    /**
     * The most recent task; start replaces it, and cancelling only clears its running flag, so an
     * older task may still call its listener after being replaced.
     */
    private ParseTask task;
    
    /**
     * Sent once per run through onParseSource; REBUILD is sent before the mdat scan starts, the
     * other two after their tables are loaded.
     */
    public static enum ParseSource {
        /**
         * 从moov缓存解析的信息
         */
        PARSE_FROM_MOOV_CACHE,
        
        /**
         * 从文件本身的moov解析的信息
         */
        PARSE_FROM_BROKEN_VIDEO,
        
        /**
         * 重建信息
         */
        REBUILD,
    }
    
    /**
     * 解析监听器
     */
    public interface ParseListener {
        /**
         * 进度
         */
        void onProgress(BrokenMp4Parser parser, int progress);
        
        /**
         * 解析完毕
         */
        void onFinish(BrokenMp4Parser parser, Exception e, List<AbstractTrack> tracks, SampleInfoMap sampleTable);
        
        /**
         * 得到源解析
         */
        void onParseSource(ParseSource source);
    }
    
    /**
     * Builds the task on the caller's thread, where opening the reader can throw; that IOException
     * is reported through onFinish synchronously, before any thread starts. vFormat always becomes
     * a video track; aFormat may be null, giving a video-only parse.
     */
    public void start(String path, MediaFormat aFormat, MediaFormat vFormat,
                      Mp4MoovCache trackInfo, ParseListener listener) {
        try {
            if (task != null) {
                task.cancel();
            }
            
            task = new ParseTask(path, aFormat, vFormat, trackInfo, listener);
            new Thread(task, "brokenMp4Parse").start();
        } catch (IOException e) {
            if (listener != null) {
                listener.onFinish(this, e, null, null);
            }
        }
    }
    
    /**
     * 取消解析
     */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * 解析线程
     */
    class ParseTask implements Runnable {

        /**
         * Path of the damaged file, passed again to Mp4Parser when its own moov is read.
         */
        private String path;
        private ParseListener listener;
        
        private Mp4MoovCache trackInfo;
        
        /**
         * Moves forward through the file box by box; run closes it in its finally block.
         */
        private SampleReader reader;
        /**
         * Scratch space for one box header: 8 bytes for size and type, plus 8 more when a 64-bit
         * size follows.
         */
        private BoxBuffer buffer;
        /**
         * atomType, atomSize, headerSize and largeHeader are shared between readAtomHeader and
         * parseAtoms; headerSize 0 means the next header has not been read yet.
         */
        private int atomType;
        private long atomSize;
        private int headerSize;
        private boolean largeHeader;
        /**
         * Holds, for each top-level box type, the box start, header size and payload size; it is
         * handed to the listener on success and later to the muxer.
         */
        private SampleInfoMap sampleTable;
        
        /**
         * Stays true unless the mdat box uses a 64-bit size; it drives each track's
         * setUseIntOffsets and the table's sorted flag.
         */
        private boolean syncFlag;
        /**
         * File offset of the first mdat payload byte, used as the seek start for scanning and as
         * each track's time offset.
         */
        private long mdatStart;
        /**
         * Payload size of the mdat box as recorded by parseAtoms. It stays 0 if no mdat box was read.
         */
        private long mdatSize;
        /**
         * Video track first with id 1, then audio with id 2 only when an audio format was given;
         * scanMdat tries them in this order.
         */
        List<AbstractTrack> tracks;
        
        /**
         * Volatile because cancel is called from another thread while the loops in parseAtoms and
         * scanMdat poll it.
         */
        private volatile boolean running;
        /**
         * Starts at -1 so the first progress value, 0, is always sent.
         */
        private int lastProgress;
        
        /**
         * An IOException from opening the file propagates to start, which reports it through
         * onFinish.
         */
        ParseTask(String path, MediaFormat aFormat, MediaFormat vFormat,
                  Mp4MoovCache trackInfo,
                  ParseListener listener) throws IOException {
            
            this.sampleTable = new SampleInfoMap();
            syncFlag = true;
            mdatStart = 0;
            tracks = new ArrayList<>(2);
            
            running = true;
            lastProgress = -1;
            
            this.path = path;
            this.reader = new SampleReader(path);
            this.buffer = new BoxBuffer(16);
            buffer.setPosition(0);
            this.headerSize = 0;
            this.largeHeader = false;
            
            this.listener = listener;
            
            this.trackInfo = trackInfo;
            
            tracks.add(new AvcTrack(1, vFormat));
            if (aFormat != null) {
                tracks.add(new AacTrack(2, aFormat));
            }
        }

        /**
         * 取消解析
         */
        void cancel() {
            running = false;
        }
        
        /**
         * Even after cancel, run goes on with whatever was parsed and still ends with one onFinish
         * call, carrying either an error or the tracks.
         */
        @Override
        public void run() {
            try {
                notifyProgress(0);
                
                parseAtoms();
                // Without an mdat entry there is nowhere to read samples from, so the run fails
                // before any track is filled.
                if (sampleTable.getSample(Mp4Box.AtomType.TYPE_MDAT) == null) {
                    notifyError(new RepairException("No mdat box found!!"));
                } else {
                    for (AbstractTrack track : tracks) {
                        track.setUseIntOffsets(syncFlag);
                    }
                    
                    // The file is scanned only when neither the cache nor the file's own moov
                    // gives samples for any track, and only that rebuilt table is passed to
                    // adjustSampleTable.
                    if (applyMoovCache()) {
                        // 从moov缓存拿到的track信息
                        Logger.i("bmp", "got sample table from the moov cache of the broken video.");
                        notifyParseSource(ParseSource.PARSE_FROM_MOOV_CACHE);
                    } else if (parseBrokenVideo(path)) {
                        // 从将要修复的视频文件拿到的track信息
                        Logger.i("bmp", "got sample table from the broken video.");
                        notifyParseSource(ParseSource.PARSE_FROM_BROKEN_VIDEO);
                    } else {
                        Logger.i("bmp", "build sample table from the broken video.");
                        notifyParseSource(ParseSource.REBUILD);
                        rebuildSamples();
                        adjustSampleTable();
                    }
                    
                    // Walks backwards so removing an entry does not shift the indices still to be
                    // visited.
                    for (int i = tracks.size() - 1; i >= 0; i--) {
                        AbstractTrack track = tracks.get(i);
                        if (track.getSampleSizes().isEmpty()) {
                            tracks.remove(i);
                        }
                    }
                    // A null exception here makes notifyError send the success callback with the
                    // tracks and table.
                    notifyError(tracks.isEmpty() ? new RepairException("Repair mp4 file error, empty data, " + mdatStart + " " + reader.getLength()) : null);
                }
            } catch (Exception e) {
                // atomType holds the last header read, so the message names that box even when the
                // failure came later, during the table steps.
                notifyError(new RepairException("Repair mp4 file error when parsing atom " + atomType + " " + Mp4Box.AtomType.getAtomTypeString(atomType), e));
            } finally {
                reader.close();
            }
        }

        /**
         * A non-null exception reports failure with null tracks and table; null reports success
         * with both.
         */
        private void notifyError(Exception e) {
            if (listener != null) {
                if (e != null) {
                    listener.onFinish(BrokenMp4Parser.this, e, null, null);
                } else {
                    listener.onFinish(BrokenMp4Parser.this, null, tracks, sampleTable);
                }
            }
        }
            
        /**
         * Drops repeated values, so callers can report the same percentage many times without
         * flooding the listener.
         */
        private void notifyProgress(int progress) {
            if (lastProgress != progress) {
                lastProgress = progress;
                if (listener != null) {
                    listener.onProgress(BrokenMp4Parser.this, progress);
                }
            }
        }
        
        private void notifyParseSource(ParseSource source) {
            if (listener != null) {
                listener.onParseSource(source);
            }
        }
        
        /**
         * Reads one header per pass, records the box and skips its payload, stopping at end of
         * file or on cancel.
         */
        private void parseAtoms() {
            while (running && readAtomHeader()) {
                long size = atomSize - headerSize;
                long remain = reader.getLength() - reader.getPosition();
                // Clamps a payload that is declared too large, or a size field of 0 or one smaller
                // than the header, to the rest of the file; e.g. an mdat declaring 5,000,000 bytes
                // with 1,200,000 left is recorded as 1,200,000.
                if (size > remain || size <= 0) {
                    size = remain;
                }
                // The recorded offset is the box start, found by stepping back over the header
                // just read.
                sampleTable.addSample(atomType, reader.getPosition() - headerSize, headerSize, size);
                // If several mdat boxes appear, the values from the last one are kept.
                if (atomType == Mp4Box.AtomType.TYPE_MDAT) {
                    // mdat box found, skip it
                    syncFlag = !largeHeader;
                    sampleTable.setSorted(syncFlag);
                    mdatStart = reader.getPosition();
                    mdatSize = size;
                }
                reader.skip(size);
                // Clearing headerSize makes readAtomHeader read a fresh 8-byte header on the next
                // pass.
                headerSize = 0;
            }
        }
        
        /**
         * Scans with the mdat payload size that parseAtoms recorded. A size of zero or less
         * makes scanMdat run to the end of the file.
         */
        private void rebuildSamples() {
            long size = mdatSize;
            scanMdat(tracks, size);
        }
        
        /**
         * 视频和音频都拿到sample的情况下，如果音频时长大于视频，那么让视频在音频的最后静止足够的时间
         */
        private void adjustSampleTable() {
            // 音频时长大于视频
            AbstractTrack audioTrack = null;
            // The last non-audio track found is taken as the video track.
            AbstractTrack videoTrack = null;
            for (AbstractTrack track : tracks) {
                if (track.isAudio()) {
                    audioTrack = track;
                } else {
                    videoTrack = track;
                }
            }

            if (audioTrack != null && videoTrack != null) {
                // Needs more than one video sample, because the step below divides by the sample
                // count minus one.
                if (audioTrack.getPts(-1) > videoTrack.getPts(-1)
                    && videoTrack.getSampleSizes().size() > 1) {
                    final long duration = audioTrack.getPts(-1);
                    videoTrack.getRuns().clear();
                    videoTrack.getRuns().add(new int[] {1, 0});
                    // Example: audio value 10,000,000, 101 video samples, timescale 90000:
                    // 10,000,000 / 100 = 100,000, times 90000 plus 500,000 is 9,000,500,000,
                    // divided by 1,000,000 gives a step of 9000 for each of the last 100 samples,
                    // with 0 for the first.
                    videoTrack.getRuns().add(new int[] {videoTrack.getSampleSizes().size() - 1, (int) ((duration / (videoTrack.getSampleSizes().size() - 1) * videoTrack.getTimescale() + 500000) / 1000000L)});
                    videoTrack.setPtsBase(duration);
                }
            }
        }
        
        /**
         * 解析atom
         */
        private boolean readAtomHeader() {
            // headerSize is always 0 here, since the constructor and parseAtoms reset it.
            if (headerSize == 0) {
                // A read that returns no bytes means end of file and ends parseAtoms.
                if (reader.read(buffer.data, 0, 8) <= 0) {
                    return false;
                }
                headerSize = 8;
                buffer.setPosition(0);
                atomSize = buffer.readUnsignedInt();
                atomType = buffer.readInt();
                largeHeader = false;
            }
            // In MP4 a size field of 1 means a 64-bit size follows the type; after the two 4-byte
            // reads the buffer position is 8, so readLong reads the bytes just loaded.
            if (atomSize == 1) {
                reader.read(buffer.data, 8, 8);
                headerSize += 8;
                atomSize = buffer.readLong();
                largeHeader = true;
            }
            
            Logger.i("bmp", "atom: " + Mp4Box.AtomType.getAtomTypeString(atomType));
            
            return true;
        }
        
        /**
         * 扫描mdat块
         */
        private void scanMdat(List<AbstractTrack> tracks, long size) {
            // A size of zero or less means the rest of the file after the payload start.
            reader.seek(mdatStart);
            if (size <= 0) {
                size = reader.getLength() - mdatStart;
            }

            for (AbstractTrack track : tracks) {
                track.setTimeOffset(mdatStart);
            }
            
            // 只需要前6个字节用于检测
            byte[] buffer = new byte[6];
            long totalSize = 0;
            while (running && totalSize < size) {
                if (listener != null) {
                    // Maps position to 20..100, after the 0..20 used before scanning; e.g. 5 MB
                    // into a 10 MB file gives 40 + 20 = 60.
                    int progress = (int) (reader.getPosition() * 80d / reader.getLength()) + 20;
                    notifyProgress(progress);
                }
                // Peeks rather than reads, so the chosen track's readSample sees the sample from
                // its first byte.
                if (reader.peek(buffer, 0, 6) <= 0) {
                    break;
                }
                
                boolean found = false;
                // Caps one read at 800,000 bytes or the bytes left in mdat, whichever is smaller.
                int maxChunkSize = (int) Math.min(size - totalSize, 800000L);
                
                // The first track whose checkSample accepts the bytes and whose readSample
                // consumes more than zero bytes claims them.
                for (AbstractTrack track : tracks) {
                    if (track.checkSample(buffer)) {
                        long read = track.readSample(reader, maxChunkSize);
                        if (read > 0) {
                            found = true;
                            totalSize += read;
                            break;
                        }
                    }
                }
                
                // Bytes no track recognises end the scan; samples found so far are kept.
                if (!found) {
                    Logger.i("bmp", "Reach an unexpected end in " + reader.getPosition() + "/" + reader.getLength() + ".");
                    break;
                }
            }
            
            Logger.i("bmp", "Seek to the end of mdat atom.");
            // Leaves the reader at the end of mdat however far the scan got.
            reader.seek(mdatStart + size);
            Logger.i("bmp", "oooooooooooooooooo " + mdatStart + " " + reader.getLength());
        }
        
        /**
         * Returns true when at least one track loaded a non-empty cached sample list; a track
         * whose list is empty keeps no samples from the cache.
         */
        private boolean applyMoovCache() {
            if (trackInfo != null && trackInfo.hasSamples()) {
                List<Mp4MoovCache.MoovSample> audioSamples = trackInfo.getAudioSamples();
                List<Mp4MoovCache.MoovSample> videoSamples = trackInfo.getVideoSamples();
                AbstractTrack audioTrack = null;
                AbstractTrack videoTrack = null;
                for (AbstractTrack track : tracks) {
                    if (track.isAudio()) {
                        audioTrack = track;
                    } else if (!track.isAudio()) {
                        videoTrack = track;
                    }
                }
                
                boolean ok = false;
                if (audioTrack != null && !audioSamples.isEmpty()) {
                    ok = true;
                    audioTrack.loadFromSamples(audioSamples);
                }
                if (videoTrack != null && !videoSamples.isEmpty()) {
                    ok = true;
                    videoTrack.loadFromSamples(videoSamples);
                }
                
                return ok;
            }
            
            return false;
        }
        
        /**
         * Returns false on any exception, and also when the file's audio track has a different
         * channel count or sample rate than the expected format, even if the video would match;
         * either case falls through to rebuilding.
         */
        private boolean parseBrokenVideo(String path) {
            boolean ok = false;
            try {
                Mp4Parser mp4Parser = new Mp4Parser();
                mp4Parser.open(path);
                
                AbstractTrack audioTrack = null;
                AbstractTrack videoTrack = null;
                for (AbstractTrack track : tracks) {
                    // Sets the time offset on every track before loading, as scanMdat does.
                    track.setTimeOffset(mdatStart);
                    if (track.isAudio()) {
                        audioTrack = track;
                    } else if (!track.isAudio()) {
                        videoTrack = track;
                    }
                }
                
                notifyProgress(10);
                
                if (audioTrack != null) {
                    Mp4TrackInfo mediaInfo2 = mp4Parser.getAudioTrack();
                    if (mediaInfo2 != null) {
                        MediaFormat format = audioTrack.getFormat();
                        if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != mediaInfo2.format.channelCount
                            || format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != mediaInfo2.format.sampleRate) {
                            return false;
                        }
                        if (mediaInfo2.sampleTable.sampleCount > 0) {
                            ok = true;
                            audioTrack.loadFromSampleTable(mediaInfo2.sampleTable);
                        }
                    }
                }
                
                notifyProgress(15);
                
                if (videoTrack != null) {
                    Mp4TrackInfo mediaInfo2 = mp4Parser.getVideoTrack();
                    if (mediaInfo2 != null && mediaInfo2.sampleTable.sampleCount > 0) {
                        ok = true;
                        videoTrack.loadFromSampleTable(mediaInfo2.sampleTable);
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Always moves progress to 20, so the mdat scan continues from there after a
                // failed attempt.
                notifyProgress(20);
            }
            
            return ok;
        }
    }
}
