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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MP4 repair of a recording cut off before its moov was written (from the local videos' repair
 * card through RepairManager): rebuilt from the moov cache beside it, or by rescanning its mdat
 * (H.264 NAL lengths and AAC frame syntax), written in place behind the mdat.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4RepairerTest {

    private static final int FRAMES = 30;
    private static final int AUDIO_FRAMES = 40;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MediaFormat videoFormat(int width, int height) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0xab}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        return video;
    }

    private static MediaFormat audioFormat() {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // AAC LC, 44.1 kHz, 2 channels
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12, 0x10}));
        return audio;
    }

    /** A raw AAC LC stereo frame: a silent channel pair, a fill element of fillBytes (15 to 269), the end. */
    private static byte[] aacFrame(int fillBytes) {
        Bits b = new Bits();
        b.put(3, 1).put(4, 0).put(1, 0);
        for (int ch = 0; ch < 2; ch++) {
            // global_gain, ics_reserved_bit, long window, shape, max_sfb 0, no predictor,
            // pulse, tns or gain control
            b.put(8, 100).put(1, 0).put(2, 0).put(1, 0).put(6, 0).put(1, 0).put(1, 0).put(1, 0).put(1, 0);
        }
        // ID_FIL with an escaped count; the payload is EXT_FILL
        b.put(3, 6).put(4, 15).put(8, fillBytes - 14);
        b.put(4, 0).put(4, 0);
        for (int i = 1; i < fillBytes; i++) {
            b.put(8, 0xa5);
        }
        b.put(3, 7);
        return b.bytes();
    }

    private File record() throws Exception {
        return record(new File(tmp.getRoot(), "rec.mp4"));
    }

    /** A short recording with video and audio written to out, as the recorder's muxer writes it. */
    public static File record(File out) throws Exception {
        return record(out, 320, 240, FRAMES, AUDIO_FRAMES, (FRAMES - 1) * 33_333L);
    }

    /** A recording of the given size and length (30 frames a second, sound all through). */
    public static File record(File out, int width, int height, long ms) throws Exception {
        return record(out, width, height, (int) (ms * 30 / 1000) + 1, (int) (ms * 1000 / 23_220), ms * 1000);
    }

    private static File record(File out, int width, int height, int frames, int audioFrames, long lastUs) throws Exception {
        Mp4Muxer2 muxer = new Mp4Muxer2(out.getPath());
        muxer.enableCallback(true);
        int video = muxer.addTrack(videoFormat(width, height));
        int audio = muxer.addTrack(audioFormat());
        assertTrue(muxer.start());
        int a = 0;
        for (int i = 0; i < frames; i++) {
            boolean key = i % 10 == 0;
            byte[] nal = new byte[200 + i];
            nal[3] = 1;
            nal[4] = (byte) (key ? 0x65 : 0x41);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long us = i * lastUs / (frames - 1);
            info.set(0, nal.length, us, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(video, ByteBuffer.wrap(nal), info);
            while (a < audioFrames && a * 23_220L <= us) {
                byte[] frame = aacFrame(250 + a % 7);
                MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
                ai.set(0, frame.length, a * 23_220L, 0);
                muxer.writeSampleData(audio, ByteBuffer.wrap(frame), ai);
                a++;
            }
        }
        assertTrue(muxer.stop());
        muxer.release();
        return out;
    }

    /** A song of about ms milliseconds: AAC sound alone, as an .m4a holds it. */
    public static File song(File out, long ms) throws Exception {
        Mp4Muxer2 muxer = new Mp4Muxer2(out.getPath());
        int audio = muxer.addTrack(audioFormat());
        assertTrue(muxer.start());
        for (int a = 0; a * 23_220L <= ms * 1000; a++) {
            byte[] frame = aacFrame(250);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.length, a * 23_220L, 0);
            muxer.writeSampleData(audio, ByteBuffer.wrap(frame), info);
        }
        assertTrue(muxer.stop());
        muxer.release();
        return out;
    }

    /** Cuts the file where a crash would have: the moov is gone and the mdat size never written. */
    static void cutMoov(File file) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            long pos = 0;
            while (pos < f.length()) {
                f.seek(pos);
                long size = f.readInt() & 0xffffffffL;
                int type = f.readInt();
                if (type == 0x6d6f6f76) { // moov
                    f.setLength(pos);
                    return;
                }
                if (type == 0x6d646174) { // mdat
                    f.seek(pos);
                    f.writeInt(0);
                }
                pos += size;
            }
        }
    }

    private static Exception repair(File broken, File dest, boolean withCache) throws Exception {
        Mp4Repairer repairer = new Mp4Repairer();
        repairer.setBrokenPath(broken.getPath());
        repairer.setDestPath(dest.getPath());
        repairer.setVideoFormat(videoFormat(320, 240));
        repairer.setAudioFormat(audioFormat());
        if (withCache) {
            repairer.setTrackInfo(MoovReader.readMoovFile(broken.getPath()));
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        final int[] lastProgress = {-1};
        repairer.setListener(new Mp4Repairer.RepairListener() {
            @Override public void onStart(Mp4Repairer r) {}
            @Override public void onProgress(Mp4Repairer r, int progress) {
                assertTrue(progress >= lastProgress[0]);
                lastProgress[0] = progress;
            }
            @Override public void onError(Mp4Repairer r, Exception e) { error[0] = e; done.countDown(); }
            @Override public void onSuccess(Mp4Repairer r, String path) { done.countDown(); }
            @Override public void onCancel(Mp4Repairer r) { done.countDown(); }
        });
        repairer.start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return error[0];
    }

    /** Each sample the table names lies in the file where it says, as the recording wrote it. */
    private static void assertSamplesInPlace(File file, Mp4TrackInfo.SampleTable table, boolean video) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < table.sampleCount; i++) {
                in.seek(table.offsets[i]);
                if (video) {
                    assertEquals(table.sizes[i] - 4, in.readInt());
                    assertEquals(i % 10 == 0 ? 0x65 : 0x41, in.readByte());
                } else {
                    assertEquals(0x20, in.readByte());
                }
            }
        }
    }

    @Test
    public void repairManagerRebuildsABrokenRecordingIntoTheVideoFolder() throws Exception {
        // a recording made by the app's recorder, cut off as a crash leaves it
        File broken = new File(tmp.getRoot(), "rec.mp4");
        AdvancedRecorderTest.recordWithMicrophone(broken, 1500);
        cutMoov(broken);

        File out = repairWithManager(broken);
        assertEquals(new File(StoragePaths.instance.getVideoPath()), out.getParentFile());
        assertTrue(out.getName(), out.getName().matches("Repaired_\\d{8}_\\d{6}\\.mp4"));
        Mp4Parser parser = new Mp4Parser();
        parser.open(out.getPath());
        assertTrue(parser.getVideoTrack().sampleTable.sampleCount >= 20);
        assertTrue(parser.getAudioTrack().sampleTable.sampleCount >= 40);
        assertTrue(parser.getVideoTrack().durationUs > 500_000);
    }

    @Test
    public void recordingCutByACrashIsRepairedWithItsRealDuration() throws Exception {
        // at 6.5 s the recording and its sample log are left as they are on disk
        File recording = new File(tmp.getRoot(), "rec.mp4");
        File broken = new File(tmp.getRoot(), "crashed/rec.mp4");
        AdvancedRecorderTest.recordWithMicrophone(recording, 6500, () -> {
            new File(MoovPaths.getMoovPath(broken.getPath())).getParentFile().mkdirs();
            java.nio.file.Files.copy(recording.toPath(), broken.toPath());
            return java.nio.file.Files.copy(new File(MoovPaths.getMoovPath(recording.getPath())).toPath(),
                    new File(MoovPaths.getMoovPath(broken.getPath())).toPath());
        });

        Mp4Parser parser = new Mp4Parser();
        parser.open(repairWithManager(broken).getPath());
        // what the sample log held at its 5-second flush, in the recording's own time (a rescan at the
        // settings' frame rate would make it much shorter)
        assertTrue(parser.getVideoTrack().durationUs > 4_500_000);
    }

    /** Repairs a broken recording through RepairManager, as the videos tab does, and returns the repaired file. */
    static File repairWithManager(File broken) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];

        RepairManager.getInstance(context).repair(broken.getPath(), true, VideoRepairer.Orientation.NONE,
                new RepairManager.RepairListener() {
                    @Override public void onStart() {}
                    @Override public void onError(Exception e) { result[0] = e; done.countDown(); }
                    @Override public void onStop(String outputPath) { result[0] = outputPath; done.countDown(); }
                    @Override public void onProgress(int progress) {}
                    @Override public void onCancel() { done.countDown(); }
                });
        long end = System.currentTimeMillis() + 20_000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        RepairManager.release();
        assertTrue(String.valueOf(result[0]), result[0] instanceof String);
        return new File((String) result[0]);
    }

    @Test
    public void rebuildsFromTheMoovCacheBehindTheMdat() throws Exception {
        File broken = record();
        cutMoov(broken);
        File dest = new File(tmp.getRoot(), "Repaired_rec.mp4");

        assertNull(repair(broken, dest, true));

        // Repaired in place, then renamed.
        assertFalse(broken.exists());
        Mp4Parser parser = new Mp4Parser();
        parser.open(dest.getPath());
        Mp4TrackInfo video = parser.getVideoTrack();
        Mp4TrackInfo audio = parser.getAudioTrack();
        assertNotNull(video);
        assertNotNull(audio);
        assertEquals(320, video.format.width);
        assertEquals(2, audio.format.channelCount);
        assertEquals(44100, audio.format.sampleRate);
        // The cache's last line may be cut by the crash, so it is not trusted.
        assertTrue(video.sampleTable.sampleCount >= FRAMES - 1);
        assertTrue(audio.sampleTable.sampleCount >= AUDIO_FRAMES - 1);
        assertTrue(video.sampleTable.syncFlags[0]);
        assertFalse(video.sampleTable.syncFlags[1]);
        assertSamplesInPlace(dest, video.sampleTable, true);
        assertSamplesInPlace(dest, audio.sampleTable, false);
    }

    @Test
    public void aRepairStartedAgainKeepsItsOutputWhenTheFirstRunEnds() throws Exception {
        File broken = record();
        cutMoov(broken);
        File dest = new File(tmp.getRoot(), "Repaired_rec.mp4");
        Mp4Repairer repairer = new Mp4Repairer();
        repairer.setBrokenPath(broken.getPath());
        repairer.setDestPath(dest.getPath());
        repairer.setVideoFormat(videoFormat(320, 240));
        repairer.setAudioFormat(audioFormat());
        repairer.setTrackInfo(MoovReader.readMoovFile(broken.getPath()));
        final CountDownLatch firstStarted = new CountDownLatch(1);
        final CountDownLatch succeeded = new CountDownLatch(1);
        final CountDownLatch firstEnded = new CountDownLatch(1);
        repairer.setListener(new Mp4Repairer.RepairListener() {
            @Override public void onStart(Mp4Repairer r) {
                // the first run goes on only once the second has written its file
                if (firstStarted.getCount() > 0) {
                    firstStarted.countDown();
                    try {
                        succeeded.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            @Override public void onProgress(Mp4Repairer r, int progress) {}
            @Override public void onError(Mp4Repairer r, Exception e) { firstEnded.countDown(); }
            @Override public void onSuccess(Mp4Repairer r, String path) { succeeded.countDown(); }
            @Override public void onCancel(Mp4Repairer r) { firstEnded.countDown(); }
        });

        repairer.start();
        assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
        repairer.start();

        assertTrue(succeeded.await(20, TimeUnit.SECONDS));
        firstEnded.await(3, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertTrue(dest.exists());
    }

    @Test
    public void rescansTheMdatWithoutACache() throws Exception {
        File broken = record();
        cutMoov(broken);
        new File(MoovPaths.getMoovPath(broken.getPath())).delete();
        File dest = new File(tmp.getRoot(), "Repaired_rec.mp4");

        assertNull(repair(broken, dest, false));

        Mp4Parser parser = new Mp4Parser();
        parser.open(dest.getPath());
        Mp4TrackInfo video = parser.getVideoTrack();
        Mp4TrackInfo audio = parser.getAudioTrack();
        // Every NAL and every AAC frame is found again, one sample each.
        assertEquals(FRAMES, video.sampleTable.sampleCount);
        assertEquals(AUDIO_FRAMES, audio.sampleTable.sampleCount);
        assertEquals(203, video.sampleTable.sizes[3]);
        assertEquals(aacFrame(251).length, audio.sampleTable.sizes[1]);
        assertTrue(video.sampleTable.syncFlags[10]);
        assertSamplesInPlace(dest, video.sampleTable, true);
        assertSamplesInPlace(dest, audio.sampleTable, false);
    }

    @Test
    public void rescansTheWholeMdatWhenTheMoovWasCutShort() throws Exception {
        // the crash came while the moov was written: the mdat keeps its size, the moov only its header
        File broken = record();
        cutMoov(broken);
        new File(MoovPaths.getMoovPath(broken.getPath())).delete();
        try (RandomAccessFile f = new RandomAccessFile(broken, "rw")) {
            long pos = 0;
            for (f.seek(4); f.readInt() != 0x6d646174; f.seek(pos + 4)) {
                f.seek(pos);
                pos += f.readInt();
            }
            f.seek(pos);
            f.writeInt((int) (f.length() - pos));
            f.seek(f.length());
            f.writeInt(800);
            f.writeBytes("moov");
            f.writeLong(0);
        }
        File dest = new File(tmp.getRoot(), "Repaired_rec.mp4");

        assertNull(repair(broken, dest, false));

        Mp4Parser parser = new Mp4Parser();
        parser.open(dest.getPath());
        assertEquals(FRAMES, parser.getVideoTrack().sampleTable.sampleCount);
        assertEquals(AUDIO_FRAMES, parser.getAudioTrack().sampleTable.sampleCount);
    }

    @Test
    public void aQueuedRecordingGoneBeforeItsTurnLetsTheNextOneBeRepaired() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File first = record(new File(tmp.getRoot(), "first.mp4"), 320, 240, 2000);
        File last = record(new File(tmp.getRoot(), "last.mp4"));
        cutMoov(first);
        cutMoov(last);
        final Object[] results = new Object[3];
        final RepairManager manager = RepairManager.getInstance(context);
        manager.repair(first.getPath(), true, VideoRepairer.Orientation.NONE, new Listener(results, 0) {
            @Override public void onStart() {
                // queued while the first runs; the second file is deleted before its turn
                manager.repair(new File(tmp.getRoot(), "gone.mp4").getPath(), true, VideoRepairer.Orientation.NONE, new Listener(results, 1));
                manager.repair(last.getPath(), true, VideoRepairer.Orientation.NONE, new Listener(results, 2));
            }
        });
        long end = System.currentTimeMillis() + 20_000;
        while (results[2] == null && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        RepairManager.release();

        assertTrue(results[0] instanceof String);
        assertTrue(results[1] instanceof java.io.FileNotFoundException);
        assertTrue(String.valueOf(results[2]), results[2] instanceof String);
    }

    /** Keeps the repaired path or the error of a repair in results[index]. */
    private static class Listener implements RepairManager.RepairListener {
        private final Object[] results;
        private final int index;

        Listener(Object[] results, int index) {
            this.results = results;
            this.index = index;
        }

        @Override public void onStart() {}
        @Override public void onError(Exception e) { results[index] = e; }
        @Override public void onStop(String outputPath) { results[index] = outputPath; }
        @Override public void onProgress(int progress) {}
        @Override public void onCancel() {}
    }

    @Test
    public void aFileWithoutMdatFailsAndLeavesNoOutput() throws Exception {
        File broken = tmp.newFile("empty.mp4");
        try (RandomAccessFile f = new RandomAccessFile(broken, "rw")) {
            f.writeInt(16);
            f.writeBytes("ftypisom");
            f.writeInt(0);
        }
        File dest = new File(tmp.getRoot(), "Repaired_empty.mp4");

        Exception e = repair(broken, dest, false);

        assertTrue(e instanceof com.briroro.recorder.module.media.mp4repair.util.RepairException);
        assertFalse(dest.exists());
        assertTrue(broken.exists());
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits put(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count != 0) {
                put(1, 0);
            }
            return out.toByteArray();
        }
    }
}
