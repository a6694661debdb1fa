/*
 * A floating overlay that shows live state, audience count and comment count. Its position comes
 * from a saved relative location scaled by the real display size, and it is recomputed on
 * construction, on show() and whenever the landscape flag changes. A tap on the content flips an
 * expanded flag, swaps the arrow icon and notifies an optional listener.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * 直播浮窗
 *
 */
public class LivePanelWindow extends FloatingWindow {

    /**
     * Receives the new expanded state after each tap on the panel content.
     */
    public interface ExtendToggleListener {
        void onExtendToggled(boolean isExtended);
    }

    /**
     * Starts collapsed; only toggleExpanded flips it, and the arrow icon is updated to match each
     * time.
     */
    private boolean expanded = false;

    private TextView audienceText;
    private TextView commentText;

    private ImageView liveStateImage;
    private ImageView extendArrow;
    private View contentView;
    private View commentLayout;

    private boolean landscape;
    private HealthStatus panelState = HealthStatus.GOOD;

    /**
     * Called on each toggle only when non-null.
     */
    private ExtendToggleListener toggleListener;

    public LivePanelWindow(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        landscape = DeviceInfo.getScreenWidth(this.context) < DeviceInfo
                .getScreenHeight(this.context);
        contentView = createContentView();
        setContent(contentView);
        updatePanelPosition();
        // The flags are ORed in so the ones already set by the superclass are kept.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        layoutParams.flags |= (
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    private View createContentView() {
        LinearLayout root = (LinearLayout) LayoutInflater.from(
                context).inflate(R.layout.fenix_live_panel_floating_window, null);
        liveStateImage = root.findViewById(R.id.live_state_image_view);
        audienceText = root.findViewById(R.id.live_audience_text);
        commentLayout = root.findViewById(R.id.live_comment_layout);
        commentText = root.findViewById(R.id.live_comment_text);
        extendArrow = root.findViewById(R.id.live_extend_arrow);
        // A click anywhere on the root toggles the expanded state.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClick(v);
            }
        });
        return root;
    }

    private void onContentClick(View v) {
        toggleExpanded();
    }

    /**
     * Takes View visibility constants such as VISIBLE or GONE; isCommentShown reads the same view
     * back.
     */
    public void setCommentVisibility(int visibility) {
        commentLayout.setVisibility(visibility);
    }

    public boolean isCommentShown() {
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    private void updatePanelPosition() {
        Point videoSize = DeviceInfo.getRealDisplaySize(FenixRecorderApplication.getAppContext());
        int x = 0;
        int y = 0;
        // When the flag is set, left is scaled by the shorter display side and top by the longer
        // one; otherwise the reverse. For example, left 0.1 and top 0.05 on a 1080x2340 display
        // give (108, 117) in the first branch.
        if (landscape) {
            RectF scale = LiveToolsSettings.getInstance(context).getLiveInfoLocationPortrait();
            x = (int) (scale.left * Math.min(videoSize.x, videoSize.y));
            y = (int) (scale.top * Math.max(videoSize.x, videoSize.y));
        } else {
            RectF scale = LiveToolsSettings.getInstance(context).getLiveInfoLocationLandscape();
            x = (int) (scale.left * Math.max(videoSize.x, videoSize.y));
            y = (int) (scale.top * Math.min(videoSize.x, videoSize.y));
        }
        setPosition(x, y);
    }

    public void setAudienceCount(int intValue) {
        // A negative count is ignored, so the previous text stays.
        if (intValue < 0) {
            return;
        }
        audienceText.setText(String.valueOf(intValue));
    }

    public void setCommentCount(int intValue) {
        if (intValue < 0) {
            return;
        }
        commentText.setText(String.valueOf(intValue));
    }

    public void setLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        updatePanelPosition();
        refresh();
    }

    @Override
    protected String getPageName() {
        return getClass().getName();
    }

    @Override
    public void show() {
        super.show();
        // Recomputed after super.show() so that a changed saved location or display size since
        // construction takes effect.
        updatePanelPosition();
        refresh();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void toggleExpanded() {
        // The arrow and the listener both get the new value, so the listener sees the same state
        // as the icon.
        expanded = !expanded;
        updateArrowIcon(expanded);
        if (toggleListener != null) {
            toggleListener.onExtendToggled(expanded);
        }
    }

    private void updateArrowIcon(boolean expanded) {
        // Up arrow when expanded, otherwise the default direction icon.
        extendArrow.setImageResource(expanded ? R.drawable.fenix_live_state_extend_up_arrow
                : R.drawable.fenix_live_list_select_dir_icon_normal);
    }

}
