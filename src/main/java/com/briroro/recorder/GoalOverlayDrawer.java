/*
 * Renders the goal progress view group as an overlay layer. It subscribes to GoalDataHelper.
 * onUpdate writes the local (donation) and remote (subscriber) records into item slots 0 and 1, or
 * clears a slot when its goal is disabled in the auth settings. It then re-measures the view at
 * its natural size, lays it out and asks the layer listener to redraw. draw re-checks the settings
 * every frame under the same lock, and update() unsubscribes.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.LiveGoalViewGroup;

public class GoalOverlayDrawer extends OverlayLayer implements GoalDataHelper.GoalListener {

    private final LiveGoalViewGroup goalView;
    private Context context;

    @Override
    public void update() {
        GoalDataHelper.getInstance().removeListener(this);
    }

    public GoalOverlayDrawer(Context context, LiveGoalViewGroup goalView) {
        this.goalView = goalView;
        this.context = context;
        // Slots disabled in the auth settings are cleared before any data arrives, so they never
        // show placeholder content.
        if (!AuthSettingsManager.getInstance(context).isDonationGoalEnabled()) {
            goalView.clearItem(0);
        }
        if (!AuthSettingsManager.getInstance(context).isSubscriptionGoalEnabled()) {
            goalView.clearItem(1);
        }
        GoalDataHelper.getInstance().addListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (goalView) {
            // Re-evaluated on every frame, so a settings change can clear slot 0 before the next
            // data update arrives.
            if (!AuthSettingsManager.getInstance(context).isDonationGoalEnabled() || YoutubeLiveSettings.getInstance(context).isDonationGoalEnabled()) {
                goalView.clearItem(0);
            }
            if (!AuthSettingsManager.getInstance(context).isSubscriptionGoalEnabled() || YoutubeLiveSettings.getInstance(context).isSubscriptionGoalEnabled()) {
                goalView.clearItem(1);
            }
            goalView.invalidate();
            goalView.draw(canvas);
        }
    }

    @Override
    public void onUpdate(GoalDataHelper.GoalData local, GoalDataHelper.GoalData remote) {
        // The lock is shared with draw, so a frame never renders a half-updated or half-laid-out
        // view.
        synchronized (goalView) {
            if (local != null) {
                if (AuthSettingsManager.getInstance(context).isDonationGoalEnabled()) {
                    goalView.updateItem(local.type, local.totalText, local.amountText, local.progress);
                } else {
                    // Clearing by local.type targets slot 0, the same slot the constructor and
                    // draw clear.
                    goalView.clearItem(local.type);
                }
            }
            if (remote != null) {
                if (AuthSettingsManager.getInstance(context).isSubscriptionGoalEnabled()) {
                    goalView.updateItem(remote.type, remote.totalText, remote.amountText, remote.progress);
                } else {
                    goalView.clearItem(remote.type);
                }
            }

            // UNSPECIFIED specs let the view take its natural size, so the layout grows or shrinks
            // with the item texts.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            goalView.measure(widthSpec, heightSpec);

            goalView.layout(0, 0, goalView.getMeasuredWidth(), goalView.getMeasuredHeight());
        }
        // The redraw request is made after the lock is released, so the listener can call draw
        // without waiting on this update.
        if (listener != null) {
            listener.onChanged(this, true);
        }
    }
}
