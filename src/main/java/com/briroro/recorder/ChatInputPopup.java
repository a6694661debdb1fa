/*
 * Floating single-line input for sending live chat comments, which moves above the soft keyboard
 * in portrait. A tap on the field makes the window focusable and posts messages to a main-thread
 * Handler, which shows the keyboard and then polls its height. While the keyboard is up the window
 * is re-laid once; after it closes, the small, not-focusable window is restored. computeLayout
 * precomputes the resting position for both orientations from resource sizes and the screen size.
 * Sending goes through ChatInputListener.onCommentSubmit, and the caller reports back through
 * onSendSuccess or onSendFailed, which end the progress state. show() must run before any tap,
 * because it creates the Handler and enables taps.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

/**
 * Floating window for live chat comment input, positioned above the soft keyboard when it is shown.
 */
public class ChatInputPopup extends FloatingWindow {
    private View rootView;
    private EditText commentInput;

    private ChatInputPopup.ChatInputListener listener;
    private boolean vertical;
    /**
     * In landscape these hold swapped values; see updateScreenSize.
     */
    private int screenWidth;
    private int inputHeight;
    private int screenHeight;

    private int panelWidth; //historical panel width without its arrow
    private int panelDistance;//distance between the input and the historical panel
    private int historyPanelHeight;//historical panel height

    private int commentBoxWidth;

    private int windowX;

    /**
     * Status bar height, added to the landscape Y position.
     */
    private int topOffset;

    /**
     * Resting positions for each orientation, filled by computeLayout and applied by
     * updatePosition.
     */
    private int verticalX;
    private int verticalY;
    private int horizontalX;
    private int horizontalY;
    private Handler handler;
    private boolean canSend;
    /**
     * Set by show() and setVertical(), and cleared after the first keyboard check that follows.
     */
    private boolean firstCheck;
    /**
     * Allows one extra 650 ms check when a reading right after a tap finds no keyboard.
     */
    private boolean retryCheck;
    /**
     * Makes updateForHeight run once per tap, when the keyboard is first seen, rather than on
     * every 500 ms poll.
     */
    private boolean pendingLayout;
    private ProgressBar sendProgress;
    private ImageView sendIcon;

    private Handler createHandler() {
        // Bound to the main looper so the delayed steps run on the UI thread, where the views and
        // window are changed.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    //click event is processed,then show keyboard
                    case 1:{
                        if (commentInput != null) {
                            // Focus is requested before showSoftInput, because the keyboard is
                            // requested for this view.
                            commentInput.requestFocus();
                            showKeyboard();
                        }
                        Logger.log("lvchtnptwndw", "show input");
                        // The first check after show() or setVertical() waits 1000 ms instead of
                        // 650 ms, giving the keyboard longer to appear before its height is read.
                        handler.sendEmptyMessageDelayed(0, firstCheck? 1000:650);
                        firstCheck = false;
                        break;
                    }
                    //in the first or second check,we can get the keyboard height(when the soft keyboard is actually displayed.)
                    case 0: {
                        int keyboardHeight = DeviceInfo.getInputMethodHeight(context);
                        Logger.log("lvchtnptwndw", "height = " + keyboardHeight);
                        if (keyboardHeight > 0) {//may be show soft keyboard
                            retryCheck = false;
                            if (pendingLayout) {//reset layout params
                                pendingLayout = false;
                                // Example in portrait: screenHeight 1920, keyboard 800 and input
                                // height 120 put the window at Y = 1000, right above the keyboard.
                                updateForHeight(keyboardHeight);
                                LiveAnalytics.reportYoutubeCommentInputClick();
                            }
                            // Polling continues every 500 ms while the keyboard stays up, so
                            // closing it is noticed.
                            handler.sendEmptyMessageDelayed(0, 500);
                        } else if (retryCheck) {
                            retryCheck = false;
                            handler.sendEmptyMessageDelayed(0, 650);
                            Logger.log("lvchtnptwndw", "retry to check input method.");
                        } else {
                            canSend = true;
                            setCursorVisible(false);
                            setFocusableAndRefresh(false);
                            updateForHeight(keyboardHeight);
                        }
                        break;
                    }
                    default:break;
                }

            }
        };
    }

    private void updateSendButton() {
        if (commentInput != null) {
            // Trimmed first, so text of only spaces leaves the send button disabled.
            String content = commentInput.getText().toString().trim();
            sendIcon.setEnabled(!TextUtils.isEmpty(content));
        }
    }

    private void clearInput() {
        if (commentInput != null) {
            commentInput.setText("");
        }
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            sendProgress.setVisibility(View.VISIBLE);
            sendIcon.setVisibility(View.INVISIBLE);
        } else {
            sendProgress.setVisibility(View.INVISIBLE);
            sendIcon.setVisibility(View.VISIBLE);
        }
    }

    private void initSizes() {
        // The input is as wide as the history panel minus its arrow and both arrow margins; for
        // example 600 - 40 - 2 * 10 = 540.
        panelWidth = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_comment_panel_width) - context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_panel_arrow_width) - context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_panel_arrow_margin) * 2;
        inputHeight = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_chat_input_height);
        setWidth(panelWidth);
        setHeight(inputHeight);
    }

    private void resetSize() {
        setWidth(panelWidth);
        setHeight(inputHeight);
    }

    private void updateForHeight(int keyboardHeight) {
        // Only portrait with a visible keyboard stretches the window to full width at x 0; every
        // other case returns it to the panel size at the precomputed position.
        if (keyboardHeight > 0 && vertical) {
            setWidth(screenWidth);
            setPosition(0, screenHeight - (keyboardHeight + getHeight()));
        } else {
            resetSize();
            updatePosition();
        }
        refresh();
    }

    private void initDimensions() {
        historyPanelHeight = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_comment_panel_height);
        panelDistance = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_chat_input_to_panel_dist);
        commentBoxWidth = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_box_width);
        windowX = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_window_x);
        topOffset = DeviceInfo.getStatusBarHeight(context);
        updateScreenSize();
        computeLayout();
    }

    private void computeLayout() {
        // computeVerticalX must run first because computeVerticalY and computeHorizontalX both
        // read verticalX.
        computeVerticalX();
        computeVerticalY();
        computeHorizontalY();
        computeHorizontalX();
        Logger.log("lvchtnptwndw", "screenHeight = " + screenHeight);
        Logger.log("lvchtnptwndw", "mVerticalX = " + verticalX);
        Logger.log("lvchtnptwndw", "mVerticalY = " + verticalY);
        Logger.log("lvchtnptwndw", "mHorizontalY = " + horizontalY);
        Logger.log("lvchtnptwndw", "mHorizontalX = " + horizontalX);
        Logger.log("lvchtnptwndw", "mDist2Panel = " + panelDistance);
    }

    private void computeVerticalX() {
        verticalX = windowX;
    }

    private void computeVerticalY() {
        // Relies on getHeight() already being the input height set in initSizes. Example: 1920 -
        // (24 + 500 + 120 + 20) = 1256.
        verticalY = screenHeight - (verticalX + historyPanelHeight + getHeight() + panelDistance);
    }

    private void computeHorizontalX() {
        // Uses screenHeight, which holds getScreenWidth's value in landscape; for example 1920 -
        // 600 - 24 = 1296.
        horizontalX = screenHeight - commentBoxWidth - verticalX;
    }

    private void computeHorizontalY() {
        horizontalY = topOffset + historyPanelHeight + panelDistance;
    }

    private void updateScreenSize() {
        if (vertical) {
            screenHeight = DeviceInfo.getScreenHeight(context);
            screenWidth = DeviceInfo.getScreenWidth(context);
        } else {
            // In landscape the width and height readings are stored swapped, which is what
            // computeHorizontalX and updateForHeight then read.
            screenHeight = DeviceInfo.getScreenWidth(context);
            screenWidth = DeviceInfo.getScreenHeight(context);
        }
    }

    public ChatInputPopup(Context context) {
        super(context);
        initSizes();
        // vertical must be known before initDimensions(), because updateScreenSize() branches on
        // it.
        vertical = DeviceInfo.getScreenWidth(this.context) < DeviceInfo.getScreenHeight(this.context);
        initDimensions();
        rootView = createContentView();
        setContent(rootView);
        // The window starts not focusable, so it takes no input focus until the field is tapped.
        setFocusableAndRefresh(false);
    }

    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_chat_input_window_layout, null);
        sendIcon = view.findViewById(R.id.panel_send_icon);
        commentInput = view.findViewById(R.id.panel_add_comment_et);
        sendProgress = view.findViewById(R.id.panel_send_loading);

        sendIcon.setOnClickListener(v -> onSendClicked(v));
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        commentInput.setOnClickListener(v -> onInputClicked(v));
        // The cursor stays hidden until a tap, and the send button starts disabled for the empty
        // field.
        setCursorVisible(false);
        updateSendButton();

        return view;
    }

    private void onSendClicked(View view) {
        if (listener != null) {
            String content = commentInput.getText().toString().trim();
            if (!TextUtils.isEmpty(content)) {
                // The progress indicator stays up until the caller calls onSendSuccess or
                // onSendFailed; the text is cleared only on success.
                setLoading(true);
                listener.onCommentSubmit(content);
            }
        }
    }

    // makes the window focusable and shows the keyboard; its height is checked afterwards to reposition the window
    private void onInputClicked(View view) {
        setCursorVisible(true);
        Logger.log("lvchtnptwndw", "onclick ....canClick = " + canSend);
        // canSend blocks repeated clicks while a keyboard cycle is running. It becomes true again
        // only in show() or when the keyboard is seen closed.
        if (canSend) {
            canSend = false;
            retryCheck = true;
            pendingLayout = true;
            setFocusableAndRefresh(true);
            // The focus and keyboard step is posted 100 ms later, after the focusable flag has
            // been pushed to the window.
            handler.sendEmptyMessageDelayed(1, 100);
            if (listener != null) {
                // Runs on each accepted tap, not on taps blocked by canSend.
                listener.onInputReady();
            }
        }
    }

    private void setCursorVisible(boolean visible) {
        if (commentInput != null) {
            commentInput.setCursorVisible(visible);
        }
    }

    public void setPanelHidden(boolean hidden) {
        setPanelVisible(!hidden);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && commentInput != null) {
            imm.showSoftInput(commentInput, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && commentInput != null) {
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    private void setPanelVisible(boolean visible) {
        if (rootView == null) {
            return;
        }
        // Showing clears the touch flags but leaves FLAG_NOT_FOCUSABLE as it was; hiding sets the
        // not-touchable, not-touch-modal and not-focusable flags together.
        if (visible) {
            if (rootView.getVisibility() != View.VISIBLE) {
                rootView.setVisibility(View.VISIBLE);
            }
            makeTouchable();
        } else {
            if (rootView.getVisibility() == View.VISIBLE) {
                rootView.setVisibility(View.GONE);
            }
            makeNotFocusable();
        }
    }

    // clears FLAG_NOT_TOUCHABLE, FLAG_FORCE_NOT_FULLSCREEN and FLAG_NOT_TOUCH_MODAL
    public void makeTouchable() {
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        refresh();
    }

    // make the window not focusable and not touchable
    private void makeNotFocusable() {
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        refresh();
    }

    /**
     * Toggles only FLAG_NOT_FOCUSABLE; the touch-related flags are left unchanged.
     */
    public void setFocusableAndRefresh(boolean enabled) {
        if (enabled) {
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        refresh();
    }


    private void updatePosition() {
        if (vertical) {
            setPosition(verticalX, verticalY);
        } else {
            setPosition(horizontalX, horizontalY);
        }
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        updateScreenSize();
        computeLayout();
        updatePosition();
        refresh();
        // The next keyboard check waits longer, as it does after show().
        firstCheck = true;
    }

    @Override
    protected String getPageName() {
        return getClass().getName();
    }

    public void onSendSuccess(ChatMessage chatItem) {
        // Hides the progress indicator, empties the field and closes the keyboard; the Handler
        // poll then sees the keyboard gone and restores the window.
        setLoading(false);
        clearInput();
        hideKeyboard();
        LiveAnalytics.reportYoutubeSendMessageSuccess();
    }

    public void onSendFailed(int error, Exception exception) {
        setLoading(false);
        ToastUtils.showToast(R.string.fenix_fail_to_send_comment);
        // The failure is shown to the user and reported with a text built from the error code.
        LiveAnalytics.reportYoutubeSendMessageFail(buildErrorMessage(error, exception));
    }

    private String buildErrorMessage(int error, Exception exception) {
        StringBuilder msg = new StringBuilder();
        // Codes 16 to 19 map to fixed texts; any other code yields an empty string. Example: code
        // 19 with a non-YouTube exception whose message is "timeout" gives
        // "chat_send_error_timeout".
        switch (error) {
            case 16:
                msg.append("need login");
                break;
            case 17:
                msg.append("live chat id is null");
                break;
            case 18:
                msg.append("result is null");
                break;
            case 19:
                msg.append("chat_send_error_");
                if (exception instanceof YouTubeJsonResponseException) {
                    YouTubeJsonResponseException jsonException = (YouTubeJsonResponseException) exception;
                    YoutubeErrorDetails details = new YoutubeErrorDetails(jsonException);
                    msg.append(details.getReason());
                } else if (exception != null) {
                    msg.append(exception.getMessage());
                } else {
                    msg.append("Exception not know because exception is null");
                }
                break;
            default:
                break;
        }
        return msg.toString();
    }

    @Override
    public void show() {
        super.show();
        // A fresh handler is made on each show, because dismiss() drops the previous one.
        handler = createHandler();
        updateScreenSize();
        computeLayout();
        updatePosition();
        refresh();
        canSend = true;
        firstCheck = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pending show and poll messages are dropped so none runs against the dismissed window;
        // show() creates a new Handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public void setListener(ChatInputPopup.ChatInputListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the caller: onCommentSubmit receives trimmed, non-empty text, and
     * onInputReady signals an accepted tap on the field.
     */
    public interface ChatInputListener {
        void onCommentSubmit(String content);
        void onInputReady();
    }
}
