package com.briroro.recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MP4 box types and the parsing of the moov boxes that Mp4Parser collects: tracks, sample
 * tables and metadata.
 */
public final class Mp4Box {

    private Mp4Box() {
    }

    public static final class AtomType {
        public static final int TYPE_FTYP = FourCC.fromString("ftyp");
        public static final int TYPE_MDAT = FourCC.fromString("mdat");
        public static final int TYPE_MOOV = FourCC.fromString("moov");
        public static final int TYPE_MVHD = FourCC.fromString("mvhd");
        public static final int TYPE_TRAK = FourCC.fromString("trak");
        public static final int TYPE_TKHD = FourCC.fromString("tkhd");
        public static final int TYPE_EDTS = FourCC.fromString("edts");
        public static final int TYPE_ELST = FourCC.fromString("elst");
        public static final int TYPE_MDIA = FourCC.fromString("mdia");
        public static final int TYPE_MDHD = FourCC.fromString("mdhd");
        public static final int TYPE_HDLR = FourCC.fromString("hdlr");
        public static final int TYPE_MINF = FourCC.fromString("minf");
        public static final int TYPE_STBL = FourCC.fromString("stbl");
        public static final int TYPE_STSD = FourCC.fromString("stsd");
        public static final int TYPE_STTS = FourCC.fromString("stts");
        public static final int TYPE_STSS = FourCC.fromString("stss");
        public static final int TYPE_CTTS = FourCC.fromString("ctts");
        public static final int TYPE_STSC = FourCC.fromString("stsc");
        public static final int TYPE_STSZ = FourCC.fromString("stsz");
        public static final int TYPE_STZ2 = FourCC.fromString("stz2");
        public static final int TYPE_STCO = FourCC.fromString("stco");
        public static final int TYPE_UDTA = FourCC.fromString("udta");
        public static final int TYPE_META = FourCC.fromString("meta");
        public static final int TYPE_KEYS = FourCC.fromString("keys");
        public static final int TYPE_ILST = FourCC.fromString("ilst");
        public static final int TYPE_DATA = FourCC.fromString("data");

        private AtomType() {
        }

        public static String getAtomTypeString(int type) {
            return FourCC.toString(type);
        }

        public static class LeafAtom {
            public final int type;
            public final BoxBuffer data;

            public LeafAtom(int type, BoxBuffer data) {
                this.type = type;
                this.data = data;
            }
        }

        public static class ContainerAtom {
            public final int type;
            public final long endPosition;
            public final List<LeafAtom> leafChildren = new ArrayList<>();
            public final List<ContainerAtom> containerChildren = new ArrayList<>();

            public ContainerAtom(int type, long endPosition) {
                this.type = type;
                this.endPosition = endPosition;
            }

            public void add(LeafAtom atom) {
                leafChildren.add(atom);
            }

            public void add(ContainerAtom atom) {
                containerChildren.add(atom);
            }

            public LeafAtom getLeafAtomOfType(int type) {
                for (LeafAtom atom : leafChildren) {
                    if (atom.type == type) {
                        return atom;
                    }
                }
                return null;
            }

            public ContainerAtom getContainerAtomOfType(int type) {
                for (ContainerAtom atom : containerChildren) {
                    if (atom.type == type) {
                        return atom;
                    }
                }
                return null;
            }
        }
    }

    private static final int HANDLER_SOUN = FourCC.fromString("soun");
    private static final int HANDLER_VIDE = FourCC.fromString("vide");

    /**
     * Keys of udta/meta/keys paired with the string values of udta/meta/ilst.
     */
    public static Map<String, String> parseMetadata(AtomType.ContainerAtom udta) {
        Map<String, String> metadata = new HashMap<>();
        AtomType.ContainerAtom meta = udta.getContainerAtomOfType(AtomType.TYPE_META);
        if (meta == null) {
            return metadata;
        }
        AtomType.LeafAtom keysAtom = meta.getLeafAtomOfType(AtomType.TYPE_KEYS);
        AtomType.ContainerAtom ilst = meta.getContainerAtomOfType(AtomType.TYPE_ILST);
        if (keysAtom == null || ilst == null) {
            return metadata;
        }
        BoxBuffer keys = keysAtom.data;
        keys.setPosition(12);
        int count = keys.readInt();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            int size = keys.readInt();
            keys.skipBytes(4);
            byte[] name = new byte[size - 8];
            keys.readBytes(name, 0, name.length);
            names[i] = new String(name);
        }
        for (AtomType.ContainerAtom item : ilst.containerChildren) {
            AtomType.LeafAtom data = item.getLeafAtomOfType(AtomType.TYPE_DATA);
            if (data == null || item.type < 1 || item.type > count) {
                continue;
            }
            byte[] value = new byte[data.data.data.length - 16];
            data.data.setPosition(16);
            data.data.readBytes(value, 0, value.length);
            metadata.put(names[item.type - 1], new String(value));
        }
        return metadata;
    }

    /**
     * Null for a track that is neither sound nor video, or that lacks its headers.
     */
    public static Mp4TrackInfo parseTrack(AtomType.ContainerAtom trak, AtomType.LeafAtom mvhd, boolean isQuickTime) {
        AtomType.ContainerAtom mdia = trak.getContainerAtomOfType(AtomType.TYPE_MDIA);
        AtomType.LeafAtom tkhd = trak.getLeafAtomOfType(AtomType.TYPE_TKHD);
        if (mdia == null || tkhd == null || mvhd == null) {
            return null;
        }
        AtomType.LeafAtom hdlr = mdia.getLeafAtomOfType(AtomType.TYPE_HDLR);
        AtomType.LeafAtom mdhd = mdia.getLeafAtomOfType(AtomType.TYPE_MDHD);
        if (hdlr == null || mdhd == null) {
            return null;
        }
        hdlr.data.setPosition(16);
        int handler = hdlr.data.readInt();
        Mp4TrackInfo track = new Mp4TrackInfo();
        if (handler == HANDLER_SOUN) {
            track.trackType = Mp4TrackInfo.TYPE_AUDIO;
        } else if (handler == HANDLER_VIDE) {
            track.trackType = Mp4TrackInfo.TYPE_VIDEO;
        } else {
            return null;
        }

        long[] mediaHeader = readTimescaleAndDuration(mdhd.data);
        track.timescale = mediaHeader[0];
        long movieTimescale = readTimescaleAndDuration(mvhd.data)[0];

        BoxBuffer t = tkhd.data;
        t.setPosition(8);
        int version = t.readInt() >>> 24;
        t.skipBytes(version == 0 ? 8 : 16);
        track.id = t.readInt();
        t.skipBytes(4);
        long duration = version == 0 ? t.readUnsignedInt() : t.readLong();
        if (duration > 0 && duration != 0xffffffffL && movieTimescale > 0) {
            track.durationUs = duration * 1000000L / movieTimescale;
        } else if (track.timescale > 0) {
            track.durationUs = mediaHeader[1] * 1000000L / track.timescale;
        }
        t.skipBytes(16);
        int a = t.readInt();
        int b = t.readInt();
        t.skipBytes(4);
        int c = t.readInt();
        int d = t.readInt();
        if (a == 0 && b == 0x10000 && c == -0x10000 && d == 0) {
            track.format.rotation = 90;
        } else if (a == 0 && b == -0x10000 && c == 0x10000 && d == 0) {
            track.format.rotation = 270;
        } else if (a == -0x10000 && b == 0 && c == 0 && d == -0x10000) {
            track.format.rotation = 180;
        }
        track.format.durationUs = track.durationUs;

        AtomType.ContainerAtom minf = mdia.getContainerAtomOfType(AtomType.TYPE_MINF);
        AtomType.ContainerAtom stbl = minf == null ? null : minf.getContainerAtomOfType(AtomType.TYPE_STBL);
        AtomType.LeafAtom stsd = stbl == null ? null : stbl.getLeafAtomOfType(AtomType.TYPE_STSD);
        if (stsd != null) {
            parseSampleDescription(track, stsd.data);
        }
        return track;
    }

    private static long[] readTimescaleAndDuration(BoxBuffer data) {
        data.setPosition(8);
        int version = data.readInt() >>> 24;
        data.skipBytes(version == 0 ? 8 : 16);
        long timescale = data.readUnsignedInt();
        long duration = version == 0 ? data.readUnsignedInt() : data.readLong();
        return new long[] {timescale, duration};
    }

    private static void parseSampleDescription(Mp4TrackInfo track, BoxBuffer data) {
        data.setPosition(16);
        if (data.bytesLeft() < 8) {
            return;
        }
        data.skipBytes(4);
        int type = data.readInt();
        String name = FourCC.toString(type);
        if (track.trackType == Mp4TrackInfo.TYPE_VIDEO) {
            if (name.equals("avc1") || name.equals("avc3")) {
                track.format.mime = "video/avc";
            } else if (name.equals("hvc1") || name.equals("hev1")) {
                track.format.mime = "video/hevc";
            } else if (name.equals("mp4v")) {
                track.format.mime = "video/mp4v-es";
            }
            data.skipBytes(24);
            track.format.width = data.readUnsignedShort();
            track.format.height = data.readUnsignedShort();
        } else {
            if (name.equals("mp4a")) {
                track.format.mime = "audio/mp4a-latm";
            }
            data.skipBytes(16);
            track.format.channelCount = data.readUnsignedShort();
            data.skipBytes(6);
            track.format.sampleRate = (int) (data.readUnsignedInt() >>> 16);
        }
    }

    /**
     * Builds each sample's offset, size, time and sync flag from stsz/stz2, stco, stsc, stts,
     * ctts and stss. Without a sync table every sample is a sync sample.
     */
    public static Mp4TrackInfo.SampleTable parseSampleTable(Mp4TrackInfo track, AtomType.ContainerAtom stbl) {
        Mp4TrackInfo.SampleTable table = new Mp4TrackInfo.SampleTable();
        if (stbl == null) {
            return table;
        }
        int[] sizes = readSampleSizes(stbl);
        AtomType.LeafAtom stco = stbl.getLeafAtomOfType(AtomType.TYPE_STCO);
        AtomType.LeafAtom stsc = stbl.getLeafAtomOfType(AtomType.TYPE_STSC);
        AtomType.LeafAtom stts = stbl.getLeafAtomOfType(AtomType.TYPE_STTS);
        if (sizes == null || sizes.length == 0 || stco == null || stsc == null || stts == null) {
            return table;
        }
        int count = sizes.length;
        long[] offsets = new long[count];
        long[] timestamps = new long[count];
        boolean[] sync = new boolean[count];

        // Chunk offsets, then samples per chunk from the stsc runs.
        BoxBuffer co = stco.data;
        co.setPosition(12);
        int chunkCount = co.readInt();
        long[] chunkOffsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkOffsets[i] = co.readUnsignedInt();
        }
        BoxBuffer sc = stsc.data;
        sc.setPosition(12);
        int runCount = sc.readInt();
        int[] firstChunks = new int[runCount];
        int[] perChunk = new int[runCount];
        for (int i = 0; i < runCount; i++) {
            firstChunks[i] = sc.readInt();
            perChunk[i] = sc.readInt();
            sc.skipBytes(4);
        }
        int sample = 0;
        int run = 0;
        for (int chunk = 1; chunk <= chunkCount && sample < count; chunk++) {
            while (run + 1 < runCount && firstChunks[run + 1] <= chunk) {
                run++;
            }
            long offset = chunkOffsets[chunk - 1];
            for (int i = 0; runCount > 0 && i < perChunk[run] && sample < count; i++) {
                offsets[sample] = offset;
                offset += sizes[sample];
                sample++;
            }
        }

        BoxBuffer tts = stts.data;
        tts.setPosition(12);
        int entries = tts.readInt();
        long ticks = 0;
        sample = 0;
        for (int i = 0; i < entries && sample < count; i++) {
            int n = tts.readInt();
            long delta = tts.readUnsignedInt();
            for (int j = 0; j < n && sample < count; j++) {
                timestamps[sample++] = ticks;
                ticks += delta;
            }
        }
        AtomType.LeafAtom ctts = stbl.getLeafAtomOfType(AtomType.TYPE_CTTS);
        if (ctts != null) {
            BoxBuffer ct = ctts.data;
            ct.setPosition(12);
            entries = ct.readInt();
            sample = 0;
            for (int i = 0; i < entries && sample < count; i++) {
                int n = ct.readInt();
                int offset = ct.readInt();
                for (int j = 0; j < n && sample < count; j++) {
                    timestamps[sample++] += offset;
                }
            }
        }
        long timescale = track.timescale > 0 ? track.timescale : 1000000L;
        for (int i = 0; i < count; i++) {
            timestamps[i] = timestamps[i] * 1000000L / timescale;
        }

        AtomType.LeafAtom stss = stbl.getLeafAtomOfType(AtomType.TYPE_STSS);
        if (stss == null) {
            java.util.Arrays.fill(sync, true);
        } else {
            BoxBuffer ss = stss.data;
            ss.setPosition(12);
            entries = ss.readInt();
            for (int i = 0; i < entries; i++) {
                int index = ss.readInt() - 1;
                if (index >= 0 && index < count) {
                    sync[index] = true;
                }
            }
        }

        long total = 0;
        for (int size : sizes) {
            total += size;
        }
        table.sampleCount = count;
        table.totalSize = total;
        table.offsets = offsets;
        table.sizes = sizes;
        table.timestampsUs = timestamps;
        table.syncFlags = sync;
        if (track.trackType == Mp4TrackInfo.TYPE_VIDEO && track.durationUs > 0) {
            track.format.frameRate = (int) (count * 1000000L / track.durationUs);
        }
        return table;
    }

    private static int[] readSampleSizes(AtomType.ContainerAtom stbl) {
        AtomType.LeafAtom stsz = stbl.getLeafAtomOfType(AtomType.TYPE_STSZ);
        if (stsz != null) {
            BoxBuffer sz = stsz.data;
            sz.setPosition(12);
            int fixed = sz.readInt();
            int[] sizes = new int[sz.readInt()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = fixed != 0 ? fixed : sz.readInt();
            }
            return sizes;
        }
        AtomType.LeafAtom stz2 = stbl.getLeafAtomOfType(AtomType.TYPE_STZ2);
        if (stz2 == null) {
            return null;
        }
        BoxBuffer sz = stz2.data;
        sz.setPosition(12);
        int fieldSize = sz.readInt() & 0xff;
        int[] sizes = new int[sz.readInt()];
        for (int i = 0; i < sizes.length; i++) {
            if (fieldSize == 4) {
                int b = sz.data[sz.getPosition()] & 0xff;
                sizes[i] = (i % 2 == 0) ? b >> 4 : b & 0x0f;
                if (i % 2 == 1) {
                    sz.skipBytes(1);
                }
            } else if (fieldSize == 8) {
                sizes[i] = sz.readUnsignedByte();
            } else {
                sizes[i] = sz.readUnsignedShort();
            }
        }
        return sizes;
    }
}
