/*
 * Shows live chat comments in a floating overlay with two lists built from the same ChatMessage
 * objects: a compact display list that keeps only the newest five and fades each one out, and a
 * full history list that can be expanded. addMessage sets each message's view type, feeds both
 * lists and hides the first-time prompt, while showHistory swaps which RecyclerView is visible and
 * animates the history open. Window position and list direction follow the vertical flag, which
 * setVertical and setInputShown recompute. The window starts not touchable and not focusable; it
 * becomes touchable only once the shown history overflows, and hiding the history restores the
 * flags.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ChatCommentWindow extends FloatingWindow {
    private RecyclerView displayRecycler;
    private RecyclerView historyRecycler;
    private DisplayAdapter displayAdapter;
    private HistoryAdapter historyAdapter;
    private LinearLayoutManager displayLayoutManager;
    private LinearLayoutManager historyLayoutManager;
    private List<ChatMessage> displayMessages;
    private List<ChatMessage> historyMessages;
    private TextView firstPrompt;

    /**
     * Holds the status bar height from DeviceInfo; landscape placement adds it to Y so the window
     * starts below the bar.
     */
    private int screenHeight;
    private int windowX;
    private int windowY;

    /**
     * The panel height, input height and gap are subtracted in portrait and added in landscape by
     * updatePosition, keeping the window clear of the history panel and the chat input.
     */
    private int historyPanelHeight;
    private int panelDistance;
    /**
     * Zero while the chat input is hidden; setInputShown sets it and repositions the window.
     */
    private int inputHeight;
    private boolean vertical;

    /**
     * Per-platform switches read by assignMessageType; a false flag turns that platform's messages
     * into empty placeholder rows.
     */
    private boolean youtubeEnabled = true;
    private boolean facebookEnabled = true;
    private boolean twitchEnabled = true;
    private ObjectAnimator scaleAnimator;
    /**
     * Sticky: checkHistoryOverflow sets this to true and nothing here resets it, so once the
     * history has overflowed it keeps counting as full.
     */
    private boolean historyFull = false;
    private boolean historyVisible = false;
    /**
     * True while the history is scrolled to its last item; new history messages only scroll into
     * view when it is true, so a reader looking at older messages is not pulled to the end.
     */
    private boolean autoScroll = true;

    public ChatCommentWindow(Context context) {
        super(context);
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_box_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_box_height));
        // Portrait is detected as width smaller than height; for example 1080x1920 gives vertical
        // = true.
        vertical = DeviceInfo.getScreenWidth(this.context) < DeviceInfo.getScreenHeight(this.context);
        initSizes();
        initLists();
        // initLists must run first because the adapters read the lists, and createWindowView must
        // run before updateReverseLayout, which uses the layout managers created there.
        setContent(createWindowView());
        updateReverseLayout();
        updatePosition();
        makeNotFocusable();
    }

    private void initSizes() {
        windowY = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_window_y);
        screenHeight = DeviceInfo.getStatusBarHeight(context);
        historyPanelHeight = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_comment_panel_height);
        windowX = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_window_x);
        panelDistance = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_chat_input_to_panel_dist);
    }

    public void setInputShown(boolean shown) {
        if (shown) {
            inputHeight = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_chat_input_height);
        } else {
            inputHeight = 0;
        }
        updatePosition();
        refresh();
    }

    private void updatePosition() {
        if (vertical) {
            setX(windowX);
            // Example: screen height 1920, window height 300, windowY 40, panel 500, input 0, gap
            // 20 gives Y = 1920 - 300 - 40 - 500 - 0 - 20 = 1060; showing the input lifts the
            // window by the input height.
            setY(DeviceInfo.getScreenHeight(context) - getHeight() - windowY - historyPanelHeight - inputHeight - panelDistance);
        } else {
            // Landscape anchors the window windowX from the right edge and below the status bar,
            // panel, input and gap.
            setX(DeviceInfo.getScreenWidth(context) - getWidth() - windowX);
            setY(screenHeight + historyPanelHeight + inputHeight + panelDistance);
        }
    }

    private View createWindowView() {
        RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fenix_live_comment_box_floating_window, null);
        displayRecycler = rootView.findViewById(R.id.live_display_comment_recycler_view);
        displayLayoutManager = createLayoutManager(context);
        displayRecycler.setLayoutManager(displayLayoutManager);
        // Stacking from the end keeps items packed toward the end of the list, where new messages
        // are appended.
        displayLayoutManager.setStackFromEnd(true);
        // No item animator, so removing the oldest display item and inserting the newest take
        // effect together.
        displayRecycler.setItemAnimator(null);
        displayAdapter = new DisplayAdapter();
        displayRecycler.setAdapter(displayAdapter);

        historyRecycler = rootView.findViewById(R.id.live_historical_comment_recycler_view);
        historyLayoutManager = new LinearLayoutManager(context);
        historyLayoutManager.setStackFromEnd(true);
        historyRecycler.setLayoutManager(historyLayoutManager);
        // When a history item finishes its add animation, the same overflow check used after the
        // expand animation can make the window touchable so the filled list can be scrolled.
        historyRecycler.setItemAnimator(new ChatItemAnimator() {
            @Override
            public void onAddFinished(RecyclerView.ViewHolder viewHolder) {
                if(historyVisible && hasFocusFlags() && checkHistoryOverflow()){
                    clearFocusFlags();
                }
            }
        });
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.addOnScrollListener(scrollListener);
        firstPrompt = rootView.findViewById(R.id.live_comment_first_prompt);
        return rootView;
    }

    /**
     * The display list refuses user scrolling; only scrollDisplayToBottom moves it.
     */
    private LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            int totalItems = recyclerView.getAdapter().getItemCount();
            int visibleCount = layoutManager.getChildCount();
            // Example: with 20 items, stopping with position 19 visible sets autoScroll to true;
            // stopping at position 15 sets it to false.
            if (lastVisible == totalItems - 1 && visibleCount > 0) {
                autoScroll = true;
            } else {
                autoScroll = false;
            }
        }
    };

    public void showFirstPrompt() {
        // Does nothing once any message exists; addMessage and showHistory hide the prompt again.
        if (historyMessages.size() > 0) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) firstPrompt.getLayoutParams();
        // A different RelativeLayout rule is added for each orientation before the prompt is made
        // visible.
        if (vertical) {
            params.addRule(12);
        } else {
            params.addRule(10);
        }
        firstPrompt.setLayoutParams(params);
        firstPrompt.setVisibility(View.VISIBLE);
    }

    private void hideFirstPrompt() {
        if (firstPrompt.getVisibility() == View.VISIBLE) {
            firstPrompt.setVisibility(View.GONE);
        }
    }

    private void initLists() {
        displayMessages = new ArrayList<>();
        historyMessages = new ArrayList<>();
    }

    // make the window not focusable and not touchable
    private void makeNotFocusable() {
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        refresh();
    }

    /**
     * True if any of the three touch-related flags is set. FLAG_NOT_FOCUSABLE is not checked and
     * is not cleared by clearFocusFlags, so the window becomes touchable without taking input
     * focus.
     */
    private boolean hasFocusFlags() {
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
    }

    private void clearFocusFlags(){
        // Refreshes the window only when at least one flag actually changes.
        if (hasFocusFlags()) {
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            refresh();
        }
    }

    @Override
    protected String getPageName() {
        return getClass().getName();
    }

    private void scrollDisplayToBottom() {
        // For an empty list the target is position 0 rather than -1.
        int pos = displayMessages.size() > 0 ? displayMessages.size() - 1 : 0;
        displayLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    private void scrollHistoryToBottom() {
        int pos = historyMessages.size() > 0 ? historyMessages.size() - 1 : 0;
        historyLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

    private void addToDisplay(ChatMessage msg) {
        // Caps the display at five: a sixth message first removes index 0 and notifies the
        // adapter, then inserts at position 4, so adapter positions stay in step with the list.
        if (displayMessages.size() >= 5) {
            displayMessages.remove(0);
            displayAdapter.notifyItemRemoved(0);
        }
        displayMessages.add(msg);
        displayAdapter.notifyItemInserted(displayMessages.size() - 1);
        scrollDisplayToBottom();
    }

    private void addToHistory(ChatMessage msg) {
        historyMessages.add(msg);
        historyAdapter.notifyItemInserted(historyMessages.size() - 1);
        // Every message lands in history, but the list only follows it when the user was already
        // at the end.
        if (autoScroll) {
            scrollHistoryToBottom();
        }
    }

    public void addMessage(ChatMessage msg) {
        // The type must be set before the message reaches either adapter, because both use
        // priority as the view type when they create its row.
        assignMessageType(msg);
        addToDisplay(msg);
        addToHistory(msg);
        hideFirstPrompt();
    }

    // view type 1 shows the message, 2 hides it
    private void assignMessageType(ChatMessage msg) {
        // Only in multicast mode; otherwise priority keeps whatever value it already had. Orders
        // 1, 2 and 3 check the YouTube, Facebook and Twitch flags, and any other order is always
        // shown.
        if (msg != null && PlatformManager.isPlatform(PlatformManager.PlatformType.MULTICAST)) {
            if (msg.order == 1) {
                msg.priority = isYoutubeEnabled() ? 1 : 2;
            } else if (msg.order == 2) {
                msg.priority = isFacebookEnabled() ? 1 : 2;
            } else if (msg.order == 3) {
                msg.priority = isTwitchEnabled() ? 1 : 2;
            } else {
                msg.priority = 1;
            }
        }
    }

    public void addMessages(List<ChatMessage> messages) {
        // Null or empty input is a no-op. Otherwise each message goes through addMessage in order,
        // so adding eight leaves the last five in the display and all eight in the history.
        if (messages == null || messages.size() == 0) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            addMessage(messages.get(i));
        }
    }

    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView messageText;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.live_recycler_item);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 2 gets the empty placeholder layout; every other value gets a normal text row.
            if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_hide_item, parent, false);
                return new PlaceholderViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_comment_box_recycler_view_item, parent, false);
                return new HistoryViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry reports type 1 but stays blank, because onBindViewHolder only fills
            // rows for non-null messages with priority 1.
            ChatMessage msg = historyMessages.get(position);
            if (msg != null) {
                return msg.priority;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage msg = historyMessages.get(position);
            if (msg != null && msg.priority == 1) {
                if (holder instanceof HistoryViewHolder) {
                    ((HistoryViewHolder) holder).messageText.setText(buildMessageText(msg), TextView.BufferType.SPANNABLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return historyMessages.size();
        }
    }

    class DisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class DisplayViewHolder extends RecyclerView.ViewHolder {
            TextView messageText;
            /**
             * Runs 0 to 700 over 7000 ms, but the listener only changes alpha above 600, so the
             * text stays opaque for most of the run and then fades: 650 gives alpha 0.5 and 700
             * gives 0.
             */
            ValueAnimator fadeAnimator;

            public DisplayViewHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.live_recycler_item);
                fadeAnimator = ValueAnimator.ofInt(0, 700).setDuration(7000);
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int value = (Integer) animation.getAnimatedValue();
                        if (value > 600) {
                            messageText.setAlpha(1.0f - (value - 600) / 100.0f);
                        }
                    }
                });
            }

            void startFade() {
                if (fadeAnimator != null) {
                    // Alpha is reset before starting because holders are recycled and may still
                    // carry the faded alpha of an earlier message.
                    messageText.setAlpha(1.0f);
                    fadeAnimator.start();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage msg = displayMessages.get(position);
            if (msg != null) {
                return msg.priority;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_hide_item, parent, false);
                return new PlaceholderViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.fenix_live_comment_box_recycler_view_item, parent, false);
                return new DisplayViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage msg = displayMessages.get(position);
            if (msg != null && msg.priority == 1) {
                if (holder instanceof DisplayViewHolder) {
                    DisplayViewHolder vh = (DisplayViewHolder) holder;
                    vh.messageText.setText(buildMessageText(msg));
                    // visible is cleared on first bind, so later rebinds of the same message set
                    // its text without starting the fade again.
                    if (msg.visible) {
                        msg.visible = false;
                        vh.startFade();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return displayMessages.size();
        }
    }

    /**
     * Empty row for messages from disabled platforms, so adapter positions still match the message
     * lists.
     */
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public boolean isYoutubeEnabled() {
        return youtubeEnabled;
    }

    public boolean isFacebookEnabled() {
        return facebookEnabled;
    }

    public boolean isTwitchEnabled() {
        return twitchEnabled;
    }

    /**
     * Any order other than 2 or 3 gets the same icon as order 1.
     */
    private int getPlatformIcon(int order) {
        if (order == 1) {
            return R.drawable.fenix_multi_live_chat_icon_ytb;
        } else if (order == 2) {
            return R.drawable.fenix_multi_live_chat_icon_fb;
        } else if (order == 3) {
            return R.drawable.fenix_multi_live_chat_icon_twitch;
        }
        return R.drawable.fenix_multi_live_chat_icon_ytb;
    }

    /**
     * Both lists always share one direction: normal in portrait and reversed in landscape.
     * setVertical calls this again when the orientation changes.
     */
    private void updateReverseLayout() {
        if (vertical) {
            displayLayoutManager.setReverseLayout(false);
            historyLayoutManager.setReverseLayout(false);
        } else {
            displayLayoutManager.setReverseLayout(true);
            historyLayoutManager.setReverseLayout(true);
        }
    }

    /**
     * Showing swaps in the history, scrolls it to the newest item, re-enables auto-scroll, plays a
     * 500 ms scaleY 0 to 1 expansion and then runs the callback. Hiding scrolls the display list
     * to its end, swaps it back in and makes the window not touchable and not focusable again.
     */
    public void showHistory(boolean show, ShowCallback callback) {
        historyVisible = show;
        hideFirstPrompt();
        if (historyVisible) {
            historyRecycler.setVisibility(View.VISIBLE);
            displayRecycler.setVisibility(View.INVISIBLE);
            scrollHistoryToBottom();
            autoScroll = true;
            // start expansion animation
            if(scaleAnimator==null){
                // Created once and reused on later shows; pivot X 0 makes the expansion grow from
                // the left edge.
                scaleAnimator = ObjectAnimator.ofFloat(historyRecycler, "scaleY", new float[]{0f,1f});
                scaleAnimator.setDuration(500);
                historyRecycler.setPivotX(0);
            }
            if (vertical) {
                // Portrait pivots on the measured bottom so the list grows upward, while landscape
                // pivots at the top so it grows downward; the measured height is read on each
                // show.
                historyRecycler.setPivotY(historyRecycler.getMeasuredHeight());
            } else {
                historyRecycler.setPivotY(0);
            }
            scaleAnimator.start();
            // Old listeners are removed so repeated shows don't stack end callbacks; the new
            // listener still sees this run end, because the animation finishes later.
            scaleAnimator.removeAllListeners();
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The window is made touchable only if the history is still shown when the
                    // expansion ends and its items overflow.
                    if(historyVisible && hasFocusFlags() && checkHistoryOverflow()){
                        clearFocusFlags();
                    }
                }
            });
            if(callback!=null){
                callback.checkAndShow();
            }
        } else {
            scrollDisplayToBottom();
            displayRecycler.setVisibility(View.VISIBLE);
            historyRecycler.setVisibility(View.INVISIBLE);
            makeNotFocusable();
        }
    }

    private boolean checkHistoryOverflow() {
        if (!historyFull) {
            // Sums the measured heights of the currently attached history children only, and
            // compares the total with the window height.
            int totalHeight = 0;
            int lastPos = 0;
            if (historyRecycler != null) {
                int childCount = historyLayoutManager.getChildCount();
                lastPos = historyLayoutManager.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View child = historyLayoutManager.getChildAt(i);
                    if (child != null) {
                        totalHeight += child.getMeasuredHeight();
                    }
                }
            }
            // Example with window height 300: children totalling 320 mark it full; 210 marks it
            // full only when there are at least two items, since 210 > 200; 180 does not.
            if (totalHeight > getHeight()) {
                historyFull = true;
            } else if (totalHeight > ((getHeight() * 2) / 3) && lastPos > 1) {
                historyFull = true;
            }
        }
        return historyFull;
    }

    private SpannableStringBuilder buildMessageText(ChatMessage msg) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (msg != null) {
            String name = msg.authorName;
            String content = msg.content;
            int order = msg.order;
            if (PlatformManager.isPlatform(PlatformManager.PlatformType.MULTICAST)) {
                // In multicast mode a four-character prefix is added, and its first three
                // characters are covered by the platform icon span, leaving the space as a gap
                // before the name.
                builder.append("mul ");
                CenteredImageSpan span = new CenteredImageSpan(FenixRecorderApplication.getAppContext(), getPlatformIcon(order), 1);
                builder.setSpan(span, 0, 3, 1);
            }
            SpannableString nameSpan = new SpannableString(name);
            nameSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.fenix_live_comment_user_name_color)), 0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The message content follows the name after " : ".
            builder.append(nameSpan).append(" : ").append(content);
        }
        return builder;
    }

    public void setVertical(boolean vertical) {
        // The list direction and window position are recomputed for the new orientation, then the
        // window layout is pushed.
        this.vertical = vertical;
        updateReverseLayout();
        updatePosition();
        refresh();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Invoked by showHistory right after the expand animation starts, and only when the history is
     * being shown and the callback is non-null.
     */
    @FunctionalInterface
    public interface ShowCallback{
        void checkAndShow();
    }
}
