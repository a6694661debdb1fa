/*
 * Shows a horizontal thumbnail strip for a timeline and keeps its background loader in step with
 * the view. bindTimeline creates a ThumbnailLoader, cuts the timeline into items and starts the
 * loader thread. It then installs a decoration whose bindItem copies each item's clip data onto
 * the holder, sets its width and queues a thumbnail request. setPaused, onPause and onResume pause
 * or resume that loader, detaching from the window stops it, and strip scrolls reach subclasses
 * through onWallScrolled.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.List;

public abstract class PictureWallLayout extends ConstraintLayout
        implements PreviewContract {
    private ThumbnailLoader thumbLoader;
    /**
     * Last setPaused value, applied to a loader created later in bindTimeline.
     */
    private boolean loaderPaused = false;

    protected PictureWallRecyclerView pictureWall; // 图片墙视图

    public PictureWallLayout(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWall();
    }

    private void setupWall() {
        pictureWall = new PictureWallRecyclerView(getContext());
        pictureWall.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onWallScrolled(dx, dy);
            }
        });
    }

    public final void bindTimeline(
            Timeline timeline, int renderMode, double widthScale) {
        // While a loader exists, further binds are ignored; a detach clears it so a later call can
        // bind again.
        if (thumbLoader != null) {
            return;
        }
        thumbLoader = new ThumbnailLoader(getContext(), renderMode);
        List<ThumbnailLoader.ThumbnailItem> thumbItems
                = thumbLoader.buildItems(timeline, widthScale);
        thumbLoader.startThread();
        applyLoaderPaused(loaderPaused);
        pictureWall.setDecoration(new PictureWallRecyclerView.WallDecoration(thumbItems) {
            @Override
            public void bindItem(PictureWallRecyclerView.WallViewHolder holder, int pos) {
                // Position 0 is the leading spacer, so position 1 shows item 0.
                int itemIndex = pos - 1;
                if (thumbItems != null && itemIndex < thumbItems.size()) {
                    ThumbnailLoader.ThumbnailItem item = thumbItems.get(itemIndex);
                    holder.clipStart = item.clipStart;
                    holder.type = item.type;
                    holder.source = item.source;
                    holder.clipPosition = item.position;

                    // 加载完的图片的展示样式
                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    // Example: a 2000-unit item at widthScale 0.05 is 100 px wide.
                    params.width = item.width;
                    holder.imageView.setLayoutParams(params);
                }
                if (thumbLoader != null) {
                    // The adapter position doubles as the request id; the bitmap is shown only if
                    // the holder is still at that position when the bitmap arrives.
                    thumbLoader.requestThumbnail(holder, pos);
                }
            }
        });
    }

    private void applyLoaderPaused(boolean paused) {
        if (thumbLoader != null) {
            if (paused) {
                thumbLoader.pause();

            } else {
                thumbLoader.resume();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (thumbLoader != null) {
            thumbLoader.stopThread();
            thumbLoader = null;
        }
    }

    @Override
    public void setPaused(boolean paused) {
        loaderPaused = paused;
        applyLoaderPaused(paused);
    }

    @Override
    public void onPause() {
        // Lifecycle pause and resume leave the remembered setPaused value unchanged.
        applyLoaderPaused(true);
    }

    @Override
    public void onResume() {
        applyLoaderPaused(false);
    }

    protected void onWallScrolled(int dx, int dy) {
    }
}
