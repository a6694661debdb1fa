/*
 * Wraps a read-only RandomAccessFile and keeps its own byte position. skip and read advance that
 * position, peek leaves it unchanged, and seek copies it from the file pointer. When skip or read
 * fails, position moves to the file length and the method returns -1 instead of throwing.
 */
package com.briroro.recorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SampleReader
{
	private RandomAccessFile file;

	private long position;

	private long length;

	public SampleReader(String path) throws IOException
	{
		file = new RandomAccessFile(path, "r");

		position = 0;

		// The length is read once at open, so later growth of the file is not seen.
		length = file.length();
	}

	private void advance(long by)
	{
		if (by != -1)
		{
			position += by;
		}
	}

	/**
	 * @return Number of bytes actually skipped, or -1
	 */
	public int skip(long numBytes)
	{
		if (numBytes > 0)
		{
			try
			{
				int skipped = file.skipBytes((int) numBytes);

				if (skipped != -1)
				{
					advance(skipped);
					return skipped;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (numBytes > 0)
		{
			// A failed skip marks the reader as being at the end.
			position = length;
		}

		return -1;
	}

	public int read(byte[] buffer, int offset, int length)
	{
		try
		{
			int read = file.read(buffer, offset, length);
			if (read != -1)
			{
				advance(read);
				return read;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		position = this.length;

		return -1;
	}

	public int peek(byte[] buffer, int offset, int length)
	{
		try
		{
			int read = file.read(buffer, offset, length);
			if (read != -1)
			{
				// Seeking back to the tracked position makes the next read start at the peeked
				// bytes. This relies on position matching the file pointer.
				file.seek(position); // reset position
				return read;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	public void seek(long position)
	{
		try
		{
			file.seek(position);

			this.position = file.getFilePointer();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public long getPosition()
	{
		return position;
	}

	public long getLength()
	{
		return length;
	}

	public void close()
	{
		try
		{
			file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
