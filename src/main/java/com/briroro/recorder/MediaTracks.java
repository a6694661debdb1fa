package com.briroro.recorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * The MP4 (ISO base media) file being written: ftyp, one mdat holding the samples as they come,
 * and at the end the moov box built from each track's sample tables (Mp4TrackWriter).
 */
public class MediaTracks extends RandomAccessFile {

    /** The sample tables and format of one track, as the movie box needs them. */
    public interface Track {
        boolean isAudioTrack();

        int getTrackIndex();

        int getWidth();

        int getHeight();

        int getTimescale();

        int getSampleRate();

        int getChannelCount();

        /** Duration in microseconds, counted from the given movie start. */
        long getDuration(long startUs);

        long getFirstTimestamp();

        List<Integer> getSampleSizes();

        List<Integer> getChunkOffsets();

        List<Long> getChunkOffsets64();

        List<Integer> getSyncSampleIndexes();

        List<int[]> getTimeToSampleEntries();

        List<int[]> getSampleToChunkEntries();

        byte[] getCodecSpecificData();

        int getCodecSpecificSize();

        String getMimeType();

        boolean isFragmented();
    }

    /** Told how far copyMdat is (0 to 100), and asked between blocks whether to stop. */
    public interface WriteCallback {
        void onProgress(int progress);

        boolean isCancelled();
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MOVIE_TIMESCALE = 1000;

    private int rotation;
    private long mdatStart = -1;
    private boolean largeMdat;
    /** Added to every chunk offset written: where the mdat data starts for offsets kept relative to it. */
    private long chunkBase;

    public MediaTracks(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }

    /** 0, 90, 180 or 270; written into the video track's matrix. */
    public void setRotation(int degree) {
        rotation = ((degree % 360) + 360) % 360;
    }

    public void writeFileHeader() throws IOException {
        Box ftyp = new Box("ftyp");
        ftyp.out.writeBytes("isom");
        ftyp.out.writeInt(0);
        ftyp.out.writeBytes("isom");
        ftyp.out.writeBytes("iso2");
        ftyp.out.writeBytes("avc1");
        ftyp.out.writeBytes("mp41");
        write(ftyp.toBytes());
    }

    /** Opens the mdat box; its size is filled in by finishMediaData. */
    public void startMediaData(boolean use32BitOffset) throws IOException {
        mdatStart = getFilePointer();
        largeMdat = !use32BitOffset;
        if (largeMdat) {
            writeInt(1);
            writeBytes("mdat");
            writeLong(0);
        } else {
            writeInt(0);
            writeBytes("mdat");
        }
    }

    /** Writes one H.264 sample as a 4-byte length and its bytes; returns the bytes written. */
    public long writeAvcData(ByteBuffer data) throws IOException {
        int size = data.remaining();
        writeInt(size);
        return 4 + writeData(data);
    }

    public long writeData(ByteBuffer data) throws IOException {
        int size = data.remaining();
        if (data.hasArray()) {
            write(data.array(), data.arrayOffset() + data.position(), size);
            data.position(data.limit());
        } else {
            byte[] bytes = new byte[size];
            data.get(bytes);
            write(bytes);
        }
        return size;
    }

    public void finishMediaData() throws IOException {
        if (mdatStart < 0) {
            return;
        }
        long end = getFilePointer();
        long size = end - mdatStart;
        if (largeMdat) {
            seek(mdatStart + 8);
            writeLong(size);
        } else {
            seek(mdatStart);
            writeInt((int) size);
        }
        seek(end);
    }

    /** Fills the gap at the file pointer with a free box of the given size (at least 8). */
    public void writePadding(int size) throws IOException {
        writeInt(size);
        writeBytes("free");
        write(new byte[size - 8]);
    }

    /**
     * Marks the mdat box already in the file at the file pointer; its header is 32-bit when
     * sorted (the flag the broken-file parser gives) and 64-bit otherwise.
     */
    public void setSorted(boolean sorted) throws IOException {
        mdatStart = getFilePointer();
        largeMdat = !sorted;
    }

    /** Closes the marked mdat at the file pointer, where the moov box then goes. */
    public void writeMoov() throws IOException {
        finishMediaData();
    }

    /**
     * Writes the moov box of tracks whose sample offsets count from the start of the mdat data:
     * that of the marked mdat, or else of the mdat that copyMdat writes right after this box.
     */
    public void writeTracks(List<? extends Track> tracks, Map<String, String> metadata) throws IOException {
        if (mdatStart >= 0) {
            chunkBase = mdatStart + (largeMdat ? 16 : 8);
            writeMovieBox(tracks, metadata);
        } else {
            boolean large = false;
            for (Track track : tracks) {
                large |= !track.getChunkOffsets64().isEmpty();
            }
            chunkBase = 0;
            int moovSize = movieBox(tracks, metadata).length;
            chunkBase = getFilePointer() + moovSize + (large ? 16 : 8);
            writeMovieBox(tracks, metadata);
        }
        chunkBase = 0;
    }

    /**
     * Copies the reader's bytes from its position to its end into a new mdat box at the file
     * pointer, reporting progress; stops early when the callback says cancelled.
     */
    public void copyMdat(SampleReader reader, boolean sorted, WriteCallback callback) throws IOException {
        startMediaData(sorted);
        byte[] block = new byte[64 * 1024];
        long start = reader.getPosition();
        long total = Math.max(1, reader.getLength() - start);
        int read;
        while (!callback.isCancelled() && (read = reader.read(block, 0, block.length)) > 0) {
            write(block, 0, read);
            callback.onProgress((int) ((reader.getPosition() - start) * 100 / total));
        }
        finishMediaData();
    }

    public void writeMovieBox(List<? extends Track> tracks, Map<String, String> properties) throws IOException {
        write(movieBox(tracks, properties));
    }

    private byte[] movieBox(List<? extends Track> tracks, Map<String, String> properties) throws IOException {
        long startUs = -1;
        for (Track track : tracks) {
            long first = track.getFirstTimestamp();
            if (first >= 0 && (startUs < 0 || first < startUs)) {
                startUs = first;
            }
        }
        long movieDuration = 0;
        for (Track track : tracks) {
            movieDuration = Math.max(movieDuration, track.getDuration(startUs) * MOVIE_TIMESCALE / 1000000);
        }
        Box moov = new Box("moov");
        Box mvhd = new Box("mvhd");
        mvhd.out.writeInt(0);
        mvhd.out.writeInt(0);
        mvhd.out.writeInt(0);
        mvhd.out.writeInt(MOVIE_TIMESCALE);
        mvhd.out.writeInt((int) movieDuration);
        mvhd.out.writeInt(0x00010000);
        mvhd.out.writeShort(0x0100);
        mvhd.out.write(new byte[10]);
        writeMatrix(mvhd.out, 0);
        mvhd.out.write(new byte[24]);
        mvhd.out.writeInt(tracks.size() + 1);
        moov.add(mvhd);
        for (Track track : tracks) {
            if (!track.getSampleSizes().isEmpty()) {
                moov.add(trak(track, startUs));
            }
        }
        if (properties != null && !properties.isEmpty()) {
            moov.add(meta(properties));
        }
        return moov.toBytes();
    }

    private Box trak(Track track, long startUs) throws IOException {
        boolean audio = track.isAudioTrack();
        long durationUs = track.getDuration(startUs);
        Box trak = new Box("trak");
        Box tkhd = new Box("tkhd");
        tkhd.out.writeInt(7);
        tkhd.out.writeInt(0);
        tkhd.out.writeInt(0);
        tkhd.out.writeInt(track.getTrackIndex());
        tkhd.out.writeInt(0);
        tkhd.out.writeInt((int) (durationUs * MOVIE_TIMESCALE / 1000000));
        tkhd.out.write(new byte[8]);
        tkhd.out.writeShort(0);
        tkhd.out.writeShort(audio ? 1 : 0);
        tkhd.out.writeShort(audio ? 0x0100 : 0);
        tkhd.out.writeShort(0);
        writeMatrix(tkhd.out, audio ? 0 : rotation);
        tkhd.out.writeInt(audio ? 0 : track.getWidth() << 16);
        tkhd.out.writeInt(audio ? 0 : track.getHeight() << 16);
        trak.add(tkhd);

        Box mdia = new Box("mdia");
        Box mdhd = new Box("mdhd");
        mdhd.out.writeInt(0);
        mdhd.out.writeInt(0);
        mdhd.out.writeInt(0);
        mdhd.out.writeInt(track.getTimescale());
        mdhd.out.writeInt((int) (durationUs * track.getTimescale() / 1000000));
        mdhd.out.writeShort(0x55C4);
        mdhd.out.writeShort(0);
        mdia.add(mdhd);
        Box hdlr = new Box("hdlr");
        hdlr.out.writeInt(0);
        hdlr.out.writeInt(0);
        hdlr.out.writeBytes(audio ? "soun" : "vide");
        hdlr.out.write(new byte[12]);
        hdlr.out.write((audio ? "SoundHandle" : "VideoHandle").getBytes(UTF8));
        hdlr.out.write(0);
        mdia.add(hdlr);

        Box minf = new Box("minf");
        if (audio) {
            Box smhd = new Box("smhd");
            smhd.out.writeInt(0);
            smhd.out.writeInt(0);
            minf.add(smhd);
        } else {
            Box vmhd = new Box("vmhd");
            vmhd.out.writeInt(1);
            vmhd.out.write(new byte[8]);
            minf.add(vmhd);
        }
        Box dinf = new Box("dinf");
        Box dref = new Box("dref");
        dref.out.writeInt(0);
        dref.out.writeInt(1);
        Box url = new Box("url ");
        url.out.writeInt(1);
        dref.add(url);
        dinf.add(dref);
        minf.add(dinf);
        minf.add(stbl(track));
        mdia.add(minf);
        trak.add(mdia);
        return trak;
    }

    private Box stbl(Track track) throws IOException {
        boolean audio = track.isAudioTrack();
        Box stbl = new Box("stbl");
        Box stsd = new Box("stsd");
        stsd.out.writeInt(0);
        stsd.out.writeInt(1);
        stsd.add(audio ? mp4a(track) : avc1(track));
        stbl.add(stsd);

        Box stts = new Box("stts");
        stts.out.writeInt(0);
        stts.out.writeInt(track.getTimeToSampleEntries().size());
        for (int[] entry : track.getTimeToSampleEntries()) {
            stts.out.writeInt(entry[0]);
            stts.out.writeInt(entry[1]);
        }
        stbl.add(stts);

        if (!audio) {
            Box stss = new Box("stss");
            stss.out.writeInt(0);
            stss.out.writeInt(track.getSyncSampleIndexes().size());
            for (int index : track.getSyncSampleIndexes()) {
                stss.out.writeInt(index);
            }
            stbl.add(stss);
        }

        Box stsz = new Box("stsz");
        stsz.out.writeInt(0);
        stsz.out.writeInt(0);
        stsz.out.writeInt(track.getSampleSizes().size());
        for (int size : track.getSampleSizes()) {
            stsz.out.writeInt(size);
        }
        stbl.add(stsz);

        Box stsc = new Box("stsc");
        stsc.out.writeInt(0);
        stsc.out.writeInt(track.getSampleToChunkEntries().size());
        for (int[] entry : track.getSampleToChunkEntries()) {
            stsc.out.writeInt(entry[0]);
            stsc.out.writeInt(entry[1]);
            stsc.out.writeInt(1);
        }
        stbl.add(stsc);

        List<Long> offsets64 = track.getChunkOffsets64();
        if (offsets64 != null && !offsets64.isEmpty()) {
            Box co64 = new Box("co64");
            co64.out.writeInt(0);
            co64.out.writeInt(offsets64.size());
            for (long offset : offsets64) {
                co64.out.writeLong(offset + chunkBase);
            }
            stbl.add(co64);
        } else {
            Box stco = new Box("stco");
            stco.out.writeInt(0);
            stco.out.writeInt(track.getChunkOffsets().size());
            for (int offset : track.getChunkOffsets()) {
                stco.out.writeInt((int) (offset + chunkBase));
            }
            stbl.add(stco);
        }
        return stbl;
    }

    private Box avc1(Track track) throws IOException {
        Box avc1 = new Box("avc1");
        avc1.out.write(new byte[6]);
        avc1.out.writeShort(1);
        avc1.out.write(new byte[16]);
        avc1.out.writeShort(track.getWidth());
        avc1.out.writeShort(track.getHeight());
        avc1.out.writeInt(0x00480000);
        avc1.out.writeInt(0x00480000);
        avc1.out.writeInt(0);
        avc1.out.writeShort(1);
        avc1.out.write(new byte[32]);
        avc1.out.writeShort(0x18);
        avc1.out.writeShort(-1);
        Box avcC = new Box("avcC");
        if (track.getCodecSpecificData() != null) {
            avcC.out.write(track.getCodecSpecificData(), 0, track.getCodecSpecificSize());
        }
        avc1.add(avcC);
        return avc1;
    }

    private Box mp4a(Track track) throws IOException {
        Box mp4a = new Box("mp4a");
        mp4a.out.write(new byte[6]);
        mp4a.out.writeShort(1);
        mp4a.out.write(new byte[8]);
        mp4a.out.writeShort(track.getChannelCount());
        mp4a.out.writeShort(16);
        mp4a.out.writeInt(0);
        mp4a.out.writeInt(track.getSampleRate() << 16);
        byte[] csd = track.getCodecSpecificData();
        int csdSize = csd != null ? track.getCodecSpecificSize() : 0;
        Box esds = new Box("esds");
        esds.out.writeInt(0);
        esds.out.write(3);
        esds.out.write(3 + 2 + 13 + 2 + csdSize + 3);
        esds.out.writeShort(track.getTrackIndex());
        esds.out.write(0);
        esds.out.write(4);
        esds.out.write(13 + 2 + csdSize);
        esds.out.write(0x40);
        esds.out.write(0x15);
        esds.out.write(new byte[3]);
        esds.out.writeInt(128000);
        esds.out.writeInt(128000);
        esds.out.write(5);
        esds.out.write(csdSize);
        if (csdSize > 0) {
            esds.out.write(csd, 0, csdSize);
        }
        esds.out.write(6);
        esds.out.write(1);
        esds.out.write(2);
        mp4a.add(esds);
        return mp4a;
    }

    /** Keys and values as an mdta metadata box, as Android's own writer stores them. */
    private Box meta(Map<String, String> properties) throws IOException {
        Box meta = new Box("meta");
        meta.out.writeInt(0);
        Box hdlr = new Box("hdlr");
        hdlr.out.writeInt(0);
        hdlr.out.writeInt(0);
        hdlr.out.writeBytes("mdta");
        hdlr.out.write(new byte[12]);
        hdlr.out.write(0);
        meta.add(hdlr);
        Box keys = new Box("keys");
        keys.out.writeInt(0);
        keys.out.writeInt(properties.size());
        Box ilst = new Box("ilst");
        int index = 1;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            byte[] key = entry.getKey().getBytes(UTF8);
            keys.out.writeInt(8 + key.length);
            keys.out.writeBytes("mdta");
            keys.out.write(key);
            Box item = new Box(index++);
            Box data = new Box("data");
            data.out.writeInt(1);
            data.out.writeInt(0);
            data.out.write(entry.getValue().getBytes(UTF8));
            item.add(data);
            ilst.add(item);
        }
        meta.add(keys);
        meta.add(ilst);
        return meta;
    }

    private static void writeMatrix(DataOutputStream out, int degree) throws IOException {
        int a = 0x00010000, b = 0, c = 0, d = 0x00010000;
        if (degree == 90) {
            a = 0;
            b = 0x00010000;
            c = -0x00010000;
            d = 0;
        } else if (degree == 180) {
            a = -0x00010000;
            d = -0x00010000;
        } else if (degree == 270) {
            a = 0;
            b = -0x00010000;
            c = 0x00010000;
            d = 0;
        }
        out.writeInt(a);
        out.writeInt(b);
        out.writeInt(0);
        out.writeInt(c);
        out.writeInt(d);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0x40000000);
    }

    /** A box built in memory: its type, its payload and its children. */
    private static final class Box {
        private final int type;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Box(String type) {
            this(ByteBuffer.wrap(type.getBytes(UTF8)).getInt());
        }

        Box(int type) {
            this.type = type;
        }

        void add(Box child) throws IOException {
            out.write(child.toBytes());
        }

        byte[] toBytes() throws IOException {
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream(bytes.size() + 8);
            DataOutputStream header = new DataOutputStream(all);
            header.writeInt(bytes.size() + 8);
            header.writeInt(type);
            bytes.writeTo(all);
            return all.toByteArray();
        }
    }
}
