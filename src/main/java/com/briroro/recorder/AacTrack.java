/*
 * Reads AAC audio samples from a file one frame at a time. The constructor copies the format's
 * csd-0 bytes and builds a decoder from them. Each readSample call peeks a block, asks the decoder
 * for the frame's byte length, skips that many bytes and records the frame with addSample.
 * Timestamps grow by a fixed frame duration that is taken from the first frame.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AacTrack extends AbstractTrack
{
	private byte[] codecSpecificData;
	private int codecSpecificSize = 0;
	private byte[] decodeBuffer;
	private long presentationTimeUs = 0;
	private long frameDurationUs = -1;
	private AacDecoder decoder;

	public AacTrack(int trackId, MediaFormat format)
	{
		super(trackId, format);

		try
		{
			ByteBuffer byteBuffer = format.getByteBuffer("csd-0");
			codecSpecificData = new byte[byteBuffer.remaining()];
			((Buffer) byteBuffer).mark();
			byteBuffer.get(codecSpecificData);
			((Buffer) byteBuffer).reset();

			codecSpecificSize = byteBuffer.remaining();
			// If this throws, decoder stays null and readSample records nothing and returns 0.
			decoder = new AacDecoder(codecSpecificData);
		}
		catch (FlaggedIoException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public long readSample(SampleReader sampleReader, int defaultSize)
	{
		if (decoder == null)
		{
			return 0;
		}

		if (decodeBuffer == null || decodeBuffer.length < defaultSize)
		{
			decodeBuffer = new byte[defaultSize];
		}

		long start = sampleReader.getPosition();
		int bytesRead = sampleReader.peek(decodeBuffer, 0, defaultSize);

		if (bytesRead > 0)
		{
			try
			{
				int skip = decoder.decodeFrame(decodeBuffer);

				if (frameDurationUs < 0)
				{
					// init frame duration, assume bitrate is 128Kbps
					frameDurationUs = skip * 8 * 1000000L / 128000L;
				}

				sampleReader.skip(skip);
				addSample(start, skip, presentationTimeUs, false);
				presentationTimeUs += frameDurationUs;
			}
			catch (FlaggedIoException e)
			{
				e.printStackTrace();
			}
		}

		return sampleReader.getPosition() - start;
	}

	@Override
	public boolean checkSample(byte[] header)
	{
		int sampleSize = ByteMathUtils.readInt(header);
		if (sampleSize >= 1000000)
		{
			return true;
		}

		if (header[4] == 0x3e && header[5] == 100)
		{
			return true;
		}

		return true;
	}

	@Override
	public byte[] getCodecSpecificData()
	{
		return codecSpecificData;
	}

	@Override
	public int getCodecSpecificSize()
	{
		return codecSpecificSize;
	}
}
