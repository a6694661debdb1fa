package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A floating window the user drags with a finger. On release it snaps to the nearest screen edge
 * (0 top, 1 left, 2 right, 3 bottom) and reports onDocked to its DragController; a release while
 * the window is held by the close target (setMoveWindow(false)) reports onDragFinished instead.
 * A docked window can be moved half beyond its edge (moveToEdge) and back (showFully).
 */
public abstract class DraggableFloatingWindow extends FloatingWindow {

    /** Runs when a snap animation ends. */
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    private DragController dragController = new DragController();
    private boolean moveWindow = true;
    private ValueAnimator snapAnimator;

    public DraggableFloatingWindow(Context context) {
        super(context);
        DragContainer container = createContainer(this.context);
        container.window = this;
        contentContainer = container;
        dragController.init(this.context, this);
    }

    /** Subclasses return their own container to draw it themselves. */
    protected DragContainer createContainer(Context context) {
        return new DragContainer(context);
    }

    public void setCallback(DragController controller) {
        dragController = controller;
        controller.setDragWindow(this);
    }

    public void setDragController(DragController controller) {
        setCallback(controller);
    }

    public void setMoveWindow(boolean moveWindow) {
        this.moveWindow = moveWindow;
    }

    public boolean isMoveWindow() {
        return moveWindow;
    }

    public void hide() {
        dismiss();
    }

    public boolean isAttached() {
        return isShowing();
    }

    public void updateLayout() {
        refresh();
    }

    public boolean isTouchable() {
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    public int getPositionX() {
        return getX();
    }

    public int getPositionY() {
        return getY();
    }

    public int getCenterX() {
        return getX() + getWidth() / 2;
    }

    public int getCenterY() {
        return getY() + getHeight() / 2;
    }

    public int getViewWidth() {
        return contentContainer.getWidth();
    }

    public float getViewAlpha() {
        return contentContainer.getAlpha();
    }

    public void setViewAlpha(float alpha) {
        contentContainer.setAlpha(alpha);
    }

    public ViewPropertyAnimator animateView() {
        return contentContainer.animate();
    }

    public void runDelayed(Runnable action, int delay) {
        contentContainer.postDelayed(action, delay);
    }

    /** The screen edge nearest to the window's center: 0 top, 1 left, 2 right, 3 bottom. */
    public int getEdge() {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        int cx = getCenterX();
        int cy = getCenterY();
        int left = cx;
        int right = screenWidth - cx;
        int top = cy;
        int bottom = screenHeight - cy;
        int min = Math.min(Math.min(left, right), Math.min(top, bottom));
        if (min == left) {
            return 1;
        } else if (min == right) {
            return 2;
        } else if (min == top) {
            return 0;
        }
        return 3;
    }

    /** The rotation that turns a view's bottom towards the edge the window is at. */
    public float getEdgeAngle() {
        switch (getEdge()) {
            case 0:
                return 180f;
            case 1:
                return 90f;
            case 2:
                return 270f;
            default:
                return 0f;
        }
    }

    /** The edge the window touches, plus one (1 left, 2 right, 3 top, 4 bottom); 0 when it touches none. */
    public int getDockSide() {
        int edge = getEdge();
        int margin = getEdgeMargin();
        boolean docked;
        if (edge == 1) {
            docked = getX() <= margin;
        } else if (edge == 2) {
            docked = getX() + getWidth() >= ScreenUtils.getScreenWidth(context) - margin;
        } else if (edge == 0) {
            docked = getY() <= margin;
        } else {
            docked = getY() + getHeight() >= ScreenUtils.getScreenHeight(context) - margin;
        }
        if (!docked) {
            return 0;
        }
        return edge == 1 ? 1 : edge == 2 ? 2 : edge == 0 ? 3 : 4;
    }

    public boolean isHalfHidden() {
        return getEdgeMargin() < 0;
    }

    /** Moves the docked window half beyond its edge. */
    public void moveToEdge() {
        int edge = getEdge();
        setEdgeMargin(-((edge == 1 || edge == 2) ? getWidth() : getHeight()) / 2);
        placeAtEdge(edge);
        show();
    }

    /** Brings a half-hidden window fully back on screen at its edge. */
    public void showFully() {
        setEdgeMargin(0);
        placeAtEdge(getEdge());
        show();
    }

    private void placeAtEdge(int edge) {
        int margin = getEdgeMargin();
        if (edge == 1) {
            setPosition(margin, getY());
        } else if (edge == 2) {
            setPosition(ScreenUtils.getScreenWidth(context) - margin - getWidth(), getY());
        } else if (edge == 0) {
            setPosition(getX(), margin);
        } else {
            setPosition(getX(), ScreenUtils.getScreenHeight(context) - margin - getHeight());
        }
    }

    public void snapToEdge() {
        snapToEdgeThen(null);
    }

    /** Stops a snap that is still moving the window, so a new placement stands. */
    public void onHide() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
    }

    /** Places the window where it was saved last. */
    public void savePosition(int x, int y) {
        setPosition(x, y);
    }

    /** Animates the window to its nearest edge; the listener and the controller's onDocked run at the end. */
    public void snapToEdgeThen(final AnimationEndListener listener) {
        int edge = getEdge();
        int margin = getEdgeMargin();
        if (edge == 1) {
            animateX(margin, listener);
        } else if (edge == 2) {
            animateX(ScreenUtils.getScreenWidth(context) - margin - getWidth(), listener);
        } else if (edge == 0) {
            animateY(margin, listener);
        } else {
            animateY(ScreenUtils.getScreenHeight(context) - margin - getHeight(), listener);
        }
    }

    public void animateX(int targetX, AnimationEndListener listener) {
        animateTo(targetX, getY(), listener);
    }

    public void animateY(int targetY, AnimationEndListener listener) {
        animateTo(getX(), targetY, listener);
    }

    private void animateTo(final int targetX, final int targetY, final AnimationEndListener listener) {
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        final int startX = getX();
        final int startY = getY();
        snapAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(200L);
        snapAnimator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            setPosition(startX + Math.round((targetX - startX) * f), startY + Math.round((targetY - startY) * f));
            refresh();
        });
        snapAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                snapAnimator = null;
                if (canceled) {
                    return;
                }
                if (listener != null) {
                    listener.onAnimationEnd();
                }
                dragController.onDocked();
            }
        });
        snapAnimator.start();
    }

    /** Keeps the window at its edge after a rotation. */
    public void onConfigurationChanged(Configuration newConfig) {
        snapToEdge();
    }

    /**
     * Receives the drag steps of a window. The base steps move the window and relayout it;
     * subclasses hook the press, dock and finish events.
     */
    public static class DragController {
        protected Context context;
        protected DraggableFloatingWindow dragWindow;
        /** The drag-to-close target shown while the window is dragged; none when null. */
        protected CloseFloatWindow closeWindow;

        public void init(Context context, DraggableFloatingWindow window) {
            this.context = context;
            this.dragWindow = window;
        }

        public void setDragWindow(DraggableFloatingWindow window) {
            this.dragWindow = window;
        }

        /** A finger went down on the window. */
        public void onAttach(WindowManager.LayoutParams params) {
        }

        public void onPress() {
            dragWindow.contentContainer.setPressed(true);
        }

        public void onRelease() {
            dragWindow.contentContainer.setPressed(false);
        }

        public void onDragStart(WindowManager.LayoutParams params) {
            if (closeWindow != null) {
                closeWindow.attachTo(dragWindow);
            }
        }

        /** Feeds the close target the window's place under the finger, also while the target holds it. */
        void onDragTo(int x, int y) {
            if (closeWindow != null) {
                WindowManager.LayoutParams moved = new WindowManager.LayoutParams();
                moved.copyFrom(dragWindow.layoutParams);
                moved.x = x;
                moved.y = y;
                closeWindow.onWindowMoved(moved);
            }
        }

        public void onDragMove(float x, float y) {
            dragWindow.setPosition((int) x, (int) y);
            onLayoutChange(dragWindow.layoutParams);
        }

        public void onLayoutChange(WindowManager.LayoutParams params) {
            dragWindow.refresh();
        }

        /** The drag ended and the window settled on an edge. */
        public void onDocked() {
        }

        /** The drag ended while the close target held the window. */
        public void onDragFinished() {
        }

        /** The finger was lifted after a drag. */
        public void onReleased() {
        }
    }

    /** The window's root view: a tap reaches the content, a move beyond the touch slop drags the window. */
    public static class DragContainer extends FrameLayout {
        DraggableFloatingWindow window;
        private final int touchSlop;
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        public DragContainer(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (window == null) {
                return super.dispatchTouchEvent(event);
            }
            DragController controller = window.dragController;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = window.getX();
                    startY = window.getY();
                    dragging = false;
                    controller.onAttach(window.layoutParams);
                    controller.onPress();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        controller.onDragStart(window.layoutParams);
                    }
                    if (dragging) {
                        if (window.moveWindow) {
                            controller.onDragMove(startX + dx, startY + dy);
                        }
                        controller.onDragTo((int) (startX + dx), (int) (startY + dy));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        controller.onRelease();
                        dragging = false;
                        if (controller.closeWindow != null) {
                            CloseFloatWindow target = controller.closeWindow;
                            target.hideAndRun(() -> {
                                target.animateHide();
                                controller.onDragFinished();
                            }, window::snapToEdge);
                        } else if (!window.moveWindow) {
                            controller.onDragFinished();
                        } else {
                            window.snapToEdge();
                        }
                        controller.onReleased();
                        return true;
                    }
                    // The content hears the lift while still pressed, so that a tap clicks it.
                    boolean handled = super.dispatchTouchEvent(event);
                    controller.onRelease();
                    return handled;
                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
