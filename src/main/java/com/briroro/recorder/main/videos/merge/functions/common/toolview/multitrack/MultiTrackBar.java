/*
 * Shows a set of time tracks that scroll horizontally, along with the pieces on those tracks,
 * inside a view that scrolls vertically. The Track list is the data. A horizontal RecyclerView
 * with exactly three items (a half-width spacer, one container holding a TrackBarView per track,
 * and another spacer) displays it. A horizontal pixel offset is turned into a time by dividing by
 * timeRatio, and the time under the cursor is computed from the offset collected in scrollX. Every
 * scroll and every drag or change to a piece passes through notifyMove, which reports the pieces
 * under the cursor and whether any track has room there. Call setRatio before setMaxDuration,
 * because the track width is computed from both values.
 */
package com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppResources;
import com.briroro.recorder.IdGenerator;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PieceSliderDragHelper;
import com.briroro.recorder.ScrollLockRecyclerView;
import com.briroro.recorder.TimeRange;
import com.briroro.recorder.Track;
import com.briroro.recorder.TrackBarView;
import com.briroro.recorder.PictureWallRecyclerView;
import com.briroro.recorder.TrackPiece;
import com.briroro.recorder.TrackPieceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Outer vertical scroll container; horizontal scrolling is done by the inner RecyclerView.
 */
public class MultiTrackBar extends ScrollView {

    /**
     * Vertical column with the track recycler on top and an optional overlay below it, aligned to
     * the bottom.
     */
    private LinearLayout rootLayout;
    private ScrollLockRecyclerView trackRecycler;
    private TrackAdapter adapter;
    private LinearLayout trackContainer;
    private PictureWallRecyclerView overlayView;

    /**
     * The model, one Track per row. Its size is fixed in initView, and a list index is the track
     * index stored on each piece.
     */
    private List<Track> tracks = new ArrayList<>();
    private int trackWidth;
    /**
     * Pixels per millisecond. Every conversion between time and position multiplies or divides by
     * this value.
     */
    private double timeRatio;
    private long maxDuration;
    private int itemPadding;
    private int itemMarginBottom;
    private int barHeight;
    private int totalHeight;
    /**
     * When true, the next scroll callback is reported to listeners as not coming from the user.
     */
    private boolean suppressScrollCallback;
    /**
     * Horizontal offset in pixels, built up from onScrolled deltas rather than read from the
     * RecyclerView.
     */
    private int scrollX;

    private TrackMoveListener trackMoveListener;
    /**
     * Reused buffer of the pieces under the cursor. The same instance goes to TrackMoveListener
     * and is cleared on the next notifyMove.
     */
    private List<TimeRange> selectedPieces = new ArrayList<>();
    private PieceSliderDragHelper.PieceChangeListener dragListener;
    private PieceSliderDragHelper.PieceDragListener moveListener;
    private PieceSliderDragHelper.OnPieceSelectedListener selectListener;
    private SpaceCheckListener spaceCheckListener;

    public MultiTrackBar(Context context) {
        super(context);
        initView(context, null);
    }

    public MultiTrackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public MultiTrackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        initView(context, attrs);
    }

    /**
     * If the track-count attribute is missing, three tracks are used. The recycler height is fixed
     * to totalHeight, the exact sum of the margins and bar heights that the adapter applies later.
     */
    private void initView(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                AppResources.CanvasRatioStyleable.MultiTrackBar);
        int trackCount = ta.getInteger(0, 3);
        ta.recycle();
        Logger.d("MultiTrackBar", "trackCount:" + trackCount);
        itemMarginBottom = context.getResources().getDimensionPixelOffset(
                R.dimen.fenix_caption_multi_track_item_margin_bottom);
        itemPadding = context.getResources().getDimensionPixelOffset(
                R.dimen.fenix_caption_multi_track_item_padding);
        barHeight = getResources().getDimensionPixelSize(R.dimen.fenix_caption_multi_track_bar_height);
        // With the default of 3 tracks, padding 4, margin 2 and bar height 30, this gives 8 + 4 +
        // 90 = 102 px.
        totalHeight = itemPadding * 2 + itemMarginBottom * (trackCount - 1) +
                barHeight * trackCount;
        for (int idx = 0; idx < trackCount; idx++) {
            Track track = new Track();
            tracks.add(track);
        }

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity keeps the tracks pressed against the lower edge when the viewport is
        // taller than the content.
        rootLayout.setGravity(Gravity.BOTTOM);
        trackRecycler = new ScrollLockRecyclerView(context);
        trackRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new TrackAdapter();
        trackRecycler.setAdapter(adapter);
        trackRecycler.addOnScrollListener(scrollListener);
        rootLayout.addView(trackRecycler, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, totalHeight));
        addView(rootLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // stretch the content to fill the viewport
        setFillViewport(true);
    }

    /**
     * The overlay scrolls horizontally in step with the tracks, through onScrolled.
     */
    public void addOverlayView(PictureWallRecyclerView view, ViewGroup.LayoutParams lp) {
        overlayView = view;
        rootLayout.addView(view, lp);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Accumulating deltas keeps scrollX equal to the pixel distance from the track start
            // to the view's horizontal middle, because the leading spacer is half the width.
            scrollX += dx;
            if (overlayView != null) {
                overlayView.scrollBy(dx, dy);
            }
            // The flag is read and then reset, so it affects only the single callback that comes
            // after scrollToPosition.
            notifyMove(!suppressScrollCallback);
            suppressScrollCallback = false;
        }
    };

    public void scrollToPiece(long seq, boolean smooth) {
        TimeRange match = findPieceToScroll(seq);
        if (match != null) {
            // Scrolling to 50 ms past the start places the cursor after the piece's start
            // boundary.
            scrollToPosition(match.getStartTime() + 50, smooth);
        }
    }

    /**
     * Returns the match from the first track that has the id. Ids of zero or below are rejected
     * early, and createPieceAtCursor returns 0 when it fails.
     */
    private TimeRange findPieceToScroll(long seq) {
       if (seq <= 0) {
            return null;
        }

        for (Track track : tracks) {
            TrackPiece piece = track.findPieceById(seq);
            if (piece != null) {
                return piece;
            }
        }

        return null;
    }

    /**
     * Returns null until the adapter has created the track container. Tracks are matched by
     * identity, not by equality.
     */
    private TrackBarView findTrackView(Track track) {
        if (trackContainer != null) {
            int childCount = trackContainer.getChildCount();
            for (int idx = 0; idx < childCount; idx++) {
                View view = trackContainer.getChildAt(idx);
                if (view instanceof TrackBarView &&
                        ((TrackBarView) view).getTrack() == track) {
                    return (TrackBarView) view;
                }
            }
        }

        return null;
    }

    /**
     * Updates the piece's label in the model first and then on the visible bar, if that bar
     * exists. Empty text is ignored, as is an id of zero or below.
     */
    public void setPieceText(long seq, CharSequence text) {
        if (TextUtils.isEmpty(text) || seq <= 0) {
            return;
        }

        Track match = null;
        for (Track track : tracks) {
            TrackPiece piece = track.getPieceById(seq);
            if (piece != null) {
                match = track;
                piece.setLabel(text);
                break;
            }
        }

        if (match != null) {
            TrackBarView view = findTrackView(match);
            if (view != null) {
                view.setPieceText(seq, text);
            }
        }
    }

    /**
     * Returns null if no track holds the id or the bars have not been created yet.
     */
    public TrackPieceView getPieceView(long seq) {
        Track match = null;
        for (Track track : tracks) {
            if (track.getPieceById(seq) != null) {
                match = track;
                break;
            }
        }

        if (match != null) {
            TrackBarView view = findTrackView(match);
            if (view != null) {
                return view.findPieceView(seq);
            }
        }

        return null;
    }

    /**
     * The new width is applied in onBindViewHolder at position 1 once the rebind is done.
     */
    public void setTrackWidth(int width) {
        trackWidth = width;
        adapter.notifyDataSetChanged();
    }

    /**
     * Pushes the ratio into bars that already exist. Bars created later get it from
     * onCreateViewHolder. The track width is left unchanged.
     */
    public void setRatio(double ratio) {
        timeRatio = ratio;
        if (trackContainer != null) {
            int childCount = trackContainer.getChildCount();
            for (int idx = 0; idx < childCount; idx++) {
                View view = trackContainer.getChildAt(idx);
                if (view instanceof TrackBarView) {
                    ((TrackBarView) view).setTimeRatio(ratio);
                }
            }
        }
    }

    public void setMaxDuration(long milli) {
        maxDuration = milli;
        for (Track track : tracks) {
            track.setLength(milli);
        }
        // Width is ratio times duration; for example, 0.1 px/ms times 60000 ms gives 6000 px.
        setTrackWidth((int) Math.round(timeRatio * milli));
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setDragListener(PieceSliderDragHelper.PieceChangeListener listener) {
        dragListener = listener;
    }

    public void setMoveListener(PieceSliderDragHelper.PieceDragListener listener) {
        moveListener = listener;
    }

    public void setMultiTrackMoveListener(TrackMoveListener listener) {
        trackMoveListener = listener;
    }

    /**
     * Converts the cursor offset to a time, gathers one piece per track at that time, and then
     * notifies both listeners. fromUser is false only for the callback that follows
     * scrollToPosition.
     */
    public void notifyMove(boolean fromUser) {
        // For example, scrollX 450 with ratio 0.1 gives 4500 ms.
        long currentTime = Math.round(scrollX / timeRatio);
        selectedPieces.clear();
        for (Track track : tracks) {
            TimeRange piece = track.findPieceAt(currentTime);
            if (piece != null) {
                selectedPieces.add(piece);
            }
        }

        if (trackMoveListener != null) {
            trackMoveListener.onMove(currentTime, selectedPieces, fromUser);
        }

        // Reports that space is available when at least one track has room at the cursor time.
        if (spaceCheckListener != null) {
            int spaceTrackCount = 0;
            for (Track track : tracks) {
                if (track.hasRoomAt(currentTime)) {
                    spaceTrackCount++;
                }
            }
            spaceCheckListener.onSpaceAvailable(spaceTrackCount > 0);
        }
    }

    /**
     * Scrolls by the difference from the tracked scrollX. For example, 4500 ms at 0.1 gives x 450,
     * so from scrollX 300 the move is 150 px.
     */
    public void scrollToPosition(long timeMs, boolean smooth) {
        suppressScrollCallback = true;
        int desiredX = (int) Math.round(timeMs * timeRatio);
        if (smooth) {
            int deltaX = desiredX - scrollX;
            trackRecycler.smoothScrollBy(deltaX, 0);
        } else {
            int deltaX = desiredX - scrollX;
            trackRecycler.scrollBy(deltaX, 0);
        }
    }

    /**
     * Does not set the suppress flag, so the resulting callback reports fromUser as true.
     */
    public void scrollTracksBy(int deltaX) {
        trackRecycler.scrollBy(deltaX, 0);
    }

    public void scrollVerticallyBy(int deltaY) {
        scrollBy(0, deltaY);
    }

    /**
     * The pixel offset of the cursor from the track start, not a time.
     */
    public int getCenterX() {
        return scrollX;
    }

    /**
     * Runs the same room test as the space check in notifyMove, at the current cursor time.
     */
    public boolean hasPieceAtCursor() {
        long currentTime = Math.round(scrollX / timeRatio);
        for (Track track : tracks) {
            if (track.hasRoomAt(currentTime)) {
                return true;
            }
        }
        return false;
    }

    public long getCurTime() {
        return Math.round(scrollX / timeRatio);
    }

    /**
     * Tries the tracks in index order and places the piece on the first track that both has room
     * and accepts it. Returns the new piece's sequence, or 0 if no track took it.
     */
    public long createPieceAtCursor(int length) {
        long currentTime = Math.round(scrollX / timeRatio);
        Logger.d("MultiTrackBar","startTime:"+currentTime);
        for (int idx = 0; idx < tracks.size(); idx++) {
            Track track = tracks.get(idx);
            if (track.hasRoomAt(currentTime)) {
                // A new id from IdGenerator is used for each attempt, even when the add is
                // rejected and the loop moves on.
                TimeRange piece = track.addPieceAt(currentTime, length, IdGenerator.nextId());
                if (piece != null) {
                    Logger.d("MultiTrackBar","track "+idx +" has"+track.getPieces().size()+" piece");
                    piece.setTrackIndex(idx);
                    TrackBarView findView = findTrackView(track);
                    Logger.d("MultiTrackBar","success find trackbar:"+findView);
                    if (findView != null) {
                        findView.refreshPieces();
                    }

                    // Track 0 is the lowest row because the bars are inserted at index 0.
                    // Scrolling down for it and up for the last track brings the row that received
                    // the piece into view, and middle tracks do not scroll.
                    if (idx == 0) {
                        int offsetPx = getResources()
                                .getDimensionPixelSize(R.dimen.fenix_caption_multi_track_bar_scroll_y);
                        scrollBy(0, offsetPx);
                    } else if (idx == tracks.size() - 1){
                        int offsetPx = getResources()
                                .getDimensionPixelSize(R.dimen.fenix_caption_multi_track_bar_scroll_y);
                        scrollBy(0, -offsetPx);
                    }

                    return piece.sequence;
                }
            }
        }
        Logger.d("MultiTrackBar","create Piece failure");
        return 0;
    }

    /**
     * Adds a piece with an id supplied by the caller, skipping the room check. An index at or
     * beyond the track count returns 0.
     */
    public long addPiece(int trackIndex, long seq, CharSequence text, long startTime, long length) {
        if (trackIndex >= tracks.size()) {
            return 0;
        }
        TrackPiece piece = new TrackPiece(seq, startTime, length);
        piece.setLabel(text);
        tracks.get(trackIndex).addPiece(piece);
        piece.setTrackIndex(trackIndex);
        // A full rebind refreshes every bar through onBindViewHolder at position 1.
        adapter.notifyDataSetChanged();
        return piece.sequence;
    }

    /**
     * Checks every track, not just the first match, and refreshes each bar whose adjustPiece
     * returned true.
     */
    public void resizePieces(long seq, long startTime, long length) {
        for (Track track : tracks) {
            if (track.adjustPiece(seq, startTime, length)) {
                TrackBarView view = findTrackView(track);
                if (view != null) {
                    view.refreshPieces();
                }
            }
        }
    }

    /**
     * Returns the first non-null pair from getNeighborBounds across the tracks in order, or null.
     */
    public Pair<Long, Long> findPieceRange(long seq) {
        for (Track track : tracks) {
            Pair<Long, Long> range = track.getNeighborBounds(seq);
            if (range != null) {
                return range;
            }
        }

        return null;
    }

    public TimeRange findPiece(long seq) {
        for (Track track : tracks) {
            TimeRange res = track.getPieceById(seq);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    /**
     * Stops at the first piece whose sequence matches. If there is no match, nothing is removed or
     * rebound.
     */
    public void removePiece(long seq) {
        for (Track track : tracks) {
            Iterator<TrackPiece> iter = track.getPieces().iterator();
            while (iter.hasNext()) {
                TrackPiece piece = iter.next();
                if (piece.sequence == seq) {
                    iter.remove();
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public void setSelectListener(PieceSliderDragHelper.OnPieceSelectedListener listener) {
        selectListener = listener;
    }

    /**
     * A new list, so changes made by the caller do not affect the tracks. Pieces appear in track
     * order.
     */
    public List<TimeRange> getAllPieces() {
        List<TimeRange> pieces = new ArrayList<>();
        for (Track track : tracks) {
            pieces.addAll(track.getPieces());
        }
        return pieces;
    }

    public void setSpaceCheckListener(SpaceCheckListener listener) {
        spaceCheckListener = listener;
    }

    private List<TimeRange> pieceCache = new ArrayList<>();

    public interface SpaceCheckListener {
        void onSpaceAvailable(boolean available);
    }

    /**
     * crossedPieces is the shared selectedPieces list, so copy it if you need it after the call.
     */
    public interface TrackMoveListener {

        void onMove(long currentTime, List<TimeRange> crossedPieces, boolean fromUser);
    }

    /**
     * The item count is always 3: position 0 and position 2 are spacers, and position 1 holds
     * every track bar.
     */
    class TrackAdapter extends RecyclerView.Adapter {
        private final static int TYPE_SPACE = 1;
        private final static int TYPE_TRACK = 2;

        /**
         * Uses this MultiTrackBar's width and height, not the parent's. Creating the track item
         * overwrites trackContainer, and findTrackView searches that field.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            int containerHeight = getHeight();
            int containerWidth = getWidth();
            int padding = itemPadding;
            int margin = itemMarginBottom;
            Logger.d("MultiTrackBar", "width = " + containerWidth + ", height = " + containerHeight);
            if (viewType == TYPE_SPACE) {
                View view = new View(viewGroup.getContext());
                // Half the view width at each end lets the first and the last moment of the track
                // scroll to the middle.
                view.setLayoutParams(new RecyclerView.LayoutParams(containerWidth / 2, totalHeight));
                holder = new SpacerHolder(view);
            } else if (viewType == TYPE_TRACK) {
                trackContainer = new LinearLayout(getContext());
                trackContainer.setVerticalGravity(Gravity.BOTTOM);
                trackContainer.setOrientation(LinearLayout.VERTICAL);
                trackContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each bar gets its own drag helper. The helper's callbacks read the bar-level
                // listener fields when an event fires, so listeners set after creation still
                // receive events.
                for (int idx = 0; idx < tracks.size(); idx++) {
                    Track track = tracks.get(idx);
                    TrackBarView trackBarView = TrackBarView.create(getContext(), track,
                            timeRatio, barHeight);
                    PieceSliderDragHelper dragHelper = new PieceSliderDragHelper();
                    dragHelper.setPieceChangeListener(
                            new PieceSliderDragHelper.PieceChangeListener() {
                                @Override
                                public void onPieceStartChanged(TimeRange piece, long offset) {
                                    if (dragListener != null) {
                                        dragListener.onPieceStartChanged(piece, offset);
                                    }
                                }
                                @Override
                                public void onPieceEndChanged(TimeRange piece, long offset) {
                                    if (dragListener != null) {
                                        dragListener.onPieceEndChanged(piece, offset);
                                    }
                                }
                                @Override
                                public void onPieceChanged(TimeRange piece) {
                                    // Updates the pieces under the cursor before forwarding, so
                                    // the cursor state already includes the change.
                                    notifyMove(true);
                                    if (dragListener != null) {
                                        dragListener.onPieceChanged(piece);
                                    }                                }
                            });
                    dragHelper.setSelectedListener(TrackAdapter.this::notifyPieceSelected);
                    dragHelper.setSlideRecognizedWidth(containerWidth);
                    dragHelper.setDragListener(new PieceSliderDragHelper.PieceDragListener() {
                        @Override
                        public void onPieceDragging() {
                            if (moveListener != null) {
                                moveListener.onPieceDragging();
                            }
                        }

                        @Override
                        public void onPieceDragged(TimeRange piece) {
                            // As with a change, cursor state is recomputed before moveListener
                            // sees the dragged piece.
                            notifyMove(true);
                            if (moveListener != null) {
                                moveListener.onPieceDragged(piece);
                            }
                        }
                    });
                    dragHelper.setTrackBar(MultiTrackBar.this);
                    trackBarView.setPieceSliderDragHelper(dragHelper);
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(trackBarView.getLayoutParams());
                    // Track 0 is placed at the bottom, so it takes the outer padding below it. The
                    // last track takes padding above it, and the others take the item margin,
                    // matching totalHeight.
                    if (idx == 0) {
                        lp.bottomMargin = padding;
                    }
                    if (idx < tracks.size() - 1) {
                        lp.topMargin = margin;
                    } else {
                        lp.topMargin = padding;
                    }
                    // Inserting at index 0 reverses the order, putting the last track on top and
                    // track 0 at the bottom.
                    trackContainer.addView(trackBarView, 0, lp);
                }
                holder = new TrackContainerHolder(trackContainer);
            } else {
                throw new IllegalStateException();
            }

            return holder;
        }

        /**
         * Forwards the selection. Then, if the piece is not among those under the cursor from the
         * last notifyMove, it scrolls smoothly to 50 ms past the piece's start.
         */
        private void notifyPieceSelected(TimeRange range, boolean fromTimeline, boolean state) {
            if (selectListener != null) {
                selectListener.onPieceSelected(range, fromTimeline, state);
            }

            if (!selectedPieces.contains(range)) {
                scrollToPosition(range.getStartTime() + 50, true);
            }
        }

        /**
         * Only the track item needs binding, and spacers keep the size they got at creation. Each
         * bind of position 1 applies trackWidth, scrolls vertically by a fixed offset, and redraws
         * every bar's pieces.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            View view = viewHolder.itemView;
            if (pos == 1) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                lp.width = trackWidth;
                view.setLayoutParams(lp);
                int offsetPx = getResources()
                        .getDimensionPixelSize(R.dimen.fenix_caption_multi_track_bar_scroll_y);
                scrollBy(0, offsetPx);
                refreshTrackViews();
            }
        }

        /**
         * The first and last positions are spacers, which matches the fixed count of three.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == getItemCount() - 1) {
                return TYPE_SPACE;
            }
            return TYPE_TRACK;
        }

        /**
         * Bars that findTrackView cannot find yet are skipped.
         */
        private void refreshTrackViews() {
            for (Track track : tracks) {
                TrackBarView view = findTrackView(track);
                if (view != null) {
                    view.refreshPieces();
                }
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Holder for the blank spacer views at both ends.
     */
    static class SpacerHolder extends RecyclerView.ViewHolder {

        private SpacerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the vertical container of track bars.
     */
    static class TrackContainerHolder extends RecyclerView.ViewHolder {

        private TrackContainerHolder(View itemView) {
            super(itemView);
        }
    }
}
