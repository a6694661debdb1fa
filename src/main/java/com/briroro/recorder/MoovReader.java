/*
 * Rebuilds track formats and a sample table from the tag-structured moov cache file that sits
 * beside a possibly incomplete recording. readMoovFile first appends a closing sample_table tag to
 * the file if it lacks one, then pull-parses it: an audio or video start tag begins a fresh
 * MediaFormat, child tags fill it, and the matching end tag hands it to the Mp4MoovCache, which
 * keeps it only if it is complete. The sample_table text is split into per-sample records by
 * parseSampleTable. Any parse error ends reading quietly, so the returned cache holds whatever was
 * read before it.
 */
package com.briroro.recorder;

import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 读取非完整的moov,进行纠正
 */
public class MoovReader {

    /**
     * Never returns null; with no cache file the result has no formats and no samples, so
     * hasSamples is false.
     */
    public static Mp4MoovCache readMoovFile(String srcPath){
        String moovPath = MoovPaths.getMoovPath(srcPath);
        Mp4MoovCache cache = new Mp4MoovCache();
        if (!FileUtils.exists(moovPath)) {
            return cache;
        }
        // Must run before parsing: a file cut off mid-write lacks the closing tag, and nextText on
        // sample_table would then reach the end of input and throw, losing the table.
        appendSampleTableTag(moovPath);
        XmlPullParser pullParser = Xml.newPullParser();
        InputStream in = null;
        try {
            in = new FileInputStream(moovPath);
            pullParser.setInput(in, "utf-8");
            int eventType = pullParser.getEventType();
            MediaFormat mediaFormat = null;
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String startTag = pullParser.getName();
                        Logger.debug("micr", "startTag:" + startTag);
                        // Audio and video share one MediaFormat variable and each opening tag
                        // replaces it, so values that appear before the first audio or video tag
                        // are dropped by the null checks below.
                        if(TextUtils.equals(startTag,"audio")){
                            mediaFormat = new MediaFormat();
                        }else if(TextUtils.equals(startTag,"video")){
                            mediaFormat = new MediaFormat();
                        }else if(TextUtils.equals(startTag,"mime")){
                            if(mediaFormat != null)
                                mediaFormat.setString(MediaFormat.KEY_MIME, pullParser.nextText().trim());
                        }else if(TextUtils.equals(startTag,"width")){
                            if(mediaFormat != null)
                                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag,"height")){
                            if(mediaFormat != null)
                                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag,"sample_rate")){
                            if(mediaFormat != null)
                                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, Integer.parseInt(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag,"channel_count")){
                            if(mediaFormat != null)
                                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Integer.parseInt(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag, "csd0")){
                            // Stored under the MediaFormat keys csd-0 and csd-1, which
                            // Mp4MoovCache requires when validating a format.
                            if(mediaFormat != null)
                                mediaFormat.setByteBuffer("csd-0",parseByteBuffer(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag,"csd1")){
                            if(mediaFormat != null)
                                mediaFormat.setByteBuffer("csd-1",parseByteBuffer(pullParser.nextText().trim()));
                        }else if(TextUtils.equals(startTag,"sample_table")){
                            // 设置帧信息
                            String sampleTable = pullParser.nextText().trim();
                            // nextText leaves the parser on the closing sample_table tag, which
                            // the END_TAG branch ignores.
                            parseSampleTable(cache,sampleTable);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = pullParser.getName();
                        if(TextUtils.equals(endTag,"audio")){
                            // setAudioFormat stores null instead when a required key is missing,
                            // so a partly written format block yields no format.
                            cache.setAudioFormat(mediaFormat);
                        }else if(TextUtils.equals(endTag,"video")){
                            cache.setVideoFormat(mediaFormat);
                        }
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.debug("micr", cache.toString());
        return cache;
    }

    /**
     * Parses comma-separated signed decimal bytes, e.g. "1,-66,0" gives {1, -66, 0}; an empty
     * field leaves a zero byte, and a value outside -128..127 throws, which ends reading in
     * readMoovFile.
     */
    private static ByteBuffer parseByteBuffer(String bufferStr){
        ByteBuffer byteBuffer = null;
        String[] bufferArr = bufferStr.split(",");
        if(bufferArr != null && bufferArr.length > 0){
            byte[] bytes = new byte[bufferArr.length];
            for (int i=0; i<bytes.length;i++){
                String arg = bufferArr[i];
                if(!TextUtils.isEmpty(arg)){
                    bytes[i] = Byte.parseByte(arg);
                }
            }
            byteBuffer = ByteBuffer.wrap(bytes);
        }
        return byteBuffer;
    }

    private static void parseSampleTable(Mp4MoovCache cache,String tableStr){
        String[] strings = tableStr.split(";");
        if(strings != null && strings.length > 0){
            // String.split drops trailing empty strings, so this blanks the last non-empty record
            // whether or not the text ends with ';'; the blank record then ends the loop below.
            strings[strings.length-1]="";// 最后一行,数据不完整,应该过滤掉
            List<Mp4MoovCache.MoovSample> audioSamples = new ArrayList<>();
            List<Mp4MoovCache.MoovSample> videoSamples = new ArrayList<>();
            long audioTime = 0;
            long videoTime = 0;
            long offset=0;
            // Records are type,size,delta[,key] with type 1 audio and any other type video.
            // Example: "0,100,0,1;1,20,1024;0,80,33" yields a video key sample at offset 0 with
            // timestamp 0 and an audio sample at offset 100 with timestamp 1024, while the third
            // record is blanked.
            for (String arg : strings){
                // 0,60523,0,1
                String[] warr = arg.trim().split(",");
                // Reading stops at the first short or malformed record; records after it are not
                // read even if well formed.
                if (warr.length < 3) {
                    break;
                }
                try {
                    Mp4MoovCache.MoovSample moovSample = new Mp4MoovCache.MoovSample();
                    // Offsets run over both tracks in record order: each sample starts where the
                    // previous record, of either type, ended.
                    moovSample.offset = offset;
                    moovSample.size = Integer.parseInt(warr[1]);
                    if (warr.length == 4) {
                        moovSample.keyFrame = Integer.parseInt(warr[3]) == 1;
                    }
                    if (Integer.parseInt(warr[0]) == 1) {
                        // Timestamps are running sums of each track's own deltas.
                        audioTime += Long.parseLong(warr[2]);
                        moovSample.timestamp = audioTime;
                        audioSamples.add(moovSample);
                    } else {
                        videoTime += Long.parseLong(warr[2]);
                        moovSample.timestamp = videoTime;
                        videoSamples.add(moovSample);
                    }
                    offset += moovSample.size;
                } catch (Exception ignored) {
                    break;
                }
            }
            cache.setAudioSamples(audioSamples);
            cache.setVideoSamples(videoSamples);
        }
    }

    /**
     * Compares the last bytes of the file with the closing tag and appends a newline and the tag
     * if they differ; a file shorter than the tag makes the seek throw, and the file is left
     * unchanged.
     */
    private static void appendSampleTableTag(String moovPath) {
        String end = MoovPaths.toEndTag("sample_table");
        int size = end.getBytes().length;
        RandomAccessFile assessFile = null;
        try {
            assessFile = new RandomAccessFile(moovPath, "rw");
            assessFile.seek(assessFile.length() - size);
            byte[] buf = new byte[size];
            assessFile.read(buf, 0, size);
            String endStr = new String(buf);
            Logger.debug("micr", "endStr:" + endStr);
            if(!endStr.equals(end)){
                assessFile.seek(assessFile.length());
                assessFile.writeBytes("\n" + end);
            }
        } catch (Exception ignored) {
        }finally {
            try {
                if(assessFile != null)
                    assessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
