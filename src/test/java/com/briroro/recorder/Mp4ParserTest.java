package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Mp4Parser reads back what the app's own muxer writes, and the moov cache the muxer keeps beside
 * a recording (the repair's first source) reads back the same samples.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4ParserTest {

    private static final int FRAMES = 12;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ByteBuffer nal(int type, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) type;
        return ByteBuffer.wrap(b);
    }

    private File record(boolean withCache) throws Exception {
        File out = new File(tmp.getRoot(), "clip.mp4");
        Mp4Muxer2 muxer = new Mp4Muxer2(out.getPath());
        muxer.enableCallback(withCache);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0xab}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        int track = muxer.addTrack(video);
        assertTrue(muxer.start());
        for (int i = 0; i < FRAMES; i++) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean key = i % 6 == 0;
            ByteBuffer data = nal(key ? 0x65 : 0x41, 100 + i);
            info.set(0, data.remaining(), i * 33_333L, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, data, info);
        }
        assertTrue(muxer.stop());
        muxer.release();
        return out;
    }

    @Test
    public void readsTheVideoTrackTheMuxerWrote() throws Exception {
        File file = record(false);
        Mp4Parser parser = new Mp4Parser();
        parser.open(file.getPath());

        assertNull(parser.getAudioTrack());
        Mp4TrackInfo video = parser.getVideoTrack();
        assertNotNull(video);
        assertEquals("video/avc", video.format.mime);
        assertEquals(320, video.format.width);
        assertEquals(240, video.format.height);
        Mp4TrackInfo.SampleTable table = video.sampleTable;
        assertEquals(FRAMES, table.sampleCount);
        assertTrue(table.syncFlags[0]);
        assertFalse(table.syncFlags[1]);
        assertTrue(table.syncFlags[6]);
        assertTrue(table.timestampsUs[FRAMES - 1] > table.timestampsUs[0]);

        // Each sample offset points at its length-prefixed NAL in the file.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < FRAMES; i++) {
                in.seek(table.offsets[i]);
                assertEquals(table.sizes[i] - 4, in.readInt());
                assertEquals(i % 6 == 0 ? 0x65 : 0x41, in.readByte());
            }
        }
    }

    @Test
    public void moovCacheBesideTheRecordingHoldsItsSamples() throws Exception {
        File file = record(true);
        Mp4MoovCache cache = MoovReader.readMoovFile(file.getPath());
        assertNotNull(cache.getVideoFormat());
        assertTrue(cache.hasSamples());
        // The last line of the cache may be cut short by a crash, so it is dropped on reading.
        assertEquals(FRAMES - 1, cache.getVideoSamples().size());
        assertTrue(cache.getVideoSamples().get(0).keyFrame);
    }

    @Test(expected = Mp4Parser.Mp4Exception.class)
    public void rejectsAFileThatIsNotMp4() throws Exception {
        File file = new File(tmp.getRoot(), "text.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'x', 'x', 'x', 'x', 0, 0, 0, 0});
        }
        new Mp4Parser().open(file.getPath());
    }
}
