/*
 * Provides a floating panel that slides horizontally between two spots: a collapsed one, where
 * only an arrow strip of arrowOffset pixels shows, and an expanded one. Clicking the panel itself
 * toggles between them. The constructor calls the subclass hooks in a fixed order: applyConfig,
 * initSizes, the orientation check, initPositions, createPanelView, updateLayout and
 * onInitialized. The first show opens the panel by a simulated click and closes it again after
 * five seconds, unless a click cancels the timer first. Refresh requests made during a slide are
 * held in pendingRefresh and applied when the slide ends.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import com.fenix.videoeditor.screenrecorder.R;

public abstract class SlidingCommentPanel extends FloatingWindow implements View.OnClickListener {
    protected boolean expanded = false;
    protected ViewGroup panelView;
    protected int closedPosition;
    protected int openPosition;
    protected int verticalOffset;
    protected int screenEdgeOffset;
    private ValueAnimator autoCloseAnimator;
    private boolean autoCloseCancelled;
    /**
     * Cleared on the first run of startAutoCloseTimer, so the automatic open and close happen at
     * most once per panel.
     */
    private boolean autoCloseArmed = true;
    private boolean layoutPending = false;
    private boolean animating;
    private boolean pendingRefresh;
    private PanelToggleListener toggleListener;
    protected int arrowOffset;
    protected boolean landscape;

    public SlidingCommentPanel(Context context, BaseAuthorizer config) {
        super(context);
        applyConfig(config);
        initSizes();
        landscape = DeviceInfo.getScreenWidth(this.context) < DeviceInfo.getScreenHeight(this.context);
        initPositions();
        panelView = createPanelView();
        setContent(panelView);
        updateLayout();
        setEdgeMargin(-getWidth());
        onInitialized();
    }

    protected void applyConfig(BaseAuthorizer config) {
    }

    protected void initSizes() {
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_comment_panel_width));
        setHeight(context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_comment_panel_height));
    }

    protected abstract void initPositions();

    protected abstract void updateLayout();

    protected abstract ViewGroup createPanelView();

    protected abstract void onInitialized();

    public abstract int getCommentCount();

    public abstract void setCommentCount(int count);

    protected abstract void onExpandChanged(boolean expanded);

    protected abstract void onOrientationChanged(boolean landscape);

    public void setOrientation(boolean landscape) {
        this.landscape = landscape;
        onOrientationChanged(landscape);
        updateLayout();
        requestRefresh();
    }

    protected void requestRefresh() {
        // During a slide the refresh is deferred; animateSlide's end listener then runs
        // updateLayout and refresh.
        if (!animating) {
            refresh();
        } else {
            pendingRefresh = true;
        }
    }

    private void waitForLayout() {
        if (panelView == null && !needsLayoutWait()) {
            return;
        }
        layoutPending = true;
        final ViewTreeObserver observer = panelView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }
                // The listener removes itself on the first layout, and layoutPending keeps the
                // follow-up from running twice.
                if (panelView != null && layoutPending) {
                    layoutPending = false;
                    onPanelLaidOut();
                    startAutoCloseTimer();
                }
            }
        });
    }

    protected boolean needsLayoutWait() {
        return false;
    }

    protected void onPanelLaidOut() {
    }

    @Override
    protected String getPageName() {
        return this.getClass().getName();
    }

    protected abstract void onStateSettled(boolean expanded);

    @Override
    public void show() {
        super.show();
        if (needsLayoutWait()) {
            waitForLayout();
        } else {
            startAutoCloseTimer();
        }
    }

    // Opens the panel once on first show and clicks it closed again after 5 seconds.
    private void startAutoCloseTimer() {
        if (autoCloseArmed) {
            autoCloseArmed = false;
            if (panelView == null) {
                return;
            }
            // The opening click comes before the timer is created, so the cancelAutoClose it
            // triggers finds no animator and cannot cancel the new one.
            panelView.performClick();
            // Counts from 0 to 5 over 5000 ms purely as a timer; the values are not read. The
            // closing click also calls cancelAutoClose, which clears the finished animator.
            autoCloseAnimator = ValueAnimator.ofInt(0, 5);
            autoCloseAnimator.setDuration(5000L);
            autoCloseAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (!autoCloseCancelled && panelView != null) {
                        panelView.performClick();
                    }
                }
            });
            autoCloseAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping the listener keeps later toggles from reaching it after dismissal.
        toggleListener = null;
    }

    protected int panelWidth() {
        // Measured width, which stays 0 until the panel has been measured.
        return panelView != null ? panelView.getMeasuredWidth() : 0;
    }

    /**
     * The argument is the inverse of the new expanded field: false slides to the open spot and
     * true slides back to the collapsed one. In landscape, opening moves x from -panelWidth +
     * arrowOffset to openPosition. In portrait it moves x from the screen width minus arrowOffset
     * to closedPosition.
     */
    private void animateSlide(final boolean expanded) {
        int startX, endX;
        if (landscape) {
            startX = expanded ? openPosition : -panelWidth() + arrowOffset;
            endX = expanded ? -panelWidth() + arrowOffset : openPosition;
        } else {
            startX = expanded ? closedPosition : DeviceInfo.getScreenWidth(context) - arrowOffset;
            endX = expanded ? DeviceInfo.getScreenWidth(context) - arrowOffset : closedPosition;
        }
        ValueAnimator slideAnim = ValueAnimator.ofInt(startX, endX);
        slideAnim.setInterpolator(new AccelerateInterpolator());
        slideAnim.setDuration(100L);
        slideAnim.addUpdateListener(update -> onAnimationUpdate(update));
        slideAnim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (pendingRefresh) {
                    pendingRefresh = false;
                    updateLayout();
                    refresh();
                }
                onStateSettled(expanded);
                if (expanded) {
                    // This expanded is the parameter, so the background is cleared when the panel
                    // has slid closed.
                    panelView.setBackgroundResource(0);
                }
                panelView.setClickable(true);
            }
        });
        // Clicks are ignored during the 100 ms slide and re-enabled when it ends, so a new slide
        // cannot start over a running one.
        panelView.setClickable(false);
        slideAnim.start();
        animating = true;
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        // Each frame moves the window to the animated x and refreshes it.
        setX(((Integer) animation.getAnimatedValue()).intValue());
        refresh();
    }

    @Override
    public void onClick(View view) {
        if (view == panelView) {
            // Any click, whether from the user or simulated, cancels a pending auto close before
            // toggling.
            cancelAutoClose();
            expanded = !expanded;
            onExpandChanged(expanded);
            if (toggleListener != null) {
                toggleListener.onToggle(expanded);
            }
            // Passes the inverse of the new state; see animateSlide.
            animateSlide(!expanded);
        }
    }

    public void cancelAutoClose() {
        if (autoCloseAnimator != null) {
            autoCloseCancelled = true;
            autoCloseAnimator.cancel();
            autoCloseAnimator = null;
        }
    }

    public void setToggleListener(PanelToggleListener listener) {
        toggleListener = listener;
    }

    public interface PanelToggleListener {
        void onToggle(boolean expanded);
    }
}
