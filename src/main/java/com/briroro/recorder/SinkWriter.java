package com.briroro.recorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes FLV tags (see Packet) to a .flv file: the FLV header, then each tag and its back pointer.
 */
public class SinkWriter {
    private final OutputStream out;

    public SinkWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
    }

    public synchronized void write(Packet packet) throws IOException {
        int size = packet.data.length;
        long ts = packet.timestamp;
        out.write(packet.type);
        out.write(size >> 16);
        out.write(size >> 8);
        out.write(size);
        out.write((int) (ts >> 16));
        out.write((int) (ts >> 8));
        out.write((int) ts);
        out.write((int) (ts >> 24));
        out.write(new byte[3]);
        out.write(packet.data);
        int back = size + 11;
        out.write(back >> 24);
        out.write(back >> 16);
        out.write(back >> 8);
        out.write(back);
    }

    public synchronized void close() {
        try {
            out.close();
        } catch (IOException e) {
            Logger.error("SinkWriter", "close failed, the file is cut short", e);
        }
    }
}
