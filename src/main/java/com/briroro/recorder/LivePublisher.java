/*
 * Runs one live RTMP stream: an encoder produces audio and video frames, an FLV muxer turns them
 * into packets, and an RTMP connection sends each packet, which is also copied to a local FLV file
 * while RecorderSink is enabled. On each encoder format change the track is added to the muxer and
 * the stream metadata is filled in; if the muxer then reports started, the metadata is sent and
 * the connection opened. Connection callbacks compare the encoded rate with the network rate and
 * lower or restore fps and bitrate. Disconnects schedule up to nine delayed reconnects on a
 * main-thread handler. The flags publishing, reconnecting and waitingForKeyFrame are shared by all
 * these paths, and setConfig must run before startPublish because the rate logic reads config.
 */
package com.briroro.recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class LivePublisher {
    /**
     * Message codes handled by HealthHandler; they only need to differ from each other.
     */
    private static final int MSG_RECONNECT = 253;
    private static final int MSG_NETWORK_RECOVERED = 254;
    private static final int MSG_POOR_NETWORK = 255;

    /**
     * Set back to true at every muxer reset so that each restarted stream again waits for a video
     * key frame; cleared in the muxer listener.
     */
    private boolean waitingForKeyFrame = true;
    /**
     * True from the moment a reconnect is scheduled until the handler runs it; reconnect() ignores
     * further errors meanwhile, so only one reconnect message is queued at a time.
     */
    private boolean reconnecting = false;
    /*是否在直播*/
    private boolean publishing;
    /**
     * Wall-clock time of the first attempt in a reconnect series; onClosed reports the time
     * elapsed since then.
     */
    private long reconnectStartTime = 0L;
    /**
     * Reconnect messages handled in the current series; handleConnectError stops the stream once
     * it reaches 9, and onClosed resets it.
     */
    private int reconnectCount;
    /**
     * Makes listener.onConnected fire for the first successful connection only, never after a
     * reconnect.
     */
    private boolean firstConnect = true;
    private boolean canRetry = true;
    private EncodeConfig config;
    private PublishTarget streamInfo;
    private PublishListener listener;
    private TimeListener timeListener;

    /**
     * Filled by updateMediaInfo from the encoder formats and config, then sent ahead of the media
     * by sendMediaInfoAndConnect.
     */
    FlvMetadata.MediaInfo mediaInfo = new FlvMetadata.MediaInfo();
    /**
     * Both rates are measured by updateBitrate from audio frames only and are read by
     * onTransferBps as the encoder-side reference.
     */
    private double encodeFps;
    private double transferBps;
    private Handler handler;

    /**
     * Bitrate last requested from the encoder. It starts at the config default, is lowered or
     * restored by onTransferBps and is applied again on resume.
     */
    private int currentBitrate;

    /**
     * Process-wide debug recorder: its static state is shared by every publisher, and release and
     * write synchronize on the class.
     */
    public static class RecorderSink {
        private static boolean enabled = false;
        private static SinkWriter sink;

        public static boolean isEnabled() {
            return enabled;
        }

        public static void setEnabled(boolean enabled) {
            // Turning the option off closes any open file, so the next enable starts a new file.
            if (RecorderSink.enabled && !enabled) {
                release();
            }
            RecorderSink.enabled = enabled;
        }

        public static synchronized void release() {
            if (sink != null) {
                sink.close();
                sink = null;
            }
        }

        /** While enabled, each stream's FLV tags go to live_<time>.flv in the app's files folder. */
        static synchronized void write(Packet packet) {
            if (!enabled) {
                return;
            }
            try {
                // The file is created on the first packet and reused until release(), so packets
                // from any publisher go to it until a stop releases it.
                if (sink == null) {
                    Context context = FenixRecorderApplication.getAppContext();
                    sink = new SinkWriter(new File(context.getExternalFilesDir(null), "live_" + System.currentTimeMillis() + ".flv"));
                }
                sink.write(packet);
            } catch (IOException e) {
                log("record stream failed: " + e);
            }
        }
    }

    /**
     * 编码器回调
     */
    private LiveEncoder.Callback encoderCallback = new LiveEncoder.Callback() {

        // Rate-window counters used only by updateBitrate.
        private int frames;
        private int bytes;
        private long startTime;

        @Override
        public void onReady() {
            if (listener != null) {
                listener.onEncoderReady(LivePublisher.this);
            }
        }

        @Override
        public void onEncodeCancelled() {
            log("Exception,cancel to publish.");
        }

        @Override
        public void onDuration(long duration) {
            // This is the only place that reports onPublishStopped, always with error type 0.
            if (listener != null) {
                listener.onPublishStopped(LivePublisher.this, 0, duration);
            }
        }

        @Override
        public void onTime(long duration, boolean background) {
            if (timeListener != null && !background) {
                timeListener.onTimeUpdate(duration);
            }
        }

        @Override
        public void onError(Exception e) {
            if (canRetry) {//是否还有重试的机会
                canRetry = false;
            }
            if (listener != null) {
                listener.onEncodeError(LivePublisher.this, !canRetry, null, e);
            }
        }

        @Override
        public void onFrame(boolean isVideo, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            // 判断是否有网络连接
            if (rtmpConnection.isConnected()) {//已连接,视频帧写入Muxer;已连接,音频帧写入Muxer并更新码率
                if (isVideo) {
                    muxer.writeVideo(byteBuffer, bufferInfo);
                } else {
                    muxer.writeAudio(byteBuffer, bufferInfo);
                    // Only audio frame sizes feed the rate estimate, so encodeFps and transferBps
                    // describe the audio output.
                    updateBitrate(bufferInfo.size);
                }
            }
        }

        // Averages over windows of 48 frames: the first call stamps the start time, and the 48th
        // computes both rates and clears the window. Example: 48 frames of 400 bytes over 1000 ms
        // give encodeFps 48 and transferBps 8 * 19200 * 1000 / 1000 = 153600.
        private void updateBitrate(int size) {
            bytes += size;
            if (frames == 0) {
                startTime = System.nanoTime() / 1000000;
                frames++;
            } else if (++frames >= 48) {
                long interval = System.nanoTime() / 1000000 - startTime;
                encodeFps = ((double) frames * 1000) / interval;//1秒钟多少帧
                transferBps = 8.0 * bytes * 1000 / interval;//1秒钟多少BPS
                frames = 0;
                bytes = 0;
            }
        }

        /**
         * 音视频格式变化
         */
        @Override
        public int onFormatChanged(CodecBase mediaCodec, boolean isVideo, MediaFormat mediaFormat) {
            //add track
            LivePublisher.this.addTrack(mediaFormat);
            //set encodeFormat
            LivePublisher.this.updateMediaInfo(mediaFormat);
            //发送mediaInfo+connect
            LivePublisher.this.sendMediaInfoAndConnect();
            return 0;
        }
    };

    /**
     * rtmp 推流连接器对应的回调
     */
    private RtmpConnection.Callback connectionCallback = new RtmpConnection.Callback() {
        private double netTransferBps;
        // Each counter counts consecutive samples of one pattern and is cleared when another
        // pattern shows up; crossing a counter's threshold below triggers its action.
        private int abnormalCount = 0;
        private int resetCount = 0;
        private int reduceBpsCount = 0;
        private int reduceFpsCount = 0;
        private double transferFps;

        @Override
        public void onConnecting() {
            log("server connecting.");
        }

        @Override
        public void onConnected() {
            log("rtmp connected.");
            if (firstConnect && listener != null) {
                listener.onConnected();
            }
            firstConnect = false;
        }

        @Override
        public void onConnectFailed(String reason) {
            Logger.info("LivePublish", "create stream failed:" + reason);
            if (listener != null) {
                // Unlike stopWithError, this reports errorType false.
                listener.onConnectError(LivePublisher.this, false, "connect_failed", null);
            }
        }

        @Override
        public void onReadyToPublish() {
        }

        @Override
        public void onPacket(Packet packet) {
            if (muxer == null) {
                return;
            }
            if (packet.isVideo()) {
                muxer.writeVideo(packet.data);
            } else {
                muxer.writeAudio(packet.data);
            }
        }

        @Override
        public void onClosed() {
            // A close after at least one reconnect ends the series: the time since the first
            // attempt is reported, pending network checks are cancelled (which also posts a
            // recovered message), and the count is reset.
            if (reconnectCount > 0) {
                long duration = System.currentTimeMillis() - reconnectStartTime;
                reconnectStartTime = 0;
                cancelNetworkChecks();
                reconnectCount = 0;
                if (listener != null) {
                    listener.onLiveDuration(duration);
                }
            }
            if (listener != null) {
                listener.onStreamClosed();
            }
        }

        @Override
        public void onFrameRate(double fps) {
        }

        @Override
        public void onTransferFps(double fps) {
            this.transferFps = fps;
        }

        // Called with the measured network rate and compared with the encoder-side transferBps in
        // three bands. Example with min 500000 and max 1500000: the threshold is 500000, so an
        // encoded 1200000 against a network 600000 differs by 600000 and counts as abnormal.
        @Override
        public void onTransferBps(double bps) {
            netTransferBps = bps;
            // When the encoder itself produces less than the minimum, the fps, bitrate and reset
            // counters are cleared and nothing is adjusted; abnormalCount is left as is.
            if (LivePublisher.this.transferBps < config.bitrate.min) {//编码bps小于设定的min值
                LiveDebugLog.logDebug("LivePublish", "encoding bps < min bps!!! encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                if (encodeFps < 25) {
                    LiveDebugLog.logDebug("LivePublish", "is still image??? ");
                }
                resetCount = 0;
                reduceBpsCount = 0;
                reduceFpsCount = 0;
            } else {
                double differBps = LivePublisher.this.transferBps - bps;
                if (differBps <= 0) {//无额外数据传输
                    abnormalCount = 0;
                    LiveDebugLog.logDebug("LivePublish", "net transfer quickly!!! \n encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                    if (transferFps < 25) {
                        if (encodeFps > 25) {
                            reduceFpsCount++;
                        } else {
                            reduceFpsCount = 0;
                        }
                    } else {
                        resetCount++;
                        reduceFpsCount = 0;
                    }
                    reduceBpsCount = 0;

                } else {//有额外数据传输
                    // A gap larger than half the configured range counts as abnormal. If transfer
                    // fps is also under 25, low encode fps votes for a bitrate cut and high encode
                    // fps votes for an fps cut.
                    if (differBps > ((config.bitrate.max - config.bitrate.min) / 2f)) {
                        LiveDebugLog.logDebug("LivePublish", "bps differ = " + differBps / 1024 + "Kbps,\n encode fps:" + encodeFps + ",transfer fps:" + transferFps);
                        resetCount = 0;
                        if (transferFps < 25) {
                            if (encodeFps < 25) {
                                reduceBpsCount++;
                                reduceFpsCount = 0;
                            } else {
                                reduceFpsCount++;
                                reduceBpsCount = 0;
                            }
                        } else {
                            reduceFpsCount = 0;
                            reduceBpsCount = 0;
                            LiveDebugLog.logDebug("LivePublish", "fps is normal, but transfer bps is abnormal.");
                        }
                        abnormalCount++;
                    } else {
                        // A smaller gap counts as stable and votes for a reset unless transfer fps
                        // is low while encode fps is high.
                        abnormalCount = 0;
                        LiveDebugLog.logInfo("LivePublish", "net transfer bps equivalence, " + encodeFps + ",transfer fps:" + transferFps);
                        if (transferFps < 25) {
                            if (encodeFps < 25) {
                                resetCount++;
                                reduceFpsCount = 0;
                            } else {
                                reduceFpsCount++;
                                resetCount = 0;
                            }
                        } else {
                            resetCount++;
                            reduceFpsCount = 0;
                            LiveDebugLog.logInfo("LivePublish", "net transfer stability...");
                        }
                        reduceBpsCount = 0;
                    }
                }
            }
            // The fourth consecutive vote lowers the encoder to 25 fps.
            if (reduceFpsCount > 3) {
                LiveDebugLog.logDebug("LivePublish", "reduce fps:25");
                encoder.setFps(25);
                reduceFpsCount = 0;
            }
            // Steps the bitrate down one level: anything above max falls to max, above default to
            // default, otherwise to min. Example with max 2000, default 1200, min 600 and current
            // 1200: 1200 is not above default, so it drops to 600.
            if (reduceBpsCount > 3) {
                LiveDebugLog.logDebug("LivePublish", "reduce bps:" + currentBitrate);
                int oldBps = currentBitrate;
                if (currentBitrate > config.bitrate.max) {
                    currentBitrate = config.bitrate.max;
                } else if (currentBitrate > config.bitrate.defaultValue) {
                    currentBitrate = config.bitrate.defaultValue;
                } else {
                    currentBitrate = config.bitrate.min;
                }
                encoder.setBitrate(currentBitrate);
                reduceBpsCount = 0;
            }
            // The sixth stable sample restores the configured fps and raises the bitrate to at
            // least the default after capping it at max. Example: current 600 with default 1200
            // becomes 1200.
            if (resetCount > 5) {
                LiveDebugLog.logInfo("LivePublish", "reset bitrate.");
                encoder.setFps(config.frameRate.value);
                int oldBps = currentBitrate;
                if (currentBitrate > config.bitrate.max) {
                    currentBitrate = config.bitrate.max;
                }
                currentBitrate = Math.max(currentBitrate, config.bitrate.defaultValue);
                encoder.setBitrate(currentBitrate);
                resetCount = 0;
            }
            // 网络波动较大，异常次数超过设定次数
            if (abnormalCount > 6) {
                // abnormalCount is not reset here, so the toast is posted again on every sample
                // while the count stays above 6.
                ThreadUtils.runOnMainThread(() -> showPoorNetworkToast());
            }
        }

        private void showPoorNetworkToast() {
            ToastUtils.showToast(R.string.fenix_network_status_poor);
        }

        @Override
        public void onServerStopped() {
            log("server stopped.");
        }
        // 与服务器断开连接
        @Override
        public void onDisconnected() {
            log("rtmp disconnected, when publishing is : " + publishing);
            // Disconnects after stop, when publishing is false, are ignored, so an intended close
            // does not start a reconnect.
            if (publishing) {
                handleConnectError(new Exception("server disconnected."));
            }
        }

        @Override
        public void onError(Exception e) {
            if (publishing) {
                handleConnectError(e);
            }
        }

        @Override
        public void onInterrupted(String reason) {
            // A server interruption stops the stream at once, with no reconnect attempt.
            stopWithError(new Exception(reason), "interrupt_by_server");
        }
    };

    /**
     * Declared after both callbacks, so field initialization in textual order hands the encoder a
     * callback that is already set.
     */
    private LiveEncoder encoder = new LiveEncoder(encoderCallback);
    private RtmpConnection rtmpConnection = new RtmpConnection();
    /**
     * Until the first video key frame after start or a muxer reset, non-key video packets are
     * dropped so the stream begins at a decodable frame. Audio passes meanwhile; only a video key
     * frame clears the gate.
     */
    private FlvMuxer muxer = new FlvMuxer(new FlvMuxer.Listener() {
        @Override
        public void onPacket(Packet packet) {
            if (waitingForKeyFrame && packet.isVideo() && !packet.isKeyFrame()) {
                return;
            }
            if (packet.isVideo()) {
                waitingForKeyFrame = false;
            }
            // Each packet that passes the gate goes to the server first and then to the debug
            // recorder, which returns at once when disabled.
            rtmpConnection.sendPacket(packet);
            RecorderSink.write(packet);
        }
    });


    public LivePublisher() {
        // The handler uses the main looper, so health and reconnect messages always run on the
        // main thread, whichever thread posted them.
        handler = new HealthHandler();
    }


    public void setListener(PublishListener listener) {
        this.listener = listener;
    }

    public interface PublishListener {
        /**
         * 开始推流
         */
        void onConnected();

        /**
         * 推流状态
         *
         * @param status
         * @param bps
         */
        void onHealthStatus(HealthStatus status, String bps);

        /**
         * 断线重连重试中
         */
        void onReconnected();

        /**
         * 所有重试都失败退出，或者是非推流过程中的错误
         *
         * @param LivePublisher
         * @param errorType
         * @param errorMsg
         * @param e
         */
        void onConnectError(LivePublisher LivePublisher, boolean errorType, String errorMsg, Exception e);

        /**
         * 开启直播时编码出现错误
         *
         * @param LivePublisher
         * @param errorType
         * @param errorMsg
         * @param e
         */
        void onEncodeError(LivePublisher LivePublisher, boolean errorType, String errorMsg, Exception e);

        /**
         * 推流断开连接，停止推流
         *
         * @param LivePublisher
         * @param errorType
         * @param duration      持续直播时间
         */
        void onPublishStopped(LivePublisher LivePublisher, int errorType, long duration);

        /**
         * 断线后准备重连
         */
        void onPublishCancelled();

        /**
         * 重连成功后回调重连耗时
         *
         * @param duration
         */
        void onLiveDuration(long duration);

        /**
         * 编码器就绪
         */
        default void onEncoderReady(LivePublisher publisher) {
        }

        default void onStreamClosed() {
        }
    }

    class HealthHandler extends Handler {
        private boolean badNetwork = false;

        HealthHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NETWORK_RECOVERED:
                    // GOOD is reported only after a BAD report, so a recovery message without an
                    // earlier poor-network report stays silent.
                    if (publishing && listener != null && badNetwork) {
                        badNetwork = false;
                        listener.onHealthStatus(HealthStatus.GOOD, null);
                    }
                    break;
                case MSG_POOR_NETWORK:
                    if (publishing) {
                        badNetwork = true;
                        if (listener != null) {
                            listener.onHealthStatus(HealthStatus.BAD, null);
                        }
                        // While publishing, BAD repeats every 10 seconds until cancelNetworkChecks
                        // clears all messages.
                        sendEmptyMessageDelayed(MSG_POOR_NETWORK, 10000);
                    }
                    break;
                case MSG_RECONNECT:
                    if (publishing) {
                        // Clearing reconnecting after the connect attempt lets the next error
                        // schedule another reconnect.
                        rtmpConnection.connect();
                        reconnectCount++;
                        reconnecting= false;
                        if (listener != null) {
                            listener.onReconnected();
                        }
                    }
                    break;
            }
        }
    }

    private void scheduleNetworkCheck(long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_POOR_NETWORK), delay);
    }

    private void cancelNetworkChecks() {
        // Removes every pending message, including a queued reconnect, then posts one recovered
        // message.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessage(handler.obtainMessage(MSG_NETWORK_RECOVERED));
    }

    /**
     * Runs on the background thread started by startPublish; after a reset, a failed prepare stops
     * audio recording and reports an encode error instead of starting.
     */
    private void startEncoding(Context context) {
        log("start encode.");
        encoder.reset();
        if (!encoder.prepare(context)) {
            log("live encoder prepared failed");
            AudioRecordStarter.stopRecording();
            if (listener != null) {
                listener.onEncodeError(this, !canRetry, null, new RuntimeException("Prepare LiveEncoder failed!"));
            }
            return;
        }
        encoder.start();
    }

    public void setMute(boolean isMute) {
        encoder.setMute(isMute);
    }


    public void startPublish(PublishTarget streamInfo) {
        // A second start while publishing is ignored; encoding starts on a new thread, and the
        // encoder callbacks later open the connection.
        if (publishing) {
            return;
        }
        publishing = true;
        Context context = FenixRecorderApplication.getAppContext();
        this.streamInfo = streamInfo;
        rtmpConnection.setTarget(this.streamInfo);
        rtmpConnection.setCallback(connectionCallback);
        new Thread(() -> resumeIfPublishing(context), "Live Publisher").start();
    }

    private void resumeIfPublishing(Context context) {
        // stop() may have cleared publishing before this thread ran, in which case nothing is
        // started.
        if (!publishing) {
            return;
        }
        startEncoding(context);
    }

    /**
     * Doubling delay capped at 8 seconds: attempts 0, 1 and 2 wait 2000, 4000 and 8000 ms, and
     * every later attempt waits 8000 ms.
     */
    private long getReconnectDelay(int reconnectedAttempts) {
        long delay;
        if (reconnectedAttempts < 3) {
            delay = 1000L * (int) Math.pow(2, reconnectedAttempts + 1);
        } else {
            delay = 8000;
        }
        return delay;
    }

    private void scheduleReconnect(int reconnectCount) {
        long delay = getReconnectDelay(reconnectCount);
        log("reconnect interval:" + delay);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_RECONNECT), delay);
    }

    private void reconnect() {
        log("reconnect,publishing:" + publishing + ", waiting for reconnect:" + reconnecting
                + ",reconnect nums:" + reconnectCount);
        if (publishing && !reconnecting) {
            int reconnectNums = reconnectCount;
            // The first attempt of a series records its start time and arms a 30-second
            // poor-network check, which reports BAD unless onClosed cancels it first.
            if (reconnectNums < 9) {
                if (reconnectNums == 0) {
                    reconnectStartTime = System.currentTimeMillis();
                    scheduleNetworkCheck(30 * 1000);
                }
                // The old connection is closed and the muxer reset with the key-frame gate raised,
                // so the new connection starts at a decodable frame.
                rtmpConnection.close();
                muxer.reset();
                waitingForKeyFrame = true;
                reconnecting = true;
                if (listener != null) {
                    listener.onPublishCancelled();
                }
                scheduleReconnect(reconnectCount);
            }
        }
    }

    /**
     * 停止编码并关闭相关连接
     */
    private void closeConnection() {
        log("publishing:" + publishing + ",waiting for reconnect:" + reconnecting);
        // Acts only while publishing, so repeated error paths close the stream once.
        if (publishing) {
            encoder.stop();
            rtmpConnection.close();
            muxer.reset();
            waitingForKeyFrame = true;
            publishing = false;
        }
    }

    /**
     * Unlike closeConnection this always runs, resets the encoder instead of stopping it, and also
     * closes the debug recording file.
     */
    public void stop() {
        encoder.reset();
        rtmpConnection.close();
        muxer.reset();
        waitingForKeyFrame = true;
        publishing = false;
        RecorderSink.release();
    }

    public void pause() {
        if (publishing) {
            encoder.pause();
        }
    }

    public void resume() {
        if (publishing) {
            // The encoder resumes at the bitrate the health logic last chose.
            encoder.setBitrate(currentBitrate);
            encoder.resume();
        }
    }

    public void setConfig(EncodeConfig config) {
        this.config = config;
        // Resets the working bitrate to the config default, which the health logic and resume rely
        // on.
        this.currentBitrate = config.bitrate.defaultValue;
        encoder.setConfig(config);
    }

    /**
     * Video metadata comes from config, not from the format; audio values come from the format,
     * with fallbacks when a key is missing. Example: with no bitrate key and 2 channels at 44100
     * Hz, audioBitrate becomes 44100 * 16 * 2 = 1411200.
     */
    private void updateMediaInfo(MediaFormat h) {
        if (h == null) {
            return;
        }
        if (h.getString(MediaFormat.KEY_MIME).startsWith("video")) {
            mediaInfo.videoTrackId = 0;
            mediaInfo.audioTrackId = 0;
            mediaInfo.width = config.videoSize.width;
            mediaInfo.height = config.videoSize.height;
            mediaInfo.videoCodecId = 7;// h264
            mediaInfo.videoBitrate = config.bitrate.defaultValue;
            mediaInfo.videoFps = config.frameRate.value;
        } else {
            mediaInfo.audioCodecId = 10;// aac
            try {// in case of
                mediaInfo.channelCount = h.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch (Exception e) {
                mediaInfo.channelCount = 2;
            }
            try {// in case of
                mediaInfo.sampleRate = h.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Exception e) {
                mediaInfo.sampleRate = 44100;
            }
            mediaInfo.bitsPerSample = 16;
            try {// in case of
                mediaInfo.audioBitrate = h.getInteger(MediaFormat.KEY_BIT_RATE);
            } catch (Exception e) {
                mediaInfo.audioBitrate = mediaInfo.sampleRate * mediaInfo.bitsPerSample * mediaInfo.channelCount;
            }
            if (mediaInfo.channelCount == 2) {
                mediaInfo.stereo = true;
            }
        }
    }

    /**
     * 推音视频格式
     */
    private void sendMediaInfoAndConnect() {
        // Called after every format change, but the metadata is sent and the connection opened
        // only once the muxer reports started.
        if (muxer.isStarted()) {
            rtmpConnection.sendMediaInfo(mediaInfo);
            rtmpConnection.connect();
        }
    }

    /**
     * 音视频muxer
     *
     * @param mediaFormat
     */
    private synchronized void addTrack(MediaFormat mediaFormat) {
        // Tracks can only be added before the muxer starts; a format change after that throws.
        if (muxer.isStarted()) {
            throw new IllegalStateException("FlvMuxer has started.");
        } else {
            if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith("video")) {
                muxer.addVideoTrack(mediaFormat);
                log("trackIx=[VideoFlvTrack],format=" + mediaFormat);
            } else {
                muxer.addAudioTrack(mediaFormat);
                log("trackIx=[AudioFlvTrack],format=" + mediaFormat);
            }
        }
    }

    private void handleConnectError(Exception e) {
        LiveDebugLog.logInfo("LivePublish", "handle connect exception, reconnect nums:" + reconnectCount);
        // From the ninth reconnect on, errors end the stream instead of retrying.
        if (reconnectCount >= 9) {
            // 超过重连次数，停止推流，强制关闭rtmp连接
            stopWithError(e, "reconnect_failed");
        } else {
            reconnect();
        }
    }

    private void stopWithError(Exception e, String errorMsg) {
        // Only reports while publishing, so errors arriving after a stop produce no further
        // onConnectError.
        if (publishing) {
            closeConnection();
            if (listener != null) {
                listener.onConnectError(this, true, errorMsg, e);
            }
        }
    }

    private static void log(String text) {
        Logger.info("LivePublish", "====================" + text);
    }

    public interface TimeListener {
        void onTimeUpdate(long duration);
    }
}
