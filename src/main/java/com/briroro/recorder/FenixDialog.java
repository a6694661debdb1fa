/*
 * Shows a dialog-styled card as its own full-screen, dimmed window, added straight to the
 * WindowManager from a FrameLayout subclass. The constructor builds the window parameters,
 * inflates the card layout and finds its parts. Setters then fill in the title, message, custom
 * view and buttons. show() and dismiss() add and remove the window, and the showing flag guards
 * against double adds and removals. Outside taps, the back key, the close button and a home-key
 * broadcast can all lead into cancel(), which runs the cancel listener and then dismisses. Builder
 * collects settings and applies the non-default ones to a fresh dialog.
 */
package com.briroro.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The view itself fills the whole window, so any touch outside the centered card reaches this
 * view's onTouchEvent, while the card blocks its own touches so they never get here.
 */
public class FenixDialog extends FrameLayout {
    /**
     * Governs both outside taps and the back key: when true, either one cancels the dialog.
     */
    private boolean cancelableOnOutsideTouch;
    protected final WindowManager windowManager;
    /**
     * Built once in the constructor and reused by show() and refresh(); the window setters change
     * it in place.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * True from the start of a show() until dismiss(); show() checks it to avoid a second addView,
     * and dismiss() and refresh() do nothing while it is false.
     */
    private boolean showing = false;

    private View container;
    private FrameLayout contentPanel;
    private View titlePanel;
    private TextView titleView;

    private View buttonPanel;
    private TextView messageView;

    private TextView positiveButton;
    private TextView negativeButton;
    private View closeButton;
    private View quickActionLine;

    private OnCancelListener cancelListener;
    /**
     * When set, the close button calls it with the value 5 instead of cancelling.
     */
    private OnDialogClickListener closeListener;
    private OnDismissListener dismissListener;

    /**
     * Read by the home-key receiver, which is registered whenever the view is attached; this flag
     * alone decides whether the receiver acts.
     */
    private boolean cancelOnHomeKey;

    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS and compares its "reason" extra with "homekey"; any
     * other reason, or the flag being off, leaves the dialog up.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (cancelOnHomeKey) {
                    if (TextUtils.equals(reason, "homekey")) {
                        cancel();
                    }
                }
            }
        }
    };

    private View loadingView;
    private OnHideListener hideListener;

    /**
     * The window type is resolved and the layout inflated here, so a subclass override of
     * getWindowType() runs before the subclass's own fields are assigned.
     */
    public FenixDialog(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        initLayoutParams();

        setContentView(R.layout.fenix_dialog);
        initViews();
    }

    private void initViews() {
        container = findViewById(R.id.container);
        titleView = findViewById(com.bumptech.glide.R.id.title);
        titlePanel = findViewById(R.id.title_panel);
        loadingView = findViewById(R.id.fenix_loading_view);
        closeButton = findViewById(R.id.dialog_close);
        // Without a close listener the close button cancels, so the cancel listener runs; with
        // one, the listener decides, and the dialog stays up unless the listener dismisses it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClick(FenixDialog.this, 5);
                } else {
                    cancel();
                }
            }
        });
        messageView = findViewById(R.id.message);
        contentPanel = findViewById(R.id.content_panel);
        positiveButton = findViewById(R.id.pos_btn);
        negativeButton = findViewById(R.id.neg_btn);
        buttonPanel = findViewById(R.id.btn_panel);

        quickActionLine = findViewById(R.id.dugame_quickaction_line);
    }

    private void initLayoutParams() {
        int type = getWindowType();
        // MATCH_PARENT on both axes makes the window cover the screen so outside taps are caught
        // by this view, and FLAG_DIM_BEHIND with the 0.5 dimAmount below darkens what lies behind.
        // FLAG_NOT_FOCUSABLE is absent, so the window takes focus and receives key events such as
        // back.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.RGBA_8888);

        layoutParams.dimAmount = 0.5f;
        layoutParams.windowAnimations = R.style.fenix_common_dialog_anim;
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Called from the constructor, so an override must not rely on subclass state.
     */
    protected int getWindowType() {
        return FloatPermissionManager.getInstance().getWindowType(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach ties the receiver's lifetime to the
        // window being on screen.
        registerHomeKeyReceiver();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(homeKeyReceiver, filter);
    }

    private void unregisterHomeKeyReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs it so detaching continues.
        try {
            getContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            Logger.log("dpdg", "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    /**
     * A view that already has layout params keeps them; only one without any gets WRAP_CONTENT
     * with the horizontal out-margins. Centering is forced in both cases.
     */
    private void setContentView(View v) {
        LayoutParams layoutParams = (LayoutParams)v.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.fenix_common_dialog_out_margin),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.fenix_common_dialog_out_margin),
                    0);
        }
        layoutParams.gravity = Gravity.CENTER;
        // Consuming touches on the card keeps taps on its empty areas from falling through to
        // FenixDialog.onTouchEvent, where they would cancel; child views such as the buttons still
        // get their events first.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        addView(v, layoutParams);
    }

    private void setContentView(int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent but attachToRoot false gives the view FrameLayout params
        // from its XML attributes without adding it, so the method above can add it centered.
        setContentView(layoutInflater.inflate(layoutId, this, false));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A visible loading view takes priority: a back press only hides it, and a later press may
        // then cancel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && isLoadingVisible()) {
            // hide loading view on back key down
            hideLoading();
            return true;
        }
        // Only ACTION_DOWN cancels, so one press cancels once rather than on both down and up.
        if (cancelableOnOutsideTouch &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While loading is shown, outside taps are swallowed without cancelling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isLoadingVisible()) {
            return true;
        }
        if (cancelableOnOutsideTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
        }
        // Every event reaching this view is consumed, whether or not it cancelled.
        return true;
    }

    /**
     * showing is set before addView and reset if addView throws, so a failed add does not block
     * later show() calls.
     */
    public synchronized void show() {
        if (!showing) {
            showing = true; // To avoid duplicated
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                showing = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * showing is cleared before removeView. If removeView throws, the exception is swallowed,
     * neither listener runs, and the dialog still counts as hidden.
     */
    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        try {
            windowManager.removeView(this);
            // Listeners run after the removal, so a listener that calls show() again adds the
            // window afresh.
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            }
            if (hideListener != null) {
                hideListener.onHide();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pushes layoutParams changes to a showing window; while hidden, the changes wait for the next
     * show(), which adds the window with the same object.
     */
    public void refresh() {
        if (!showing) {
            return;
        }
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            Logger.warn("dpdg", "refresh failed: " + e.getMessage());
        }
    }

    /**
     * The cancel listener runs even when the dialog is not showing; dismiss() then returns early.
     */
    public void cancel() {
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        dismiss();
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * null hides the message view; any other string, including an empty one, shows it.
     */
    public void setMessage(String message) {
        if (message == null) {
            messageView.setVisibility(View.GONE);
            return;
        }
        if (messageView.getVisibility() != View.VISIBLE) {
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(message);
    }

    /**
     * A non-null title also makes quickActionLine visible; null hides only the title panel.
     */
    public void setTitle(String title) {
        if (title == null) {
            titlePanel.setVisibility(GONE);
            return;
        }
        if (titlePanel.getVisibility() != VISIBLE) {
            titlePanel.setVisibility(VISIBLE);
        }
        titleView.setVisibility(VISIBLE);
        quickActionLine.setVisibility(VISIBLE);
        titleView.setText(title);
    }

    /**
     * Each call appends to contentPanel, so two calls stack both views; the message view is hidden
     * each time, and null is ignored.
     */
    public void setView(View view) {
        if (view != null) {
            messageView.setVisibility(GONE);
            contentPanel.addView(view);
        }
    }

    /**
     * The button panel is hidden only when both buttons end up gone. A null listener keeps
     * whatever click listener the positive button already had, and with none a tap does nothing.
     */
    public void setPositiveButton(String positiveButtonText, final OnDialogClickListener positiveDialogClickListener) {
        if (positiveButtonText != null) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setText(positiveButtonText);
            buttonPanel.setVisibility(VISIBLE);
        } else {
            positiveButton.setVisibility(GONE);
            if (negativeButton.getVisibility() != VISIBLE) {
                buttonPanel.setVisibility(GONE);
            }
        }
        if (positiveDialogClickListener != null) {
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    positiveDialogClickListener.onClick(FenixDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }

    public void setNegativeButton(String negativeButtonText, final OnDialogClickListener negativeDialogClickListener) {
        if (negativeButtonText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
            buttonPanel.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
            if (positiveButton.getVisibility() != VISIBLE) {
                buttonPanel.setVisibility(GONE);
            }
        }
        // The negative button always gets a new listener; without a caller listener, a tap
        // dismisses directly and bypasses the cancel listener.
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeDialogClickListener != null) {
                    negativeDialogClickListener.onClick(FenixDialog.this, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Accepts positive pixel sizes, MATCH_PARENT (-1) and WRAP_CONTENT (-2); 0 and other
     * negatives, such as the Builder default -100, leave the container unchanged. The field is set
     * in place with no layout request.
     */
    public void setWidth(int width) {
        if (width > 0 || width == LayoutParams.MATCH_PARENT || width == LayoutParams.WRAP_CONTENT) {
            container.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0 || height == LayoutParams.MATCH_PARENT || height == LayoutParams.WRAP_CONTENT) {
            container.getLayoutParams().height = height;
        }
    }

    public void setCanceledOnTouchOutside(boolean enable) {
        cancelableOnOutsideTouch = enable;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnDialogClickListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Values of 0 or below are ignored, so the Builder default of -1 keeps the type chosen in the
     * constructor.
     */
    public void setWindowType(int type) {
        if(type > 0) {
            layoutParams.type = type;
            refresh();
        }
    }

    /**
     * Only positive amounts apply, so this method cannot turn dimming off.
     */
    public void setDimAmount(float dimAmount) {
        if (dimAmount > 0) {
            layoutParams.dimAmount = dimAmount;
            refresh();
        }
    }

    /**
     * Unlike the two setters above, every value is applied, including 0.
     */
    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
        refresh();
    }

    public void setWindowAnimations(int windowAnimations) {
        layoutParams.windowAnimations = windowAnimations;
        refresh();
    }

    public void flattenCard() {
        // The cast requires the container view in fenix_dialog to be a CardView; otherwise it
        // throws ClassCastException.
        CardView cardView = (CardView)container;
        cardView.setCardElevation(0);
        cardView.setPreventCornerOverlap(false);
        cardView.setRadius(0);
        cardView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setCancelWhenHomeKeyDown(boolean enable) {
        cancelOnHomeKey = enable;
    }

    /**
     * @return true if loading view is being displayed
     */
    private boolean isLoadingVisible() {
        return loadingView != null && loadingView.getVisibility() == VISIBLE;
    }

    /**
     * Hide loading view and call {@link OnHideListener}
     */
    public void hideLoading() {
        loadingView.setVisibility(GONE);
        if (hideListener != null) {
            hideListener.onHide();
        }
    }

    public interface OnCancelListener {
        void onCancel(FenixDialog dialog);
    }

    public interface OnDialogClickListener {
        void onClick(FenixDialog dialog, int which);
    }

    public interface OnHideListener {
        void onHide();
    }

    public  void setOnDismissListener(OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss(FenixDialog di);
    }

    /**
     * Numeric fields start at sentinels that the range checks in createWithContext reject, so
     * those options keep the dialog's own defaults unless changed.
     */
    public static class Builder {
        private OnCancelListener cancelListener;
        private String positiveText;
        private String negativeText;
        private String title;
        private OnDialogClickListener positiveListener;
        private OnDialogClickListener negativeListener;
        private View view;
        private String message;
        private OnDismissListener dismissListener;

        private Context context;
        private boolean cancelOnOutsideTouch;
        private int width;
        private int height;
        private int windowType;
        private float dimAmount;
        private boolean flatCard;
        private boolean cancelOnHomeKey;

        private boolean closeButtonVisible;
        private boolean titleVisible = true;
        private int gravity;
        private int windowAnimations;


        public Builder(Context context) {
            this.context = context;
            cancelOnOutsideTouch = false;
            // -100 is neither a positive size nor MATCH_PARENT (-1) or WRAP_CONTENT (-2), so the
            // width and height checks skip it.
            width = -100;
            height = -100;
            windowType = -1;
            dimAmount = -1.0f;
            // -1 fails the gravity >= 0 check; 0 would pass, unlike the values guarded by > 0
            // checks.
            gravity = -1;
            windowAnimations = -1;
            flatCard = false;
            cancelOnHomeKey = false;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonTextId, final OnDialogClickListener positiveDialogClickListener) {
            // Resolved immediately with the builder's context, not with one later passed to
            // createWithContext.
            positiveText = (String)context.getText(positiveButtonTextId);
            positiveListener = positiveDialogClickListener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonTextId, final OnDialogClickListener negativeDialogClickListener) {
            negativeText = (String)context.getText(negativeButtonTextId);
            negativeListener = negativeDialogClickListener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean enable) {
            cancelOnOutsideTouch = enable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setCloseButtonVisible(boolean visible) {
            closeButtonVisible = visible;
            return this;
        }

        public Builder setTitleVisible(boolean visible) {
            titleVisible = visible;
            return this;
        }

        /** Shows the dialog as an overlay window, above other apps. */
        public Builder setSystemWindow(boolean systemWindow) {
            // false resets to -1, which createWithContext skips, so the dialog keeps the window
            // type from its own constructor.
            windowType = systemWindow ? FloatPermissionManager.getInstance().getWindowType(context) : -1;
            return this;
        }

        public Builder setCancelWhenHomeKeyDown(boolean enable) {
            cancelOnHomeKey = enable;
            return this;
        }

        public FenixDialog create() {
            return createWithContext(context);
        }

        /**
         * The dialog's views use the given context, while button text was already resolved with
         * the builder's context.
         */
        public FenixDialog createWithContext(Context context) {
            FenixDialog dialog = new FenixDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            // A null title with titleVisible true leaves the layout's default title state;
            // titleVisible false hides the panel even when a title is set.
            if (title != null || !titleVisible) {
                dialog.setTitle(titleVisible ? title : null);
            }

            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }

            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }

            if (view != null) {
                dialog.setView(view);
            }

            dialog.setCanceledOnTouchOutside(cancelOnOutsideTouch);

            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }

            // Always applied, so the close button is hidden unless the builder asked for it,
            // whatever the layout sets.
            dialog.setCloseButtonVisible(closeButtonVisible);

            // positive number, MATCH_PARENT and WRAP_CONTENT are allowed
            if (width > 0 || width == LayoutParams.MATCH_PARENT || width == LayoutParams.WRAP_CONTENT) {
                dialog.setWidth(width);
            }

            // positive number, MATCH_PARENT and WRAP_CONTENT are allowed
            if (height > 0 || height == LayoutParams.MATCH_PARENT || height == LayoutParams.WRAP_CONTENT) {
                dialog.setHeight(height);
            }

            if (windowType > 0) {
                dialog.setWindowType(windowType);
            }

            if (dimAmount > 0) {
                dialog.setDimAmount(dimAmount);
            }

            if (gravity >= 0) {
                dialog.setGravity(gravity);
            }

            // The -1 default fails this check and keeps the animation style set in
            // initLayoutParams.
            if (windowAnimations > 0) {
                dialog.setWindowAnimations(windowAnimations);
            }

            if (flatCard) {
                dialog.flattenCard();
            }

            dialog.setCancelWhenHomeKeyDown(cancelOnHomeKey);

            return dialog;
        }

        /**
         * The dialog is returned whether or not its window was added, since FenixDialog.show()
         * catches add failures itself.
         */
        public FenixDialog show() {
            FenixDialog dialog = create();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
            return dialog;
        }
    }
}
