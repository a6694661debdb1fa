/*
 * Drives a floating, draggable round control. It shows either a themed live icon or a loaded
 * avatar, the elapsed time while dragged, or a half-size status badge turned toward the screen
 * edge it is docked to. Two layouts share the container: the full layout, scaled to 0.8 around a
 * pivot on the docked edge, and the half layout, whose icon changes with the status code.
 * avatarLoaded decides which icon the full layout shows and which path collapseToHalf and
 * setCenterVisible take. Themed attributes go through the CountdownController instance and are
 * refreshed when the theme changes.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class LiveFloatCenterView extends DraggableFloatingWindow implements ThemeListener {
    private View halfLayout, fullLayout;
    private ImageView centerIcon;
    private ImageView avatarIcon;
    private ImageView halfIcon;
    private CardView avatarCard;
    private boolean avatarLoaded = false;
    private TextView timeText;
    /**
     * Starts at 1, which matches the green half icon set in bindHalfViews, so setStatus(1) swaps
     * nothing.
     */
    private int status = 1;
    private CountdownController skinManager = CountdownController.getInstance();
    private View rootView;
    private boolean blinkEnabled;
    private long blinkTick;

    /**
     * Registers for theme changes first, then installs the root view. The bind methods look views
     * up through contentContainer, so they run after setContent. setActive(false) leaves the
     * center clickable.
     */
    public LiveFloatCenterView(Context context) {
        super(context);
        ThemeManager.getInstance().addListener(this);
        rootView = createRootView();
        setContent(rootView);
        setActive(false);
        bindCenterViews();
        bindTimeViews();
        bindHalfViews();
        int size = this.context.getResources().getDimensionPixelSize(R.dimen.fenix_float_center_size);
        setWidth(size);
        setHeight(size);
    }

    private void bindCenterViews() {
        fullLayout = contentContainer.findViewById(R.id.fenix_livefloat_center_layout_full);
        centerIcon = contentContainer.findViewById(R.id.fenix_livefloat_center_iconview);
        centerIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_live_selector));
        avatarIcon = contentContainer.findViewById(R.id.fenix_livefloat_center_avatar_icon);
        avatarCard = contentContainer.findViewById(R.id.fenix_livefloat_center_cardView);
        skinManager.apply(context, contentContainer.findViewById(R.id.fenix_livefloat_center_iconview_circle), "background", R.drawable.fenix_livefloat_center_view_circle);
    }

    /**
     * Switches the full layout to the avatar for good: avatarLoaded stays true even when the url
     * is empty and only the placeholder is shown. The old drawable is read before loading so it
     * can serve as the placeholder, which keeps the previous avatar on screen until Glide delivers
     * the new one. With no old drawable the placeholder resource shows instead, and in both cases
     * load errors fall back to it.
     */
    public void setAvatar(String url, int placeholderId) {
        avatarLoaded = true;
        avatarIcon.setVisibility(View.VISIBLE);
        Drawable currentDrawable = avatarIcon.getDrawable();
        centerIcon.setVisibility(View.INVISIBLE);
        avatarCard.setContentPadding(0, 0, 0, 0);
        if (TextUtils.isEmpty(url)) {
            avatarIcon.setImageResource(placeholderId);
            return;
        }
        if (currentDrawable != null) {
            GlideHelper.requestManager(context).load(url).placeholder(currentDrawable).signature(new ObjectCacheKey(url)).error(placeholderId).into(avatarIcon);
        } else {
            GlideHelper.requestManager(context).load(url).placeholder(placeholderId).error(placeholderId).into(avatarIcon);
        }
    }

    private void bindTimeViews() {
        timeText = contentContainer.findViewById(R.id.fenix_livefloat_live_time);
        skinManager.apply(context, timeText, "textColor", R.color.theme_rec_time_view_text_color);
        resetTimeText();
    }

    private void bindHalfViews() {
        halfLayout = contentContainer.findViewById(R.id.fenix_livefloat_center_layout_half);
        halfLayout.setVisibility(View.INVISIBLE);
        halfIcon = contentContainer.findViewById(R.id.fenix_livefloat_half_imageview);
        skinManager.apply(context, halfIcon, "src", R.drawable.fenix_livefloat_half_green);
    }

    public void resetTimeText() {
        timeText.setText(TimeFormatUtil.formatDuration(0L));
    }

    /**
     * Drag look: with an avatar the card gets 2 dp of padding. Both icons hide and the time text
     * shows, so updateTime can write to it.
     */
    public void updateDragPosition() {
        if (avatarLoaded) {
            int padding = dpToPx(2.0f);
            avatarCard.setContentPadding(padding, padding, padding, padding);
        }
        centerIcon.setVisibility(View.INVISIBLE);
        avatarIcon.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of updateDragPosition: it restores whichever icon avatarLoaded selects and removes
     * the avatar padding. It also blanks and hides the time, which stops updateTime from writing.
     */
    public void showIconOnly() {
        if (avatarLoaded) {
            avatarCard.setContentPadding(0, 0, 0, 0);
            avatarIcon.setVisibility(View.VISIBLE);
        } else {
            centerIcon.setVisibility(View.VISIBLE);
        }
        timeText.setText("");
        timeText.setVisibility(View.INVISIBLE);
    }

    public void updateTime(long duration) {
        // Does nothing unless the window is showing and the time text is visible, so calls between
        // drags are dropped and blinkTick does not advance.
        if (isShowing() && timeText != null && timeText.getVisibility() == View.VISIBLE) {
            // When blinking, the time is hidden for 3 of every 6 ticks.
            if (blinkEnabled) {
                // For example, ticks 0, 1 and 2 show the time, 3, 4 and 5 blank it, and tick 7 (7
                // % 6 = 1) shows it again.
                if (blinkTick % 6 >= 3) {
                    timeText.setText("");
                } else {
                    timeText.setText(TimeFormatUtil.formatDuration(duration));
                }
                blinkTick++;
            } else {
                timeText.setText(TimeFormatUtil.formatDuration(duration));
            }
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    private View createRootView() {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_livefloat_window_center_view, null);
        view.setBackgroundColor(0x1000);
        // Clickable so that the listener from setClickListener receives taps on the root.
        view.setClickable(true);
        return view;
    }

    @Override
    protected DragContainer createContainer(Context context1) {
        return new CenterContentView(context1);
    }

    @Override
    public void onThemeChanged() {
        skinManager.refresh();
    }

    /**
     * Switches to the half badge. The full layout is hidden, not removed, and the badge is rotated
     * by getEdgeAngle for the current edge.
     */
    public void showHalfMode() {
        contentContainer.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        halfLayout.setVisibility(View.VISIBLE);
        halfLayout.setRotation(getEdgeAngle());
        setEdgeMargin(0);
        show();
    }

    /**
     * Without an avatar this is the same as expandFull. With one, restoreFullSize first resets the
     * scale to 1, so the 200 ms animation shrinks from full size to 0.8 around the docked-edge
     * pivot; then the window snaps to the edge.
     */
    public void collapseToHalf() {
        if (!avatarLoaded) {
            expandFull();
        } else {
            restoreFullSize();
            Point pivot = getPivotPoint();
            fullLayout.setPivotX(pivot.x);
            fullLayout.setPivotY(pivot.y);
            fullLayout.animate().scaleX(0.8F).scaleY(0.8F).setDuration(200L).start();
            setEdgeMargin(0);
            snapToEdge();
        }
    }

    public void expandFull() {
        showCenterView(true, true);
    }

    /**
     * Shows the full layout scaled to 0.8 straight away, without animating. usePivot picks either
     * the middle of the docked edge from getPivotPoint or the view centre, for example (60, 60)
     * for a 120 by 120 window. animated only decides whether the window then snaps to its edge.
     */
    public void showCenterView(boolean animated, boolean usePivot) {
        contentContainer.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        if (usePivot) {
            Point pivot = getPivotPoint();
            fullLayout.setPivotX(pivot.x);
            fullLayout.setPivotY(pivot.y);
        } else {
            fullLayout.setPivotX((float) (getWidth() / 2));
            fullLayout.setPivotY((float) (getHeight() / 2));
        }
        fullLayout.setScaleX(0.8F);
        fullLayout.setScaleY(0.8F);
        halfLayout.setVisibility(View.INVISIBLE);
        setEdgeMargin(0);
        show();
        if (animated) {
            setEdgeMargin(0);
            snapToEdge();
        }
    }

    /**
     * Resetting the tick makes each blink cycle start with the time visible.
     */
    public void setBlinkEnabled(boolean enabled) {
        blinkEnabled = enabled;
        blinkTick = 0;
    }

    // Pivot on the middle of the edge the window is docked to.
    private Point getPivotPoint() {
        // Edge codes not listed below leave the pivot at (0, 0), the top-left corner.
        Point point = new Point();
        switch (getEdge()) {
            case 1:
                point.x = 0;
                point.y = getHeight() / 2;
                break;
            case 2:
                point.x = getWidth();
                point.y = getHeight() / 2;
                break;
            case 0:
                point.x = getWidth() / 2;
                point.y = 0;
                break;
            case 3:
                point.x = getWidth() / 2;
                point.y = getHeight();
                break;
        }
        return point;
    }

    public void restoreFullSize() {
        setCenterVisible(false);
    }

    /**
     * Without an avatar the flag picks the pivot: false scales to 0.8 around the docked edge, true
     * around the centre, and neither snaps. With an avatar the layout is restored to full size
     * whatever the flag.
     */
    public void setCenterVisible(boolean animated) {
        if (!avatarLoaded) {
            showCenterView(false, !animated);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            fullLayout.setVisibility(View.VISIBLE);
            fullLayout.setScaleX(1.0F);
            fullLayout.setScaleY(1.0F);
            halfLayout.setVisibility(View.INVISIBLE);
            setEdgeMargin(0);
            show();
        }
    }

    /**
     * The icon is swapped only when the code changes, but the new code is stored either way.
     */
    public void setStatus(int newStatus) {
        if (newStatus != status) {
            updateStatusIcon(newStatus);
        }
        status = newStatus;
    }

    private void updateStatusIcon(int status) {
        // 1 shows green and 2 yellow; 3 and any other value show red.
        switch (status) {
            case 1:
                halfIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_half_green));
                Logger.log("LiveFloatCenterView", "float status good");
                break;
            case 2:
                halfIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_half_yellow));
                Logger.log("LiveFloatCenterView", "float status bad");
                break;
            case 3:
                halfIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_half_red));
                Logger.log("LiveFloatCenterView", "float status nodata");
                break;
            default:
                halfIcon.setImageDrawable(ThemeResolver.getDrawable(R.drawable.fenix_livefloat_half_red));
                Logger.log("LiveFloatCenterView", "float status default");
        }
    }

    private int dpToPx(float dp) {
        // Rounded to whole pixels: 2 dp at density 3.0 gives 6 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public boolean isHalfShown() {
        return halfLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isCenterClickable() {
        // False while setActive(true) is in effect.
        return contentContainer.isClickable();
    }

    /** While active (the menu opening or closing, the ball moving) a tap on the center is ignored. */
    public void setActive(boolean active) {
        contentContainer.setClickable(!active);
    }

    public boolean isCenterShown() {
        // View.isShown is true only when the container and all its ancestors are visible and it is
        // attached to a window. It can therefore be false even after setDisplayMode(View.VISIBLE).
        return contentContainer.isShown();
    }

    public void setDisplayMode(int visibility) {
        contentContainer.setVisibility(visibility);
    }

    public void postDelayedOnCenter(Runnable action, int delay) {
        // delay is in milliseconds, and the action runs on the container's UI thread.
        contentContainer.postDelayed(action, delay);
    }

    public ViewPropertyAnimator getCenterAnimator() {
        return contentContainer.animate();
    }

    public void setCenterAlpha(float alpha) {
        contentContainer.setAlpha(alpha);
    }

    public float getCenterAlpha() {
        return contentContainer.getAlpha();
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    @Override
    protected String getPageName() {
        return this.getClass().getName();
    }

    public void onConfigChanged(Configuration param) {
        Logger.log("LiveFloatCenterView", "setScreenOrientation:");
        // The configuration argument is not read. The badge rotation is re-applied only after the
        // snap finishes, so it matches the edge the window ends on.
        snapToEdgeThen(new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                halfLayout.setRotation(getEdgeAngle());
            }
        });
    }

    class CenterContentView extends DragContainer {
        public CenterContentView(Context context1) {
            super(context1);
            // ViewGroups skip onDraw by default; clearing willNotDraw lets this container draw
            // itself.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }
    }
}
