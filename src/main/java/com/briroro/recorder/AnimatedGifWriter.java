package com.briroro.recorder;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF (GIF89a) frame by frame: a 256-colour palette (3 bits red, 3 green,
 * 2 blue) shared by all frames, each frame LZW-compressed, looping as set by setRepeat.
 */
public class AnimatedGifWriter {
    private int width;
    private int height;
    private int delayMs = 100;
    private int repeat = -1;
    private int quality = 10;
    private OutputStream out;
    private boolean headerWritten;

    /** 0 loops forever, n plays n+1 times, -1 plays once. */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void setDelay(int delayMs) {
        this.delayMs = delayMs;
    }

    /** 1 (best) to 30; at 10 or less the colours are dithered. */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean open(String path) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            headerWritten = false;
            return true;
        } catch (IOException e) {
            out = null;
            return false;
        }
    }

    public void encode(Bitmap frame) throws GifEncodeException {
        if (out == null) {
            throw new GifEncodeException("not open", null);
        }
        try {
            if (!headerWritten) {
                writeHeader();
                headerWritten = true;
            }
            Bitmap scaled = frame.getWidth() == width && frame.getHeight() == height
                    ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
            int[] argb = new int[width * height];
            scaled.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] indexes = toIndexes(argb);
            // graphic control extension: delay in 1/100 s
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(Math.max(0, delayMs / 10));
            out.write(0);
            out.write(0);
            // image descriptor, no local colour table
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            out.write(8);
            writeSubBlocks(lzw(indexes));
        } catch (IOException | RuntimeException e) {
            throw new GifEncodeException("write frame", e);
        }
    }

    /** False when the end of the file could not be written, so the GIF is truncated. */
    public boolean close() {
        if (out == null) {
            return true;
        }
        try {
            if (headerWritten) {
                out.write(0x3B);
            }
            out.close();
        } catch (IOException e) {
            out = null;
            return false;
        }
        out = null;
        return true;
    }

    private void writeHeader() throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(width);
        writeShort(height);
        out.write(0xF7);
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        if (repeat >= 0) {
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1});
            writeShort(repeat);
            out.write(0);
        }
    }

    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private byte[] toIndexes(int[] argb) {
        byte[] indexes = new byte[argb.length];
        boolean dither = quality <= 10;
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            if (dither) {
                int t = BAYER[(i % width & 3) + ((i / width & 3) << 2)];
                r = Math.min(255, r + t * 2);
                g = Math.min(255, g + t * 2);
                b = Math.min(255, b + t * 4);
            }
            indexes[i] = (byte) (((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6));
        }
        return indexes;
    }

    /** GIF LZW with 8-bit symbols, variable code width up to 12 bits. */
    private static byte[] lzw(byte[] symbols) {
        final int clear = 256;
        final int end = 257;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>(8192);
        int next = 258;
        int codeSize = 9;
        long bitBuffer = 0;
        int bitCount = 0;
        // clear first
        bitBuffer |= (long) clear << bitCount;
        bitCount += codeSize;
        int prefix = -1;
        for (byte s : symbols) {
            int k = s & 0xFF;
            if (prefix < 0) {
                prefix = k;
                continue;
            }
            int key = (prefix << 8) | k;
            Integer found = table.get(key);
            if (found != null) {
                prefix = found;
                continue;
            }
            bitBuffer |= (long) prefix << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                bytes.write((int) (bitBuffer & 0xFF));
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            if (next < 4096) {
                table.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                bitBuffer |= (long) clear << bitCount;
                bitCount += codeSize;
                table.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            bitBuffer |= (long) prefix << bitCount;
            bitCount += codeSize;
        }
        bitBuffer |= (long) end << bitCount;
        bitCount += codeSize;
        while (bitCount > 0) {
            bytes.write((int) (bitBuffer & 0xFF));
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        return bytes.toByteArray();
    }

    private void writeSubBlocks(byte[] data) throws IOException {
        for (int pos = 0; pos < data.length; pos += 255) {
            int n = Math.min(255, data.length - pos);
            out.write(n);
            out.write(data, pos, n);
        }
        out.write(0);
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
