/*
 * Writes an XML description of a recording next to it: audio and video format blocks with
 * codec-specific data, then a sample_table with one compact record per sample. A SAX
 * TransformerHandler streams elements into a buffered file writer opened in the constructor.
 * finish closes the table, the document and the file, so it must be the last call. If the file
 * cannot be opened or the handler cannot be built, the fields stay null and every write does
 * nothing, and all XML and IO errors are swallowed.
 */
package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class SampleXmlWriter {

    private TransformerHandler xmlHandler;
    private XmlFileWriter fileWriter;
    private File outputFile;
    /**
     * Timestamp of the last flush; -1 makes the first check count from just before zero.
     */
    private long lastSampleTimeUs = -1;
    private boolean tableStarted = false;
    /**
     * Previous timestamp per track, starting at 0, so each track's first delta equals its own
     * first timestamp.
     */
    private long lastVideoTimeUs, lastAudioTimeUs;

    public SampleXmlWriter(String videoOutputPath) {
        // The path comes from MoovPaths for the video output, and its directory is created first.
        outputFile = new File(MoovPaths.getMoovPath(videoOutputPath));
        FileUtils.ensureDir(outputFile.getParent());
        fileWriter = XmlFileWriter.open(outputFile);
        if (fileWriter != null) {
            try {
                SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                xmlHandler = stf.newTransformerHandler();
                Transformer serializer = xmlHandler.getTransformer();
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                xmlHandler.setResult(new StreamResult(fileWriter));
                // Starting the document here means the format and sample writes need no separate
                // setup call.
                beginDocument();
            } catch (Exception e) {
            }
        }
        lastAudioTimeUs = 0;
        lastVideoTimeUs = 0;
    }

    public void finish() {
        // The first sample opens the table, so it is closed only if a sample was written.
        if (tableStarted) {
            tableStarted = false;
            closeTag("sample_table");
        }
        endDocument();
        if (fileWriter != null) {
            fileWriter.close();
        }
    }

    /**
     * Writes nothing for a null format; a non-null format must hold the MIME, sample rate and
     * channel count keys.
     */
    public void writeAudioFormat(MediaFormat audioFormat) {
        if (audioFormat != null) {
            openTag("audio");

            openTag("mime");
            writeText(audioFormat.getString(MediaFormat.KEY_MIME));
            closeTag("mime");

            openTag("sample_rate");
            writeText(audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) + "");
            closeTag("sample_rate");

            openTag("channel_count");
            writeText(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + "");
            closeTag("channel_count");

            ByteBuffer csd0 = MediaFormatUtils.getByteBuffer(audioFormat, "csd-0");
            ByteBuffer csd1 = MediaFormatUtils.getByteBuffer(audioFormat, "csd-1");
            writeCodecSpecificData(csd0, csd1);

            closeTag("audio");
        }
    }

    public void writeVideoFormat(MediaFormat videoFormat) {
        if (videoFormat != null) {
            openTag("video");

            openTag("mime");
            writeText(videoFormat.getString(MediaFormat.KEY_MIME));
            closeTag("mime");

            openTag("width");
            writeText(videoFormat.getInteger(MediaFormat.KEY_WIDTH) + "");
            closeTag("width");

            openTag("height");
            writeText(videoFormat.getInteger(MediaFormat.KEY_HEIGHT) + "");
            closeTag("height");

            ByteBuffer csd0 = MediaFormatUtils.getByteBuffer(videoFormat, "csd-0");
            ByteBuffer csd1 = MediaFormatUtils.getByteBuffer(videoFormat, "csd-1");
            writeCodecSpecificData(csd0, csd1);

            closeTag("video");
        }
    }

    public void writeSample(boolean isAudio, MediaCodec.BufferInfo bufferInfo) {
        // Format elements written after this point would land inside sample_table, since the table
        // opens here and stays open until finish.
        if (!tableStarted) {
            tableStarted = true;
            openTag("sample_table");
        }

        // Flushes to disk about every five seconds of media time. Example: a first sample at 0
        // gives 0 - (-1) = 1, so no flush; one at 5,000,000 gives 5,000,001, which flushes and
        // moves the mark.
        if (bufferInfo.presentationTimeUs - lastSampleTimeUs > 5000_000l) {
            flushWriter();
            lastSampleTimeUs = bufferInfo.presentationTimeUs;
        }

        // The delta is measured from the previous sample of the same track, not from the previous
        // sample overall.
        long dtUs;
        if (isAudio) {
            dtUs = bufferInfo.presentationTimeUs - lastAudioTimeUs;
            lastAudioTimeUs = bufferInfo.presentationTimeUs;
        } else {
            dtUs = bufferInfo.presentationTimeUs - lastVideoTimeUs;
            lastVideoTimeUs = bufferInfo.presentationTimeUs;
        }

        boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        StringBuilder builder = new StringBuilder();
        // Record layout is track,size,delta, with ,1 added for key frames and a semicolon at the
        // end. Example: an audio sample of 371 bytes at 23,219 us, after one at 0, writes
        // 1,371,23219;.
        builder.append(isAudio ? 1 : 0).append(",");
        builder.append(bufferInfo.size).append(",");
        builder.append(dtUs);
        if (keyFrame) {
            builder.append(",").append(1);
        }
        builder.append(";");

        writeText(builder.toString());
    }

    private void writeCodecSpecificData(ByteBuffer csd0, ByteBuffer csd1) {
        if (csd0 != null) {
            openTag("csd0");
            writeText(bufferToCsv(csd0));
            closeTag("csd0");
        }
        if (csd1 != null) {
            openTag("csd1");
            writeText(bufferToCsv(csd1));
            closeTag("csd1");
        }
    }

    private void flushWriter() {
        try {
            if (fileWriter != null) {
                fileWriter.flush();
            }
        } catch (IOException e) {
        }
    }

    private void openTag(String tagName) {
        try {
            if (xmlHandler != null) {
                xmlHandler.startElement("", "", tagName, null);
            }
        } catch (SAXException e) {
        }
    }

    private void closeTag(String tagName) {
        try {
            if (xmlHandler != null) {
                xmlHandler.endElement("", "", tagName);
            }
        } catch (SAXException e) {
        }
    }

    private void writeText(String text) {
        try {
            if (xmlHandler != null) {
                xmlHandler.characters(text.toCharArray(), 0, text.length());
            }
        } catch (SAXException e) {
        }
    }

    private void beginDocument() {
        try {
            if (xmlHandler != null) {
                xmlHandler.startDocument();
            }
        } catch (SAXException e) {
        }
    }

    private void endDocument() {
        try {
            if (xmlHandler != null) {
                xmlHandler.endDocument();
            }
        } catch (SAXException e) {
        }
    }

    private static String bufferToCsv(ByteBuffer buffer) {
        StringBuilder builder = new StringBuilder("");
        // Reads by index, so the buffer's position is left unchanged. Bytes are signed, so each
        // value runs from -128 to 127, and every value, including the last, is followed by a
        // comma.
        int position = buffer.position();
        int limit = buffer.limit();
        while (position < limit) {
            builder.append(buffer.get(position));
            builder.append(",");
            position++;
        }
        return builder.toString();
    }

    static class XmlFileWriter extends BufferedWriter {

        private Writer innerWriter;

        /**
         * Returns null when the file cannot be opened, which turns the whole writer into a no-op.
         */
        static XmlFileWriter open(File file) {
            try {
                FileWriter fileWriter = new FileWriter(file);
                return new XmlFileWriter(fileWriter);
            } catch (Exception e) {
                return null;
            }
        }

        private XmlFileWriter(Writer out) {
            super(out);
            innerWriter = out;
        }

        @Override
        public void close() {
            try {
                super.close();
            } catch (IOException e) {
            }
            try {
                if (innerWriter != null) {
                    innerWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
