/*
 * Drives the central floating control, which shows either a record icon or an elapsed-time label,
 * can blink that label, and can fold down to a small themed marker at a screen edge. Views are
 * found through contentContainer after setContent, and the little view is inflated from its stub
 * only when first needed. showLittleView and showFullView switch between the two layouts, while
 * animateToEdge shrinks the full layout toward its pivot and sets a negative edge margin. As a
 * theme listener, it re-applies the themed backgrounds and text color on each theme change.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class CenterFloatWindow extends DraggableFloatingWindow implements ThemeListener {
    private View centerView;
    private View fullLayout;
    private ImageView centerIcon;
    private TextView timeText;
    private ViewStub littleViewStub;
    private View littleView;
    private CountdownController themeManager;

    public CenterFloatWindow(Context context){

        super(context);
        // Must be set before createCenterView and the init helpers, which all read context3.
        this.context3 = context;

        themeManager = CountdownController.getInstance();
        ThemeManager.getInstance().addListener(this);

        centerView = createCenterView();
        // setContent has to come before the init helpers, because they find their views through
        // contentContainer.
        setContent(centerView);
        initIcons();
        initTimeText();
        initLittleViewStub();

        int dimensionPixelSize = context3.getResources()
                .getDimensionPixelSize(R.dimen.fenix_float_center_size);
        // One dimension is used for both sides, so the window is square.
        setWidth(dimensionPixelSize);
        setHeight(dimensionPixelSize);
    }

    private void initIcons(){
        fullLayout = contentContainer.findViewById(R.id.fenix_float_center_layout_full);
        themeManager.apply(context3, fullLayout, "background", R.drawable.fenix_float_center_bg_selector);
        centerIcon = contentContainer.findViewById(R.id.fenix_float_center_iconview);
        themeManager.apply(context3, centerIcon, "background", R.drawable.fenix_float_center_rec_selector);
    }

    private void initTimeText(){
        timeText = contentContainer.findViewById(R.id.fenix_float_record_time);
        // onThemeChanged calls refresh on this same themeManager after a theme change.
        themeManager.apply(context3, timeText, "textColor", R.color.theme_rec_time_view_text_color);
        resetTimeText();
    }

    private void initLittleViewStub(){
        littleViewStub = contentContainer.findViewById(R.id.fenix_float_center_layout_half);
    }

    public void resetTimeText(){
        timeText.setText(TimeFormatUtil.formatDuration(0L));
    }

    public void updateDragPosition(){
        // INVISIBLE rather than GONE keeps both views in the layout, so swapping icon and time
        // does not change the size.
        centerIcon.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.VISIBLE);
    }

    public void showIcon(){
        centerIcon.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the text captured when blinking starts. Null means blinking is off, and the running
     * task stops at its next step.
     */
    private CharSequence blinkText = null;
    // Toggles the time text on and off every 500 ms while blinkText is set
    private Runnable blinkTask = new Runnable() {
            // Starts false, so the first run shows the text and the next blanks it, giving one
            // on-off cycle per second.
            boolean visible = false;

            @Override
            public void run() {
                if (blinkText != null) {
                    visible = !visible;
                    timeText.setText(visible ? blinkText : "");
                    contentContainer.postDelayed(this, 500L);
                }
            }
    };

    public void setBlinking(boolean blinking){
        if (blinking){
            // Keeps the first captured text when setBlinking(true) is called again, which might
            // otherwise capture a blank step.
            if (blinkText == null){
                blinkText = timeText.getText();
            }
            // Removing before posting keeps a single chain running; two chains would toggle twice
            // per step.
            contentContainer.removeCallbacks(blinkTask);
            contentContainer.post(blinkTask);
        } else {
            // The label keeps whatever the last step left, possibly empty, until setTime or
            // resetTimeText writes it.
            blinkText = null;
            contentContainer.removeCallbacks(blinkTask);
        }
    }

    public void setTime(long duration, boolean isINIT){
        // isINIT always writes. Otherwise the time is written only while the window is showing and
        // the label is visible.
        if (isINIT){
            timeText.setText(TimeFormatUtil.formatDuration(duration));
        } else if (isShowing() && timeText.getVisibility() == View.VISIBLE){
            timeText.setText(TimeFormatUtil.formatDuration(duration));
        }
    }

    public void setCenterClickListener(View.OnClickListener listener){
        centerView.setOnClickListener(listener);
    }

    @Override
    protected DragContainer createContainer(Context context){
        return new CenterContentView(context);
    }

    private Context context3;

    private View createCenterView(){
        View view = LayoutInflater.from(context3)
                .inflate(R.layout.fenix_float_window_center_view, null);
        view.setBackgroundColor(4096);
        view.setClickable(true);
        return view;
    }

    @Override
    public void onThemeChanged(){
        themeManager.refresh();
    }

    public void showLittleView(){
        contentContainer.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        if (littleView == null){
            // The stub is replaced by its layout on the first call only; later calls reuse
            // littleView.
            littleView = littleViewStub.inflate();
            FrameLayout frameView = (FrameLayout) littleView
                    .findViewById(R.id.fenix_float_little_view_frame);
            themeManager.apply(context3, frameView, "background",
                            R.drawable.fenix_floating_window_little_bg);
            View dotView = littleView.findViewById(R.id.fenix_float_little_view_dot_red);
            dotView.setBackground(ThemeResolver
                            .getDrawable(R.drawable.fenix_floating_window_little_dot));
            themeManager.apply(context3, dotView, "background",
                            R.drawable.fenix_floating_window_little_dot);
        }
        littleView.setVisibility(View.VISIBLE);
        // Rotates by getEdgeAngle on every call, since the window may sit on a different edge than
        // the last time.
        littleView.setRotation(getEdgeAngle());
        // Zero edge margin, as in showFullView, undoes the negative margin that animateToEdge
        // sets.
        setEdgeMargin(0);
        show();
    }

    public void animateToEdge(){
        // showFullView first resets scale and margin, so the shrink always starts from full size.
        showFullView();
        Point pivot = getEdgePivot();
        fullLayout.setPivotX(pivot.x);
        fullLayout.setPivotY(pivot.y);
        fullLayout.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200L).start();
        // For a 160 px width, this gives an edge margin of -(160 × 0.2) = -32.
        setEdgeMargin((int) (-getWidth() * 0.2f));
    }

    private Point getEdgePivot(){
        int edge = getEdge();
        Point pivot = new Point();
        // Edge 0 pins the pivot at top center, 1 at left middle, 2 at right middle and 3 at bottom
        // center; any other value leaves it at (0, 0).
        if (edge == 0) {
            pivot.x = getWidth() / 2;
            pivot.y = 0;
        } else if (edge == 1) {
            pivot.x = 0;
            pivot.y = getHeight() / 2;
        } else if (edge == 2) {
            pivot.x = getWidth();
            pivot.y = getHeight() / 2;
        } else if (edge == 3) {
            pivot.x = getWidth() / 2;
            pivot.y = getHeight();
        }
        return pivot;
    }

    public void showFullView(){
        contentContainer.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        // Resets the 0.8 scale that animateToEdge leaves behind.
        fullLayout.setScaleX(1f);
        fullLayout.setScaleY(1f);
        if (littleView != null) {
            littleView.setVisibility(View.INVISIBLE);
        }
        setEdgeMargin(0);
        show();
    }

    public boolean isLittleViewShown(){
        // Returns false before the little view has ever been inflated.
        return littleView != null && littleView.getVisibility() == View.VISIBLE;
    }

    public boolean isContentClickable(){
        return contentContainer.isClickable();
    }

    public void setContentClickable(boolean touchable){
        contentContainer.setClickable(touchable);
    }

    public boolean isWindowShown(){
        return contentContainer.isShown();
    }

    public void setViewVisibility(int visibility){
        contentContainer.setVisibility(visibility);
    }

    public void postDelayedAction(Runnable action, int delay){
        contentContainer.postDelayed(action, delay);
    }

    public ViewPropertyAnimator getAnimator(){
        return contentContainer.animate();
    }

    public void setContentAlpha(float alpha){
        contentContainer.setAlpha(alpha);
    }

    public float getContentAlpha(){
        return contentContainer.getAlpha();
    }

    public void showAt(int x, int y){
        setPosition(x, y);
        refresh();
        // Fades the content in from fully transparent after the window is placed at (x, y).
        setContentAlpha(0f);
        setViewVisibility(View.VISIBLE);
        getAnimator().alpha(1f).start();
        super.onHide();
    }

    @Override
    protected void onShown(){
        super.onShown();
    }

    @Override
    protected String getPageName(){
        return getClass().getName();
    }

    class CenterContentView extends DragContainer {
        public CenterContentView(Context context){
            super(context);
            // ViewGroups skip their own drawing by default; this makes draw run for the container.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas){
            super.draw(canvas);
        }
    }
}
