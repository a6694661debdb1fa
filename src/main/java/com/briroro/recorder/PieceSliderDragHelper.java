/*
 * Turns touches on one track row into piece selection, whole-piece moves, edge resizes and
 * scrolling of the surrounding MultiTrackBar. interceptTouch runs first on a down event: it maps
 * the touch to a track time, records the piece under it, whether an edge slide was hit, and the
 * matching child view. handleTouch then drives the rest of the gesture. Moves and resizes rewrite
 * the piece view's FrameLayout margins while dragging, and only write startTime/endTime back to
 * the TrackPiece on release. The Handler repeats edge auto-scroll steps and forwards one-shot
 * scroll requests; track, timeRatio and trackBar are used unchecked, so they have to be set before
 * touches arrive.
 */
package com.briroro.recorder;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;

import java.util.List;

/**
 * 处理 TrackBar 的普通 View 的拖动效果
 */
public class PieceSliderDragHelper {
    private static final String TAG = "MultiTrackBar";
    // 当前是否在拖拽拖片伸缩
    private boolean isEdgeDragging = false;
    // 是否是拖拽片段的右边
    private boolean isRightEdge = false;
    /**
     * Raw screen position of the previous event, updated at the end of every handleTouch call, so
     * a drag scroll uses only the movement since the last event.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Pixels scrolled per auto-scroll tick; 0 means not yet read from resources, which handleTouch
     * does lazily on its first call.
     */
    private int scrollStepX = 0;

    private MultiTrackBar trackBar;
    private Resources resources;

    private PieceChangeListener pieceChangeListener;
    private PieceDragListener dragListener;

    /**
     * Child view of the selected piece, found by its Long tag matching the piece sequence.
     */
    private TrackPieceView pieceView;
    private TrackPiece selectedPiece;
    /**
     * Left of pieceView at touch-down, restored when a move is dropped onto another piece.
     */
    private int pieceLeft;
    /**
     * Touch x at touch-down; move and resize measure their pixel delta from it.
     */
    private float downX;

    private Track track;
    /**
     * Pixels per time unit: time * timeRatio gives an x offset, and x / timeRatio gives a time.
     */
    private double timeRatio;
    /**
     * Width of the visible track span centred on trackBar.getCenterX(); handleTouch uses its
     * halves to place the auto-scroll zones.
     */
    private int slideRecognizedWidth;

    private OnPieceSelectedListener selectedListener;
    private LongPressDetector gestureTracker = new LongPressDetector();

    /**
     * Bound to the looper of the thread that creates this helper, so it must be built on a thread
     * that has one. what 100 is the repeating auto-scroll: arg1 1 scrolls left and 2 scrolls right
     * by scrollStepX, while arg2 10 re-runs movePiece and 20 re-runs resizePiece. what 200 is a
     * one-shot scroll of arg2 pixels, horizontal for arg1 30 and vertical for 40.
     */
    private Handler scrollHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // Each MOVE near an edge posts a fresh 100 message, so pending copies are dropped
                // here to keep a single 20 ms chain running.
                removeMessages(100);
                // 滑动 TrackBar, 根据msg.arg1 来计算 scrollDeltaX的值
                int scrollDeltaX = 0;
                if (msg.arg1 == 1) {
                    scrollDeltaX = -scrollStepX;
                } else if (msg.arg1 == 2) {
                    scrollDeltaX = scrollStepX;
                }

                trackBar.scrollTracksBy(scrollDeltaX);
                // Adds the step to the last touch x so the piece keeps pace with content scrolled
                // under a still finger; e.g. x 90 with a left step of 12 gives 78, then 66 on the
                // next tick.
                scrollOffsetX += scrollDeltaX;
                // 根据 msg.arg2 的值调整片段
                if (msg.arg2 == 10) {
                    movePiece(scrollOffsetX, false);
                } else if (msg.arg2 == 20) {
                    resizePiece(scrollOffsetX, false);
                }

                // Reposts with the same direction and mode, so scrolling goes on until a MOVE
                // outside the zones, or the release, removes what 100.
                Message msgDelay = Message.obtain();
                msgDelay.what = 100;
                msgDelay.arg1 = msg.arg1;
                msgDelay.arg2 = msg.arg2;
                // 重新发送消息延迟执行
                sendMessageDelayed(msgDelay, 20);
                return;
            }
            if (msg.what == 200) {
                if (msg.arg1 == 30) {
                    trackBar.scrollTracksBy(msg.arg2);
                } else if (msg.arg1 == 40) {
                    trackBar.scrollVerticallyBy(msg.arg2);
                }
            }
        }
    };
    /**
     * Touch x plus the total auto-scroll applied since the last MOVE; reset to the touch x by
     * every MOVE that reaches the auto-scroll branch.
     */
    private float scrollOffsetX;

    public void setTimeRatio(double timeRatio) {
        this.timeRatio = timeRatio;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    /**
     * 触摸事件拦截，按下位置落在片段上时拦截，并记录选中的片段及其视图
     * <pre>
     *     start slide recogn width         end slide recogn width
     *           |<----     ----->|            |<----     ----->|
     *                                                          |
     *   -----------------------------------------------------------
     *   -----------------------------------------------------------
     *   -----------------------------------------------------------
     * </pre>
     *
     * @return 是否拦截该事件
     */
    public boolean interceptTouch(MotionEvent event, ViewGroup layout) {
        List<TrackPiece> pieces = track.getPieces();

        final float x = event.getX();
        long trackTime = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Converts the touch to track time; e.g. x 250 with timeRatio 0.1 gives 2500,
                // which for a piece 2000–6000 with a 700-wide start slide lands in 2000–2700 and
                // starts a left-edge drag.
                trackTime = (long) (x / timeRatio);
                // Every piece is checked, so where two ranges touch at a shared end the later one
                // in list order wins. selectedPiece is only assigned here; handleTouch clears it
                // on release.
                for (TrackPiece piece : pieces) {
                    boolean checkResult = piece.containsTime(trackTime);
                    if (checkResult) {
                        // Reset on each hit so a touch in the middle of the piece means a
                        // whole-piece move, not a resize.
                        isEdgeDragging = false;
                        if (piece.containsStartSlide(trackTime)) {
                            isRightEdge = false;
                            isEdgeDragging = true;
                        } else if (piece.containsEndSlide(trackTime)) {
                            isRightEdge = true;
                            isEdgeDragging = true;
                        }
                    }
                    if (checkResult) {
                        selectedPiece = piece;
                        downX = x;
                    }
                }

                if (selectedPiece != null) {
                    int childCount = layout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        // Every child is cast to TrackPieceView and its tag read as a Long, so the
                        // layout must hold only such views tagged with piece sequences, as
                        // TrackBarView.refreshPieces builds them.
                        TrackPieceView pv = (TrackPieceView) layout.getChildAt(i);
                        if ((Long) pv.getTag() == selectedPiece.sequence) {
                            pieceView = pv;
                            pieceLeft = pieceView.getLeft();
                            break;
                        }
                    }
                    // Returning true makes the layout take the gesture, so its onTouchEvent and
                    // handleTouch receive the rest of it.
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Keeps the up event with the layout while a piece is selected.
                return selectedPiece != null;
        }
        return false;
    }

    /**
     * 对于 layout 的touch 的具体处理
     */
    public void handleTouch(MotionEvent event, ViewGroup layout) {
        final float x = event.getX();
        final int action = event.getAction();

        if (resources == null) resources = layout.getResources();
        // Width of the zones just inside each end of the visible span where a drag triggers
        // auto-scroll.
        int scrollRecognizedWidth = (int) resources.getDimension(R.dimen
                .fenix_caption_multi_track_scroll_recognized_width);
        // 根据像素密唯度计算出滚动长度，即为触摸屏边缘时的滚动长度
        if (scrollStepX == 0) {
            scrollStepX = resources.getDimensionPixelSize(R.dimen.fenix_caption_multi_track_scroll_delta_x);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The long-press detector is fed every down and move, and the release after the
                // piece is updated, so isLongPressed and isDragging describe the gesture so far.
                gestureTracker.handleTouch(layout.getContext(), event);
                if (selectedPiece != null) {
                    // Stops parent views from taking the gesture once a piece is under the finger.
                    layout.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                gestureTracker.handleTouch(layout.getContext(), event);
                if (selectedPiece == null) {
                    break;
                }
                // An edge drag resizes right away; a move only starts after a long press, which
                // also recolours the piece.
                if (isEdgeDragging) {
                    resizePiece(x, false);
                } else if (gestureTracker.isLongPressed()) {
                    pieceView.setBarColor(R.color.fenix_caption_piece_long_press_bg_color);
                    movePiece(x, false);
                }

                // A plain drag without long press scrolls the track bar along whichever axis moved
                // more since the last event; e.g. raw deltas of 15 and -4 post a horizontal scroll
                // of 15 px.
                if (!isEdgeDragging && gestureTracker.isDragging()) {
                    float deltaX = lastRawX - event.getRawX();
                    float deltaY = lastRawY - event.getRawY();
                    Message msg = Message.obtain();
                    msg.what = 200;
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        msg.arg1 = 30;
                        msg.arg2 = (int) deltaX;
                    } else {
                        msg.arg1 = 40;
                        msg.arg2 = (int) deltaY;
                    }
                    scrollHandler.sendMessage(msg);
                } else if (isEdgeDragging || (!isEdgeDragging && gestureTracker.isLongPressed())) {
                    // 实现拖拽屏幕边缘时自动滚动
                    scrollOffsetX = x;
                    // 判断触点在哪个区域
                    int trackBarCenterX = trackBar.getCenterX();
                    // Example: centre 540 and slideRecognizedWidth 1000 give 40 and 1040; with a
                    // scrollRecognizedWidth of 60, x below 100 scrolls left and x above 980
                    // scrolls right.
                    int trackBarLeftX = trackBarCenterX - slideRecognizedWidth / 2;
                    int trackBarRightX = trackBarCenterX + slideRecognizedWidth / 2;
                    // 拖拽屏幕左边缘
                    if (x < trackBarLeftX + scrollRecognizedWidth) {
                        Message msg = Message.obtain();
                        msg.what = 100;
                        msg.arg1 = 1;
                        // arg2 tells the handler which adjustment to repeat after each scroll
                        // step: 20 for resize, 10 for move.
                        if (isEdgeDragging) {
                            msg.arg2 = 20;
                        } else {
                            msg.arg2 = 10;
                        }
                        scrollHandler.sendMessageDelayed(msg, 20);
                    } else if (x > trackBarRightX - scrollRecognizedWidth) {
                        // 拖拽屏幕右边缘
                        Message msg = Message.obtain();
                        msg.what = 100;
                        msg.arg1 = 2;
                        if (isEdgeDragging) {
                            msg.arg2 = 20;
                        } else {
                            msg.arg2 = 10;
                        }
                        scrollHandler.sendMessageDelayed(msg, 20);
                    } else {
                        // 去掉自动滚动消息
                        scrollHandler.removeMessages(100);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                layout.getParent().requestDisallowInterceptTouchEvent(true);
                if (selectedPiece == null) {
                    break;
                }
                // The final position is committed to the piece here, since move and resize write
                // the model only when touchUp is true.
                if (isEdgeDragging) {
                    resizePiece(x, true);
                } else if (gestureTracker.isLongPressed()) {
                    movePiece(x, true);
                    pieceView.setBarColor(R.color.fenix_caption_piece_normal_bg_color);
                }

                // A release after a plain scroll drag selects nothing; every other release, a tap
                // included, reports the piece with the edge-drag and long-press flags.
                if (!isEdgeDragging && gestureTracker.isDragging()) {
                    Logger.log(TAG, "action up: 非拖拽状态且为移动状态");
                } else {
                    if (selectedListener != null && selectedPiece != null) {
                        selectedListener.onPieceSelected(selectedPiece, isEdgeDragging, gestureTracker
                                .isLongPressed());
                    }
                }

                gestureTracker.handleTouch(layout.getContext(), event);
                // Auto-scroll and pending scroll messages are cancelled and the selection cleared
                // so the next interceptTouch starts fresh.
                scrollHandler.removeMessages(100);
                scrollHandler.removeMessages(200);
                selectedPiece = null;
                break;
        }
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
    }

    /**
     * 长按时整体移动片段
     * @param x 触点时间相对轨道的X坐标
     * @param touchUp 是否结束触摸
     */
    private void movePiece(float x, boolean touchUp) {
        double scale = timeRatio;
        Track track = this.track;
        long trackLength = track.getLength();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pieceView.getLayoutParams();

        // Shifts the piece's pixel span by the finger's travel since touch-down, keeping its
        // width.
        float deltaX = x - downX;
        //移动后的起始位置
        int pieceStartX = (int) (scale * selectedPiece.startTime + deltaX);
        //移动后的结束位置
        int pieceEndX = (int) (scale * selectedPiece.endTime + deltaX);
        int pieceWidth = (int) ((selectedPiece.endTime - selectedPiece.startTime) * scale);
        // Clamping keeps the width fixed, so reaching either track end pins the piece against it.
        // Example: scale 0.1 and piece 2000–6000 give 200–600 px, width 400; a delta of -250 gives
        // start -50, clamped to 0 with end 400.
        if (pieceStartX < 0) {
            pieceStartX = 0;
            pieceEndX = pieceStartX + pieceWidth;
        }
        if (pieceEndX >= trackLength * scale) {
            pieceEndX = (int) (trackLength * scale);
            pieceStartX = pieceEndX - pieceWidth;
        }

        if (touchUp) {
            //如果把片段移到另一个片段的位置，取消
            long startTime = (long) (pieceStartX / scale);
            long endTime = (long) (pieceEndX / scale);
            for (TrackPiece piece : track.getPieces()) {
                if (piece.sequence == selectedPiece.sequence) continue;
                // Half-open overlap test: ranges that only touch at an end do not count. On
                // overlap the view returns to its down position and current width, and the model
                // is left unchanged.
                if (startTime < piece.endTime && endTime > piece.startTime) {
                    params.leftMargin = pieceLeft;
                    params.width = pieceView.getWidth();
                    pieceView.setLayoutParams(params);
                    return;
                }
            }
            // The TrackPiece in the track's live list is changed in place, so the Track sees the
            // new times without a further call.
            selectedPiece.startTime = startTime;
            selectedPiece.endTime = endTime;
            if (dragListener != null) {
                dragListener.onPieceDragged(selectedPiece);
            }
        } else {
            if (dragListener != null) {
                dragListener.onPieceDragging();
            }
        }

        params.width = pieceWidth;
        params.leftMargin = pieceStartX;
        pieceView.setLayoutParams(params);
    }

    /**
     * 用滑块调整片段
     * @param x 触点时间相对轨道的X坐标
     * @param touchUp 是否结束触摸
     */
    private void resizePiece(float x, boolean touchUp) {
        Track track = this.track;
        long trackLength = track.getLength();
        double scale = timeRatio;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pieceView.getLayoutParams();

        // minTime and maxTime start as the whole track and are narrowed to the neighbouring piece
        // on the side being dragged.
        double minTime = 0;
        double maxTime = trackLength;
        double pieceWidth;
        double pieceLeftX, pieceRightX;

        float deltaX = x - downX;
        if (isRightEdge) {
            // Right edge: width follows the finger, at least 1000 time units, and may not pass the
            // track end or the nearest later piece. Example: scale 0.1, piece 2000–6000, next
            // piece at 7000, delta +400 gives width 800 and right edge 1000 px, cut to 700 px, so
            // end becomes 7000.
            pieceWidth = (selectedPiece.endTime - selectedPiece.startTime) * scale + deltaX;
            pieceLeftX = selectedPiece.startTime * scale;
            if (pieceWidth < 1000 * scale) {
                pieceWidth = 1000 * scale;
            }
            if (pieceLeftX + pieceWidth > trackLength * scale) {
                pieceWidth = trackLength * scale - pieceLeftX;
            }
            List<TrackPiece> pieces = track.getPieces();
            for (TrackPiece piece : pieces) {
                // A piece counts as later when its end lies after the selected end, which leaves
                // out the selected piece itself.
                if (selectedPiece.endTime < piece.endTime) {
                    maxTime = Math.min(maxTime, piece.startTime);
                }
            }

            if (pieceLeftX + pieceWidth > maxTime * scale) {
                pieceWidth = maxTime * scale - pieceLeftX;
            }

            pieceRightX = pieceLeftX + pieceWidth;
            params.width = (int) pieceWidth;
            params.leftMargin = (int) pieceLeftX;
        } else {
            // Left edge: the right side stays fixed and the start follows the finger, with the
            // same 1000-unit minimum, bounded by 0 and by the end of the nearest earlier piece.
            pieceWidth = (selectedPiece.endTime - selectedPiece.startTime) * scale - deltaX;
            pieceRightX = selectedPiece.endTime * scale;
            if (pieceWidth < 1000 * scale) {
                pieceWidth = 1000 * scale;
            }
            pieceLeftX = pieceRightX - pieceWidth;
            if (pieceLeftX < 0) {
                pieceLeftX = 0;
                pieceWidth = selectedPiece.endTime * scale;
            }

            List<TrackPiece> pieces = track.getPieces();
            for (TrackPiece piece : pieces) {
                // Earlier means starting before the selected piece, so the piece itself is
                // skipped.
                if (selectedPiece.startTime > piece.startTime) {
                    minTime = Math.max(minTime, piece.endTime);
                }
            }

            if (pieceLeftX < minTime * scale) {
                pieceLeftX = minTime * scale;
                pieceWidth = selectedPiece.endTime * scale - pieceLeftX;
            }

            pieceRightX = pieceLeftX + pieceWidth;
            params.leftMargin = (int) pieceLeftX;
            params.width = (int) pieceWidth;
        }
        pieceView.setLayoutParams(params);

        // The time bounds are applied again after converting back, absorbing rounding from the
        // double arithmetic.
        double start = pieceLeftX / scale;
        if (start < minTime) start = minTime;
        double end = pieceRightX / scale;
        if (end > maxTime) end = maxTime;

        // Start or end changes are reported on every call, auto-scroll ticks included;
        // onPieceChanged follows only on release, after the new times are written into the piece.
        if (pieceChangeListener != null) {
            if (isRightEdge) {
                pieceChangeListener.onPieceEndChanged(selectedPiece, (long) end);
            } else {
                pieceChangeListener.onPieceStartChanged(selectedPiece, (long) start);
            }
        }

        if (touchUp) {
            selectedPiece.startTime = (long) start;
            selectedPiece.endTime = (long) end;
            if (pieceChangeListener != null) {
                pieceChangeListener.onPieceChanged(selectedPiece);
            }
        }
    }

    public void setPieceChangeListener(PieceChangeListener pieceChangeListener) {
        this.pieceChangeListener = pieceChangeListener;
    }

    public void setDragListener(PieceDragListener listener) {
        dragListener = listener;
    }

    public void setSelectedListener(OnPieceSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public void setSlideRecognizedWidth(int slideRecognizedWidth) {
        this.slideRecognizedWidth = slideRecognizedWidth;
    }

    /**
     * 在拖动片段的左侧边缘或者右侧边缘时回调
     */
    public interface PieceChangeListener {
        void onPieceChanged(TimeRange piece);

        void onPieceStartChanged(TimeRange piece, long startTime);

        void onPieceEndChanged(TimeRange piece, long endTime);
    }

    /**
     * 拖动片段正在拖动时回调，拖动完成回调
     */
    public interface PieceDragListener {
        void onPieceDragged(TimeRange piece);

        void onPieceDragging();
    }

    public void setTrackBar(MultiTrackBar trackBar) {
        this.trackBar = trackBar;
    }

    /**
     * 选中片段的回调
     */
    public interface OnPieceSelectedListener {
        /**
         * @param piece 被选中的piece
         * @param editing 是否在编辑piece。false: 移动状态 ,  true:编辑状态
         * @param showEditCursor 是否处于长按状态
         */
        void onPieceSelected(TimeRange piece, boolean editing, boolean showEditCursor);
    }

}
