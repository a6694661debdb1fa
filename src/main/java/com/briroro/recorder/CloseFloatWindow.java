/*
 * Runs a full-width, untouchable window over the bottom third of the screen that holds a close
 * target for dragged floating windows. attachTo fades and slides the target in for one
 * DraggableFloatingWindow. Each onWindowMoved call checks how far that window overlaps the target,
 * nudging the target toward it while it moves freely. When the window overlaps the target's inner
 * area, it is locked and animated onto the target with a haptic tick, and moving fully away
 * releases it. hideAndRun then either runs the caller's action, waiting for the snap animation if
 * needed, or hides the target and runs the fallback.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;

public class CloseFloatWindow extends FloatingWindow implements ThemeListener{
    private View closeButton;
    private int offsetX;
    private int offsetY;
    private ValueAnimator animator;
    /**
     * True while the attached window is snapped onto the target. It flips only on the transitions
     * in onWindowMoved and is cleared by animateHide.
     */
    private boolean intersecting = false;
    private DraggableFloatingWindow attachedWindow;
    /**
     * Holds the action until the snap animation ends; hideAndRun sets it when called
     * mid-animation.
     */
    private Runnable pendingAction;
    private boolean animationEnded;
    private CountdownController themeManager = CountdownController.getInstance();

    /**
     * INTERSECT_ENOUGH means the window overlaps the target shrunk by the close-space inset on
     * each side. INTERSECT means it touches only the outer ring.
     */
    public enum Intersection {
        INTERSECT_ENOUGH,
        INTERSECT,
        NO_INTERSECT
    }

    public CloseFloatWindow(Context context){
        super(context);
        ThemeManager.getInstance().addListener(this);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ScreenUtils.getScreenHeight(context) / 3);
        layoutParams.gravity = Gravity.BOTTOM;
        // FLAG_NOT_TOUCHABLE lets touches pass through this large window to whatever lies beneath.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        View view = createCloseView();
        setContent(view);
    }

    @Override
    protected String getPageName(){
        return getClass().getName();
    }

    private View createCloseView(){
        FrameLayout view = (FrameLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.fenix_float_window_close_view, null);
        this.closeButton = view.findViewById(R.id.fenix_close_circle);
        themeManager.apply(this.context, closeButton, "background", R.drawable.fenix_float_close_selector);
        return view;
    }

    @Override
    public void onThemeChanged(){
        themeManager.refresh();
    }

    private Intersection checkIntersection(WindowManager.LayoutParams layoutParams){
        // A hidden or disabled target counts as no overlap, so attachTo keeps it disabled during
        // its entry animation.
        if (closeButton.isShown() && closeButton.isEnabled()){
            Rect windowRect = new Rect(layoutParams.x, layoutParams.y,
                    layoutParams.x + layoutParams.width, layoutParams.y + layoutParams.height);
            int offset[] = new int[2];
            closeButton.getLocationOnScreen(offset);
            int space = context.getResources()
                    .getDimensionPixelSize(R.dimen.fenix_float_window_close_space);
            int width = closeButton.getWidth();
            int height = closeButton.getHeight();
            Rect closeRect = new Rect(offset[0], offset[1], offset[0] + width, offset[1] + height);
            // Example: a 160 px target at (500, 2000) with a 30 px space gives an inner rect from
            // (530, 2030) to (630, 2130). A window overlapping only the outer 30 px ring yields
            // INTERSECT.
            Rect insideRect = new Rect(offset[0] + space, offset[1] + space,
                    offset[0] + width - space, offset[1] + height - space);
            // Rect.intersect overwrites its receiver, so each test uses its own rect. If there is
            // no overlap, it returns false.
            Rect intersectRect = closeRect;
            if (!intersectRect.intersect(windowRect)){
                return Intersection.NO_INTERSECT;
            }
            intersectRect = insideRect;
            if (!intersectRect.intersect(windowRect)){
                return Intersection.INTERSECT;
            }
            return Intersection.INTERSECT_ENOUGH;
        }
        return Intersection.NO_INTERSECT;
    }

    public void reportPageShow(){
        resetPosition();
    }

    public void resetPosition(){
        setHeight(ScreenUtils.getScreenHeight(context) / 3);
        show();
        // The window stays added with its content invisible, which keeps closeButton attached for
        // ensureHidden.
        contentContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show(){
        super.show();
    }

    public void ensureHidden(){
        // Adds the window only if the target is not yet attached, and keeps it fully transparent
        // until attachTo fades it in.
        if (!closeButton.isAttachedToWindow()){
            show();
            closeButton.setAlpha(0f);
        }
    }

    public void attachTo(DraggableFloatingWindow window){
        attachedWindow = window;
        show();
        contentContainer.setVisibility(View.VISIBLE);
        // Example: a window height of 780, a target height of 160 and offsetY 0 give translationY
        // -620.
        int translationY = -getHeight() + closeButton.getHeight() + offsetY;
        int translationX = offsetX;
        // The target stays disabled until the 200 ms entry animation ends, so no overlap is
        // reported while it is still moving.
        closeButton.setEnabled(false);
        closeButton.animate().alpha(1f).translationY(translationY).translationX(translationX)
                .setDuration(200L).withEndAction(new Runnable(){
                    @Override
                    public void run(){
                        closeButton.setEnabled(true);
                    }
                }).start();
    }

    private void moveTo(Point offset){
        setOffset(offset.x, offset.y);
    }

    private void setOffset(int offsetX, int offsetY){
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        closeButton.setTranslationX(this.offsetX);
        // Uses the same formula as attachTo, so offsets apply around the same resting spot.
        closeButton.setTranslationY(-getHeight() + closeButton.getHeight() + this.offsetY);
    }

    public void animateHide(){
        closeButton.animate().alpha(0f).translationY(closeButton.getHeight())
                .withEndAction(new Runnable(){
                    @Override
                    public void run(){
                        // Releases the lock that a snap sets before dropping the window reference.
                        if (attachedWindow != null) {
                            attachedWindow.setMoveWindow(true);
                        }
                        attachedWindow = null;
                        contentContainer.setVisibility(View.INVISIBLE);
                        intersecting = false;
                    }
                }).setDuration(200L).start();
    }

    public Point getCloseCenter(){
        return ScreenUtils.getViewCenter(closeButton);
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }

    public void onWindowMoved(WindowManager.LayoutParams layoutParams){
        // Nothing is tracked when no window is attached.
        if (attachedWindow == null){
            return;
        }
        Intersection intersection = checkIntersection(layoutParams);
        boolean intersectEnough = intersection == Intersection.INTERSECT_ENOUGH;
        boolean noIntersect = intersection == Intersection.NO_INTERSECT;
        // Entering needs inner overlap and leaving needs no overlap at all, so INTERSECT alone
        // never changes state and the snap does not flicker at the border.
        if (intersecting && noIntersect){
            attachedWindow.setMoveWindow(true);
            if (animator != null){
                // A cancelled ValueAnimator still calls onAnimationEnd, so a stored pendingAction
                // runs then too.
                animator.cancel();
            }
            intersecting = !intersecting;
        } else if (!intersecting && intersectEnough){
            // Locks the window so later moves do not reposition it while it animates onto the
            // target.
            attachedWindow.setMoveWindow(false);
            animateBackToCenter();
            ScreenUtils.performSnapFeedback(context);
            intersecting = !intersecting;
        }
        // While the window is locked, the target keeps its current offset.
        if (attachedWindow.isMoveWindow()){
             moveTo(computeOffset(layoutParams));
         }
    }

    public void hideAndRun(Runnable action, Runnable fail){
        if (attachedWindow == null){
            if (fail != null){
                fail.run();
            }
            return;
        }
        // When snapped, action must be non-null. It runs at once if the snap animation has
        // finished, or from onAnimationEnd otherwise.
        if (isIntersecting()){
            if (animationEnded){
                action.run();
            } else {
                pendingAction = action;
            }
        } else {
            // When not snapped, the target starts hiding and fail runs right away, before the hide
            // animation ends.
            animateHide();
            if (fail != null){
                fail.run();
            }
        }
    }

    // Shifts the close button slightly toward the dragged window's position
    private Point computeOffset(WindowManager.LayoutParams layoutParams){
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        // Example: on a 1080x2340 screen, x = 1040 gives (1040 − 540) × 0.04 = 20, and y = 200
        // gives (200 − 1170) × 0.04 = −38.8, cast to −38.
        int offsetX = (int) ((layoutParams.x - screenWidth / 2f) * 0.04f);
        int offsetY = (int) ((layoutParams.y - screenHeight / 2f) * 0.04f);
        return new Point(offsetX, offsetY);
    }

    private void animateBackToCenter(){
        Point center = getCloseCenter();
        int targetX = center.x;
        int targetY = center.y;
        // Subtracting half the window size sets the top-left point so that the window's center
        // lands on the target's center.
        targetX -= attachedWindow.getWidth() / 2;
        targetY -= attachedWindow.getHeight() / 2;
        int x = attachedWindow.getX();
        int y = attachedWindow.getY();
        animateTo(new Point(x, y), new Point(targetX, targetY));
    }

    private void animateTo(Point from, Point to){
        animator = ValueAnimator.ofObject(new TypeEvaluator(){
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue){
                return interpolate(fraction, (Point) startValue, (Point) endValue);
            }

            public Point interpolate(float fraction, Point start, Point end){
                // Linear interpolation: at fraction 0.5 from (0, 0) to (100, 40), it yields (50,
                // 20). OvershootInterpolator briefly pushes the fraction above 1, so the window
                // passes the target before settling.
                int interpolatedX = (int) (start.x + (end.x - start.x) * fraction);
                int interpolatedY = (int) (start.y + (end.y - start.y) * fraction);
                return new Point(interpolatedX, interpolatedY);
            }
        }, from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation){
                Point point = (Point) animation.getAnimatedValue();
                // animateHide can clear attachedWindow while this animation runs.
                if (attachedWindow != null){
                    attachedWindow.setPosition(point.x, point.y);
                    attachedWindow.refresh();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation){
                super.onAnimationEnd(animation);
                if (pendingAction != null){
                    pendingAction.run();
                    pendingAction = null;
                }
                animationEnded = true;
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(100L);
        // Reset before start, so a hideAndRun call during the 100 ms snap stores its action
        // instead of running it.
        animationEnded = false;
        animator.start();
    }

    public boolean isIntersecting(){
        return intersecting;
    }
}
