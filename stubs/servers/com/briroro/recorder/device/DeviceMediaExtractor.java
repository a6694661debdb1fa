package com.briroro.recorder.device;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.briroro.recorder.Mp4TrackInfo;
import com.briroro.recorder.Mp4Parser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media extractor (Robolectric shadow, set for all
 * tests in robolectric.properties): reads MP4 files through the project's own Mp4Parser, takes the
 * codec data from each track's sample description (avcC, esds), and hands out samples in file
 * order, H.264 with start codes as a phone's extractor does.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {

    static final class Track {
        final MediaFormat format;
        final Mp4TrackInfo.SampleTable table;
        final boolean avc;
        boolean selected;
        int next;

        Track(MediaFormat format, Mp4TrackInfo.SampleTable table) {
            this.format = format;
            this.table = table;
            this.avc = "video/avc".equals(format.getString(MediaFormat.KEY_MIME));
        }
    }

    private final List<Track> tracks = new ArrayList<>();
    private RandomAccessFile file;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks.clear();
        tracks.addAll(open(path));
        file = new RandomAccessFile(path, "r");
    }

    /** The tracks of an MP4 file, video first, each with its MediaFormat as a phone reports it. */
    static List<Track> open(String path) throws IOException {
        Mp4Parser parser = new Mp4Parser();
        parser.open(path);
        List<byte[][]> csd = SampleDescriptions.read(path);
        List<Track> list = new ArrayList<>();
        Mp4TrackInfo video = parser.getVideoTrack();
        Mp4TrackInfo audio = parser.getAudioTrack();
        if (video != null && video.sampleTable != null && video.sampleTable.sampleCount > 0) {
            MediaFormat f = MediaFormat.createVideoFormat(video.format.mime, video.format.width, video.format.height);
            if (video.format.rotation != 0) {
                f.setInteger(MediaFormat.KEY_ROTATION, video.format.rotation);
            }
            if (video.format.frameRate > 0) {
                f.setInteger(MediaFormat.KEY_FRAME_RATE, video.format.frameRate);
            }
            byte[][] codec = SampleDescriptions.find(csd, true);
            if (codec != null) {
                f.setByteBuffer("csd-0", ByteBuffer.wrap(codec[0]));
                f.setByteBuffer("csd-1", ByteBuffer.wrap(codec[1]));
            }
            list.add(new Track(common(f, video), video.sampleTable));
        }
        if (audio != null && audio.sampleTable != null && audio.sampleTable.sampleCount > 0) {
            MediaFormat f = MediaFormat.createAudioFormat(audio.format.mime, audio.format.sampleRate, audio.format.channelCount);
            byte[][] codec = SampleDescriptions.find(csd, false);
            if (codec != null) {
                f.setByteBuffer("csd-0", ByteBuffer.wrap(codec[0]));
            }
            list.add(new Track(common(f, audio), audio.sampleTable));
        }
        return list;
    }

    private static MediaFormat common(MediaFormat f, Mp4TrackInfo info) {
        long duration = info.durationUs > 0 ? info.durationUs : info.format.durationUs;
        f.setLong(MediaFormat.KEY_DURATION, duration);
        int max = 0;
        for (int i = 0; i < info.sampleTable.sampleCount; i++) {
            max = Math.max(max, info.sampleTable.sizes[i]);
        }
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max + 64);
        if (info.format.bitrate > 0) {
            f.setInteger(MediaFormat.KEY_BIT_RATE, info.format.bitrate);
        }
        return f;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        tracks.get(index).selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        tracks.get(index).selected = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (Track t : tracks) {
            if (!t.selected) {
                continue;
            }
            Mp4TrackInfo.SampleTable table = t.table;
            int prev = -1;
            int next = -1;
            for (int i = 0; i < table.sampleCount; i++) {
                if (table.syncFlags[i] && table.timestampsUs[i] <= timeUs) {
                    prev = i;
                }
                if (table.syncFlags[i] && table.timestampsUs[i] >= timeUs && next < 0) {
                    next = i;
                }
            }
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || prev < 0) {
                t.next = next >= 0 ? next : (prev >= 0 ? table.sampleCount : 0);
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && next >= 0
                    && table.timestampsUs[next] - timeUs < timeUs - table.timestampsUs[prev]) {
                t.next = next;
            } else {
                t.next = prev;
            }
        }
    }

    /** The selected track whose next sample comes first in the file, or null at the end. */
    private Track current() {
        Track best = null;
        for (Track t : tracks) {
            if (t.selected && t.next < t.table.sampleCount
                    && (best == null || t.table.offsets[t.next] < best.table.offsets[best.next])) {
                best = t;
            }
        }
        return best;
    }

    @Implementation
    protected boolean advance() {
        Track t = current();
        if (t == null) {
            return false;
        }
        t.next++;
        return current() != null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Track t = current();
        if (t == null) {
            return -1;
        }
        byte[] data = new byte[t.table.sizes[t.next]];
        try {
            synchronized (this) {
                file.seek(t.table.offsets[t.next]);
                file.readFully(data);
            }
        } catch (IOException e) {
            return -1;
        }
        if (t.avc) {
            // 4-byte NAL lengths become start codes
            for (int p = 0; p + 4 <= data.length; ) {
                int len = ByteBuffer.wrap(data, p, 4).getInt();
                data[p] = 0;
                data[p + 1] = 0;
                data[p + 2] = 0;
                data[p + 3] = 1;
                p += 4 + len;
            }
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset);
        buffer.limit(offset + data.length);
        return data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Track t = current();
        return t == null ? -1 : tracks.indexOf(t);
    }

    @Implementation
    protected long getSampleTime() {
        Track t = current();
        return t == null ? -1 : t.table.timestampsUs[t.next];
    }

    @Implementation
    protected long getSampleSize() {
        Track t = current();
        return t == null ? -1 : t.table.sizes[t.next];
    }

    @Implementation
    protected int getSampleFlags() {
        Track t = current();
        if (t == null) {
            return -1;
        }
        return t.table.syncFlags[t.next] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected void release() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        file = null;
        tracks.clear();
    }

    /** The codec data in an MP4's sample descriptions: avcC as csd-0/csd-1, esds as csd-0. */
    static final class SampleDescriptions {

        /** One entry a track, in file order: {csd-0, csd-1} for video, {csd-0} for audio. */
        static List<byte[][]> read(String path) throws IOException {
            List<byte[][]> out = new ArrayList<>();
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
                walk(f, 0, f.length(), out);
            }
            return out;
        }

        static byte[][] find(List<byte[][]> all, boolean video) {
            for (byte[][] csd : all) {
                if ((csd.length == 2) == video) {
                    return csd;
                }
            }
            return null;
        }

        private static void walk(RandomAccessFile f, long start, long end, List<byte[][]> out) throws IOException {
            long pos = start;
            while (pos + 8 <= end) {
                f.seek(pos);
                long size = f.readInt() & 0xffffffffL;
                String type = type(f.readInt());
                int header = 8;
                if (size == 1) {
                    size = f.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < header) {
                    return;
                }
                long body = pos + header;
                switch (type) {
                    case "moov": case "trak": case "mdia": case "minf": case "stbl":
                        walk(f, body, pos + size, out);
                        break;
                    case "stsd":
                        walk(f, body + 8, pos + size, out);
                        break;
                    case "avc1":
                        walk(f, body + 78, pos + size, out);
                        break;
                    case "mp4a":
                        walk(f, body + 28, pos + size, out);
                        break;
                    case "avcC":
                        out.add(avcC(read(f, body, (int) (size - header))));
                        break;
                    case "esds":
                        out.add(new byte[][] {esds(read(f, body + 4, (int) (size - header - 4)))});
                        break;
                    default:
                        break;
                }
                pos += size;
            }
        }

        private static byte[] read(RandomAccessFile f, long at, int n) throws IOException {
            byte[] b = new byte[Math.max(0, n)];
            f.seek(at);
            f.readFully(b);
            return b;
        }

        private static String type(int t) {
            return new String(new byte[] {(byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t},
                    java.nio.charset.StandardCharsets.ISO_8859_1);
        }

        private static byte[][] avcC(byte[] b) {
            ByteArrayOutputStream sps = new ByteArrayOutputStream();
            ByteArrayOutputStream pps = new ByteArrayOutputStream();
            int p = 5;
            int count = b.length > p ? b[p++] & 0x1f : 0;
            for (int i = 0; i < count && p + 2 <= b.length; i++) {
                int len = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
                sps.write(new byte[] {0, 0, 0, 1}, 0, 4);
                sps.write(b, p + 2, Math.min(len, b.length - p - 2));
                p += 2 + len;
            }
            count = p < b.length ? b[p++] & 0xff : 0;
            for (int i = 0; i < count && p + 2 <= b.length; i++) {
                int len = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
                pps.write(new byte[] {0, 0, 0, 1}, 0, 4);
                pps.write(b, p + 2, Math.min(len, b.length - p - 2));
                p += 2 + len;
            }
            return new byte[][] {sps.toByteArray(), pps.toByteArray()};
        }

        /** The DecoderSpecificInfo (tag 5) inside the ES descriptor. */
        private static byte[] esds(byte[] b) {
            int p = 0;
            while (p < b.length) {
                int tag = b[p++] & 0xff;
                int len = 0;
                for (int i = 0; i < 4 && p < b.length; i++) {
                    int c = b[p++] & 0xff;
                    len = (len << 7) | (c & 0x7f);
                    if ((c & 0x80) == 0) {
                        break;
                    }
                }
                if (tag == 5) {
                    byte[] out = new byte[Math.min(len, b.length - p)];
                    System.arraycopy(b, p, out, 0, out.length);
                    return out;
                } else if (tag == 3) {
                    int flags = b[p + 2] & 0xff;
                    p += 3 + ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
                    if ((flags & 0x40) != 0) {
                        p += 1 + (b[p] & 0xff);
                    }
                } else if (tag == 4) {
                    p += 13;
                } else {
                    p += len;
                }
            }
            return new byte[0];
        }
    }
}
