/*
 * Draws a horizontally scrolling, endlessly repeating ticker of donation names and amounts.
 * addDonations measures each eligible entry into pendingQueue. onDraw lays out activeQueue left to
 * right from scrollOffset and moves entries that passed the left edge to recycledQueue. Once the
 * trailing edge is 40 px inside the right border, it takes the next entry from pendingQueue, or
 * from recycledQueue when none is pending. Each frame shifts the strip 3 px left and, while
 * running and any queue holds an entry, asks for another frame. Concurrent deques let entries be
 * added while a frame iterates them.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DonationInfinityLoopView extends View {

    public DonationInfinityLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    public DonationInfinityLoopView(Context context) {
        this(context, null);
    }

    public DonationInfinityLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int viewWidth;
    private int viewHeight;
    private Paint strokePaint, fillPaint, whitePaint;
    /**
     * pendingQueue holds entries never shown, activeQueue those on screen in draw order,
     * recycledQueue those that scrolled off and wait to come round again; entries move between
     * them, never sitting in two.
     */
    private ConcurrentLinkedDeque<DonationInfo> pendingQueue, recycledQueue, activeQueue;
    /**
     * Base X for the first active entry; each entry's left edge is the previous entry's right
     * edge, or this base, plus its own offsetX.
     */
    private int scrollOffset;
    private boolean running = false;

    private void initPaints(Context context) {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textSize = getResources().getDimensionPixelOffset(R.dimen.donation_loop_info_text_size);
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(context.getResources().getColor(R.color.fenix_live_comment_stoke_color));
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.subscribe_brown));

        whitePaint = new Paint(fillPaint);
        whitePaint.setColor(Color.WHITE);

        pendingQueue = new ConcurrentLinkedDeque<>();
        activeQueue = new ConcurrentLinkedDeque<>();
        recycledQueue = new ConcurrentLinkedDeque<>();
        // viewWidth is still 0 here; onSizeChanged sets the real start once the view has a size.
        scrollOffset = viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // nextDrawX becomes next frame's base: the right edge just before the first visible entry,
        // so dropping an off-screen entry does not shift the ones after it.
        int nextDrawX = Integer.MAX_VALUE, startX = scrollOffset;
        for (Iterator<DonationInfo> iterator = activeQueue.iterator(); iterator.hasNext(); ) {
            DonationInfo entity = iterator.next();
            Logger.log("donation", entity.donation.getName() + ":" + entity.offsetX+":"+startX);
            // Example: base 5, first entry offsetX 0 and totalWidth 120 spans 5 to 125; a second
            // with offsetX 100 starts at 225.
            int currentStartX = entity.offsetX + startX;
            int currentEndX = currentStartX + entity.totalWidth;
            // Entries wholly past the left edge are recycled rather than dropped, which keeps the
            // ticker looping.
            if (currentEndX < 0) {
                // out of the view
                iterator.remove();
                recycledQueue.add(entity);
            } else {
                if (nextDrawX == Integer.MAX_VALUE) {
                    nextDrawX = startX;
                }
                // Each string is drawn twice, outline then fill on top, at a baseline two thirds
                // down; integer division makes a 100 px height give 66.
                canvas.drawText(entity.donation.getName(), currentStartX, viewHeight / 3 * 2, strokePaint);
                canvas.drawText(entity.donation.getName(), currentStartX, viewHeight / 3 * 2, fillPaint);
                String price = "$" + entity.donation.getAmountText();
                // The price starts 10 px after the name, matching the 10 px gap counted into
                // totalWidth.
                currentStartX = currentStartX + entity.nameWidth + 10;
                canvas.drawText(price, currentStartX, viewHeight / 3 * 2, strokePaint);
                canvas.drawText(price, currentStartX, viewHeight / 3 * 2, whitePaint);
            }
            startX = currentEndX;
        }
        if (nextDrawX == Integer.MAX_VALUE){
            nextDrawX = startX;
        }
        // startX is now the last entry's right edge; once it is at least 40 px inside the right
        // border, another entry is queued.
        if (startX <= viewWidth - 40) {
            DonationInfo info = getOneDonationInfo();
            if (info != null) {
                // Puts the new entry's left edge exactly at viewWidth: with width 1000 and last
                // end 900 the gap is 100.
                info.offsetX = viewWidth - startX;
                // With nothing active, the new entry comes first, so it gets no gap and the base
                // itself moves to the right border.
                if (activeQueue.isEmpty()){
                    nextDrawX = viewWidth;
                    info.offsetX = 0;
                }
                activeQueue.add(info);
            }

        }
        // Moves the whole strip 3 px left per frame.
        scrollOffset = nextDrawX - 3;
        // Recycled entries never leave, so once any donation is added the frames continue until
        // setRunning(false).
        if (running && hasActiveDonations()) {
            invalidate();
        }
    }

    public void setRunning(boolean running){
        // postInvalidate works from any thread and starts the frame chain; turning off only stops
        // onDraw from asking for the next frame.
        if (running) {
            this.running = true;
            postInvalidate();
        }else {
            this.running = false;
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    private DonationInfo getOneDonationInfo() {
        // New donations are shown before any repeat of old ones.
        if (!pendingQueue.isEmpty()) {
            return pendingQueue.pollFirst();
        }
        if (!recycledQueue.isEmpty()) {
            return recycledQueue.pollFirst();
        }
        return null;
    }

    private boolean hasActiveDonations() {
        return !activeQueue.isEmpty() || !recycledQueue.isEmpty() || !pendingQueue.isEmpty();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        scrollOffset = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void addDonations(List<LiveGoalInfo> donations) {
        if (donations == null) {
            return;
        }
        for (LiveGoalInfo donation : donations) {
            // Null entries, type 1 entries and those failing isValid are skipped; a redraw is
            // posted only while running, otherwise the entries wait for setRunning(true).
            if (donation != null && donation.getType() != 1) {
                if (donation.isValid()) {
                    addDonationInfo(donation);
                }
            }
        }
        if (running) {
            postInvalidate();
        }
    }

    private void addDonationInfo(LiveGoalInfo donation) {
        DonationInfo donationInfo = new DonationInfo();
        Rect rect = new Rect();
        // Widths come from the outline paint's text bounds: name width plus price width plus a 10
        // px gap.
        strokePaint.getTextBounds(donation.getName(), 0, donation.getName().length(), rect);
        int nameWidth = rect.right - rect.left;
        donationInfo.nameWidth = nameWidth;
        int totalWidth = nameWidth;
        String price = "$" + donation.getAmountText();
        strokePaint.getTextBounds(price, 0, price.length(), rect);
        totalWidth += rect.right - rect.left;
        totalWidth = totalWidth + 10;
        donationInfo.totalWidth = totalWidth;
        donationInfo.donation = donation;
        // onDraw replaces this gap when the entry moves to activeQueue.
        donationInfo.offsetX = 40;
        pendingQueue.add(donationInfo);
    }

    static class DonationInfo {
        private LiveGoalInfo donation;
        private int totalWidth;
        private int nameWidth;
        private int offsetX;

        private DonationInfo() {
        }
    }

}
