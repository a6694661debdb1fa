package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtmpConnectionTest {

    @Test
    public void publishesMuxedFramesAsFlv() throws Exception {
        File dir = Files.createTempDirectory("rtmp").toFile();
        try (RtmpReceiverStub server = new RtmpReceiverStub(dir)) {
            RtmpConnection connection = new RtmpConnection();
            CountDownLatch connected = new CountDownLatch(1);
            connection.setCallback(new CallbackAdapter() {
                @Override
                public void onConnected() {
                    connected.countDown();
                }
            });
            connection.setTarget(PublishTarget.parse(server.url("live2", "key-1")));
            FlvMuxer muxer = new FlvMuxer(connection::sendPacket);
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f}));
            video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce}));
            muxer.addVideoTrack(video);
            muxer.addAudioTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
            FlvMetadata.MediaInfo info = new FlvMetadata.MediaInfo();
            info.width = 1280;
            connection.sendMediaInfo(info);
            connection.connect();
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            MediaCodec.BufferInfo frame = new MediaCodec.BufferInfo();
            frame.set(0, 9, 40000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeVideo(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4}), frame);
            frame.set(0, 3, 50000, 0);
            muxer.writeAudio(ByteBuffer.wrap(new byte[]{9, 8, 7}), frame);
            long end = System.currentTimeMillis() + 10000;
            while (server.tags < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            connection.close();
            assertEquals("live2", server.app);
            assertEquals("key-1", server.streamName);
            assertEquals(5, server.tags);
            Thread.sleep(100);
            byte[] flv = Files.readAllBytes(server.file().toPath());
            assertEquals('F', flv[0]);
            // metadata tag first, then the AVC sequence header: 0x17 0x00 and SPS bytes 0x42 0x00 0x1f
            int second = 13 + 11 + ((flv[14] & 0xff) << 16 | (flv[15] & 0xff) << 8 | (flv[16] & 0xff)) + 4;
            assertEquals(9, flv[second]);
            assertEquals(0x17, flv[second + 11]);
            assertEquals(0x42, flv[second + 11 + 6]);
        }
    }

    @Test
    public void unreachableServerIsReportedAsConnectFailure() throws Exception {
        int port;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        RtmpConnection connection = new RtmpConnection();
        CountDownLatch failed = new CountDownLatch(1);
        connection.setCallback(new CallbackAdapter() {
            @Override
            public void onConnectFailed(String reason) {
                failed.countDown();
            }
        });
        connection.setTarget(PublishTarget.parse("rtmp://127.0.0.1:" + port + "/live/key"));
        connection.connect();
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertTrue(!connection.isConnected());
    }

    @Test
    public void parsesPublishUrls() {
        PublishTarget t = PublishTarget.parse("rtmps://live.example:4443/app/sub/key?x=1");
        assertTrue(t.secure);
        assertEquals(4443, t.port);
        assertEquals("app/sub", t.app);
        assertEquals("key?x=1", t.streamName);
        assertEquals(1935, PublishTarget.parse("rtmp://h/live/k").port);
        assertNull(PublishTarget.parse("http://h/live/k"));
        assertEquals("rtmp://h/live/k", PublishTarget.build("rtmp://h/live/", "k"));
        assertNull(PublishTarget.build("", "k"));
    }

    static class CallbackAdapter implements RtmpConnection.Callback {
        public void onConnecting() {}
        public void onConnected() {}
        public void onConnectFailed(String reason) {}
        public void onReadyToPublish() {}
        public void onPacket(Packet packet) {}
        public void onClosed() {}
        public void onFrameRate(double fps) {}
        public void onTransferFps(double fps) {}
        public void onTransferBps(double bps) {}
        public void onServerStopped() {}
        public void onDisconnected() {}
        public void onError(Exception e) {}
        public void onInterrupted(String reason) {}
    }
}
