/*
 * Builds the per-sample tables of one media track: sizes, byte offsets, 1-based sync indexes and
 * run-length time deltas. Subclasses fill them by calling addSample while parsing, and the two
 * load methods fill them by replaying stored samples. Timestamps arrive in microseconds, are
 * counted from the first sample and are turned into timescale units: the sample rate for audio,
 * 90000 otherwise. getRuns closes the open run, so it belongs after the last addSample. The
 * methods at the bottom expose these tables through MediaTracks.Track.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTrack implements MediaTracks.Track
{
	private int trackId;
	private MediaFormat format;
	/**
	 * Delta of the previous sample in timescale units, or -1 before any sample.
	 */
	private int lastDelta = -1;
	private long lastPts = 0;
	private long firstPts = -1;
	/**
	 * Samples in the run not yet written to runs. getRuns sets it to 0 after flushing.
	 */
	private int runLength = 0;
	/**
	 * Largest rebased sample timestamp seen, unless setPtsBase set a larger value.
	 */
	private long ptsBase;

	/**
	 * Chooses which list addSample fills: sampleOffsets with int offsets, or sampleTimes with long
	 * offsets. Set it before any sample is added.
	 */
	private boolean useIntOffsets = true;
	private int timescale;
	private boolean isAudio;
	private int sampleRate;
	private int channelCount;
	private int width;
	private int height;

	private List<Integer> sampleSizes = new ArrayList<>();
	private List<Integer> sampleOffsets = new ArrayList<>();
	private List<Long> sampleTimes = new ArrayList<>();
	private List<Integer> syncSamples = new ArrayList<>();
	/**
	 * Time-to-sample pairs of [sample count, delta].
	 */
	private List<int[]> runs = new ArrayList<>();

	private long timeOffset = 0;

	public AbstractTrack(int trackId, MediaFormat format)
	{
		this.trackId = trackId;
		this.ptsBase = 0;
		this.timescale = 90000;
		this.format = format;

		isAudio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");

		if (isAudio)
		{
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			timescale = sampleRate;
		}
		else
		{
			width = format.getInteger(MediaFormat.KEY_WIDTH);
			height = format.getInteger(MediaFormat.KEY_HEIGHT);
		}
	}

	public void setTimeOffset(long timeOffset)
	{
		this.timeOffset = timeOffset;
	}

	public void setUseIntOffsets(boolean useIntOffsets)
	{
		this.useIntOffsets = useIntOffsets;
	}

	public void loadFromSampleTable(Mp4TrackInfo.SampleTable table)
	{
		// With lastPts at -1, the first replayed sample's delta rounds to 0, because
		// (-timescale+500000)/1000000 is 0 for timescales up to 500000.
		lastPts = -1;

		sampleSizes.clear();
		syncSamples.clear();
		sampleOffsets.clear();
		runs.clear();
		sampleTimes.clear();

		if (table == null || table.sampleCount <= 0)
		{
			return;
		}

		for (int i = 0; i < table.sampleCount; i += 1)
		{
			addSample(table.offsets[i], table.sizes[i], table.timestampsUs[i], table.syncFlags[i]);
		}
	}

	public void loadFromSamples(List<Mp4MoovCache.MoovSample> cacheSamples)
	{
		lastPts = -1;

		sampleSizes.clear();
		syncSamples.clear();
		sampleOffsets.clear();
		runs.clear();
		sampleTimes.clear();

		if (cacheSamples == null)
		{
			return;
		}

		for (Mp4MoovCache.MoovSample sample : cacheSamples)
		{
			addSample(sample.offset, sample.size, sample.timestamp, sample.keyFrame);
		}
	}

	public MediaFormat getFormat()
	{
		return format;
	}

	public void setPtsBase(long ptsBase)
	{
		this.ptsBase = ptsBase;
	}

	void addSample(long offset, int size, long sampleTimeStampUs, boolean isSync)
	{
		sampleSizes.add(size);

		if (useIntOffsets)
		{
			// Offsets are stored relative to timeOffset. The int cast keeps only the low 32 bits,
			// so this mode needs each result below 2^31.
			sampleOffsets.add((int) (offset - timeOffset));
		}
		else
		{
			sampleTimes.add(offset - timeOffset);
		}

		if (firstPts < 0)
		{
			firstPts = sampleTimeStampUs;
			runLength = 1;
		}

		// From here on, timestamps count from the first sample, so the first sample sits at 0.
		sampleTimeStampUs -= firstPts;

		// Delta to the previous sample in timescale units, rounded
		final int newDelta = (int) ((sampleTimeStampUs * timescale + 500000) / 1000000 - (lastPts * timescale + 500000) / 1000000);
		final int delta;

		// If the delta differs from the last one by less than 100us,
		// keep the last delta and shift the timestamp instead
		if (lastDelta > 0 && newDelta != lastDelta)
		{
			// This turns the unit difference back into rounded microseconds. At timescale 90000,
			// with lastDelta 3000 and newDelta 2999, it gives (1000000+45000)/90000 = 11, so the
			// timestamp moves 11 us and the delta stays 3000.
			final long duplicateOffset = ((lastDelta - newDelta) * 1000000L + timescale / 2) / timescale;

			if (duplicateOffset > -100 && duplicateOffset < 100)
			{
				sampleTimeStampUs += duplicateOffset;
				delta = lastDelta;
			}
			else
			{
				delta = newDelta;
			}
		}
		else
		{
			delta = newDelta;
		}

		// A delta is the duration of the sample before it, so each run is written one sample late.
		// The third sample writes [1, d] for the first sample. Later samples either extend the run
		// or close it when the delta changes.
		if (sampleSizes.size() > 2)
		{
			if (sampleSizes.size() == 3 || delta != lastDelta)
			{
				addRun(runLength, lastDelta);
				runLength = 1;
			}
			else
			{
				runLength++;
			}
		}

		lastDelta = delta;

		// lastPts holds the shifted timestamp, so a corrected sample becomes the base for the next
		// delta.
		lastPts = sampleTimeStampUs;

		if (sampleTimeStampUs > ptsBase)
		{
			this.ptsBase = sampleTimeStampUs;
		}

		if (isSync)
		{
			// Sync indexes are 1-based: this is the number of sizes after this sample was added.
			syncSamples.add(sampleSizes.size());
		}
	}

	private void addRun(int length, int delta)
	{
		runs.add(new int[] { length, delta });
	}

	private long getStartGap(long compareStamp)
	{
		// The gap is nonzero only when a sample exists and compareStamp is a non-negative value
		// other than firstPts. For example, firstPts 1500000 against 1000000 gives 500000.
		if (compareStamp >= 0 && firstPts != -1 && firstPts != compareStamp)
		{
			return firstPts - compareStamp;
		}
		return 0;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getSampleRate()
	{
		return sampleRate;
	}

	@Override
	public int getChannelCount()
	{
		return channelCount;
	}

	public long getPts(long stamp)
	{
		return ptsBase + getStartGap(stamp);
	}

	public long getFirstPts()
	{
		return firstPts;
	}

	@Override
	public int getTimescale()
	{
		return timescale;
	}

	public String getMime()
	{
		return format.getString(MediaFormat.KEY_MIME);
	}

	public boolean isSupported()
	{
		return true;
	}

	@Override
	public byte[] getCodecSpecificData()
	{
		return new byte[0];
	}

	@Override
	public int getCodecSpecificSize()
	{
		return 0;
	}

	@Override
	public List<Integer> getSampleSizes()
	{
		return sampleSizes;
	}

	public List<Integer> getSampleOffsets()
	{
		return sampleOffsets;
	}

	public List<Long> getSampleTimes()
	{
		return sampleTimes;
	}

	public List<Integer> getSyncSamples()
	{
		return syncSamples;
	}

	public List<int[]> getRuns()
	{
		// Flushes the open run only once. runLength is 0 afterwards, so later calls return the
		// same list unchanged.
		if (runLength > 0)
		{
			// A lone sample has no following delta and gets duration 0. Otherwise the last sample
			// reuses the previous delta and joins the open run.
			if (sampleSizes.size() == 1)
			{
				lastDelta = 0;
			}
			else
			{
				runLength++;
			}

			// With two samples no run has been written yet, so the list becomes [1, d], [1, d]. A
			// single sample gives only [1, 0].
			if (sampleSizes.size() <= 2)
			{
				addRun(1, lastDelta);
				if (runLength-1 > 0)
				{
					addRun(runLength-1, lastDelta);
				}
			}
			else
			{
				addRun(runLength, lastDelta);
			}

			runLength = 0;
		}

		return runs;
	}

	public List<int[]> getEdits()
	{
		return Collections.emptyList();
	}

	// MediaTracks.Track: each sample is its own chunk; offsets stay relative to the mdat data,
	// and MediaTracks adds the position of the mdat data it writes.
	@Override
	public boolean isAudioTrack()
	{
		return isAudio();
	}

	@Override
	public int getTrackIndex()
	{
		return getTrackId();
	}

	@Override
	public long getDuration(long startUs)
	{
		return getPts(startUs);
	}

	@Override
	public long getFirstTimestamp()
	{
		return getFirstPts();
	}

	@Override
	public List<Integer> getChunkOffsets()
	{
		return getSampleOffsets();
	}

	@Override
	public List<Long> getChunkOffsets64()
	{
		return getSampleTimes();
	}

	@Override
	public List<Integer> getSyncSampleIndexes()
	{
		return getSyncSamples();
	}

	@Override
	public List<int[]> getTimeToSampleEntries()
	{
		return getRuns();
	}

	@Override
	public List<int[]> getSampleToChunkEntries()
	{
		return Collections.singletonList(new int[] { 1, 1 });
	}

	@Override
	public String getMimeType()
	{
		return getMime();
	}

	@Override
	public boolean isFragmented()
	{
		return false;
	}

	public abstract long readSample(SampleReader sampleReader, int trackBufferSize);

	public abstract boolean checkSample(byte[] buffer);
}
