/*
 * Reads and discards one AAC channel's filter data, leaving the reader just past it.
 */
package com.briroro.recorder;

public class TnsData
{
	private final static int[] shortWindowBits = { 1, 4, 3 };
	private final static int[] longWindowBits = { 2, 6, 5 };

	public void decode(BitReader reader, IcsInfo channel) throws FlaggedIoException
	{
		final int windows = channel.getWindowCount();
		final boolean isShortWindow = channel.isShortWindow();
		// Bit widths for the filter count, the filter length and the order: short windows use 1, 4
		// and 3 bits.
		final int[] idxTable = isShortWindow ? shortWindowBits : longWindowBits;

		for (int i = 0; i < windows; i++)
		{
			int nFilt = reader.readBits(idxTable[0]);

			if (nFilt != 0)
			{
				int coefRes = reader.readBit();
				for (int filt = 0; filt < nFilt; filt++)
				{
					reader.readBits(idxTable[1]);
					int order = reader.readBits(idxTable[2]);

					if (order > 20)
					{
						throw new FlaggedIoException("TNS filter out of range: " + order);
					}

					if (order != 0)
					{
						reader.readBool();
						int coefCompress = reader.readBit();
						// With coefRes 1 and coefCompress 0, each coefficient takes 4 bits, so
						// order 8 skips 32 bits.
						int coefLen = 3 + coefRes - coefCompress;
						// skip the filter coefficients
						reader.skipBits(order * coefLen);
					}
				}
			}
		}
	}
}
