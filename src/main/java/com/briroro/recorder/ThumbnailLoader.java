/*
 * Splits a timeline into thumbnail-sized items and decodes their bitmaps on one background
 * HandlerThread. buildItems fixes each item's source, type, clip id, source position and pixel
 * width. startThread must run before requestThumbnail, which posts one message per adapter
 * position. The handler decodes photos and intro or outro images from files and grabs video frames
 * from one cached FrameExtractor per clip, then hands the bitmap to the UI thread. pause and
 * resume gate the handler through pauseLock, and stopThread releases the extractors and quits the
 * looper.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailLoader {
    private ThumbnailHandler thumbHandler;
    /**
     * Reused across buildItems calls and returned directly, so a later call changes the list a
     * caller already holds.
     */
    private ArrayList<ThumbnailItem> thumbItems = new ArrayList<>();
    private final Object pauseLock = new Object();
    /**
     * Guarded by pauseLock and checked by the handler thread before each load.
     */
    private boolean paused = false;
    private int thumbWidth;
    private int scaleMode;

    public ThumbnailLoader(Context context, int renderMode) {
        // Pixel size from resources, used as the video frame width and, squared, as the decode
        // argument for still images.
        this.thumbWidth = context.getResources().getDimensionPixelOffset(
                R.dimen.fenix_video_edit_snippet_min_side_max_width);
        this.scaleMode = renderMode;
    }

    public void startThread() {
        // A second call keeps the existing thread.
        if (thumbHandler == null) {
            HandlerThread handlerThread = new HandlerThread("ToolImageGetHandler");
            handlerThread.start();
            thumbHandler = new ThumbnailHandler(handlerThread.getLooper());
        }
    }

    public List<ThumbnailItem> buildItems(Timeline timeline, double widthScale) {
        ThumbnailItem item;
        thumbItems.clear();
        for (int i = 0; i < timeline.clips.size(); i++) {
            MediaClip clip = timeline.clips.get(i);
            // Displayed length of the clip under the current render mode, truncated to int; a
            // length of zero or less yields no items for the clip.
            int duration = (int) TimelineMath.measureLength(scaleMode, clip);
            int imagePicSize = 2000;
            for (int offset = 0; offset < duration; ) {
                item = new ThumbnailItem();
                if (clip.isIntroOrOutro()) {
                    if (clip.mask == null) {
                        // An intro or outro without mask info contributes no items.
                        break;
                    }
                    IntroOutroInfo mask = clip.mask;
                    String previewPath = mask.localSelectedBitmapPath;
                    // For this picture type, the orientation picks a template path in place of the
                    // selected bitmap path.
                    if (mask.pictureType == 4369) {
                        previewPath = (mask.isVertical ? mask.vTemplatePath : mask.hTemplatePath);
                    }
                    item.source = previewPath;

                } else {
                    item.source = clip.path;
                }

                item.type = clip.mediaType;
                // The clip id, not a time, is stored here and later keys the per-clip extractor
                // cache.
                item.clipStart = clip.clipId;
                // Maps the offset within the displayed length back through the speed and trim
                // rules; the handler grabs the video frame at this position.
                item.position = TimelineMath.mapIndexPosition(scaleMode, clip, offset);

                // Example: length 4500 at widthScale 0.05 gives items at offsets 0, 2000 and 4000,
                // with widths 100, 100 and 25.
                int remaining = duration - offset;
                if (remaining >= imagePicSize) {
                    offset += imagePicSize;
                    item.width = (int) (imagePicSize * widthScale);

                } else {
                    offset = duration;
                    item.width = (int) (remaining * widthScale);
                }
                thumbItems.add(item);
            }
        }
        return thumbItems;
    }

    public void requestThumbnail(
            PictureWallRecyclerView.WallViewHolder holder, int requestId) {
        if (thumbHandler == null) {
            return;
        }
        // Drops the holder's previous pending request and any pending request for the same
        // position, so only the newest request per holder and per position stays queued.
        thumbHandler.removeMessages(holder.requestId);
        holder.requestId = requestId;
        thumbHandler.removeMessages(requestId);
        thumbHandler.obtainMessage(requestId, holder).sendToTarget();
    }

    public void stopThread() {
        if (thumbHandler == null) {
            return;
        }
        // The interrupt wakes a handler blocked in pauseLock.wait; the queue is cleared before
        // -100 is posted so that the release message itself is not removed.
        thumbHandler.getLooper().getThread().interrupt();
        thumbHandler.removeCallbacksAndMessages(null);
        thumbHandler.sendEmptyMessage(-100);
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
            pauseLock.notifyAll();
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            // notifyAll wakes a handler waiting in handleMessage so it goes on with its pending
            // load.
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public class ThumbnailHandler extends Handler {
        private boolean released = false;
        /**
         * Key of the extractor used by the last video load; -1 means none is active, so the next
         * load resumes or creates one.
         */
        private long currentId = -1;

        /**
         * One FrameExtractor per clip id, created on first use and kept until release.
         */
        private LongSparseArray<FrameExtractor> grabbers = new LongSparseArray<>();

        ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // -100 is the stop message from stopThread: it frees all extractors, quits the looper
            // and turns later messages into no-ops.
            if (msg.what == -100) {
                released = true;
                releaseAllGrabbers();
                return;
            }

            if (released) {
                return;
            }
            synchronized (pauseLock) {
                // While paused, the active extractor is paused before the thread blocks; an
                // interrupt during the wait abandons this message.
                pauseCurrentGrabber();
                try {
                    while (paused) {
                        pauseLock.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            int position = msg.what;
            PictureWallRecyclerView.WallViewHolder holder =
                    (PictureWallRecyclerView.WallViewHolder) msg.obj;
            Logger.log("ToolView", "handleMessage pos:" + position);
            loadThumbnail(position, holder);
        }

        private void pauseCurrentGrabber() {
            if (paused) {
                FrameExtractor grabber = grabbers.get(currentId);
                if (grabber != null) {
                    grabber.pause();
                }
                currentId = -1;
            }
        }

        private void loadThumbnail(final int requestId,
                                   PictureWallRecyclerView.WallViewHolder holder) {
            Bitmap bitmap = null;
            String type = holder.type;
            if ("image".equals(type)) {
                bitmap = loadPhoto(holder.source);

            } else if ("video".equals(type)) {
                bitmap = grabVideoFrame(holder.source, holder.clipStart,
                        holder.clipPosition);

            } else if ("intro".equals(type)
                    || "outro".equals(type)) {
                bitmap = loadStillImage(holder.source);
            }
            // Unknown types and failed decodes leave the placeholder image in place.
            if (bitmap == null) {
                return;
            }
            final Bitmap bitmapFinal = bitmap;
            // The bitmap is applied on the UI thread, which owns the holder's view.
            ThreadUtils.runOnUiThread(() ->
                    setBitmapIfCurrent(holder, requestId, bitmapFinal));
        }

        private void setBitmapIfCurrent(
                PictureWallRecyclerView.WallViewHolder holder,
                int requestId, Bitmap loadedBm) {
            // If the holder has since been rebound to another position, the bitmap is dropped.
            // Example: a request for position 3 whose holder now sits at 7 sets nothing.
            if (holder.getAdapterPosition() == requestId) {
                holder.imageView.setImageBitmap(loadedBm);
            }
        }

        private Bitmap loadStillImage(String filePath) {
            return BitmapUtils.decodeFile(filePath, thumbWidth * thumbWidth);
        }

        private Bitmap loadPhoto(String filePath) {
            return BitmapUtils.decodeFile(filePath, thumbWidth * thumbWidth);
        }

        private Bitmap grabVideoFrame(
                String filePath, long clipStart, long clipPosition) {
            FrameExtractor grabber = getGrabber(filePath, clipStart);
            if (grabber == null) {
                return null;
            }
            // Converts the millisecond position to microseconds before grabbing, e.g. 2500 becomes
            // 2500000.
            long pos = clipPosition * 1000;
            return grabber.grabFrame(pos, false);
        }

        private FrameExtractor getGrabber(String filePath, long clipStart) {
            FrameExtractor grabber = grabbers.get(clipStart);
            Logger.log("ToolView", "curItem.uniqueId:" + clipStart
                    + " grabber:" + grabber);
            // Switching clips pauses the previous clip's extractor and resumes or creates the new
            // one; repeated loads from the same clip reuse it as is.
            if (clipStart != currentId) {
                FrameExtractor last = grabbers.get(currentId);
                if (last != null) {
                    last.pause();
                }
                if (grabber == null) {
                    try {
                        grabber = new FrameExtractor();
                        grabber.setThumbWidth(thumbWidth);
                        grabber.setDataSource(filePath);
                        grabbers.put(clipStart, grabber);
                    } catch (IOException e) {
                        // If the file cannot be opened, the result is null and nothing is cached.
                        grabber = null;
                    }

                } else {
                    grabber.resume();
                }
                currentId = clipStart;
            }
            return grabber;
        }

        private void releaseAllGrabbers() {
            Logger.log("ToolView", "release thumb grabbers");
            for (int i = 0; i < grabbers.size(); i++) {
                FrameExtractor grabber = grabbers.valueAt(i);
                if (grabber != null) {
                    grabber.release();
                }
            }
            grabbers.clear();
            // quitSafely ends the loop after messages already due; any that still run return early
            // because released is set.
            getLooper().quitSafely();
        }
    }

    /**
     * One strip cell: clip data for loading, plus its width in pixels.
     */
    public class ThumbnailItem {
        public long clipStart;
        public String type;
        public String source;
        public long position;
        public int width;
    }
}
