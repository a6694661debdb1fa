/*
 * Reads one channel's AAC lag, coefficient and band flags, keeping the lag, coefficient and last
 * band. copyFrom copies these and the prediction buffer from another instance.
 */
package com.briroro.recorder;

public class LtpData
{
	private final int[] predictionBuffer;
	private int ltpLag;
	private int ltpCoef;
	private int ltpLastBand;
	private boolean ltpLagUpdate;
	private final int frameLength;

	public LtpData(int frameLen)
	{
		frameLength = frameLen;
		predictionBuffer = new int[frameLength * 4];
	}

	public void decode(BitReader reader, IcsInfo channel, AudioObjectType profile) throws FlaggedIoException
	{
		ltpLag = 0;
		if (profile.equals(AudioObjectType.AAC_LD))
		{
			ltpLagUpdate = reader.readBool();
			if (ltpLagUpdate)
			{
				ltpLag = reader.readBits(10);
			}
		}
		else
		{
			ltpLag = reader.readBits(11);
		}

		// The lag may be at most twice the frame length, for example 2048 for 1024-sample frames.
		// Larger values throw.
		if (ltpLag > frameLength << 1)
		{
			throw new FlaggedIoException("LTP lag too large: " + ltpLag);
		}

		ltpCoef = reader.readBits(3);

		final int windowCount = channel.getWindowCount();

		if (channel.isShortWindow())
		{
			for (int sbg = 0; sbg < windowCount; sbg++)
			{
				// && reads the second flag only when the first is set, and reads the 4 bits only
				// when both are set.
				if (reader.readBool() && reader.readBool())
				{
					reader.readBits(4);
				}
			}
		}
		else
		{
			ltpLastBand = Math.min(channel.getMaxSfb(), 40);
			reader.skipBits(ltpLastBand);
		}
	}

	public void copyFrom(LtpData other)
	{
		// Copies this buffer's full length from other, so other must have been built with at least
		// the same frame length.
		System.arraycopy(other.predictionBuffer, 0, predictionBuffer, 0, predictionBuffer.length);
		ltpCoef = other.ltpCoef;
		ltpLag = other.ltpLag;
		ltpLastBand = other.ltpLastBand;
		ltpLagUpdate = other.ltpLagUpdate;
	}
}
