/*
 * Draws a donation ranking view onto a canvas as an overlay layer. The constructor registers with
 * the shared rank repository, then sizes and lays out the view once at the given width and height.
 * Each rank-list update refreshes the view and asks the layer listener to redraw. Both the refresh
 * and draw lock the view. update() unregisters the rank listener.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.DonationRankView;

import java.util.List;

public class DonationRankOverlay extends OverlayLayer {

    private final DonationRankView view;
    private final DonationRankRepository.RankListListener rankListener = new DonationRankRepository.RankListListener() {
        @Override
        public void onUpdateRankList(List<LiveGoalInfo> infoList) {
            // Locking the view keeps a rank refresh from interleaving with draw, which holds the
            // same lock.
            synchronized (view) {
                view.updateDonations(infoList, false);
            }
            if (listener != null) {
                listener.onChanged(DonationRankOverlay.this, true);
            }
        }
    };

    public DonationRankOverlay(Context context, int width, int height) {
        DonationRankRepository.getInstance().addListener(rankListener);
        view = new DonationRankView(context);
        view.setTopDonationAreaVisible(LiveToolsSettings.getInstance(context).isTopMaxDonation());
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // EXACTLY specs plus a layout at the origin give the view a fixed size, so draw can render
        // it straight onto any canvas.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Override
    public void update() {
        // Only detaches from the repository; the view keeps whatever ranking it last showed.
        DonationRankRepository.getInstance().removeListener(rankListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            view.invalidate();
            view.draw(canvas);
        }
    }
}
