/*
 * Shows a top-donation header above a looping ticker of donations. Each batch handed in yields its
 * largest eligible donation, which replaces the header only when it beats the one shown. The whole
 * batch is also passed to the DonationInfinityLoopView. All other methods use the views that
 * initViews looks up.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.ThreadUtils;

import java.util.Iterator;
import java.util.List;

public class DonationRankView extends LinearLayout {
    public DonationRankView(Context context) {
        this(context, null);
    }

    public DonationRankView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonationRankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private DonationInfinityLoopView infinityLoopView;
    private View topDonationArea;
    private TextView moneyText, nameText;
    private ImageView moneyIcon;
    /**
     * Largest donation shown so far in the header; its amount only grows.
     */
    private LiveGoalInfo topDonation;

    private void initViews() {
        // Inflates into this view, so the ids looked up below must exist in that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.fenix_livetools_donation_rank_view, this);
        infinityLoopView = findViewById(R.id.info_loop);
        nameText = findViewById(R.id.name_text);
        moneyText = findViewById(R.id.money_text);
        moneyIcon = findViewById(R.id.money_icon);
        topDonationArea = findViewById(R.id.top_donation_area);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setTopDonationAreaVisible(boolean visible) {
        // INVISIBLE keeps the area's space, so the ticker below does not move when the header
        // hides.
        topDonationArea.setVisibility(visible ? VISIBLE : INVISIBLE);

    }

    public void setDonations(List<LiveGoalInfo> donations) {
        updateDonations(donations, true);
    }

    public void updateDonations(List<LiveGoalInfo> donations, boolean isCache) {
        // Null or empty batches are ignored. With isCache true the work goes through
        // ThreadUtils.runOnUiThread; otherwise it runs at once on the caller's thread, which must
        // then be the UI thread because it touches views.
        if (donations == null || donations.size() <= 0) {
            return;
        }
        Runnable updateRunnable = () -> refreshDonations(donations);
        if (isCache) {
            ThreadUtils.runOnUiThread(updateRunnable);
        } else {
            updateRunnable.run();
        }
    }

    private void refreshDonations(List donations) {
        LiveGoalInfo donation = null;
        // Picks the largest amount among non-null, non-type-1, valid entries; on a tie the earlier
        // one wins, so amounts 5, 10, 10 pick the first 10.
        for (Iterator iterator = donations.iterator(); iterator.hasNext(); ) {
            LiveGoalInfo goalInfo = (LiveGoalInfo) iterator.next();
            if (goalInfo != null && goalInfo.getType() != 1) {
                if (goalInfo.isValid()) {
                    if (donation == null) {
                        donation = goalInfo;
                    }
                    if (donation.getAmount() < goalInfo.getAmount()) {
                        donation = goalInfo;
                    }
                }
            }
        }
        updateTopDonation(donation);
        // The full list goes to the ticker, which applies the same filter itself.
        infinityLoopView.addDonations(donations);
    }

    private void updateTopDonation(LiveGoalInfo donation) {
        if (donation == null) {
            return;
        }
        // The header changes only for a strictly larger amount; an equal or smaller top leaves it
        // as is.
        if (topDonation == null) {
            topDonation = donation;
            bindTopDonation();
        } else if (topDonation.getAmount() < donation.getAmount()) {
            topDonation = donation;
            bindTopDonation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLoopRunning(boolean running) {
        infinityLoopView.setRunning(running);
    }

    private void bindTopDonation() {
        if (topDonation != null) {
            moneyIcon.setVisibility(VISIBLE);
            moneyText.setText("$" + topDonation.getAmountText());
            nameText.setText(topDonation.getName());
            // Re-measures and re-lays out at the current bounds with exact specs, so the new texts
            // are placed right away.
            int widthMeasure = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int heightMeasure = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
            measure(widthMeasure, heightMeasure);
            layout(getLeft(), getTop(), getRight(), getBottom());

        }
    }
}
