/*
 * Reads an MP4 or QuickTime file front to back as a stream of atoms, to build track descriptions
 * and metadata. parse drives a small state machine: state 1 reads an atom header, state 2 reads or
 * skips a body, and any other state stops. Container atoms are pushed on a stack with the absolute
 * stream offset where they end. Leaf bodies are attached to the innermost open container, and
 * containers are popped into their parents when the stream reaches their end. Parsing stops once
 * the moov atom closes; its tracks are then built and kept in tracks, and the stream is closed.
 */
package com.briroro.recorder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Mp4Parser {
    private static final int QT_BRAND = FourCC.fromString("qt  ");
    private static final int[] COMPATIBLE_BRANDS = {
        FourCC.fromString("isom"), FourCC.fromString("iso2"), FourCC.fromString("avc1"), FourCC.fromString("hvc1"),
        FourCC.fromString("hev1"), FourCC.fromString("mp41"), FourCC.fromString("mp42"), FourCC.fromString("3g2a"),
        FourCC.fromString("3g2b"), FourCC.fromString("3gr6"), FourCC.fromString("3gs6"), FourCC.fromString("3ge6"),
        FourCC.fromString("3gg6"), FourCC.fromString("M4V "),
        FourCC.fromString("M4A "), FourCC.fromString("f4v "),
        FourCC.fromString("kddi"), FourCC.fromString("M4VP"), FourCC.fromString("qt  "), FourCC.fromString("MSNV")
    };

    private InputStream input;
    /**
     * Sixteen bytes hold an 8-byte header plus the optional 64-bit size that follows it.
     */
    private BoxBuffer headerBuffer = new BoxBuffer(16);
    private Stack<Mp4Box.AtomType.ContainerAtom> atomStack = new Stack<>();
    /**
     * 1 means a header is expected, 2 means a body is being processed, and 3 means moov was
     * parsed; parse treats any value other than 1 or 2 as finished.
     */
    private int state;
    private int atomType;
    private long atomSize;
    /**
     * Header bytes already consumed for the current atom: 0 means none, 8 is normal and 16 comes
     * with a 64-bit size. A nonzero value on entry to readAtomHeader means skipMetaVersion already
     * read the header ahead.
     */
    private int headerSize;
    /**
     * Count of bytes consumed from input so far, used as the absolute position that container end
     * offsets are compared against.
     */
    private long bytesRead;
    private BoxBuffer atomData;
    private StringBuilder debugLog;

    private boolean isQuickTime;
    private long firstSampleOffset;
    private Mp4TrackInfo[] tracks;
    private Map<String, String> metadata;

    /**
     * Parses the whole file before returning; the stream is closed when parse ends, so each open
     * reads the file once.
     */
    public synchronized void open(FileDescriptor fd) throws Mp4Exception {
        input = new FileInputStream(fd);
        parse();
    }

    public synchronized void open(String videoPath) throws Mp4Exception {
        try {
            input = new FileInputStream(videoPath);
            parse();
        } catch (FileNotFoundException e) {
            throw new Mp4Exception("File " + videoPath + " not found.", e);
        }
    }

    public void setDebug(boolean debug) {
        debugLog = debug ? new StringBuilder("") : null;
    }

    public String getDebugLog() {
        return debugLog != null ? debugLog.toString() : "";
    }

    /**
     * Any failure, including a failed ftyp brand check, is rethrown as Mp4Exception naming the
     * atom being parsed at that moment.
     */
    private void parse() throws Mp4Exception {
        boolean continueReadingAtom = true;
        try {
            headerBuffer.setPosition(0);
            atomStack.clear();
            reset();
            while (continueReadingAtom) {
                switch (state) {
                    case 1 :
                        // Returns false at end of stream, which is how parsing ends for a file
                        // with no moov atom.
                        continueReadingAtom = readAtomHeader();
                        break;
                    case 2 :
                        processLeafAtom();
                        break;
                    default:
                        // The track atoms have been parsed
                        continueReadingAtom = false;
                        break;
                }
            }
        } catch (Exception e) {
            throw new Mp4Exception(
                    "Parse mp4 file error when parsing atom " + atomType + " "
                            + Mp4Box.AtomType.getAtomTypeString(atomType),
                    e);
        } finally {
            release();
        }
    }

    /**
     * Returns the first audio track found in moov, or null before a successful parse or when no
     * kept track is audio.
     */
    public Mp4TrackInfo getAudioTrack() {
        if (tracks == null) {
            return null;
        }
        for (Mp4TrackInfo track : tracks) {
            if (track.trackType == Mp4TrackInfo.TYPE_AUDIO) {
                return track;
            }
        }
        return null;
    }

    public Mp4TrackInfo getVideoTrack() {
        if (tracks == null) {
            return null;
        }

        for (Mp4TrackInfo track : tracks) {
            if (track.trackType == Mp4TrackInfo.TYPE_VIDEO) {
                return track;
            }
        }
        return null;
    }

    private void closeStream() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void release() {
        closeStream();
        atomStack.clear();
    }

    private void reset() {
        state = 1;
        headerSize = 0;
    }

    private boolean readAtomHeader() {
        if (headerSize == 0) {
            if (!readBytes(headerBuffer.data, 0, 8)) {
                return false;
            }
            headerSize = 8;
            headerBuffer.setPosition(0);
            // The size field is an unsigned 32-bit value that counts the header too.
            atomSize = headerBuffer.readUnsignedInt();
            atomType = headerBuffer.readInt();
        }

        // A size of 1 means the real size follows as a 64-bit value
        if (atomSize == 1L) {
            readBytes(headerBuffer.data, 8, 8);
            headerSize += 8;
            atomSize = headerBuffer.readLong();
            if (debugLog != null) {
                debugLog.append("64bit_");
            }
        }

        // A size smaller than the header, including 0, is rejected here.
        if (atomSize < headerSize) {
            throw new IllegalStateException("Invalid atom size " + atomSize);
        }

        if (debugLog != null) {
            debugLog.append(Mp4Box.AtomType.getAtomTypeString(atomType)).append("_");
        }

        if (isContainerAtomType(atomType)) {
            // bytesRead now points just past the header, so this is the absolute end. Example: an
            // atom of size 100 whose header starts at offset 0 ends at 8 + 100 - 8 = 100.
            long endPosition = bytesRead + atomSize - headerSize;
            atomStack.add(new Mp4Box.AtomType.ContainerAtom(atomType, endPosition));
            if (atomSize == headerSize) {
                // The atom has no child atoms, checking if we need to enter a new state
                popAtomsUntil(endPosition);
            } else {
                reset();
                // This runs after reset, so headerSize stays 0 unless skipMetaVersion reads ahead
                // into the first child's header.
                if (atomType == Mp4Box.AtomType.TYPE_META) {
                    skipMetaVersion();
                }
            }
        } else if (isLeafAtomType(atomType)) {
            if (atomSize > Integer.MAX_VALUE) {
                throw new IllegalStateException("Leaf atom size " + atomSize + " too large");
            }
            // The buffer holds the whole atom, header included, so readers see the same layout as
            // in the file; processLeafAtom fills in the body.
            atomData = new BoxBuffer((int) atomSize);
            System.arraycopy(headerBuffer.data, 0, atomData.data, 0, 8);
            state = 2;
        } else {
            // Unrecognised atoms keep no data; state 2 then skips their body.
            atomData = null;
            state = 2;
        }

        return true;
    }

    /**
     * An MP4 meta box starts with a version and flags before its children, a QuickTime one does
     * not: four zero bytes are skipped, anything else is the first child's header.
     */
    private void skipMetaVersion() {
        // At end of stream nothing changes, and the next header read reports the end.
        if (!readBytes(headerBuffer.data, 0, 4)) {
            return;
        }
        headerBuffer.setPosition(0);
        if (headerBuffer.readInt() != 0) {
            // The four bytes were a child's size, so its type is read too and headerSize is set to
            // 8; readAtomHeader then uses these without reading again.
            readBytes(headerBuffer.data, 4, 4);
            headerSize = 8;
            headerBuffer.setPosition(0);
            atomSize = headerBuffer.readUnsignedInt();
            atomType = headerBuffer.readInt();
        }
    }

    private void processLeafAtom() throws Mp4Exception {
        long atomBodySize = atomSize - headerSize;
        long endPosition = bytesRead + atomBodySize;
        if (atomData != null) {
            // Body bytes go after the copied header, at offset headerSize.
            readBytes(atomData.data, headerSize, (int) atomBodySize);
            if (atomType == Mp4Box.AtomType.TYPE_FTYP) {
                if (!checkFtyp(atomData)) {
                    throw new Mp4Exception("Not a valid mp4 file.");
                }
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().add(new Mp4Box.AtomType.LeafAtom(atomType, atomData));
            }
        } else {
            skipBytes(atomBodySize);
        }

        // Closes every container that ends where this atom ends.
        popAtomsUntil(endPosition);
    }

    private void popAtomsUntil(long endPosition) {
        // Several nested containers can share one end, such as an stbl that is the last child of
        // minf, which is the last child of mdia; each loop turn pops one and hands it to its
        // parent.
        while (!atomStack.isEmpty() && atomStack.peek().endPosition == endPosition) {
            Mp4Box.AtomType.ContainerAtom poppedAtom = atomStack.pop();
            if (poppedAtom.type == Mp4Box.AtomType.TYPE_MOOV) {
                parseTrak(poppedAtom);
                atomStack.clear(); // Stop parsing once the tracks have been read
                state = 3;
            } else if (!atomStack.isEmpty()) {
                atomStack.peek().add(poppedAtom);
            }
        }

        // After moov, state stays 3 so parse stops; otherwise the next atom header is expected.
        if (state != 3) {
            reset();
        }
    }

    private boolean checkFtyp(BoxBuffer data) {
        // Offset 8 skips the size and type copied into the buffer, so the major brand is read
        // first.
        data.setPosition(8);
        int brand = data.readInt();
        if (brand == QT_BRAND) {
            isQuickTime = true;
            return true;
        }

        // Skips the minor version; the remaining four-byte values are the compatible brands.
        data.skipBytes(4);
        boolean isValid = false;
        // Keep scanning the compatible brands until the QuickTime brand is found
        while (data.bytesLeft() > 0) {
            brand = data.readInt();
            // A brand outside the list leaves isValid unchanged; a single compatible brand is
            // enough to accept the file.
            if (!isCompatibleBrand(brand)) {
                continue;
            }
            if (brand == QT_BRAND) {
                isQuickTime = true;
                isValid = true;
                break;
            }
            isValid = true;
        }
        return isValid;
    }

    private static boolean isCompatibleBrand(int brand) {
        // Compares the brand with its low byte dropped against FourCC.fromString("3gp"), so the
        // last byte does not matter.
        if (brand >>> 8 == FourCC.fromString("3gp")) {
            return true;
        }

        for (int compatibleBrand : COMPATIBLE_BRANDS) {
            if (compatibleBrand == brand) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receives the closed moov container. udta children supply metadata, and each trak child is
     * turned into a track using moov's mvhd; a track is kept only when its sample table has
     * samples.
     */
    private void parseTrak(Mp4Box.AtomType.ContainerAtom trak) {
        List tracks = new ArrayList<Mp4TrackInfo>();
        long firstSampleOffset = Long.MAX_VALUE;
        int numberOfChildren = trak.containerChildren.size();
        for (int i = 0; i < numberOfChildren; i++) {
            Mp4Box.AtomType.ContainerAtom childAtom = trak.containerChildren.get(i);
            if (childAtom.type == Mp4Box.AtomType.TYPE_UDTA) {
                metadata = Mp4Box.parseMetadata(childAtom);
            } else if (childAtom.type == Mp4Box.AtomType.TYPE_TRAK) {
                Mp4TrackInfo track = Mp4Box.parseTrack(childAtom,
                        trak.getLeafAtomOfType(Mp4Box.AtomType.TYPE_MVHD), isQuickTime);
                if (track != null) {
                    Mp4Box.AtomType.ContainerAtom mdiaAtom =
                            childAtom.getContainerAtomOfType(Mp4Box.AtomType.TYPE_MDIA);
                    if (mdiaAtom == null) {
                        throw new NullPointerException("mdiaAtom is null");
                    }
                    Mp4Box.AtomType.ContainerAtom minfAtom =
                            mdiaAtom.getContainerAtomOfType(Mp4Box.AtomType.TYPE_MINF);
                    if (minfAtom == null) {
                        throw new NullPointerException("minfAtom is null");
                    }
                    Mp4Box.AtomType.ContainerAtom stblAtom =
                            minfAtom.getContainerAtomOfType(Mp4Box.AtomType.TYPE_STBL);
                    Mp4TrackInfo.SampleTable sampleTable = Mp4Box.parseSampleTable(track, stblAtom);
                    if (sampleTable.sampleCount != 0) {
                        if (track.durationUs > 0) {
                            // Average bits per second over the track. Example: 1,000,000 bytes of
                            // samples over 2,000,000 us gives 8,000,000,000,000 / 2,000,000 =
                            // 4,000,000.
                            track.format.bitrate = (int) (sampleTable.totalSize * 8L * 1000000/ track.durationUs);
                        }
                        track.sampleTable = sampleTable;
                        tracks.add(track);

                        // firstSampleOffset ends as the smallest first entry of offsets among kept
                        // tracks, or Long.MAX_VALUE when no track is kept.
                        long firstTrackSampleOffset = sampleTable.offsets[0];
                        if (firstTrackSampleOffset < firstSampleOffset) {
                            firstSampleOffset = firstTrackSampleOffset;
                        }
                    }
                }
            }
        }

        this.tracks = (Mp4TrackInfo[]) tracks.toArray(new Mp4TrackInfo[0]);
        this.firstSampleOffset = firstSampleOffset;
    }

    private boolean skipBytes(long bytes) {
        if (bytes > 0) {
            try {
                // skip may move fewer bytes than asked; only the count it returns is added to
                // bytesRead.
                addBytesRead(input.skip(bytes));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private boolean readBytes(byte[] buffer, int offset, int numBytes) {
        try {
            // A single read may return fewer bytes than requested; only -1 makes this return
            // false.
            int bytesRead = input.read(buffer, offset, numBytes);
            if (bytesRead != -1) {
                addBytesRead(bytesRead);
                return true;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Atoms listed here have their bodies kept in memory; atoms in neither list are skipped.
     */
    private static boolean isLeafAtomType(int atom) {
        return (atom == Mp4Box.AtomType.TYPE_MDHD
                ||
                atom == Mp4Box.AtomType.TYPE_MVHD
                ||
                atom == Mp4Box.AtomType.TYPE_HDLR
                ||
                atom == Mp4Box.AtomType.TYPE_STSD
                ||
                atom == Mp4Box.AtomType.TYPE_STTS
                ||
                atom == Mp4Box.AtomType.TYPE_STSS
                ||
                atom == Mp4Box.AtomType.TYPE_CTTS
                ||
                atom == Mp4Box.AtomType.TYPE_ELST
                ||
                atom == Mp4Box.AtomType.TYPE_STSC
                ||
                atom == Mp4Box.AtomType.TYPE_STSZ
                ||
                atom == Mp4Box.AtomType.TYPE_STZ2
                ||
                atom == Mp4Box.AtomType.TYPE_STCO
                ||
                atom == Mp4Box.AtomType.TYPE_TKHD
                ||
                atom == Mp4Box.AtomType.TYPE_FTYP
                ||
                atom == Mp4Box.AtomType.TYPE_KEYS || atom == Mp4Box.AtomType.TYPE_DATA);
    }

    /**
     * Atoms listed here are descended into instead of read as a body.
     */
    private static boolean isContainerAtomType(int atom) {
        return (atom == Mp4Box.AtomType.TYPE_MOOV
                ||
                atom == Mp4Box.AtomType.TYPE_TRAK
                ||
                atom == Mp4Box.AtomType.TYPE_MDIA
                ||
                atom == Mp4Box.AtomType.TYPE_MINF
                ||
                atom == Mp4Box.AtomType.TYPE_STBL
                ||
                atom == Mp4Box.AtomType.TYPE_EDTS
                ||
                atom == Mp4Box.AtomType.TYPE_UDTA
                ||
                atom == Mp4Box.AtomType.TYPE_META || atom == Mp4Box.AtomType.TYPE_ILST);
    }

    private void addBytesRead(long bytesRead) {
        if (bytesRead != -1) {
            this.bytesRead += bytesRead;
        }
    }

    public static class Mp4Exception extends IOException {
        public Mp4Exception() {
        }

        public Mp4Exception(String detailMessage) {
            super(detailMessage);
        }

        public Mp4Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
