/*
 * Parses an AAC ADIF header from a BitReader. The static check peeks the 32-bit id. parse then
 * reads the header fields in stream order into a new instance, ending with one bitrate value and
 * one ProgramConfig per program.
 */
package com.briroro.recorder;

/**
 * Implements parsing of the AAC ADIF header.
 */
public final class AdifHeader
{
	private boolean hasCopyrightId;
	private byte[] copyrightId = new byte[9];
	private boolean variableBitrate;
	private int programCount;
	private int[] bitrates;
	private ProgramConfig[] programConfigs;

	public static boolean isAdifHeader(BitReader reader) throws FlaggedIoException
	{
		// Peeks without consuming, so readHeader still finds the id and skips it.
		return reader.peekBits(32) == 0x41444946;
	}

	private AdifHeader()
	{

	}

	public static AdifHeader parse(BitReader reader) throws FlaggedIoException
	{
		AdifHeader header = new AdifHeader();
		header.readHeader(reader);
		return header;
	}

	private void readHeader(BitReader reader) throws FlaggedIoException
	{
		// adif_id
		reader.skipBits(32);

		// copyright_id_present
		hasCopyrightId = reader.readBool();

		// copyright_id
		if (hasCopyrightId)
		{
			for (int i = 0; i < copyrightId.length; i += 1)
			{
				copyrightId[i] = (byte) reader.readBits(8);
			}
		}

		// original_copy
		reader.readBool();
		// home
		reader.readBool();
		// bitstream_type
		variableBitrate = reader.readBool();

		// bitrate
		reader.readBits(23);
		// num_program_config_elements
		programCount = reader.readBits(4) + 1;

		// programCount is the 4-bit field plus one, so a field of 0 means one program. Both arrays
		// get one slot per program.
		programConfigs = new ProgramConfig[programCount];
		bitrates = new int[programCount];

		for (int i = 0; i < programCount; i += 1)
		{
			if (variableBitrate)
			{
				// -1 marks that no 20-bit value was read for this program.
				bitrates[i] = -1;
			}
			else
			{
				bitrates[i] = reader.readBits(20);
			}

			programConfigs[i] = new ProgramConfig();
			programConfigs[i].decode(reader);
		}
	}

	public ProgramConfig getProgramConfig()
	{
		return programConfigs[0];
	}
}
