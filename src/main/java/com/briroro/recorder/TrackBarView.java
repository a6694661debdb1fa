/*
 * A FrameLayout row that lays out one TrackPieceView per piece of its Track and hands all touch
 * handling to a PieceSliderDragHelper. timeRatio converts piece times into pixel margins and
 * widths and is pushed to the helper whenever either is set. Each view is tagged with its piece's
 * sequence, which findPieceView and the helper both use to match views to pieces.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * 轨道视图，显示轨道上的片段，处理片段的触摸回调（设置拖拽，伸缩片段事件），使用 TrackPieceView
 * 来显示轨道上的片段
 */
public class TrackBarView extends FrameLayout {
    private Track track;
    private double timeRatio;

    private PieceSliderDragHelper dragHelper;

    /**
     * The only way to build this view, since the constructor is private; the row matches its
     * parent's width at the given pixel height.
     */
    public static TrackBarView create(Context context, Track track,
                                      double timeRatio, int barHeightPx) {
        TrackBarView view = new TrackBarView(context);
        view.init(track, timeRatio);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx));
        return view;
    }

    private TrackBarView(Context context) {
        super(context);
    }

    public void setPieceSliderDragHelper(PieceSliderDragHelper dragHelper) {
        this.dragHelper = dragHelper;
        // A ratio of 0 means none was set yet, so nothing is pushed.
        if (timeRatio != 0) {
            this.dragHelper.setTimeRatio(this.timeRatio);
        }
    }

    private void init(Track track, double timeRatio) {
        this.track = track;
        this.timeRatio = timeRatio;
    }

    /**
     * 轨道视图尺寸改变时，调用此方法更新轨道尺寸
     * @param timeRatio 像素/时间 的比例
     */
    public void setTimeRatio(double timeRatio) {
        this.timeRatio = timeRatio;
        // 同步给拖拽辅助类
        if (dragHelper != null) {
            dragHelper.setTimeRatio(this.timeRatio);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Resetting the track on each event keeps the helper working on this row's pieces;
        // dragHelper must be set before any touch reaches the view.
        dragHelper.setTrack(track);
        return dragHelper.interceptTouch(event, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.setTrack(track);
        dragHelper.handleTouch(event, this);
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * 设置 piece 的名称 label
     * @param pieceSequence piece 的唯一标示
     * @param label 标签名称
     */
    public void setPieceText(long pieceSequence, CharSequence label) {
        // 用于更新 label 内容
        if (TextUtils.isEmpty(label)) return;
        TrackPieceView trackPieceView = findPieceView(pieceSequence);
        if (trackPieceView != null) {
            trackPieceView.setText(label);
        }
    }

    /**
     * 根据 piece 的 sequence 号找到在其 TrackBar 找到对应的 pieceView
     * @param pieceSequence TrackBar 中 piece 对应的 sequence
     */
    public TrackPieceView findPieceView(long pieceSequence) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Non-piece children and views without a Long tag are skipped.
            if (!(child instanceof TrackPieceView)) {
                continue;
            }

            TrackPieceView trackPieceView = (TrackPieceView) child;
            if ((trackPieceView.getTag() instanceof Long) &&
                    (Long) trackPieceView.getTag() == pieceSequence) {
                return trackPieceView;
            }
        }
        return null;
    }

    /**
     * 轨道发生变化时刷新轨道
     */
    public void refreshPieces() {
        Track track = this.track;
        double timeRation = timeRatio;
        List<TrackPiece> pieces = track.getPieces();
        // All piece views are rebuilt from scratch, so layout changes made to the old views are
        // discarded.
        removeAllViews();
        Logger.log("TrackBar", "pieces size:" + pieces.size());

        for (TrackPiece piece : pieces) {
            // Example: ratio 0.1 and a piece 2000–6000 give left 200 and width 400 px.
            int left = (int) (piece.startTime * timeRation);
            int width = (int) ((piece.endTime - piece.startTime) * timeRation);
            Logger.log("TrackBar", "left:" + left + ", width:" + width);

            TrackPieceView trackPieceView = new TrackPieceView(getContext());
            if (!TextUtils.isEmpty(piece.getLabel())) {
                trackPieceView.setText(piece.getLabel());
            }
            // The 700-unit touch slide becomes pixels, e.g. 70 px at ratio 0.1, which the view
            // halves for each drawn cursor.
            trackPieceView.setSlideWidth((int) (TrackPiece.defaultSlideWidth * timeRation));
            trackPieceView.setTag(piece.getSequence());
            trackPieceView.invalidate();
            LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            params.setMargins(left, 0, 0, 0);
            addView(trackPieceView, params);
        }
    }
}
