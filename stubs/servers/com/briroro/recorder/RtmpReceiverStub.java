package com.briroro.recorder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an RTMP ingest server (tests only): listens on 127.0.0.1, answers the handshake,
 * connect, createStream and publish, and writes every audio, video and script message it then gets
 * as an FLV file (one file per publish, named after the stream key).
 */
public class RtmpReceiverStub implements AutoCloseable {
    private final ServerSocket server;
    private final File dir;
    public volatile String app;
    public volatile String streamName;
    public volatile int tags;
    public volatile int videoTags;
    public volatile int publishes;

    public RtmpReceiverStub(File dir) throws IOException {
        this.dir = dir;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "rtmp-stub");
        t.setDaemon(true);
        t.start();
    }

    public String url(String app, String key) {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/" + app + "/" + key;
    }

    public File file() {
        return new File(dir, streamName + ".flv");
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "rtmp-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        SinkWriter sink = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            in.readUnsignedByte();
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            int chunkSize = 128;
            Map<Integer, int[]> headers = new HashMap<>();
            Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
            while (true) {
                int b = in.readUnsignedByte();
                int fmt = b >> 6;
                int csid = b & 0x3f;
                int[] h = headers.computeIfAbsent(csid, k -> new int[3]);
                if (fmt <= 2) {
                    int ts = read3(in);
                    if (fmt <= 1) {
                        h[0] = read3(in);
                        h[1] = in.readUnsignedByte();
                    }
                    if (fmt == 0) {
                        in.readInt();
                    }
                    h[2] = ts == 0xFFFFFF ? in.readInt() : (fmt == 0 ? ts : h[2] + ts);
                } else if ((h[2] & 0xffffffffL) >= 0xFFFFFF) {
                    in.readInt();
                }
                ByteArrayOutputStream body = bodies.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
                byte[] chunk = new byte[Math.min(chunkSize, h[0] - body.size())];
                in.readFully(chunk);
                body.write(chunk);
                if (body.size() < h[0]) {
                    continue;
                }
                bodies.remove(csid);
                byte[] msg = body.toByteArray();
                if (h[1] == 1) {
                    chunkSize = ((msg[0] & 0x7f) << 24) | ((msg[1] & 0xff) << 16) | ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
                } else if (h[1] == 20) {
                    Object[] cmd = RtmpConnection.readAmf(msg);
                    Object txn = cmd[1];
                    if ("connect".equals(cmd[0])) {
                        app = String.valueOf(((Map<?, ?>) cmd[2]).get("app"));
                        Map<String, Object> info = new LinkedHashMap<>();
                        info.put("level", "status");
                        info.put("code", "NetConnection.Connect.Success");
                        send(out, 0, 20, FlvMetadata.encode("_result", txn, null, info));
                    } else if ("createStream".equals(cmd[0])) {
                        send(out, 0, 20, FlvMetadata.encode("_result", txn, null, 1));
                    } else if ("publish".equals(cmd[0])) {
                        streamName = String.valueOf(cmd[3]);
                        sink = new SinkWriter(file());
                        publishes++;
                        Map<String, Object> info = new LinkedHashMap<>();
                        info.put("level", "status");
                        info.put("code", "NetStream.Publish.Start");
                        send(out, 1, 20, FlvMetadata.encode("onStatus", 0, null, info));
                    }
                } else if ((h[1] == 8 || h[1] == 9 || h[1] == 18) && sink != null) {
                    sink.write(new Packet(h[1], msg, h[2] & 0xffffffffL));
                    tags++;
                    videoTags += h[1] == 9 ? 1 : 0;
                }
            }
        } catch (IOException e) {
            // connection closed by the client
        } finally {
            if (sink != null) {
                sink.close();
            }
        }
    }

    private static void send(OutputStream out, int streamId, int type, byte[] body) throws IOException {
        out.write(3);
        out.write(new byte[3]);
        out.write(body.length >> 16);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(type);
        out.write(new byte[]{(byte) streamId, 0, 0, 0});
        for (int off = 0; off < body.length; off += 128) {
            if (off > 0) {
                out.write(0xC3);
            }
            out.write(body, off, Math.min(128, body.length - off));
        }
        out.flush();
    }

    private static int read3(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
