/*
 * Records one audio or video track for Mp4Muxer2 and accumulates the tables that describe it:
 * sample sizes, chunk offsets, sample-to-chunk runs, sync sample numbers and time-to-sample runs.
 * The constructor reads track settings from a MediaFormat and builds the codec configuration, an
 * avcC-style record for video. After startRecording, writeSample copies each codec buffer into a
 * pooled FrameBuffer and addSample updates the tables; with one track the sample goes straight
 * through the muxer, otherwise samples are grouped into chunks and queued with enqueueChunks. The
 * tables are complete only after stopRecording closes the last chunk and run.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A track written to an Mp4-container file.
 *
 */

public class Mp4TrackWriter implements MediaTracks.Track {
	
    private Mp4Muxer2 muxer;
    private int trackIndex;
    private boolean isAudio;
    private boolean isVideo;
    private boolean avcFlag;
    private String mimeType;
    /**
     * Ticks per second for this track's times: 90000 for video, the sample rate for audio.
     */
    private int timescale;
    private int width;
    private int height;
    private int sampleRate;
    private int channelCount;
    /**
     * Stays -1 until the first accepted sample sets it.
     */
    private long firstTimestamp;
    private long prevTimestamp;
    private BufferPool bufferPool;
    
    /**
     * Relative time of the previous sample in microseconds, after any snapping in addSample.
     */
    private long lastSampleTime;
    private long maxRelativeTime; /* duration */
    /**
     * Only the first codecSpecificSize bytes are meaningful; stays null if the format lacks the
     * needed csd buffers.
     */
    private byte[] codecSpecificData;
    private long dataSize = 0;
    private long totalBytes = 0;
    private boolean seenKeyFrame = false;

    private List<Integer> sampleSizes = new ArrayList<Integer>();
    private List<Integer> chunkOffsets = new ArrayList<Integer>();
    private List<int[]> sampleToChunkEntries = new ArrayList<int[]>();
    private List<Integer> syncSampleIndexes = new ArrayList<Integer>();
    private List<int[]> timeToSampleEntries = new ArrayList<int[]>();
    private List<int[]> compositionEntries = new ArrayList<int[]>(); // compositionTimeOffsets
    private List<Long> chunkOffsets64 = new ArrayList<Long>();
    private int codecSpecificSize = 0;
    /**
     * Delta in timescale ticks between the previous two samples; each new delta is compared with
     * it to extend or close a time-to-sample run.
     */
    private long lastCompositionTime;
    /**
     * Number of samples in the current run that share lastCompositionTime as their duration.
     */
    private int sampleRunLength = 1;
    private int lastSampleSize;
    private boolean uniformSamples = true;
	
    
    private int chunkCount = 0;
    private List<FrameBuffer> pendingSamples = new ArrayList<FrameBuffer>();
    /**
     * Relative time in microseconds where the current chunk began; 0 means not yet set.
     */
    private long chunkStartTime;
    private long chunkDurationUs = 1000000L;
    private long chunkSampleLimit = 0;
    /**
     * Sample count of the chunk that last produced a sample-to-chunk entry, so a run of equal
     * chunks gets one entry.
     */
    private int lastChunkSampleCount;
    
    private boolean started = false;
    private boolean use64BitOffsets = false;
    
    private int errorCode = 0;
    
    
    /**
     * The format must carry a mime type, plus width and height for video or sample rate and
     * channel count for audio; other mime types keep the 90 kHz timescale and get a plain csd-0
     * copy.
     */
    Mp4TrackWriter(Mp4Muxer2 mux, MediaFormat format, int trackIndexInMuxer) {
    	muxer = mux;
    	String mime = format.getString(MediaFormat.KEY_MIME);
        isAudio = mime.startsWith("audio/");
        isVideo = mime.startsWith("video/");
        avcFlag = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
        mimeType = mime;
        timescale = 90000; // 90 kHz timescale unless the track is audio
        if (isVideo) {
        	width = format.getInteger(MediaFormat.KEY_WIDTH);
        	height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } else if (isAudio) {
        	sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        	channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        	timescale = sampleRate;
        }
        readCodecConfig(format);
        firstTimestamp = -1;
        prevTimestamp = -1;
        trackIndex = trackIndexInMuxer;
        bufferPool = new BufferPool(500);
    }

    // Update chunk settings.
    // By default a chunk spans one second (1000000 microseconds); this switches
    // to a fixed number of samples per chunk instead.
    public void setSamplesPerChunk(int samples) {
    	// With samples zero or less both limits are zero, and addSample then queues every sample
    	// as soon as it arrives.
    	chunkDurationUs = 0;
    	chunkSampleLimit = samples;
    }
    
    @Override
    public boolean isAudioTrack() {
    	return isAudio;
    }

    @Override
    public int getTrackIndex() {
    	return trackIndex;
    }
    
    public boolean isAvc() {
    	return avcFlag;
    }
    
    @Override
    public int getWidth() {
    	return width;
    }
    
    @Override
    public int getHeight() {
    	return height;
    }
    
    @Override
    public int getTimescale() {
    	return timescale;
    }
    
    @Override
    public int getSampleRate() {
    	return sampleRate;
    }
    
    @Override
    public int getChannelCount() {
    	return channelCount;
    }
    
    @Override
    public long getDuration(long tot_dur) {
    	// Example: maxRelativeTime 5000000 with firstTimestamp 1200000 and tot_dur 1000000 gives
    	// 5200000.
    	return maxRelativeTime + computeStartOffset(tot_dur);
    }
    
    @Override
    public long getFirstTimestamp() {
    	return firstTimestamp;
    }
    
    @Override
    public List<Integer> getSampleSizes() {
    	return sampleSizes;
    }
    
    @Override
    public List<Integer> getChunkOffsets() {
    	return chunkOffsets;
    }

    @Override
    public List<Long> getChunkOffsets64() {
    	return chunkOffsets64;
    }
    
    @Override
    public List<Integer> getSyncSampleIndexes() {
    	return syncSampleIndexes;
    }
    
    @Override
    public List<int[]> getTimeToSampleEntries() {
    	return timeToSampleEntries;
    }
    
    @Override
    public List<int[]> getSampleToChunkEntries() {
    	return sampleToChunkEntries;
    }
    
    @Override
    public byte[] getCodecSpecificData() {
    	return codecSpecificData;
    }
    
    @Override
    public int getCodecSpecificSize() {
    	return codecSpecificSize;
    }
    
    @Override
    public String getMimeType() {
    	return mimeType;
    }
    
    @Override
    public boolean isFragmented() {
    	return false;
    }
    
    /**
     * Once a value too large for 32 bits arrives and the muxer allows 64-bit offsets, every later
     * offset goes to chunkOffsets64; earlier ones stay in chunkOffsets until stopRecording moves
     * them.
     */
    public void addChunkOffset(long val) {
    	if (!muxer.isUse32BitOffset() && val > 0xffffffffL)
    		use64BitOffsets = true;
    	
    	if (use64BitOffsets) {
    		chunkOffsets64.add(val);
    	} else {
    		chunkOffsets.add((int)val);
    	}
    }
    
    public long getDataSize() {
    	/* Returns the estimated number of bytes for this track: sample data plus tables. */
    	return dataSize;
    }

	// Copy the codec output buffer into a pooled FrameBuffer.
    private FrameBuffer fillSample(ByteBuffer sdata, MediaCodec.BufferInfo info) {

    	// Copy to the local buffer
    	ByteBuffer sBuf = sdata;
    	((Buffer) sBuf).clear();
        ((Buffer) sBuf).position(info.offset);
        ((Buffer) sBuf).limit(info.offset + info.size);
        
		// The clear, position and limit calls above select bytes info.offset to
		// info.offset+info.size of the codec buffer, changing that buffer's position and limit;
		// the flip below leaves the copy readable from 0.
		FrameBuffer buffer = bufferPool.obtain(sBuf.remaining());
		buffer.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        ByteBuffer tmpBuf = buffer.data;
        ((Buffer) tmpBuf).clear();
        tmpBuf.put(sBuf);
        ((Buffer) tmpBuf).flip();

        return buffer;
    }

    /**
     * Returns 1 before startRecording or for an ignored sample, 0 when accepted, and a negative
     * code from addSample otherwise: -1 muxer error, -2 split needed, -3 timestamp going
     * backwards.
     */
    public int writeSample(ByteBuffer sdata, MediaCodec.BufferInfo info, long eptu) {
    	if (!started) return 1; // not started yet
    	if (errorCode <= -1) {
    		return errorCode;
    	}
    	return addSample(fillSample(sdata, info), eptu);
    }
    
    // Add a sample to the mix
    private int addSample(FrameBuffer sample, long timestamp) {
    	long timestampUs = sample.info.presentationTimeUs;
    	int flags = sample.info.flags;
        
        // Removes a leading 00 00 00 01 so the data can be stored length-prefixed.
        if (avcFlag)
        	skipStartCode(sample.data);
        
        int saveSize = sample.data.remaining();
        if (avcFlag) saveSize += 4; // size written before the sample data
        totalBytes += saveSize;
        updateDataSize();
        // -2 is returned before any table changes, so the sample is not recorded in this track.
        if (muxer.shouldSplit()) // file size limit exceeded
        	return -2;
        
        // Don't write video frames prior to the first key frame.
        boolean isKeyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        if (isVideo && !seenKeyFrame && !isKeyFrame) {
        	logInfo("Video skip non-key frame");
        	return 1; // return, but don't signal the muxer
        }
        if (isVideo && isKeyFrame) {
        	seenKeyFrame = true;
        }
                
        // An empty size list means this is the first accepted sample; its time becomes the track
        // origin and is reported to the muxer.
        if (sampleSizes.isEmpty()) {
	        firstTimestamp = timestampUs; /* first timestamp */
	        muxer.updateStartTimestamp(firstTimestamp);
        }
        long relativeTimeUs = timestampUs - firstTimestamp;
        if (relativeTimeUs > maxRelativeTime) maxRelativeTime = relativeTimeUs;
        // Rounds microseconds to the nearest tick: at 90000, 33333 us gives
        // (90000*33333+500000)/1000000 = 3000; at 44100, 23220 us gives 1024.
        long relative = (timescale * relativeTimeUs + 500000) / 1000000;
        long lastRelative = (timescale * lastSampleTime + 500000) / 1000000;
        long delta = relative - lastRelative;
        // A negative delta means the timestamp went back; the sample is refused with -3 and no
        // table is changed.
        if (delta < 0) {
        	logWarn("do not support out of order frames (timestamp: "+relativeTimeUs+" < last: "+lastSampleTime+" for "+(isAudio?"Audio":"Video")+" track");
        	return -3;
        }
        
        // Snap a delta within 100 us of the previous delta to the previous delta
        if (lastCompositionTime > 0 && delta != lastCompositionTime) {
    		// Example at 90000: previous delta 3000 and new delta 3003 give
    		// (-3*1000000+45000)/90000 = -32 us, inside the window, so delta becomes 3000 and the
    		// sample time moves back 32 us.
    		long deltaUs = ((lastCompositionTime - delta)*1000000 + (timescale/2)) / timescale;
        	if (deltaUs > -100 && deltaUs < 100) {
        		delta = lastCompositionTime;
        		relativeTimeUs += deltaUs;
        	}
        }
        
        sampleSizes.add(saveSize);
        // Each delta is the duration of the sample before it, so entries start only at the third
        // sample: the first sample's duration is written alone, then a run grows while deltas
        // repeat and is written when they change.
        if (sampleSizes.size() > 2) {
        	if (sampleSizes.size() == 3 || delta != lastCompositionTime) {
        		addTimeToSampleEntry(sampleRunLength, (int)lastCompositionTime);
            	sampleRunLength = 1;
        	}
        	else
        		sampleRunLength += 1;
        }

        if (uniformSamples) {
        	if (sampleSizes.size() >= 2 && lastSampleSize != saveSize)
        		uniformSamples = false;
        	lastSampleSize = saveSize;
        }

        lastCompositionTime = delta;
        lastSampleTime = relativeTimeUs;
        // Numbers are 1-based sample positions; the key flag is checked for audio samples too.
        if (isKeyFrame) {
        	syncSampleIndexes.add(sampleSizes.size()); // 1 == first sample
        }
        
        // Direct write the FrameBuffer to the output stream for a single track,
        // otherwise send to the muxer to run in a separate queue.

        if (muxer.getTrackCount() == 1) {
        	// With one track only the first write's offset is kept, and stopRecording records the
        	// whole track as a single chunk.
        	long offset;
	        if (avcFlag)
	        	offset = muxer.writeChunk(isAudio, sample);
	        else
	        	offset = muxer.writeChunkAlt(isAudio, sample);
	        if (offset < 0) {
	        	return -1;
	        }
	        if (chunkOffsets.size() + chunkOffsets64.size() == 0) {
		        addChunkOffset(offset);
	        }
	        sample.release();
        } else {
        	pendingSamples.add(sample);
	        // Both limits zero: each sample is queued at once and no sample-to-chunk entry is
	        // added here.
	        if (chunkDurationUs <= 0 && chunkSampleLimit <= 0) {
	        	if (!flushPendingSamples()) // muxer error
	        		return -1;
	        } else {
	        	if (chunkDurationUs > 0) {
		        	// The first sample's relative time is 0, so the chunk start is actually taken
		        	// from the second sample.
		        	if (chunkStartTime == 0) {
		        		chunkStartTime = relativeTimeUs;
		        	} else if (relativeTimeUs - chunkStartTime > chunkDurationUs) {
			        	// The sample that crosses the duration is already pending, so it ends the
			        	// current chunk while its time starts the next one.
			        	++chunkCount;
			        	// An entry is written only when the chunk size changes: chunks of 30, 30
			        	// and 31 samples give (1,30) and (3,31).
			        	if (chunkCount == 1 || lastChunkSampleCount != pendingSamples.size()) {
			        		lastChunkSampleCount = pendingSamples.size();
			        		addSampleToChunkEntry(chunkCount, lastChunkSampleCount);
			        	}
		        		if (flushPendingSamples()) {
				        	chunkStartTime = relativeTimeUs;
		        		} else { // muxer error
		        			return -1;
		        		}
		        	}
	        	} else if (pendingSamples.size() >= chunkSampleLimit) {
		        	// Sample-count mode: a chunk closes as soon as the limit of samples is
		        	// pending.
		        	++chunkCount;
		        	if (chunkCount == 1 || lastChunkSampleCount != pendingSamples.size()) {
		        		lastChunkSampleCount = pendingSamples.size();
		        		addSampleToChunkEntry(chunkCount, lastChunkSampleCount);
		        	}
	        		if (!flushPendingSamples()) // muxer error
	        			return -1;
	        	}
	        }
        }
        return 0;
    }
    
    /**
     * Estimates box bytes: 12 per sample-to-chunk entry, 8 per time-to-sample or composition
     * entry, 4 per sync entry and per sample size, and 4 or 8 per chunk offset, added to the
     * sample bytes.
     */
    private void updateDataSize() {
        int chunkListSize = chunkOffsets.size() * ((use64BitOffsets) ? 8 : 4);
        chunkListSize += chunkOffsets64.size() * 8;
        dataSize = totalBytes;
        dataSize += sampleToChunkEntries.size() * 12 
        			  + syncSampleIndexes.size() * 4 
        			  + timeToSampleEntries.size() * 8 
        			  + compositionEntries.size() * 8 
        			  + chunkListSize
        			  + sampleSizes.size() * 4;
    }
    
    /**
     * The pending list is cleared even when the muxer reports failure.
     */
    private boolean flushPendingSamples() {
		boolean res = muxer.enqueueChunks(this, pendingSamples);
		pendingSamples.clear();
		return res;
    }
    
    public void startRecording() {
    	started = true;
    }
    
    public void stopRecording() {
    	// A call before startRecording or a second call does nothing.
    	if (!started) return;
    	started = false;
    	if (muxer.getTrackCount() == 1) {
        	addSampleToChunkEntry(1, sampleSizes.size());
    	} else if (!pendingSamples.isEmpty()){
    		// Leftover samples form the final, possibly shorter, chunk; its entry is added even if
    		// its size matches the previous chunk.
    		addSampleToChunkEntry(++chunkCount, pendingSamples.size());
	        flushPendingSamples();
    	}
    	// Closes the time-to-sample runs: a single sample gets duration 0, otherwise the run is
    	// extended by the last sample reusing the last delta. Two samples give (1,d) and (1,d);
    	// four with equal deltas give (1,d) and (3,d).
    	if (sampleSizes.size() == 1)
    		lastCompositionTime = 0;
    	else
    		sampleRunLength++;
    	if (sampleSizes.size() <= 2) {
    		addTimeToSampleEntry(1, (int)lastCompositionTime);
    		if (sampleRunLength - 1 > 0)
    			addTimeToSampleEntry(sampleRunLength - 1, (int)lastCompositionTime);
    	} else {
    		addTimeToSampleEntry(sampleRunLength, (int)lastCompositionTime);
    	}
    	// Merge current chunk-offsets into offsets64 if writing with 64-bit offsets.
    	if (use64BitOffsets && !chunkOffsets.isEmpty()) {
    		// Offsets stored as int are masked back to unsigned and placed in front, since they
    		// were recorded before the 64-bit ones.
    		List<Long> offsets = new ArrayList<Long>(chunkOffsets.size());
    		for (Integer val : chunkOffsets)
    			offsets.add(val.longValue() & 0xffffffffL);
			chunkOffsets.clear();
    		chunkOffsets64.addAll(0, offsets);
    	}
    }
    
    /**
     * The result is negative when this track starts before tot_dur.
     */
    private long computeStartOffset(long tot_dur) {
    	// Offset of this track's first timestamp from the given start time,
    	// or zero if either is unknown or they are equal.
    	long startOffset = 0;
    	if (tot_dur >= 0 && firstTimestamp != -1 && firstTimestamp != tot_dur)
    		startOffset = firstTimestamp - tot_dur;
    	return startOffset;
    }

    // Add a run of samples with the same duration.  Note that a sample could have zero duration.
    private void addTimeToSampleEntry(int sampleCount, int duration) {
        if (duration == 0)
        	logInfo("0-duration samples found: " + sampleCount);
		timeToSampleEntries.add(new int[]{sampleCount, duration});
    }

    private void addSampleToChunkEntry(int first_chunk, int count) {
    	sampleToChunkEntries.add(new int[]{first_chunk, count});
    }

    // Skip a start code 00000001 if present; otherwise leave the buffer position unchanged.
    private static void skipStartCode(ByteBuffer sdata) {
    	
        // Only the four-byte form is recognised; mark and reset restore the position when the
        // first bytes differ.
        if (sdata.remaining() < 4)
        	return;
        
        int b0, b1, b2, b3;

        ((Buffer) sdata).mark();
    
        b0 = sdata.get() & 0xff;
        b1 = sdata.get() & 0xff;
        b2 = sdata.get() & 0xff;
        b3 = sdata.get() & 0xff;
    
        if (b0 != 0 || b1 != 0 || b2 != 0 || b3 != 1) {
        	((Buffer) sdata).reset();
        }
    }
    
    // Build the codec-specific data from csd-0/csd-1: an avcC record for video,
    // a plain copy of csd-0 otherwise.
    private void readCodecConfig(MediaFormat format) {

    	ByteBuffer bb0 = MediaFormatUtils.getByteBuffer(format, "csd-0");
    	ByteBuffer bb1 = MediaFormatUtils.getByteBuffer(format, "csd-1");
        
        if (isVideo) {
        	buildAvcConfig(bb0, bb1);
        } else {
        	copyCodecConfig(bb0);
        }
    }
    
    // Copy specific data from audio format to a byte array.
    private void copyCodecConfig(ByteBuffer bb0) {
        // Without csd-0, codecSpecificData stays null and its size 0.
        if (bb0 == null) 
        	return;
        codecSpecificData = new byte[bb0.remaining()];
        ((Buffer) bb0).mark();
        bb0.get(codecSpecificData);
        ((Buffer) bb0).reset();
        // mark and reset keep bb0's position, so the size equals the copied length.
        codecSpecificSize = bb0.remaining();  
    }
    
    // Copy specific data from video format to a byte array.
    // Layout: 5 header bytes, SPS count, SPS entries (u16 size + data),
    // PPS count, PPS entries (u16 size + data).
    private void buildAvcConfig(ByteBuffer bb0, ByteBuffer bb1) {

        // Both buffers are required; otherwise no configuration is built.
        if (bb0 == null || bb1 == null)
        	return;

        byte[] f0, f1;
        
        f0 = new byte[bb0.remaining()];
        ((Buffer) bb0).mark();
        bb0.get(f0);
        ((Buffer) bb0).reset();

        f1 = new byte[bb1.remaining()];
        ((Buffer) bb1).mark();
        bb1.get(f1);
        ((Buffer) bb1).reset();

    	// Fixed 1024-byte buffer; codecSpecificSize records how much of it is used.
    	codecSpecificData = new byte[1024];
        
        int i, k = 0;
        
        int count, e, b0, b1;

        codecSpecificData[k++] = 1;
        // Bytes 1 to 3 are placeholders, overwritten from the first SPS below when one is found.
        codecSpecificData[k++] = 100;
        codecSpecificData[k++] = 0;
        codecSpecificData[k++] = 13;
        codecSpecificData[k++] = (byte)0xff;
        k++; // byte 5 holds the SPS count

        count = 0; e = 0;
        // Each start code ends the unit before it, which is copied with a 2-byte length; bytes
        // before the first start code are skipped. Example: 00 00 00 01 A B C D writes 00 04 A B C
        // D, and bytes 9 to 11 then become B C D.
        for (i = 0; i < f0.length - 4; i++) {
        	b0 = f0[i] & 0xff;
        	b1 = f0[i+1] & 0xff;
        	if (b0 == 0 && b1 == 0 && f0[i+2] == 0 && f0[i+3] == 1) {
        		if (e > 0) {
        			k += put16(codecSpecificData, k, i-e);
        			System.arraycopy(f0, e, codecSpecificData, k, i-e);
        			k += i-e;
        			++count;
        		}
        		e = i+4;
        		i += 3;
        	}
        }
        // The last unit has no following start code, so it runs to the end of the array.
        if (e > 0 && e < f0.length) {
        	i = f0.length;
			k += put16(codecSpecificData, k, i-e);
			System.arraycopy(f0, e, codecSpecificData, k, i-e);
			k += i-e;
			++count;
        }
        Logger.debug("trk", "csd0 contains " + count + " params");

        codecSpecificData[5] = (byte)(0xe0 | count); // SPS sequences
        if (count > 0) {
        	// Profile, compatibility and level come from the first SPS (after its 2-byte length and NAL header).
        	codecSpecificData[1] = codecSpecificData[9];
        	codecSpecificData[2] = codecSpecificData[10];
        	codecSpecificData[3] = codecSpecificData[11];
        }
        
        // PPS units from csd-1 are appended after this count byte in the same way.
        int ppsCountIndex = k++; // holds the PPS count
        count = 0; e = 0;
        for (i = 0; i < f1.length - 4; i++) {
        	b0 = f1[i] & 0xff;
        	b1 = f1[i+1] & 0xff;
        	if (b0 == 0 && b1 == 0 && f1[i+2] == 0 && f1[i+3] == 1) {
        		if (e > 0) {
        			k += put16(codecSpecificData, k, i-e);
        			System.arraycopy(f1, e, codecSpecificData, k, i-e);
        			k += i-e;
        			++count;
        		}
        		e = i+4;
        		i += 3;
        	}
        }
        if (e > 0 && e < f1.length) {
        	i = f1.length;
			k += put16(codecSpecificData, k, i-e);
			System.arraycopy(f1, e, codecSpecificData, k, i-e);
			k += i-e;
			++count;
        }
        
        codecSpecificData[ppsCountIndex] = (byte)count; // PPS sequences
        codecSpecificSize = k;

    }

    /**
     * Writes n big-endian into two bytes, e.g. 300 gives 0x01 0x2C, and returns the two bytes
     * used.
     */
    private int put16(byte[] b, int offset, int n) {
    	b[offset++] = (byte)((n>>8) & 0xff);
    	b[offset++] = (byte)(n & 0xff);
    	return 2;
    }

	private static void logInfo(String message) {
		Logger.debug("trk", message);
	}
    
	private static void logWarn(String message) {
		Logger.warn("trk", message);
	}
}
