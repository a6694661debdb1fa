/*
 * Holds at most one sample description per track index. addSample replaces any earlier entry for
 * that index and returns the map for chaining. The sorted flag is only stored and returned.
 */
package com.briroro.recorder;

import android.util.SparseArray;

public class SampleInfoMap
{
	public class SampleInfo
	{
		public long offset;
		public int size;
		public long timeUs;

		SampleInfo(long offset, int size, long timeUs)
		{
			this.offset = offset;
			this.size = size;
			this.timeUs = timeUs;
		}
	}

	SparseArray<SampleInfo> samples = new SparseArray<>();
	private boolean sorted = false;

	public SampleInfoMap addSample(int trackIndex, long offset, int size, long timeUs)
	{
		samples.put(trackIndex, new SampleInfo(offset, size, timeUs));
		return this;
	}

	public SampleInfo getSample(int trackIndex)
	{
		return samples.get(trackIndex);
	}

	public SampleInfoMap setSorted(boolean sorted)
	{
		this.sorted = sorted;
		return this;
	}

	public boolean isSorted()
	{
		return sorted;
	}
}
