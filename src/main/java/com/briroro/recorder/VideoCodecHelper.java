/*
 * Picks video and audio encoder settings that the device's codecs accept, reads track formats and
 * metadata from media files, and finds the largest landscape and portrait sizes the AVC encoder
 * can produce. Most checks configure a real codec through CodecWrapper and treat any exception as
 * "unsupported", so a single call can take a long time. Sizes are first aligned to 16 pixels. They
 * are then limited either by the maximum resolution held in MaxResolutionStore or by the encoder's
 * reported capabilities. detectMaxResolution fills that store on a background thread; while the
 * store holds no positive size, fitSizeToMaxResolution returns null and chooseVideoSize falls back
 * to probing.
 */
package com.briroro.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class VideoCodecHelper {
    /** Mediacodec相关参数的常量 */
    private static final int VIDEO_BIT_RATE = 1000000;//视频码率
    private static final int VIDEO_FRAME_RATE = 24;   //帧率
    /**
     * Key-frame interval in seconds, as MediaFormat.KEY_I_FRAME_INTERVAL defines it.
     */
    private static final int VIDEO_I_FRAME_INTERVAL = 5;//关键帧间隔

    /**
     * Cached result of selectColorFormat; -1 means no candidate has passed yet, so the search
     * reruns on the next call. Once set, it is returned for every later call whatever MIME is
     * passed.
     */
    private static int selectedColorFormat = -1;
    /**
     * Tried in array order, so earlier entries take priority; the first one that both a decoder
     * and an encoder accept is chosen.
     */
    private static int[] candidateColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
    };

    /**
     * 选择硬编码支持的格式
     */
    public static int selectColorFormat(String mime){
        // Double-checked test: the outer read skips the lock once a format is cached, and the
        // inner read stops a thread that waited on the lock from repeating probes another thread
        // already finished.
        if (selectedColorFormat < 0) {
            synchronized (VideoCodecHelper.class) {
                if (selectedColorFormat < 0) {
                    for (int i = 0; i < candidateColorFormats.length; ++i){
                        logMessage("selectColorFormat " + candidateColorFormats[i]);
                        // The decoder check runs first, and the encoder configure only runs for
                        // formats the decoder accepted; if no candidate passes both, -1 is
                        // returned.
                        if (canUseColorFormat(mime, candidateColorFormats[i])) {
                            if (canEncodeWithColorFormat(mime, candidateColorFormats[i])) {
                                selectedColorFormat = candidateColorFormats[i];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return selectedColorFormat;
    }


    /**
     * 用指定的颜色格式配置编码器，配置成功就表示这个颜色格式可以用于编码。
     * colorFormat不大于0时使用COLOR_FormatYUV420Flexible。
     */
    protected static boolean canEncodeWithColorFormat(String mime, int colorFormat) {
        // The test size is fixed at 1280x720 whatever will be recorded later. If no encoder exists
        // for mime, createEncoderFormat returns null, a later step inside the try throws, and the
        // result is false.
        MediaFormat encFormat = createEncoderFormat(mime, 1280, 720, VIDEO_BIT_RATE, VIDEO_FRAME_RATE, VIDEO_I_FRAME_INTERVAL);
        CodecWrapper enc = null;
        boolean ret = true;
        try {
            enc = CodecWrapper.createEncoderByType(mime);
            if (colorFormat > 0) {
                encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            } else {
                encFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            }
            // A successful configure alone counts as support; the codec is never started, and the
            // finally block releases it either way.
            enc.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            ret = false;
        } finally {
            logMessage("release enc " + (enc != null));
            if (enc!= null){
                enc.release();
            }
        }
        return ret;
    }

    /**
     * 用对应的颜色格式来配置decoder，如果配置成功就表示这个格式是OK的。
     */
    private static boolean canUseColorFormat(String mime, int colorFormat) {
        // Any exception from creating or configuring the decoder is swallowed, and ret stays
        // false.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);

        boolean ret = false;
        CodecWrapper dec = null;
        try {
            dec = CodecWrapper.createDecoderByType(mime);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            dec.configure(format, null, null, 0);
            ret = true;
        } catch (Exception e) {

        } finally {
            if (dec != null) {
                dec.release();
            }
        }
        return ret;
    }

    /**
     * 选择支持对应MIME的coder,选择encod还是decode可由参数决定。
     */
    public static MediaCodecInfo selectCodec(String mimeType, boolean encoder) {
        // Returns the first codec in MediaCodecList order that has the right direction and lists
        // the MIME type, compared case-insensitively. Returns null when none does, and later
        // matches are never looked at.
        logMessage("selectCodec:");
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            //判断是否是编码器。
            if (codecInfo.isEncoder() != encoder) {
                continue;
            }

            // 判断该编解码器是否支持当前的MIME，比如avc
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    logMessage("codec:"+codecInfo.getName()+",MIME="+type);
                    return codecInfo;
                }
            }
        }
        return null;
    }



    /**
     * 宽高先按16对齐，有保存的最大分辨率时按其缩放，
     * 否则在无法编码时根据编码器能力修正宽高。
     */
    public static Size chooseVideoSize(String mime, int width, int height) {
        // Rounds up to a multiple of 16 by adding 15 and clearing the low four bits: 1080 becomes
        // 1095 & ~15 = 1088, while 720 stays 720.
        width = (width + 15) & (~15);
        height = (height + 15) & (~15);

        // A stored maximum resolution takes precedence. The probe and the capability clamp run
        // only when the store has no positive size.
        int[] size = fitSizeToMaxResolution(width, height);
        if (size != null){
            width = size[0];
            height = size[1];
        } else if (probeVideoFormat(mime, -1, -1, width, height, VIDEO_FRAME_RATE) == null) {
            MediaCodecInfo codecInfo = selectCodec(mime, true);
            if (codecInfo != null) {
                try {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                    logMessage("before check:");
                    logMessage("isSizeSupported:" + videoCapabilities.isSizeSupported(width, height) + " <" + width + "x" + height + ">");
                    // Any exception from the capability queries leaves the aligned size as the
                    // result.
                    Size re = clampSizeToCapabilities(videoCapabilities, width, height);
                    width = re.getWidth();
                    height = re.getHeight();
                    logMessage("after check:");
                    logMessage("isSizeSupported:" + videoCapabilities.isSizeSupported(width, height) + " <" + width + "x" + height + ">");
                } catch (Exception e) {

                }
            }
        }
        return new Size(width, height);
    }

    /**
     * 根据编码器能力修正宽高：分别以宽和以高为准保持比例计算两种结果，
     * 取面积较大的一种。
     */
    public static Size clampSizeToCapabilities(MediaCodecInfo.VideoCapabilities videoCapabilities, int width, int height) {
        // Aligned again because createEncoderFormat passes its sizes in unaligned.
        width = (width + 15) & (~15);
        height = (height + 15) & (~15);

        if (videoCapabilities.isSizeSupported(width, height)) {
            return new Size(width, height);
        }
        int outWidth = 0;
        int outHeight = 0;
        float ratio = width * 1.0f / height;
        Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
        Range<Integer> heightRange;
        // The first candidate is led by width. If the width is out of range, it takes the largest
        // supported width rounded down to 16 and derives the height from the ratio, rounded up to
        // 16. For example, 2560x1440 with widths up to 1920 gives 1920 and 1920/1.778 ≈ 1080,
        // which rounds up to 1088.
        if (!videoCapabilities.getSupportedWidths().contains(width)) {
            outWidth = widthRange.getUpper() & (~15);
            // Here + binds tighter than &, so the expression is (h + 15) & ~15, a round-up to 16.
            outHeight = (int) (outWidth / ratio) + 15 & (~15);
        } else {
            outWidth = width;
            outHeight = height;
        }
        // The height range depends on the chosen width. When the height falls outside it, the
        // height is cut to that range's top, and the width is derived again and capped by the
        // widths allowed for that height, so the ratio may drift slightly.
        heightRange = videoCapabilities.getSupportedHeightsFor(outWidth);
        if (!heightRange.contains(outHeight)) {
            outHeight = heightRange.getUpper() & (~15);
            outWidth = (int) (outHeight * ratio) + 15 & (~15);
            outWidth = Math.min(outWidth,videoCapabilities.getSupportedWidthsFor(outHeight).getUpper()& (~15));
        }

        Size size1 = new Size(outWidth, outHeight);
        long wh1 = outWidth * outHeight;

        //开始推倒第二种结果
        outWidth = 0;
        outHeight = 0;
        // The second candidate mirrors the first but starts from the height. It clamps the height
        // to the overall supported heights, derives the width, then checks the width against the
        // widths allowed for that height.
        if (!videoCapabilities.getSupportedHeights().contains(height)) {
            outHeight = videoCapabilities.getSupportedHeights().getUpper() & (~15);
            outWidth = (int)(outHeight * ratio) + 15 & (~15);
        } else {
            outWidth = width;
            outHeight = height;
        }
        widthRange = videoCapabilities.getSupportedWidthsFor(outHeight);
        if (!widthRange.contains(outWidth)) {
            outWidth = widthRange.getUpper() & (~15);
            outHeight = (int) (outWidth / ratio) + 15 & (~15);
            outHeight = Math.min(outHeight, videoCapabilities.getSupportedHeightsFor(outWidth).getUpper()& (~15));
        }

        Size size2 = new Size(outWidth, outHeight);
        long wh2 = outWidth * outHeight;

        logMessage(width + "x" + height + " [1] " + size1.toString() + " " +  wh1+" [2] " + size2.toString() + " " + wh2);
        // The larger area wins, and ties go to the width-led candidate.
        return wh1 >= wh2
                ? size1
                : size2;
    }

    /**
     * 创建encoder的 mediaformat，并根据编码器能力修正码率、帧率和宽高。
     * 找不到对应编码器时返回null。
     */
    private static MediaFormat createEncoderFormat(String MIME,int width, int height, int bitratePerSecond, int frameRate, int iFrameInterval) {
        // With no matching encoder, no format is built and null is returned.
        MediaCodecInfo codecInfo = selectCodec(MIME, true);
        if (codecInfo != null) {
            try {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME);
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                logMessage("codec name:"+codecInfo.getName());
                logMessage("bitrate range:"+videoCapabilities.getBitrateRange().toString());
                logMessage("supported widths:"+videoCapabilities.getSupportedWidths().toString());
                logMessage("supported heights:"+videoCapabilities.getSupportedHeights().toString());
                logMessage("supported frs:"+videoCapabilities.getSupportedFrameRates().toString());
                logMessage("supported width alignment:"+videoCapabilities.getWidthAlignment());
                logMessage("supported height alignment:"+videoCapabilities.getHeightAlignment());
                logMessage("before check:");
                logMessage("areSizeAndRateSupported:"+videoCapabilities.areSizeAndRateSupported(width, height, frameRate)+" <" + width + "x" + height + "," + frameRate+">");
                logMessage("isSizeSupported:"+videoCapabilities.isSizeSupported(width, height)+" <" + width + "x" + height +">");
                // The frame rate is capped twice: first by the codec's overall maximum, then again
                // below by the maximum for the final clamped size.
                frameRate = Math.min(frameRate, videoCapabilities.getSupportedFrameRates().getUpper());
                // A requested bitrate at or above the codec's ceiling drops to two thirds of that
                // ceiling, so a 1,000,000 ceiling yields 666,666; lower requests pass through
                // unchanged.
                bitratePerSecond = bitratePerSecond >= videoCapabilities.getBitrateRange().getUpper() ? videoCapabilities.getBitrateRange().getUpper() * 2 / 3 : bitratePerSecond;
                Size clampedSize = clampSizeToCapabilities(videoCapabilities, width, height);
                width = clampedSize.getWidth();
                height = clampedSize.getHeight();
                frameRate = Math.min(frameRate, videoCapabilities.getSupportedFrameRatesFor(width, height).getUpper().intValue());
                logMessage("after check:");
                logMessage("areSizeAndRateSupported:"+videoCapabilities.areSizeAndRateSupported(width, height, frameRate)+" <" + width + "x" + height + "," + frameRate+">");
                logMessage("isSizeSupported:"+videoCapabilities.isSizeSupported(width, height)+" <" + width + "x" + height +">");

            } catch (Exception e) {
            }
            // If a capability query throws part way, the values adjusted before it are kept and
            // the rest stay as passed in. No color format is set here; canEncodeWithColorFormat
            // adds it.
            MediaFormat encFormat = MediaFormat.createVideoFormat(MIME, width, height);
            encFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitratePerSecond);
            encFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            encFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            return encFormat;
        }
        return null;
    }

    /**
     * 获取文件中第一个音频轨道和第一个视频轨道的格式，
     * [0] 是音频，[1] 是视频，没有找到的为null。
     */
    public static MediaFormat[] getTrackFormats(String videoPath  ) {
        // Slot 0 receives the first audio track and slot 1 the first video track; later tracks of
        // either kind are skipped.
        MediaFormat[] formats = new MediaFormat[2];
        boolean abtained_track = false;
        boolean vbtained_track = false;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try{
            mediaExtractor.setDataSource(videoPath);
            int trackCount = mediaExtractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks are sorted by MIME prefix, and a track that is neither audio nor video is
                // ignored.
                if (!abtained_track && mime.startsWith("audio/")) {
                    formats[0] = format;
                    abtained_track = true;
                } else if (!vbtained_track && mime.startsWith("video/")) {
                    formats[1] = format;
                    vbtained_track = true;
                }

                if (abtained_track && vbtained_track) {
                    break;
                }
            }

        }catch (Exception e){
            // On any failure the partly filled array is returned instead of throwing, and the
            // finally block still releases the extractor.
            return formats;
        }finally {
            mediaExtractor.release();
        }
        return formats;
    }


    /**
     * 通过MetadataRetrieve 获取一系列参数
     */
    public static Map<String, String> getVideoMetadata(String videoPath)
    {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // This call sits outside any try, so a bad path or unreadable file throws to the caller.
        mediaMetadataRetriever.setDataSource(videoPath);

        // extractMetadata returns null for keys the file lacks, and such nulls go into the map as
        // they are.
        String type = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String date = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String bitrate = "";
        String fps = "";

        Mp4Parser parser = new Mp4Parser();
        try {
            parser.open(videoPath);
            Mp4TrackInfo video = parser.getVideoTrack();
            // Bitrate and fps are read from the parser's video track. They stay empty when it has
            // no samples or the parse fails.
            if (video != null && video.sampleTable != null) {
                bitrate = video.format.bitrate + "";
                if (video.durationUs != 0) {
                    // Average frame rate is the sample count over the duration in seconds, using
                    // integer math. For example, 300 samples over 10,000,000 µs gives 300 *
                    // 1,000,000 / 10,000,000 = 30. A zero duration leaves fps empty instead of
                    // dividing by zero.
                    fps = video.sampleTable.sampleCount * 1000000L / video.durationUs + "";
                }
            }
        } catch (Mp4Parser.Mp4Exception e) {
            // Only Mp4Parser.Mp4Exception is handled here; bitrate and fps keep whatever was set
            // before the failure.
            e.printStackTrace();
        }

        Map<String, String> videoMetaData = new HashMap<String, String>();
        // Keeps only the subtype of the MIME type, so "video/mp4" becomes "mp4"; an empty or null
        // type is stored as "".
        videoMetaData.put("type", !TextUtils.isEmpty(type) ? type.split("/")[1] : "");
        videoMetaData.put("bitrate", bitrate);
        videoMetaData.put("duration", duration);
        videoMetaData.put("width", width);
        videoMetaData.put("height", height);
        videoMetaData.put("rotation", rotation);
        videoMetaData.put("date", date);
        videoMetaData.put("fps", fps);

        return videoMetaData;

    }

    /**
     * 尝试根据format创建一个编码器。
     *
     * @param format the format of the encoder to be probe.
     * @return the format of the output of the encoder. return NULL if unsupported.
     */
    private static MediaFormat probeEncoderFormat(MediaFormat format, int size, long timeUsPerFrame) {
        // The finally block releases the encoder whether or not configuring or probing succeeded.
        CodecWrapper enc = null;
        MediaFormat ret = null;

        try {
            String MIME = format.getString(MediaFormat.KEY_MIME);
            enc = CodecWrapper.createEncoderByType(MIME);
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // size is the number of bytes queued per input buffer, and timeUsPerFrame is how far
            // the timestamp advances per buffer.
            ret = probeEncoderOutput(enc, size, timeUsPerFrame);

        } catch (Exception e) {
            ret = null;
        } finally {
            logMessage("release enc " + (enc != null));
            if (enc != null) {
                enc.release();
            }
        }

        return ret;
    }

    /**
     * 启动编码器并送入数据尝试编码，输出格式发生变化时返回新的输出格式，
     * 多次尝试仍失败则返回null。
     */
    public static MediaFormat probeEncoderOutput(CodecWrapper enc, int size, long timeUsPerFrame) {

        long timeUs = 0;
        try {
            // The codec is started here but never stopped; probeEncoderFormat releases it
            // afterwards.
            enc.start();

            // Runs at most 10 rounds. Each round makes up to 10 input-buffer waits and then up to
            // 10 output waits, each with a timeout argument of 10000.
            int tryCount = 0;
            do {
                int index = -1;
                int tryCount2 = 0;
                do {
                    // The loop ends when a buffer index comes back or after the tenth attempt; if
                    // no buffer arrives, the round is spent without queueing anything.
                    index = enc.dequeueInputBuffer(10000);
                } while (index < 0 && ++tryCount2 != 10);

                if (index >= 0) {
                    ByteBuffer buf = enc.getInputBuffer(index);
                    // The queued length is clipped to the buffer's capacity, and that smaller
                    // value carries into later rounds. The buffer contents are queued as they are,
                    // since only the output format is read.
                    size = Math.min(size, buf.capacity());
                    enc.queueInputBuffer(index, 0, size,
                            timeUs, 0);
                    timeUs += timeUsPerFrame;

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    tryCount2 = 0;
                    do {
                        // Any other result, including real output buffers, is ignored and the wait
                        // goes on; only INFO_OUTPUT_FORMAT_CHANGED ends it early.
                        index = enc.dequeueOutputBuffer(bufferInfo, 10000);
                    } while (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && ++tryCount2 != 10);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        logMessage("tryEncode success!");
                        // The format reported after the change is what the encoder will actually
                        // produce, including the width and height read by getFormatSize.
                        return enc.getOutputFormat();
                    }

                }

            } while (++tryCount != 10);
        } catch (Exception e) {

        }
        logMessage("tryEncode failed!");
        return null;
    }



    /**
     * 用给定的音频参数尝试编码，返回编码器的输出格式，不支持时返回null。
     */
    public static MediaFormat probeAudioFormat(String mime, int sampleRate, int channelNum, int bitRate) {
        logMessage("tryEncode " + sampleRate + " " + channelNum);
        // Rejects an empty MIME or any non-positive parameter before any codec is created.
        if (TextUtils.isEmpty(mime) || sampleRate <= 0 || channelNum <= 0 || bitRate <= 0) {
            return null;
        }
        MediaFormat formatEncoder = MediaFormat.createAudioFormat(mime, sampleRate, channelNum);
        // Always requests AAC-LC. A single channel maps to mono, and any other count maps to
        // stereo.
        formatEncoder.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        formatEncoder.setInteger(MediaFormat.KEY_CHANNEL_MASK, (channelNum == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        formatEncoder.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        // Each probe buffer is 2048 bytes of 16-bit PCM and spans 2048 * 1,000,000 / (rate *
        // channels * 2) µs. At 44,100 Hz stereo that is 2,048,000,000 / 176,400 = 11,609 µs.
        return probeEncoderFormat(formatEncoder, 2048, 2048L * 1000000L / (sampleRate * channelNum * (16 / 8)));
    }

    /**
     * 用给定的视频参数（宽高按16对齐）尝试编码，返回编码器的输出格式，不支持时返回null。
     * profile不大于0时不设置profile和level。
     */
    public static MediaFormat probeVideoFormat(String mime, int profile, int level, int width, int height, int frameRate) {
        if (TextUtils.isEmpty(mime) || width <= 0 || height <= 0 || frameRate <= 0) {
            return null;
        }
        logMessage("tryEncode " + width + " " + height);
        // The size is aligned before the frame rate is clamped and the format is built, so
        // 1920x1080 is probed as 1920x1088.
        int alignWidth = (width + 15) & (~15);
        int alignHeight = (height + 15) & (~15);
        int fps = clampFrameRate(mime, alignWidth, alignHeight, frameRate);
        MediaFormat format = MediaFormat.createVideoFormat(mime, alignWidth, alignHeight);
        // Uses the class bitrate and the flexible YUV420 color format, not the value chosen by
        // selectColorFormat.
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        if (profile > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (level > 0) {
                format.setInteger(MediaFormat.KEY_LEVEL, level);
            }
        }
        // One input buffer is a YUV420 frame of width × height × 3/2 bytes, spaced 1,000,000 / fps
        // µs apart. At 1280x720 and 24 fps that is 1,382,400 bytes every 41,666 µs.
        return probeEncoderFormat(format, alignWidth * alignHeight * 3 / 2, 1000000L / fps);
    }

    /**
     * 按编码器在该尺寸（横屏方向，不超过最大宽高）下支持的最大帧率限制帧率。
     */
    private static int clampFrameRate(String mime, int width, int height, int frameRate) {
        // Without an encoder for the MIME, or if a capability query throws, the requested rate is
        // returned unchanged.
        MediaCodecInfo codecInfo = selectCodec(mime, true);
        if (codecInfo != null) {
            try {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                int maxWidth = videoCapabilities.getSupportedWidths().getUpper();
                int maxHeight = videoCapabilities.getSupportedHeights().getUpper();
                // Before the lookup the size is turned to landscape and capped by the largest
                // supported width and height. For example, 720x1280 with limits of 1920x1088 is
                // looked up as 1280x720.
                frameRate = Math.min(frameRate,
                        videoCapabilities.getSupportedFrameRatesFor(Math.min(maxWidth, Math.max(width, height)),
                                Math.min(maxHeight, Math.min(width, height))).getUpper().intValue());
            } catch (Exception e) {

            }
        }
        return frameRate;
    }

    /**
     * 按已保存的最大分辨率等比缩小尺寸（不放大），没有保存的最大分辨率时返回null。
     */
    public static int[] fitSizeToMaxResolution(int width, int height) {
        int alignWidth = (width + 15) & (~15);
        int alignHeight = (height + 15) & (~15);
        int[] maxSize = null;
        // A square size counts as landscape.
        if (alignWidth >= alignHeight) {
            maxSize = MaxResolutionStore.getLandMaxSize();
        } else {
            maxSize = MaxResolutionStore.getPortMaxSize();
        }
        // A missing entry, or the -1,-1 written by detectMaxResolution, means no limit is known,
        // which is signalled by returning null.
        if (maxSize == null || maxSize[0] <= 0 || maxSize[1] <= 0) {
            return null;
        }
        logMessage("before check:");
        logMessage("max:" + maxSize[0] + "x" + maxSize[1] + " <" + alignWidth + "x" + alignHeight + ">");
        // The scale is capped at 1 so sizes are only shrunk. For example, 2560x1440 with a maximum
        // of 1920x1080 gives a scale of 0.75, so 1920x1080, and the height then rounds up to 1088.
        float scale = Math.min(Math.min(maxSize[0] * 1.0f / alignWidth, maxSize[1] * 1.0f / alignHeight), 1f);
        int fitWidth = (int) (alignWidth * scale) + 15 & (~15);
        int fitHeight = (int) (alignHeight * scale) + 15 & (~15);
        logMessage("after check:");
        logMessage(fitWidth+"x"+fitHeight);
        // Rounding up to 16 can go past the maximum, so each side is cut back to it. In the
        // example 1088 becomes 1080, so the result is not always a multiple of 16.
        fitWidth = Math.min(fitWidth, maxSize[0]);
        fitHeight = Math.min(fitHeight, maxSize[1]);

        return new int[]{fitWidth, fitHeight};
    }

    /**
     * 如果一个尺寸的宽高都不小于另一个，那么两者都取这个较大的尺寸。
     */
    private static void syncMaxSizes(int[] land, int[] port) {
        // Does nothing unless both arrays are present with positive sides.
        if (land == null || land[0] <= 0 || land[1] <= 0
                || port == null || port[0] <= 0 || port[1] <= 0) {
            return;
        }
        // The arrays are changed in place. When one array is at least as large in both dimensions,
        // its values are copied into the other, so land 1280x720 and port 1920x1088 both become
        // 1920x1088; when neither is, both stay as they are.
        if (port[0] >= land[0] && port[1] >= land[1]) {
            land[0] = port[0];
            land[1] = port[1];
        } else if (land[0] >= port[0] && land[1] >= port[1]) {
            port[0] = land[0];
            port[1] = land[1];
        }
    }

    // 在后台线程中探测横屏和竖屏能编码的最大分辨率，保存并上报结果
    public static void detectMaxResolution() {
        // The work runs on a new thread named "tryToGetMaxResolution". The method returns at once,
        // and results reach MaxResolutionStore and the report only later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[] landMaxSize = MaxResolutionStore.getLandMaxSize();
                int[] portMaxSize = MaxResolutionStore.getPortMaxSize();
                // Skips all probing when the store already returns non-null values for both
                // orientations.
                if (landMaxSize != null && portMaxSize != null) {
                    logMessage("Has got max resolution land:" + landMaxSize[0] + "x" + landMaxSize[1] + " port:" + portMaxSize[0] + "x" + portMaxSize[1]);
                    return;
                }

                // Candidates run from largest to smallest. The first candidate that yields a size
                // for an orientation decides it, and later candidates are tried only for an
                // orientation still unknown.
                int [][] sizes = {
                        {2560, 1440},
                        {1920, 1080},
                        {1280, 720},
                        {960, 540},
                        {854, 480},
                        {640, 360},
                        {426, 240}
                };//try and find a suitable size

                //数组越往后对能达到的最大尺寸的要求越低

                MediaCodecInfo codecInfo = selectCodec("video/avc", true);
                // Without an AVC encoder both maxima stay 0. Then the "capability covers the
                // candidate" branches never match, and findMaxSizeForCodec does not try to extend.
                MediaCodecInfo.VideoCapabilities videoCapabilities = null;
                if (codecInfo != null) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                    videoCapabilities = capabilities.getVideoCapabilities();
                }

                int maxWidth  = (videoCapabilities != null) ? videoCapabilities.getSupportedWidths().getUpper() : 0;
                int maxHeight = (videoCapabilities != null) ? videoCapabilities.getSupportedHeights().getUpper() : 0;

                // sb collects the compact report value and sb1 the readable message; both go to
                // reportMaxResolution at the end.
                StringBuilder sb = new StringBuilder("xml_" + maxWidth + "x" + maxHeight + "_" + ((codecInfo != null) ? codecInfo.getName() : null));
                StringBuilder sb1 = new StringBuilder("max xml: " + maxWidth + "x" + maxHeight + ", ");
                long rTime = System.currentTimeMillis();
                for (int i = 0; i < sizes.length; ++ i) {
                    int[] size = sizes[i];
                    int bigger = (size[0] > size[1] ? size[0] : size[1]);
                    int smaller = (size[0] > size[1] ? size[1] : size[0]);

                    if (landMaxSize == null) {
                        // When the codec's reported maxima cover the candidate in landscape, those
                        // maxima are taken without probing.
                        if (maxWidth >= bigger && maxHeight >= smaller) {
                            sb1.append("xml size is bigger than land ");
                            sb1.append(bigger);sb1.append("x");sb1.append(smaller);sb1.append(", ");
                            sb.append("_l_[");
                            sb.append(bigger); sb.append("x"); sb.append(smaller);
                            sb.append("]");
                            landMaxSize = new int[]{maxWidth, maxHeight};
                        } else {
                            // Otherwise the candidate is probed and, if it can be encoded,
                            // extended toward the codec maxima.
                            landMaxSize = findMaxSizeForCodec("video/avc", bigger, smaller, maxWidth, maxHeight);
                            if (landMaxSize != null) {
                                sb1.append("max land: ");
                                sb1.append(landMaxSize[0]);sb1.append("x");sb1.append(landMaxSize[1]);sb1.append(", ");

                                sb.append("_l_");
                                sb.append(landMaxSize[0]); sb.append("x"); sb.append(landMaxSize[1]);

                                // Once both results exist, a result that is larger in both
                                // dimensions overwrites the other.
                                syncMaxSizes(landMaxSize, portMaxSize);
                            }

                        }
                    }

                    if (portMaxSize == null) {
                        // The shorter side is checked against the width maximum and the longer
                        // side against the height maximum; the stored pair is {maxWidth,
                        // maxHeight} as reported.
                        if (maxWidth >= smaller && maxHeight >= bigger) {
                            sb1.append("xml size is bigger than port ");
                            sb1.append(smaller);sb1.append("x");sb1.append(bigger);sb1.append(", ");
                            sb.append("_p_[");
                            sb.append(smaller); sb.append("x"); sb.append(bigger);
                            sb.append("]");
                            portMaxSize = new int[]{maxWidth, maxHeight};
                        } else {
                            // The extension targets are passed swapped, with maxHeight as the
                            // width bound and maxWidth as the height bound.
                            portMaxSize = findMaxSizeForCodec("video/avc", smaller, bigger, maxHeight, maxWidth);
                            if (portMaxSize != null) {
                                sb1.append("max port: ");
                                sb1.append(portMaxSize[0]);sb1.append("x");sb1.append(portMaxSize[1]);sb1.append(", ");

                                sb.append("_p_");
                                sb.append(portMaxSize[0]); sb.append("x"); sb.append(portMaxSize[1]);

                                syncMaxSizes(landMaxSize, portMaxSize);
                            }
                        }
                    }

                    if (landMaxSize != null && portMaxSize != null) {
                        break;
                    }
                }

                sb.append("_final");
                // A result is stored only if its shorter side is at least 720 and it either
                // exceeds the codec's reported maximum in some dimension or equals it exactly.
                // Otherwise -1,-1 is stored; for example, 1280x720 found under a 1920x1088 maximum
                // is stored as -1,-1.
                if (landMaxSize != null && Math.min(landMaxSize[0], landMaxSize[1]) >= 720 && (landMaxSize[0] > maxWidth || landMaxSize[1] > maxHeight || (landMaxSize[0] == maxWidth && landMaxSize[1] == maxHeight))) {
                    MaxResolutionStore.setLandMaxSize(landMaxSize[0], landMaxSize[1]);
                    sb.append("_l_"); sb.append(landMaxSize[0]); sb.append("x"); sb.append(landMaxSize[1]);
                } else {
                    MaxResolutionStore.setLandMaxSize(-1, -1);
                    sb.append("_l_"); sb.append("null");
                    if (landMaxSize != null) {
                        sb.append("<"); sb.append(landMaxSize[0]);sb.append("x"); sb.append(landMaxSize[1]); sb.append(">");
                    }
                }

                if (portMaxSize != null && Math.min(portMaxSize[0], portMaxSize[1]) >= 720 && (portMaxSize[0] > maxWidth || portMaxSize[1] > maxHeight || (portMaxSize[0] == maxWidth && portMaxSize[1] == maxHeight))) {
                    MaxResolutionStore.setPortMaxSize(portMaxSize[0], portMaxSize[1]);
                    sb.append("_p_"); sb.append(portMaxSize[0]); sb.append("x"); sb.append(portMaxSize[1]);
                } else {
                    MaxResolutionStore.setPortMaxSize(-1, -1);
                    sb.append("_p_"); sb.append("null");
                    if (portMaxSize != null) {
                        sb.append("<"); sb.append(portMaxSize[0]);sb.append("x"); sb.append(portMaxSize[1]); sb.append(">");
                    }
                }

                // Appends the device maker, model, SDK level and release string to the report
                // value.
                sb.append("_"); sb.append(DeviceInfo.getManufacturer()); sb.append("_"); sb.append(DeviceInfo.getModel()); sb.append("_"); sb.append(Build.VERSION.SDK_INT); sb.append("_"); sb.append(Build.VERSION.RELEASE);

                reportMaxResolution(sb.toString(), sb1.toString());
                logMessage("report1 " + sb1.toString());
                logMessage("report " + sb.toString());
                logMessage("cost " + (System.currentTimeMillis() - rTime) + "ms");
            }
        }, "tryToGetMaxResolution").start();
    }


    /**
     * Probe the size (w,h); if the encoded size is smaller than the max size,
     * try to extend it towards the max size.
     *
     * @param mime codec mime
     * @param w width
     * @param h height
     * @param maxWidth max width to try
     * @param maxHeight max height to try
     * @return an encodable size, or null if (w,h) can't be encoded.
     */
    private static int[] findMaxSizeForCodec(String mime, int w, int h, int maxWidth, int maxHeight) {
        // Probes at a fixed 25 fps. Returns null only when w×h itself fails; otherwise it returns
        // a size read from the encoder's output format.
        MediaFormat format = probeVideoFormat(mime, -1, -1, w, h, 25);
        if (format != null) {
            int[] formatSize = getFormatSize(format);
            // Extension runs only when the first result falls short of a target in some dimension.
            // It tries both targets together, then the wider width alone, then the taller height
            // alone; the first two return as soon as one succeeds, and the last replaces
            // formatSize.
            if (formatSize[0] < maxWidth || formatSize[1] < maxHeight) {
                MediaFormat format2 = probeVideoFormat(mime, -1, -1,
                        Math.max(maxWidth, formatSize[0]), Math.max(maxHeight, formatSize[1]), 25);
                if (format2 != null) {
                    return getFormatSize(format2);
                }
                if (formatSize[0] < maxWidth) {
                    MediaFormat format3 = probeVideoFormat(mime, -1, -1, maxWidth, formatSize[1], 25);
                    if (format3 != null) {
                        return getFormatSize(format3);
                    }
                }

                if (formatSize[1] < maxHeight) {
                    MediaFormat format3 = probeVideoFormat(mime, -1, -1, formatSize[0], maxHeight, 25);
                    if (format3 != null) {
                        formatSize = getFormatSize(format3);
                    }
                }
            }
            // Returns the first probe's size when no extension succeeded.
            return formatSize;
        }
        return null;
    }

    private static void reportMaxResolution(String value, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "get_max_resolution");
        bundle.putString("value", value);
        bundle.putString("message", msg);

        // The Bundle carries the keys "event", "value" and "message" and is passed to
        // CrashReportHub.reportBundle.
        CrashReportHub.reportBundle(bundle);
    }

    public static int[] getFormatSize(MediaFormat format) {
        return new int[]{format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)};
    }

    public static long calcByteCount(long timeMs, int bitrate) {
        // Bits per second times milliseconds, divided by 1000 and by 8, with truncating integer
        // division. For example, 1,000,000 bps for 2000 ms gives 250,000 bytes.
        return bitrate * timeMs / 1000 / 8;

    }

    public static long calcBitrate(long byteCount, int timeMs) {
        // The inverse of calcByteCount: 250,000 bytes over 2000 ms gives 1,000,000 bps, and a
        // non-positive time yields 0.
        return (timeMs > 0) ? (byteCount * 8L * 1000L / timeMs) : 0;
    }



    private static void logMessage(String msg) {
        // Every message goes to Logger.i under the tag "mut".
        Logger.i("mut", msg);
    }
}
