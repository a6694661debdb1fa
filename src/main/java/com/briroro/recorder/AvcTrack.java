/*
 * Turns length-prefixed NAL units in a file into track samples. The constructor packs the csd-0
 * and csd-1 parameter sets into one codec-specific record. checkSample has to run before each
 * readSample: it checks the 4-byte length header and stores the unit's size and type. readSample
 * uses those to skip the unit and record it, with a timestamp that grows by one frame duration per
 * sample.
 */
package com.briroro.recorder;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AvcTrack extends AbstractTrack
{
	private byte[] codecSpecificData;
	/**
	 * Upper bound for a unit's length, width*height*3/2. For example, 1280x720 gives 1382400.
	 */
	private long maxFrameBytes;
	private int nalType;
	private int nalSize;

	private int codecSpecificSize = 0;
	private long timestamp = 0;
	private long frameDurationUs;

	public AvcTrack(int trackId, MediaFormat format)
	{
		super(trackId, format);
		buildCodecData(format);
		// A frame rate of 25 gives 40000 us per frame.
		frameDurationUs = 1000 * 1000L / MediaFormatUtils.getInteger(format, MediaFormat.KEY_FRAME_RATE, 25);
		maxFrameBytes = getWidth() * getHeight() * 3 / 2;
	}

	@Override
	public long readSample(SampleReader sampleReader, int defaultSize)
	{
		long startPos = sampleReader.getPosition();
		int bytesRead = sampleReader.skip(nalSize);

		// A short skip near the end of the file records nothing and leaves timestamp unchanged.
		if (bytesRead == nalSize)
		{
			addSample(startPos, nalSize, timestamp, nalType == 5);
			timestamp += frameDurationUs;
		}

		return sampleReader.getPosition() - startPos;
	}

	@Override
	public boolean checkSample(byte[] buffer)
	{
		nalSize = ByteMathUtils.readInt(buffer);

		if (nalSize > maxFrameBytes)
		{
			return false;
		}

		// Byte 4 is the first byte after the length. Its low 5 bits give the type that readSample
		// uses to flag sync samples.
		nalType = (buffer[4] & 0x1f);

		if (nalSize == 0 && nalType != 9)
		{
			return false;
		}

		// nalSize now includes the 4-byte length header, which is the span readSample skips.
		nalSize += 4;

		if (nalType > 21)
		{
			return false;
		}

		// A zero first byte keeps the length below 16777216.
		return buffer[0] == (byte) 0x00;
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

	private void buildCodecData(MediaFormat format)
	{
		ByteBuffer csd0 = format.getByteBuffer("csd-0");
		ByteBuffer csd1 = format.getByteBuffer("csd-1");
		int sequenceParameterSets = 0;
		int pictureParameterSets = 0;

		// Retrieve csd0
		byte[] csd0Bytes = new byte[csd0.remaining()];
		((Buffer) csd0).mark();
		csd0.get(csd0Bytes);
		((Buffer) csd0).reset();
		// Retrieve csd1
		byte[] csd1Bytes = new byte[csd1.remaining()];
		((Buffer) csd1).mark();
		csd1.get(csd1Bytes);
		((Buffer) csd1).reset();

		// Build codec specific data
		codecSpecificData = new byte[1024];
		codecSpecificData[0] = 0x01; // version
		codecSpecificData[1] = 0x64; // profile
		codecSpecificData[2] = 0x00; // compatibility
		codecSpecificData[3] = 0x0D; // level
		codecSpecificData[4] = (byte) 0xFF;

		// index 5 holds the sps count, patched below
		int pos = 6;

		int end = csd0Bytes.length;
		int start = 0;
		int current = 0;

		do
		{
			int limit = end - 4;
			// Scans for a 00 00 00 01 start code. Positions from end-4 on are not tested, and the
			// unit reaching them runs to the end of the data.
			if (current < limit && ((csd0Bytes[current] & 0xFF) != 0 || (csd0Bytes[current + 1] & 0xFF) != 0 || (csd0Bytes[current + 2] & 0xFF) != 0 || (csd0Bytes[current + 3] & 0xFF) != 1))
			{
				current++;
			}
			else
			{
				// the last unit runs to the end of the data
				if (current >= limit)
				{
					current = end;
				}

				// start is 0 only before the first start code, so leading bytes are dropped. Each
				// unit is written with a 2-byte big-endian length: 00 00 00 01 followed by a
				// 10-byte unit is written as 00 0A and those 10 bytes.
				if (start > 0)
				{
					int length = current - start;
					codecSpecificData[pos++] = (byte) (length >> 8);
					codecSpecificData[pos++] = (byte) (length & 0x00FF);
					System.arraycopy(csd0Bytes, start, codecSpecificData, pos, length);
					pos += length;
					sequenceParameterSets++;
				}

				current += 4;
				start = current;
			}
		}
		while (current < end);

		Logger.i("avtr", "csd0 contains " + sequenceParameterSets + " params");

		// patch sps count
		codecSpecificData[5] = (byte) (sequenceParameterSets | 0xE0);

		// reserve one byte for the pps count
		int ppsCountPos = pos;
		pos++;

		end = csd1Bytes.length;
		start = 0;
		current = 0;

		do
		{
			int limit = end - 4;
			if (current < limit && ((csd1Bytes[current] & 0xFF) != 0 || (csd1Bytes[current + 1] & 0xFF) != 0 || (csd1Bytes[current + 2] & 0xFF) != 0 || (csd1Bytes[current + 3] & 0xFF) != 1))
			{
				current++;
			}
			else
			{
				// the last unit runs to the end of the data
				if (current >= limit)
				{
					current = end;
				}

				if (start > 0)
				{
					int length = current - start;
					codecSpecificData[pos++] = (byte) (length >> 8);
					codecSpecificData[pos++] = (byte) (length & 0x00FF);
					System.arraycopy(csd1Bytes, start, codecSpecificData, pos, length);
					pos += length;
					pictureParameterSets++;
				}

				current += 4;
				start = current;
			}
		}
		while (current < end);

		// patch pps count
		codecSpecificData[ppsCountPos] = (byte) pictureParameterSets;

		// The array is 1024 bytes long, so all parameter sets with their length headers must fit
		// in it. codecSpecificSize marks how many bytes the record uses.
		codecSpecificSize = pos;
	}
}
