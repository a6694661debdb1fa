/*
 * Plays an ordered list of timeline clips (video, image or intro/outro) one after another through
 * one shared video view, and keeps a set of effect controllers in step with the combined position.
 * setData hands the timeline to every controller and picks a current clip; switchToItem loads that
 * clip into the view, maps an offset inside it to a clip position and reports the global progress.
 * While playing, a Handler tick every 50 ms reads the view's position, converts it to global
 * progress through TimelineMath, pushes it to the progress listener and the controllers, and
 * detects the end of the clip. At the end, onItemComplete moves on to the next clip or wraps to
 * the first. The mode number decides which controllers are marked ready, and playStatus with its
 * listeners tracks the normal, playing and paused states.
 */
package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.briroro.recorder.main.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;
import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;
import com.briroro.recorder.module.player.exo.MergeExoGLVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeRender {

    /**
     * Current controller profile. It starts at 0, and the constructor applies it once after the
     * controllers are built, so every controller that applyMode switches starts out ready.
     */
    private int mode = 0;

    // playback speed
    private int playbackSpeed = 0;

    /**
     * The Handler is bound to Looper.myLooper(), so ticks run on the thread that constructs this
     * object, and that thread needs a Looper. Each tick schedules the next one 50 ms later until
     * the clip ends, currentItem is null, or cancelProgress removes the pending message.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Dropping any pending tick first keeps at most one MSG_UPDATE_POSITION queued, even
            // if scheduleProgress ran while this tick was waiting.
            removeMessages(MSG_UPDATE_POSITION);

            // With no current clip the loop stops here and is not rescheduled; only playItem or
            // resumeItem start it again.
            if (currentItem == null) {
                return;
            }

            // currentPosition is refreshed from the view before the global progress is computed,
            // so listeners and controllers see this tick's position and not the last seek target.
            updatePosition();

            // notify
            long progress = getCurrentProgress();
            if (progressListener != null) {
                progressListener.onProgress((int) progress, false);
            }

            // update renderer
            updateRenderers(progress);

            // Both values are in the speed-adjusted scale of TimelineMath, so the end test
            // compares like with like. Reaching the end pauses the clip, which also cancels ticks,
            // and returns without rescheduling; onItemComplete then picks the next clip.
            long playbackPosition = TimelineMath.mapPosition(playbackSpeed, currentItem, currentPosition);
            long playbackDuration = TimelineMath.measureLength(playbackSpeed, currentItem);
            if (currentItem.isImage() || currentItem.isIntroOrOutro()) {
                if (playbackPosition >= playbackDuration) {
                    pauseItem(currentItem);
                    onItemComplete();
                    return;
                }
            } else if (currentItem.isVideo()) {
                // Every video branch uses the same end test. They differ only in range.mode 2 at a
                // speed other than 2, where a position strictly between range.start and range.end
                // is skipped by seeking to range.end. Example: start 3000, end 5000, position 3200
                // seeks to 5000; a position of exactly 3000 or 5000 does not jump.
                if (playbackSpeed == 2) {
                    if (playbackPosition >= playbackDuration) {
                        pauseItem(currentItem);
                        onItemComplete();
                        return;
                    }
                } else if (currentItem.range.mode != 2) {
                    if (playbackPosition >= playbackDuration) {
                        pauseItem(currentItem);
                        onItemComplete();
                        return;
                    }
                } else {
                    if (playbackPosition >= playbackDuration) {
                        pauseItem(currentItem);
                        onItemComplete();
                        return;
                    } else {
                        // jump over the part between range start and range end
                        if (currentPosition > currentItem.range.start &&
                                currentPosition < currentItem.range.end) {
                            seekItem(currentItem, currentItem.range.end);
                        }
                    }
                }
            } else {
                // A clip that is none of image, intro/outro or video throws on the handler thread,
                // so every clip handed to setData must report one of these types.
                throw new IllegalStateException("Unknown type");
            }
            sendEmptyMessageDelayed(MSG_UPDATE_POSITION, 50);
        }
    };

    /**
     * Playback order, filled by setItems as a copy of the timeline's clip list. getCurrentProgress
     * and switchToItem find the current clip here by identity (==), not by equals.
     */
    private List<MediaClip> items = new ArrayList<>();

    /**
     * When true, the next switchToItem loads the clip again even if it is already current. setData
     * and onItemComplete set it and switchToItem clears it. Example: a one-clip list that
     * completes selects the same object and still reloads it.
     */
    private boolean forceSelect;

    private PreparedListener preparedListener;
    private CompletedListener completedListener;
    private ErrorListener errorListener;
    private PlaybackProgressListener progressListener;
    private ItemSelectedListener itemSelectedListener;
    private RenderCallback renderCallback;

    private MergeMediaPlayer player;
    private MergeExoGLVideoView videoView;
    private IntroOutroTemplateContainer introOutroView;

    /**
     * Position inside the current clip in the view's own units. updatePosition and switchToItem
     * write it; start, resume and seek read it. TimelineMath.mapPosition converts it to
     * speed-adjusted progress.
     */
    private long currentPosition;
    private MediaClip currentItem;
    /**
     * Timeline from setData. While it is null, seekRenderers and seekRenderer do nothing, but
     * updateRenderers still passes it to the controllers.
     */
    private Timeline mergeData;

    /**
     * Changed only through setStatus. start, pause and resume read it to skip calls that would not
     * change anything.
     */
    private int playStatus = STATUS_NORMAL;

    private List<StatusListener> statusListeners = new ArrayList<>();

    /**
     * Keyed by the KEY_ constants and filled once in initRenderers. HashMap iteration notifies the
     * controllers in no fixed order.
     */
    private Map<String, MergePlayerController> renderers;

    /**
     * Both views are taken from the player before the controllers are built. prepareView later
     * throws if either of them came back null.
     */
    public MergeRender(MergeMediaPlayer mergeMediaPlayer) {
        player = mergeMediaPlayer;

        videoView = player.getVideoPlayer();
        introOutroView = player.getIntroOutroView();

        initRenderers(mergeMediaPlayer);
    }

    /**
     * Registers fourteen controllers, all built on the same player, then applies the current mode
     * so their ready flags match it from the start. applyMode reads the map, so it must run after
     * the map is filled.
     */
    private void initRenderers(MergeMediaPlayer view) {
        renderers = new HashMap<>();
        renderers.put(KEY_DISPLAY_AREA_RENDERER, new CanvasSizeRenderer(view));
        renderers.put(KEY_BACKGROUND_RENDERER, new BackgroundRenderer(view));
        renderers.put(KEY_BGM_RENDERER, new MergeBgmController(view));
        renderers.put(KEY_CROP_RENDERER, new CropPlaybackAdapter(view));
        renderers.put(KEY_INTRO_OUTRO_RENDERER, new IntroOutroPlayController(view));
        renderers.put(KEY_PICTURE_RENDERER, new PictureWallPlayerListener(view));
        renderers.put(KEY_ROTATION_RENDERER, new MergeRotationController(view));
        renderers.put(KEY_SUBTITLE_RENDERER, new CaptionWallSyncer(view));
        renderers.put(KEY_VIDEO_AUDIO_RENDERER, new MergeVideoVolumeController(view));
        renderers.put(KEY_WATERMARK_RENDERER, new WaterMarkController(view));
        renderers.put(KEY_SPEED_RENDERER, new SpeedPlayerController(view));
        renderers.put(KEY_MOSAIC_RENDERER, new MosaicSeekController(view));
        renderers.put(KEY_FRAME_RENDERER, new FrameRenderer(view));
        renderers.put(KEY_FILTER_RENDERER, new MergeFilterPlaybackListener(view));

        applyMode(this.mode);
    }

    /**
     * renderers.get returns null for a key that was never registered, and the next call then
     * fails, so only the KEY_ constants registered in initRenderers may be passed. isRenderEnabled
     * has the same precondition.
     */
    private void setRenderEnabled(String renderer, boolean ready) {
        MergePlayerController controller = renderers.get(renderer);
        controller.setReady(ready);
    }

    public boolean isRenderEnabled(String renderer) {
        MergePlayerController controller = renderers.get(renderer);
        return controller.isReady();
    }


    // modes
    public void applyMode(int mode) {
        // The mode is stored first, then the ready flags of thirteen of the fourteen controllers
        // are set from a fixed table. The video-audio controller is never touched here and keeps
        // the state it got when it was built. A mode missing from the table, such as 11, is stored
        // but leaves every flag as the previous mode set it.
        this.mode = mode;
        // Mode 0 readies every controller in the table; the other modes each clear a subset. For
        // example, mode 3 keeps only rotation and speed ready, and mode 4 keeps only display area
        // and intro/outro.
        if (mode == 0) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, true);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, true);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, true);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, true);
            setRenderEnabled(KEY_WATERMARK_RENDERER, true);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, true);
            setRenderEnabled(KEY_FRAME_RENDERER, true);
            setRenderEnabled(KEY_FILTER_RENDERER, true);
        } else if (mode == 1) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, true);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, true);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, true);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, true);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, true);
            setRenderEnabled(KEY_FRAME_RENDERER, true);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 2) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 3) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, false);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, false);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, false);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 5) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, false);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, false);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 4) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, false);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, false);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, false);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, true);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, false);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 6) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, true);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, true);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, true);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, true);
            setRenderEnabled(KEY_FRAME_RENDERER, true);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 7) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, true);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, true);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, true);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, true);
            setRenderEnabled(KEY_FRAME_RENDERER, true);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 8) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, false);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, false);
        } else if (mode == 9) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, true);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, true);
            setRenderEnabled(KEY_FILTER_RENDERER, true);
        } else if (mode == 10) {
            setRenderEnabled(KEY_DISPLAY_AREA_RENDERER, true);
            setRenderEnabled(KEY_BACKGROUND_RENDERER, true);
            setRenderEnabled(KEY_BGM_RENDERER, false);
            setRenderEnabled(KEY_CROP_RENDERER, true);
            setRenderEnabled(KEY_SUBTITLE_RENDERER, false);
            setRenderEnabled(KEY_ROTATION_RENDERER, true);
            setRenderEnabled(KEY_PICTURE_RENDERER, false);
            setRenderEnabled(KEY_INTRO_OUTRO_RENDERER, false);
            setRenderEnabled(KEY_WATERMARK_RENDERER, false);
            setRenderEnabled(KEY_SPEED_RENDERER, false);
            setRenderEnabled(KEY_MOSAIC_RENDERER, false);
            setRenderEnabled(KEY_FRAME_RENDERER, false);
            setRenderEnabled(KEY_FILTER_RENDERER, true);
        }
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Replaces the list, then picks the selection. A non-negative itemId selects that clip, or the
     * first clip when no id matches. Otherwise the current clip is selected again by its clipId,
     * or the first clip when there is none. Because switchToItem compares by identity, finding the
     * same clipId in a freshly built list still counts as a change and reloads the view. An empty
     * list selects nothing and leaves currentItem as it was.
     */
    private void setItems(List<MediaClip> items, long itemId) {
        this.items.clear();
        this.items.addAll(items);
        if (itemId >= 0) {
            selectItemById(itemId);
        } else {
            if (this.currentItem != null) {
                selectItemById(this.currentItem.clipId);
            } else {
                if (!this.items.isEmpty()) {
                    this.selectItem(this.items.get(0));
                }
            }
        }
    }


    // renderers
    public void seekRenderers(long itemId) {
        // Passes a clip id, not a position, to every controller's onSeekTo. switchToItem calls it
        // with the current clipId after every selection. It returns early until setData has
        // supplied a timeline.
        if (mergeData == null) {
            return;
        }

        for (String name : renderers.keySet()) {
            MergePlayerController renderer = renderers.get(name);
            renderer.onSeekTo(mergeData, itemId);
        }
    }

    /**
     * Unlike seekRenderers, this passes a position to a single controller. A null key, an
     * unregistered key or a missing timeline is ignored without any error.
     */
    public void seekRenderer(long position, String key) {
        if (mergeData == null) {
            return;
        }
        if (key == null) {
            return;
        }
        MergePlayerController renderer = renderers.get(key);
        if (renderer == null) {
            return;
        }
        renderer.onSeekTo(mergeData, position);
    }

    /**
     * Pushes the global progress to every controller without checking its ready flag; each
     * controller decides what to do when it is not ready.
     */
    private void updateRenderers(long progress) {
        for (String name : renderers.keySet()) {
            MergePlayerController renderer = renderers.get(name);
            renderer.onPositionChanged(mergeData, progress);
        }
    }

    /**
     * setData calls this before the clip list is installed, so the controllers already hold the
     * new timeline when the selection fires updateRenderers and seekRenderers.
     */
    private void bindRenderers(Timeline mergeData) {
        for (String name : renderers.keySet()) {
            MergePlayerController renderer = renderers.get(name);
            renderer.onTimelineChanged(mergeData);
        }
    }


    /**
     * Only stores the value; nothing is re-seeked or re-notified here. Lengths and positions use
     * the new speed the next time TimelineMath is called, and the tick loop treats speed 2
     * specially for ranged videos.
     */
    public void setPlaybackSpeed(int playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public int getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Every status change goes through here. With notify set, listeners run at once, before the
     * caller continues.
     */
    private void setStatus(int status, boolean notify) {
        playStatus = status;
        if (notify) {
            notifyStatus();
        }
    }

    public int getStatus() {
        return playStatus;
    }

    /**
     * Ignored while playing or with no current clip. Both NORMAL and PAUSED go on to playItem,
     * which runs the type-specific start and starts the tick loop.
     */
    public void start() {
        if (getStatus() == STATUS_PLAYING) {
            return;
        }

        Logger.log("MergeRender", "start");

        if (currentItem == null) {
            return;
        }
        playItem(currentItem);
    }

    /**
     * Skipped only when already paused, so it also runs from NORMAL and leaves the status PAUSED.
     */
    public void pause() {
        if (getStatus() == STATUS_PAUSED) {
            return;
        }

        Logger.log("MergeRender", "pause");
        if (currentItem == null) {
            return;
        }
        pauseItem(currentItem);
    }

    /**
     * Continues from currentPosition instead of running the type-specific start again, and does
     * nothing while already playing.
     */
    public void resume() {
        if (getStatus() == STATUS_PAUSED || getStatus() == STATUS_NORMAL) {
            Logger.log("MergeRender", "resume");
            if (currentItem == null) {
                return;
            }

            resumeItem(currentItem);
        }
    }

    /**
     * pause runs first so the tick loop is cancelled before the view's playback is reset. The
     * status ends as NORMAL with listeners notified; the clip list, currentItem and listeners are
     * kept.
     */
    public void release() {
        Logger.log("MergeRender", "release");
        pause();
        videoView.resetPlayback();

        setStatus(STATUS_NORMAL, true);
    }

    /**
     * The status becomes PLAYING and ticks start even when the clip matches none of the three
     * types.
     */
    private void playItem(MediaClip item) {
        if (item.isVideo()) {
            startVideo(item);
        } else if (item.isImage()) {
            startImage(item);
        } else if (item.isIntroOrOutro()) {
            startIntroOutro(item);
        }
        setStatus(STATUS_PLAYING, true);
        scheduleProgress();
    }

    private void startVideo(MediaClip item) {
        Logger.log("MergeRender", "startVideo, path is:" + item.path + " uniqueId is:" + item.clipId);
        // When the view holds a different path and its player reports ready, the call returns
        // without seeking or starting, yet playItem still sets the status to PLAYING.
        if (!TextUtils.equals(item.path, videoView.getVideoPath())) {
            if (videoView.isPlayerReady()) {
                return;
            }
        }
        videoView.seekTo((int) currentPosition);
        videoView.startFrom(item.range.end);
    }

    /**
     * Images play through the same view as videos: the view gets a duration from
     * getTimelinePosition, is sought to currentPosition and is started. startIntroOutro runs the
     * same three steps.
     */
    private void startImage(MediaClip item) {
        Logger.log("MergeRender", "startImage");
        videoView.setImageDuration(item.getTimelinePosition());
        videoView.seekTo((int) currentPosition);
        videoView.startFrom(item.getTimelinePosition());
    }

    private void startIntroOutro(MediaClip item) {
        Logger.log("MergeRender", "startIntroOutro");

        videoView.setImageDuration(item.getTimelinePosition());
        videoView.seekTo((int) currentPosition);
        videoView.startFrom(item.getTimelinePosition());
    }

    /**
     * Only called from switchToItem when the clip changed or forceSelect was set. It loads the
     * clip's source into the view with fresh callbacks.
     */
    private void initItem(MediaClip item) {
        Logger.log("MergeRender", "init item.." + item);
        if (item.isVideo()) {
            initVideoItem(item);
        } else if (item.isImage()) {
            initImageItem(item);
        } else if (item.isIntroOrOutro()) {
            initIntroOutroItem(item);
        }
    }

    /**
     * Each call replaces all three view callbacks with ones that capture this clip, so prepare and
     * error reports from the view name the clip loaded most recently.
     */
    private void bindPlayerListeners(final MediaClip item) {
        videoView.setOnPreparedListener((this_, mp) -> {
            onItemPrepared(item, this_, mp);
        });
        videoView.setOnErrorListener((this_, mp, error) -> {
            return onItemError(item, this_, mp, error);
        });
        videoView.setOnCompletionListener((this_, mp) -> {
            onItemCompleted(this_, mp);
        });
    }

    private void onItemPrepared(MediaClip item, boolean isFirstStart, PlayerEngine mp) {
        if (preparedListener != null) {
            preparedListener.onItemPrepared(item);
        }
    }

    /**
     * The prepared callback is cleared first so that no prepared notification follows the error.
     * The method returns true, meaning handled, only when an error listener is set; then the
     * status drops to NORMAL before the listener runs. Without a listener the status is left
     * unchanged.
     */
    private boolean onItemError(MediaClip item, boolean isUserAction, PlayerEngine mp, Exception e) {
        videoView.setOnPreparedListener(null);
        if (errorListener != null) {
            setStatus(STATUS_NORMAL, true);
            errorListener.onError(item);
            return true;
        }
        return false;
    }

    /**
     * The view's own completion takes the same route as the tick loop's end detection.
     */
    private void onItemCompleted(boolean isFirstStart, PlayerEngine mp) {
        onItemComplete();
    }

    /**
     * The view is stopped and the new callbacks are bound before setVideoPath, so events from
     * loading this path are reported against this clip.
     */
    private void initVideoItem(final MediaClip item) {
        if (preparedListener != null) {
            preparedListener.onItemLoading(item);
        }

        videoView.stopMedia();
        bindPlayerListeners(item);
        videoView.setVideoPath(item.path);
    }

    private void initImageItem(final MediaClip item) {
        if (preparedListener != null) {
            preparedListener.onItemLoading(item);
        }

        videoView.stopMedia();
        bindPlayerListeners(item);

        // The image is loaded with a limit of width times height taken from
        // getDisplayHeightByMode; for example, 1080 by 1920 gives 2073600.
        Dimension dimension = player.getDisplayHeightByMode();
        videoView.setImagePath(item.path, dimension.getWidth() * dimension.getHeight());
    }

    /**
     * Unlike video and image clips, no onItemLoading is sent here. The mask goes to the overlay
     * view as intro or outro info, depending on isIntro.
     */
    private void initIntroOutroItem(final MediaClip item) {
        videoView.stopMedia();
        bindPlayerListeners(item);

        if (item.isIntro()) {
            introOutroView.setIntroInfo(item.mask);
        } else {
            introOutroView.setOutroInfo(item.mask);
        }

        // A non-empty templateName only picks this branch; the image loaded is vTemplatePath or
        // hTemplatePath, chosen by isVertical.
        if (!TextUtils.isEmpty(item.mask.templateName)) {
            String p = item.mask.isVertical ? item.mask.vTemplatePath : item.mask.hTemplatePath;
            Dimension dimension = player.getDisplayHeightByMode();
            videoView.setImagePathWithType(p, dimension.getWidth() * dimension.getHeight(), ScaleMode.CROP);
        } else {
            // Without a template name, the bitmap already held in the mask is shown, cropped to
            // fit.
            videoView.setImageBitmapWithType(item.mask.localSelectedBitmap, ScaleMode.CROP);
        }
    }


    /**
     * A null clip does nothing. Otherwise the type-specific pause runs, then ticks are cancelled
     * and the status becomes PAUSED.
     */
    private void pauseItem(MediaClip item) {
        if (item == null) {
            return;
        }
        Logger.log("MergeRender", "itemPause, path is:" + item.path + " uniqueId is:" + item.clipId);
        if (item.isVideo()) {
            pauseVideo(item);
        } else if (item.isImage()) {
            pauseImage(item);
        } else if (item.isIntroOrOutro()) {
            pauseIntroOutro(item);
        }
        cancelProgress();
        setStatus(STATUS_PAUSED, true);
    }

    private void pauseVideo(MediaClip item) {
        Logger.log("MergeRender", "pauseVideo");
        // Same guard as startVideo: a ready player holding a different path is left alone.
        if (!TextUtils.equals(item.path, videoView.getVideoPath())) {
            if (videoView.isPlayerReady()) {
                return;
            }
        }
        videoView.pause();
    }

    private void pauseImage(MediaClip item) {
        Logger.log("MergeRender", "pauseImage");
        videoView.pause();
    }

    private void pauseIntroOutro(MediaClip item) {
        videoView.pause();
    }

    /**
     * All three types resume by starting the view from currentPosition. The status becomes PLAYING
     * and ticks start again.
     */
    private void resumeItem(MediaClip item) {
        if (item == null) {
            return;
        }
        Logger.log("MergeRender", "itemResume, path is:" + item.path + " uniqueId is:" + item.clipId);
        if (item.isVideo()) {
            resumeVideo(item);
        } else if (item.isImage()) {
            resumeImage(item);
        } else if (item.isIntroOrOutro()) {
            resumeIntroOutro(item);
        }
        setStatus(STATUS_PLAYING, true);
        scheduleProgress();
    }

    private void resumeVideo(MediaClip item) {
        videoView.startFrom((int) currentPosition);
    }

    private void resumeImage(MediaClip item) {
        videoView.startFrom((int) currentPosition);
    }

    private void resumeIntroOutro(MediaClip item) {
        videoView.startFrom((int) currentPosition);
    }

    /**
     * Receives one of STATUS_NORMAL, STATUS_PAUSED or STATUS_PLAYING.
     */
    public interface StatusListener {
        void onStatus(int status);
    }

    /**
     * Calls listeners synchronously, in the order they were added, on the thread that changed the
     * status.
     */
    private void notifyStatus() {
        int status = getStatus();
        for (StatusListener listener : statusListeners) {
            listener.onStatus(status);
        }
    }

    /**
     * A listener already present (by equals) is not added twice, so it is called once per status
     * change.
     */
    public void addStatusListener(StatusListener statusListener) {
        if (!statusListeners.contains(statusListener)) {
            statusListeners.add(statusListener);
        }
    }


    /**
     * Runs both from the tick loop's end detection and from the view's completion callback. A
     * currentItem that is null or not in the list ends here, because indexOf returns -1.
     */
    private void onItemComplete() {
        final MediaClip item = currentItem;
        final int index = items.indexOf(item);
        Logger.log("MergeRender", "onItemComplete, index:" + index + ", item:" + item);
        if (index == -1) {
            return;
        }
        // Forces the next selection to reload the clip even when it is the same object, as with a
        // single-clip list that wraps to itself.
        forceSelect = true;

        // pause returns early when the tick loop has already paused the clip, but covers the
        // completion-callback route, where the status is still PLAYING.
        pause();

        // Example with three clips: index 2 selects clip 0 and calls the completed listener
        // without restarting, while index 0 selects clip 1 and starts it.
        if (index == items.size() - 1) {
            if (!items.isEmpty()) {
                selectItem(items.get(0));
            }

            if (completedListener != null) {
                completedListener.onCompleted();
            }
        } else if (index < items.size() - 1) {
            selectItem(items.get(index + 1));
            start();
        }
    }


    public void setErrorListener(ErrorListener errorListener) {
        Logger.log("MergeRender", "setErrorListener");
        this.errorListener = errorListener;
    }

    private static final int MSG_UPDATE_POSITION = 1;

    /**
     * PAUSED is 1 and PLAYING is 2, so callers should compare against these constants rather than
     * rely on numeric order.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 1;

    /**
     * Map keys for the controllers; the strings only need to be distinct from each other.
     */
    private static final String KEY_DISPLAY_AREA_RENDERER = "DisplayAreaRender";
    private static final String KEY_BACKGROUND_RENDERER = "BackgroundRender";
    private static final String KEY_BGM_RENDERER = "BGMRender";
    private static final String KEY_CROP_RENDERER = "CropRender";
    private static final String KEY_INTRO_OUTRO_RENDERER = "IntroOutroRender";
    private static final String KEY_PICTURE_RENDERER = "PictureRender";
    private static final String KEY_ROTATION_RENDERER = "RotationRender";
    private static final String KEY_SUBTITLE_RENDERER = "SubtitleRender";
    private static final String KEY_VIDEO_AUDIO_RENDERER = "VideoAudioRender";
    private static final String KEY_WATERMARK_RENDERER = "WaterMarkRender";
    private static final String KEY_SPEED_RENDERER = "SpeedRender";
    private static final String KEY_MOSAIC_RENDERER = "MosaicRender";
    private static final String KEY_FRAME_RENDERER = "Frame";
    private static final String KEY_FILTER_RENDERER = "Filter";


    /**
     * onItemLoading fires before a video or image source is set, and onItemPrepared when the view
     * reports that it is prepared; intro/outro clips get no loading call.
     */
    public interface PreparedListener {
        void onItemPrepared(MediaClip item);

        void onItemLoading(MediaClip item);
    }

    /**
     * Fires after the last clip ends, once the first clip has been selected again; playback is
     * left paused.
     */
    public interface CompletedListener {
        void onCompleted();
    }

    public interface ItemSelectedListener {
        void onItemSelected(MediaClip item);
    }

    /**
     * When set, view errors are reported as handled and the status resets to NORMAL.
     */
    public interface ErrorListener {
        void onError(MediaClip item);
    }

    public void setPreparedListener(PreparedListener preparedListener) {
        Logger.log("MergeRender", "setPreparedListener");
        this.preparedListener = preparedListener;
    }

    public void setCompletedListener(CompletedListener completedListener) {
        Logger.log("MergeRender", "setCompletedListener");
        this.completedListener = completedListener;
    }

    /**
     * 根据进度定位时间
     */
    public void seekToProgress(int progress) {
        // Pauses first if playing and does not resume afterwards, so the caller must call start or
        // resume to continue.
        if (getStatus() == STATUS_PLAYING) {
            pause();
        }

        onBeforeChange();

        MediaClip item = null;
        // Subtracts each clip's speed-adjusted length until the rest fits, leaving the offset
        // inside that clip. With lengths 4000 and 3000, a progress of 5000 becomes the second clip
        // at 1000, while 4000 picks the end of the first clip.
        for (MediaClip x : items) {
            long length = TimelineMath.measureLength(playbackSpeed, x);
            if (progress <= length) {
                item = x;
                break;
            } else {
                progress -= length;
            }
        }
        // A progress beyond the total length selects nothing and resets the status to NORMAL.
        if (item == null) {
            setStatus(STATUS_NORMAL, true);
            return;
        }
        switchToItem(item, progress, false);
    }

    /**
     * Moves the view to currentPosition, which switchToItem has just computed for the new
     * selection.
     */
    private void seekCurrentItem() {
        Logger.log("MergeRender", "seekToForSelectItem");
        if (currentItem == null) {
            return;
        }
        seekItem(currentItem, currentPosition);
    }

    /**
     * Sum of the speed-adjusted clip lengths; 0 for an empty list.
     */
    public long getTotalDuration() {
        long duration = 0;
        for (MediaClip item : items) {
            duration += TimelineMath.measureLength(playbackSpeed, item);
        }
        return duration;
    }

    /**
     * Adds the lengths of the clips before the current one to the mapped position inside it. With
     * lengths 4000 and 3000 and the second clip mapped at 1000, the result is 5000. When
     * currentItem is null or not in the list, every length is added and the total is returned.
     */
    public long getCurrentProgress() {
        int progress = 0;
        for (int i = 0; i < items.size(); i++) {
            MediaClip item = items.get(i);
            if (currentItem == item) {
                progress += TimelineMath.mapPosition(playbackSpeed, item, currentPosition);
                break;
            } else {
                progress += TimelineMath.measureLength(playbackSpeed, item);
            }
        }
        return progress;
    }

    /**
     * Same per-clip lengths as getTotalDuration, narrowed to int and kept in playback order.
     */
    public List<Integer> getItemDurations() {
        List<Integer> durations = new ArrayList<>(items.size());
        for (MediaClip item : items) {
            durations.add((int) TimelineMath.measureLength(playbackSpeed, item));
        }
        return durations;
    }

    /**
     * The parameters shadow the fields. All three types seek the view the same way, using a
     * position inside the clip.
     */
    private void seekItem(MediaClip currentItem, long currentPosition) {
        if (currentItem.isVideo()) {
            seekVideo(currentPosition);
        } else if (currentItem.isImage()) {
            seekImage(currentPosition);
        } else if (currentItem.isIntroOrOutro()) {
            seekIntroOutro(currentPosition);
        }
    }

    private void seekVideo(long currentPosition) {
        videoView.seekTo((int) currentPosition);
    }

    private void seekImage(long currentPosition) {
        videoView.seekTo((int) currentPosition);
    }

    private void seekIntroOutro(long currentPosition) {
        videoView.seekTo((int) currentPosition);
    }

    public void setProgressListener(PlaybackProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * Removes the pending tick; the handler's currentItem check is the only other thing that stops
     * the loop.
     */
    private void cancelProgress() {
        handler.removeMessages(MSG_UPDATE_POSITION);
    }

    /**
     * Removing before sending keeps a single tick pending even when play and resume are called
     * back to back.
     */
    private void scheduleProgress() {
        handler.removeMessages(MSG_UPDATE_POSITION);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_POSITION, 50);
    }

    /**
     * Public so callers can refresh currentPosition from the view outside the tick loop.
     */
    public void updatePosition() {
        currentPosition = videoView.getCurrentPosition();
    }

    /**
     * force sets forceSelect, so the selection made here loads the clip again even when it is the
     * same object. A null timeline only clears mergeData and leaves the clip list and selection
     * untouched.
     */
    public void setData(final Timeline data, long itemId, boolean force) {
        this.mergeData = data;
        this.forceSelect = force;
        if (mergeData != null) {
            bindRenderers(this.mergeData);
            setItems(this.mergeData.clips, itemId);
        }
    }

    /**
     * Selects the clip at its start, offset 0.
     */
    private void selectItem(MediaClip item) {
        switchToItem(item, 0, false);
    }

    /**
     * Empty hook, called before each selection and seek.
     */
    private void onBeforeChange() {}

    /**
     * The clip is loaded when it changed or forceSelect is set, its view is prepared only when it
     * changed, and currentPosition comes from mapIndexPosition applied to the offset. The loop
     * then adds the lengths of the earlier clips to turn the offset into global progress, which
     * goes to the progress listener and the controllers. Listeners and controllers run
     * synchronously inside this call.
     */
    private void switchToItem(MediaClip item, int progress, boolean save) {
        Logger.log("MergeRender", "selectItem");
        onBeforeChange();

        // Identity comparison: an equal clip from a new list still counts as changed.
        boolean changed = this.currentItem != item;
        boolean init = changed || forceSelect;
        forceSelect = false;
        this.currentItem = item;
        if (init) {
            initItem(item);
        }
        // A forced reload of the same clip leaves the view's visibility as it is.
        if (changed) {
            prepareView(item);
        }

        // calculate current playback position
        currentPosition = TimelineMath.mapIndexPosition(playbackSpeed, item, progress);

        if (changed) {
            if (this.itemSelectedListener != null) {
                this.itemSelectedListener.onItemSelected(item);
            }
        }

        // real progress
        for (MediaClip current : items) {
            // With lengths 4000 and 3000 and the second clip at offset 1000, the loop adds 4000
            // and reports 5000. A clip not in the list adds every length and never seeks.
            if (item == current) {
                seekCurrentItem();
                break;
            }

            progress += TimelineMath.measureLength(playbackSpeed, current);
        }
        Logger.log("MergeRender", "selectItem the total progress is:" + progress);

        // notify the progress listener
        if (progressListener != null) {
            // save is only forwarded to the listener; seekToProgress and selectItem pass false.
            progressListener.onProgress(progress, save);
        }

        // refresh the renderers
        updateRenderers(progress);
        // Runs after updateRenderers, so every controller sees the new progress before the seek by
        // clip id.
        seekRenderers(currentItem.clipId);
    }

    /**
     * Selects the first clip whose clipId matches, or the first clip of the list when none does;
     * an empty list selects nothing.
     */
    public void selectItemById(long clipId) {
        onBeforeChange();
        for (MediaClip item : items) {
            if (item.clipId == clipId) {
                selectItem(item);
                return;
            }
        }
        if (!this.items.isEmpty()) {
            this.selectItem(items.get(0));
        }
    }

    /**
     * The callback is only stored; RenderCallback declares no methods.
     */
    public void setRenderCallback(RenderCallback callback) {
        this.renderCallback = callback;
    }

    public interface RenderCallback {
    }

    /**
     * Throws if either view is missing, resets the video view, then shows the intro/outro overlay
     * only for intro/outro clips.
     */
    private void prepareView(MediaClip item) {
        if (item == null) {
            return;
        }

        if (videoView == null) {
            throw new IllegalStateException("You forgot to set VideoPlayer");
        }

        if (introOutroView == null) {
            throw new IllegalStateException("You forgot to set IntroOutroPlayer");
        }

        resetVideoView();
        if (item.isVideo() || item.isImage()) {
            hideIntroOutroView();
        } else if (item.isIntroOrOutro()) {
            showIntroOutroView();
        }
    }


    private void resetVideoView() {
        // reset
        videoView.showWhenReady();
    }

    /**
     * setVisibility is called only when the visibility actually changes, which avoids redundant
     * view updates on every selection.
     */
    private void showIntroOutroView() {
        if (introOutroView.getVisibility() != View.VISIBLE) {
            introOutroView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    private void hideIntroOutroView() {
        if (introOutroView.getVisibility() == View.VISIBLE) {
            introOutroView.setVisibility(View.GONE);
        }
    }

    public MediaClip getCurrentItem() {
        return currentItem;
    }

    public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

}
