package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The app's dialog: a title, a message or a custom view, and up to two buttons, on the fenix_dialog
 * card. Button clicks go to DialogInterface.OnClickListener with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class CustomDialog extends android.app.Dialog {
    private final View titlePanel;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentPanel;
    private final View buttonPanel;
    protected final TextView positiveButton;
    private final TextView negativeButton;
    private final View closeButton;
    private DialogInterface.OnDismissListener dismissListener;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fenix_dialog);
        titlePanel = findViewById(R.id.title_panel);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        contentPanel = findViewById(R.id.content_panel);
        buttonPanel = findViewById(R.id.btn_panel);
        positiveButton = findViewById(R.id.pos_btn);
        negativeButton = findViewById(R.id.neg_btn);
        closeButton = findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(v -> cancel());
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        setTitleVisible(title != null);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setTitleVisible(boolean visible) {
        titlePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setShowTitle(boolean visible) { setTitleVisible(visible); }
    public void showTitle(boolean visible) { setTitleVisible(visible); }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    public void setMessageVisible(boolean visible) {
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setMessageMaxLines(int lines) {
        messageView.setMaxLines(lines);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /** A custom view takes the message's place. */
    public void setView(View view) {
        contentPanel.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            contentPanel.addView(view);
            messageView.setVisibility(View.GONE);
        }
    }

    public void setCustomView(View view) { setView(view); }

    public void setPadding(int left, int top, int right, int bottom) {
        contentPanel.setPadding(left, top, right, bottom);
    }

    private void bindButton(TextView button, CharSequence text, int which,
                            DialogInterface.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            } else {
                dismiss();
            }
        });
        buttonPanel.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(positiveButton, text, DialogInterface.BUTTON_POSITIVE, listener);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getText(textId), listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(negativeButton, text, DialogInterface.BUTTON_NEGATIVE, listener);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    public void setNegativeButtonText(int textId) {
        negativeButton.setText(textId);
    }

    public void setShowFooter(boolean visible) {
        buttonPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        positiveButton.setVisibility(visible ? boundVisibility(positiveButton) : View.GONE);
        negativeButton.setVisibility(visible ? boundVisibility(negativeButton) : View.GONE);
    }

    private int boundVisibility(TextView button) {
        return button.hasOnClickListeners() && button.length() > 0 ? View.VISIBLE : View.GONE;
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCloseVisible(boolean visible) { setCloseButtonVisible(visible); }
    public void setShowClose(boolean visible) { setCloseButtonVisible(visible); }
    public void setShowCloseButton(boolean visible) { setCloseButtonVisible(visible); }
    public void showCloseButton(boolean visible) { setCloseButtonVisible(visible); }
    public void setCancelEnabled(boolean enabled) { setCancelable(enabled); }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        super.setOnDismissListener(listener);
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return dismissListener;
    }

    public void setWidth(int width) {
        this.width = width;
        applySize();
    }

    public void setDialogWidth(int width) { setWidth(width); }

    public void setHeight(int height) {
        this.height = height;
        applySize();
    }

    public void setFullWidth(boolean full) {
        setWidth(full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void applySize() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, height);
        }
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    public void setPosition(int gravity) {
        setGravity(gravity == 0 ? android.view.Gravity.CENTER : gravity);
    }

    public void setWindowAnimations(int animations) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(animations);
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        setWindowAnimations(enabled ? R.style.fenix_common_dialog_anim : 0);
    }

    public void setDimAmount(float amount) {
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(amount);
        }
    }

    public void setDimEnabled(boolean enabled) {
        Window window = getWindow();
        if (window != null) {
            if (enabled) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }

    public void setContentLayout(View view) { setView(view); }
    public void setDialogContentView(View view) { setView(view); }
    public void setContent(View view) { setView(view); }
    public void setDialogTitle(CharSequence title) { setTitle(title); }
    public void setTitleText(CharSequence title) { setTitle(title); }
    public void setDialogCancelable(boolean cancelable) { setCancelable(cancelable); }
    public void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) { setOnDismissListener(listener); }
    public void setDialogHeight(int height) { setHeight(height); }
    public void setAnimationStyle(int animations) { setWindowAnimations(animations); }

    /** Margin around the custom view, in pixels. */
    public void setMargin(int margin) { setContentMargin(margin); }

    public void setContentMargin(int margin) {
        ViewGroup.LayoutParams lp = contentPanel.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(margin, margin, margin, margin);
            contentPanel.setLayoutParams(lp);
        }
    }

    /** Width of the custom view's panel (a size or MATCH_PARENT/WRAP_CONTENT). */
    public void setContentSize(int size) {
        ViewGroup.LayoutParams lp = contentPanel.getLayoutParams();
        lp.width = size;
        contentPanel.setLayoutParams(lp);
    }

    /** The given button (BUTTON_POSITIVE or BUTTON_NEGATIVE) is drawn selected. */
    public void setHighlightedButton(int which) {
        positiveButton.setSelected(which == DialogInterface.BUTTON_POSITIVE);
        negativeButton.setSelected(which == DialogInterface.BUTTON_NEGATIVE);
    }

    /** Collects the settings and makes the dialog on build, create or show. */
    public static class CustomDialogBuilder {
        private final Context context;
        private CharSequence title;
        private boolean titleVisible = true;
        private String message;
        private int messageGravity = -1;
        private int messageMaxLines = -1;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnKeyListener keyListener;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside;
        private boolean closeVisible;
        private int width = -100;
        private int style = -1;
        private int gravity = -1;
        private int animationStyle = -1;

        public CustomDialogBuilder(Context context) {
            this.context = context;
        }

        public CustomDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public CustomDialogBuilder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public CustomDialogBuilder setTitleText(CharSequence title) { return setTitle(title); }
        public CustomDialogBuilder setDialogTitle(CharSequence title) { return setTitle(title); }

        public CustomDialogBuilder setTitleVisible(boolean visible) {
            titleVisible = visible;
            return this;
        }

        public CustomDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomDialogBuilder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        public CustomDialogBuilder setMessageGravity(int gravity) {
            messageGravity = gravity;
            return this;
        }

        public CustomDialogBuilder setMessageMaxLines(int lines) {
            messageMaxLines = lines;
            return this;
        }

        /** The message's gravity as a style number (Gravity value). */
        public CustomDialogBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        public CustomDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public CustomDialogBuilder setCustomView(View view) { return setView(view); }

        public CustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public CustomDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public CustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public CustomDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public CustomDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public CustomDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            keyListener = listener;
            return this;
        }

        public CustomDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public CustomDialogBuilder setCloseVisible(boolean visible) {
            closeVisible = visible;
            return this;
        }

        public CustomDialogBuilder setCloseButtonVisible(boolean visible) { return setCloseVisible(visible); }
        public CustomDialogBuilder setShowCloseButton(boolean visible) { return setCloseVisible(visible); }

        public CustomDialogBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public CustomDialogBuilder setContentView(View view) { return setView(view); }
        public CustomDialogBuilder setContent(View view) { return setView(view); }

        public CustomDialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public CustomDialogBuilder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public CustomDialog build() {
            return build(context);
        }

        /** Builds with the given context (e.g. the activity that shows it), not the builder's. */
        public CustomDialog build(Context context) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitle(title);
            if (!titleVisible) {
                dialog.setTitleVisible(false);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (messageGravity >= 0) {
                dialog.setMessageGravity(messageGravity);
            } else if (style >= 0) {
                dialog.setMessageGravity(style);
            }
            if (messageMaxLines > 0) {
                dialog.setMessageMaxLines(messageMaxLines);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setNegativeButton(negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCloseButtonVisible(closeVisible);
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            if (width != -100) {
                dialog.setWidth(width);
            }
            if (gravity >= 0) {
                dialog.setGravity(gravity);
            }
            if (animationStyle > 0) {
                dialog.setWindowAnimations(animationStyle);
            }
            return dialog;
        }

        public CustomDialog create() {
            return build();
        }

        public CustomDialog show() {
            CustomDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
