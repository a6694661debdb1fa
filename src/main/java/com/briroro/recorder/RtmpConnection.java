package com.briroro.recorder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * RTMP publishing client: handshake, connect, createStream and publish, then FLV tags sent as chunked
 * RTMP messages from a queue on its own thread. Sequence headers are kept and sent again after a
 * reconnect (through Callback.onPacket, so they pass the muxer first).
 */
public class RtmpConnection {
    private static final int CHUNK_SIZE = 4096;
    private static final int MAX_QUEUE = 600;

    public interface Callback {
        void onConnecting();

        void onConnected();

        void onConnectFailed(String reason);

        void onReadyToPublish();

        void onPacket(Packet packet);

        void onClosed();

        void onFrameRate(double fps);

        void onTransferFps(double fps);

        void onTransferBps(double bps);

        void onServerStopped();

        void onDisconnected();

        void onError(Exception e);

        void onInterrupted(String reason);
    }

    private PublishTarget target;
    private volatile Callback callback;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
    private volatile boolean connected;
    private volatile int generation;
    private Socket socket;
    private FlvMetadata.MediaInfo mediaInfo;
    private Packet videoHeader;
    private Packet audioHeader;
    private boolean headersQueued;
    private boolean everConnected;

    public void setTarget(PublishTarget target) {
        this.target = target;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendMediaInfo(FlvMetadata.MediaInfo info) {
        this.mediaInfo = info;
    }

    public void sendPacket(Packet packet) {
        synchronized (queue) {
            if (packet.isSequenceHeader()) {
                if (packet.isVideo()) {
                    videoHeader = packet;
                } else {
                    audioHeader = packet;
                }
                headersQueued = true;
            } else if (queue.size() >= MAX_QUEUE) {
                return;
            }
            queue.offer(packet);
        }
    }

    public synchronized void connect() {
        final int gen = ++generation;
        new Thread(() -> run(gen), "RtmpConnection").start();
    }

    public void close() {
        Socket s;
        synchronized (this) {
            generation++;
            s = socket;
            socket = null;
        }
        connected = false;
        synchronized (queue) {
            queue.clear();
            headersQueued = false;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            Callback cb = callback;
            if (cb != null) {
                cb.onClosed();
            }
        }
    }

    private boolean current(int gen) {
        return gen == generation;
    }

    private void run(int gen) {
        Callback cb = callback;
        PublishTarget t = target;
        if (cb == null) {
            return;
        }
        cb.onConnecting();
        Session session;
        try {
            if (t == null) {
                throw new IOException("invalid rtmp url");
            }
            Socket s = t.secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            synchronized (this) {
                if (!current(gen)) {
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(t.host, t.port), 10000);
            s.setSoTimeout(10000);
            session = new Session(s);
            session.publish(t);
            s.setSoTimeout(0);
        } catch (Exception e) {
            if (!current(gen)) {
                return;
            }
            closeSocket(gen);
            if (everConnected) {
                cb.onError(e);
            } else {
                cb.onConnectFailed(e.getMessage());
            }
            return;
        }
        if (!current(gen)) {
            return;
        }
        connected = true;
        everConnected = true;
        cb.onConnected();
        cb.onReadyToPublish();
        try {
            if (mediaInfo != null) {
                session.send(5, Packet.TYPE_DATA, 0, FlvMetadata.build(mediaInfo, true));
            }
            Packet[] headers = null;
            synchronized (queue) {
                if (!headersQueued && (videoHeader != null || audioHeader != null)) {
                    headers = videoHeader == null ? new Packet[]{audioHeader}
                            : audioHeader == null ? new Packet[]{videoHeader}
                            : new Packet[]{videoHeader, audioHeader};
                }
            }
            if (headers != null) {
                for (Packet header : headers) {
                    cb.onPacket(header);
                }
            }
            new Thread(() -> readLoop(gen, session, cb), "RtmpConnection-reader").start();
            sendLoop(gen, session, cb);
        } catch (IOException e) {
            lost(gen, cb, e);
        }
    }

    private void sendLoop(int gen, Session session, Callback cb) throws IOException {
        long windowStart = System.currentTimeMillis();
        long bytes = 0;
        int videoFrames = 0;
        while (current(gen)) {
            Packet p;
            try {
                p = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (p != null && current(gen)) {
                session.send(p.isVideo() ? 6 : 4, p.type, p.timestamp, p.data);
                bytes += p.data.length;
                if (p.isVideo()) {
                    videoFrames++;
                }
            }
            long now = System.currentTimeMillis();
            if (now - windowStart >= 1000) {
                double seconds = (now - windowStart) / 1000.0;
                cb.onTransferFps(videoFrames / seconds);
                cb.onFrameRate(videoFrames / seconds);
                cb.onTransferBps(bytes * 8 / seconds);
                windowStart = now;
                bytes = 0;
                videoFrames = 0;
            }
        }
    }

    private void readLoop(int gen, Session session, Callback cb) {
        try {
            while (current(gen)) {
                Object[] status = session.readCommand();
                if (status != null && "onStatus".equals(status[0]) && status.length > 3
                        && status[3] instanceof Map && "error".equals(((Map<?, ?>) status[3]).get("level"))) {
                    if (current(gen)) {
                        connected = false;
                        cb.onInterrupted(String.valueOf(((Map<?, ?>) status[3]).get("code")));
                    }
                    return;
                }
            }
        } catch (IOException e) {
            if (e instanceof EOFException && current(gen)) {
                cb.onServerStopped();
            }
            lost(gen, cb, e);
        }
    }

    private void lost(int gen, Callback cb, IOException e) {
        synchronized (this) {
            if (!current(gen) || !connected) {
                return;
            }
            connected = false;
        }
        cb.onDisconnected();
    }

    private synchronized void closeSocket(int gen) {
        if (current(gen) && socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** One RTMP session on a connected socket: chunk streams in both directions and AMF0 commands. */
    private static class Session {
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, int[]> inHeaders = new HashMap<>();
        private final Map<Integer, ByteArrayOutputStream> inBodies = new HashMap<>();
        private int inChunkSize = 128;
        private int streamId;

        Session(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream(), 16 * 1024);
        }

        void publish(PublishTarget t) throws IOException {
            handshake();
            send(2, 1, 0, new byte[]{0, 0, (byte) (CHUNK_SIZE >> 8), (byte) CHUNK_SIZE});
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("app", t.app);
            params.put("type", "nonprivate");
            params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            params.put("tcUrl", t.getTcUrl());
            command(0, "connect", 1, params);
            expectResult(1);
            command(0, "releaseStream", 2, null, t.streamName);
            command(0, "FCPublish", 3, null, t.streamName);
            command(0, "createStream", 4, null);
            Object[] result = expectResult(4);
            streamId = result.length > 3 && result[3] instanceof Number ? ((Number) result[3]).intValue() : 1;
            command(streamId, "publish", 5, null, t.streamName, "live");
            while (true) {
                Object[] status = readCommand();
                if (status != null && "onStatus".equals(status[0]) && status.length > 3 && status[3] instanceof Map) {
                    Map<?, ?> info = (Map<?, ?>) status[3];
                    if ("NetStream.Publish.Start".equals(info.get("code"))) {
                        return;
                    }
                    if ("error".equals(info.get("level"))) {
                        throw new IOException(String.valueOf(info.get("code")));
                    }
                }
            }
        }

        private void handshake() throws IOException {
            byte[] c1 = new byte[1536];
            new Random().nextBytes(c1);
            for (int i = 0; i < 8; i++) {
                c1[i] = 0;
            }
            out.write(3);
            out.write(c1);
            out.flush();
            if (in.readUnsignedByte() != 3) {
                throw new IOException("rtmp handshake: bad version");
            }
            byte[] s1 = new byte[1536];
            in.readFully(s1);
            out.write(s1);
            out.flush();
            byte[] s2 = new byte[1536];
            in.readFully(s2);
        }

        private void command(int msgStreamId, Object... values) throws IOException {
            int saved = streamId;
            streamId = msgStreamId;
            send(msgStreamId == 0 ? 3 : 8, 20, 0, FlvMetadata.encode(values));
            streamId = saved;
        }

        private Object[] expectResult(int transaction) throws IOException {
            while (true) {
                Object[] cmd = readCommand();
                if (cmd == null || cmd.length < 2 || !(cmd[1] instanceof Number)
                        || ((Number) cmd[1]).intValue() != transaction) {
                    continue;
                }
                if ("_result".equals(cmd[0])) {
                    return cmd;
                }
                if ("_error".equals(cmd[0])) {
                    Object info = cmd.length > 3 ? cmd[3] : null;
                    throw new IOException("rtmp " + (info instanceof Map ? ((Map<?, ?>) info).get("code") : "_error"));
                }
            }
        }

        synchronized void send(int csid, int type, long timestamp, byte[] body) throws IOException {
            boolean extended = timestamp >= 0xFFFFFF;
            int ts = (int) (extended ? 0xFFFFFF : timestamp);
            out.write(csid);
            write3(ts);
            write3(body.length);
            out.write(type);
            int sid = type == 1 || type == 4 || type == 5 ? 0 : streamId;
            out.write(sid);
            out.write(sid >> 8);
            out.write(sid >> 16);
            out.write(sid >> 24);
            if (extended) {
                write4(timestamp);
            }
            for (int off = 0; off < body.length; off += CHUNK_SIZE) {
                if (off > 0) {
                    out.write(0xC0 | csid);
                    if (extended) {
                        write4(timestamp);
                    }
                }
                out.write(body, off, Math.min(CHUNK_SIZE, body.length - off));
            }
            out.flush();
        }

        private void write3(int v) throws IOException {
            out.write(v >> 16);
            out.write(v >> 8);
            out.write(v);
        }

        private void write4(long v) throws IOException {
            out.write((int) (v >> 24));
            write3((int) v);
        }

        /** Reads messages until an AMF0 command arrives; answers control messages on the way. */
        Object[] readCommand() throws IOException {
            while (true) {
                int b = in.readUnsignedByte();
                int fmt = b >> 6;
                int csid = b & 0x3f;
                if (csid == 0) {
                    csid = 64 + in.readUnsignedByte();
                } else if (csid == 1) {
                    csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                }
                int[] h = inHeaders.get(csid);
                if (h == null) {
                    h = new int[3];
                    inHeaders.put(csid, h);
                }
                int ts = 0;
                if (fmt <= 2) {
                    ts = read3();
                }
                if (fmt <= 1) {
                    h[0] = read3();
                    h[1] = in.readUnsignedByte();
                }
                if (fmt == 0) {
                    in.readInt();
                }
                if (ts == 0xFFFFFF) {
                    in.readInt();
                }
                ByteArrayOutputStream body = inBodies.get(csid);
                if (body == null) {
                    body = new ByteArrayOutputStream();
                    inBodies.put(csid, body);
                }
                byte[] chunk = new byte[Math.min(inChunkSize, h[0] - body.size())];
                in.readFully(chunk);
                body.write(chunk);
                if (body.size() < h[0]) {
                    continue;
                }
                inBodies.remove(csid);
                byte[] msg = body.toByteArray();
                switch (h[1]) {
                    case 1:
                        inChunkSize = ((msg[0] & 0x7f) << 24) | ((msg[1] & 0xff) << 16) | ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
                        break;
                    case 4:
                        if (msg.length >= 6 && msg[1] == 6) {
                            byte[] pong = msg.clone();
                            pong[1] = 7;
                            send(2, 4, 0, pong);
                        }
                        break;
                    case 20:
                        return readAmf(msg);
                    default:
                        break;
                }
            }
        }

        private int read3() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }
    }

    static Object[] readAmf(byte[] data) {
        List<Object> values = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < data.length) {
            values.add(readValue(data, pos));
        }
        return values.toArray();
    }

    private static Object readValue(byte[] d, int[] p) {
        int type = d[p[0]++] & 0xff;
        switch (type) {
            case 0x00: {
                long bits = 0;
                for (int i = 0; i < 8; i++) {
                    bits = (bits << 8) | (d[p[0]++] & 0xff);
                }
                return Double.longBitsToDouble(bits);
            }
            case 0x01:
                return d[p[0]++] != 0;
            case 0x02:
                return readUtf(d, p);
            case 0x08:
                p[0] += 4;
            case 0x03: {
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    String key = readUtf(d, p);
                    if (key.isEmpty() && (d[p[0]] & 0xff) == 0x09) {
                        p[0]++;
                        return map;
                    }
                    map.put(key, readValue(d, p));
                }
            }
            case 0x0A: {
                int n = ((d[p[0]] & 0xff) << 24) | ((d[p[0] + 1] & 0xff) << 16) | ((d[p[0] + 2] & 0xff) << 8) | (d[p[0] + 3] & 0xff);
                p[0] += 4;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    list.add(readValue(d, p));
                }
                return list;
            }
            default:
                return null;
        }
    }

    private static String readUtf(byte[] d, int[] p) {
        int len = ((d[p[0]] & 0xff) << 8) | (d[p[0] + 1] & 0xff);
        String s = new String(d, p[0] + 2, len, StandardCharsets.UTF_8);
        p[0] += 2 + len;
        return s;
    }
}
