/*
 * Builds a heads-up window from the values collected in the nested Builder. The window shows an
 * optional rounded large icon, a title, content text, a small button and a row of image buttons
 * that share the width evenly. The constructor checks the actions before anything is inflated. It
 * then takes the window id from the builder's small icon and installs the inflated view as the
 * window content. show() changes the layout params only for ongoing windows before handing off to
 * the parent. Builder fields are public, and each setter returns the builder so a chain can end
 * with build(context).
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class ActionNotification extends SwipeHeadsUpWindow {
    private ActionNotification.Builder builder;

    /**
     * Throws IllegalArgumentException when actions is null or empty, so a window is never built
     * without at least one action button.
     */
    public ActionNotification(ActionNotification.Builder builder, Context context) {
        super(context);
        if (builder.actions == null) {
            throw new IllegalArgumentException("you must set actions!");
        } else if (builder.actions.length < 1) {
            throw new IllegalArgumentException("you must set one action at least!");
        } else {
            this.builder = builder;
            // The small icon value doubles as the window id; RecordNotificationFactory passes 205
            // here.
            this.windowId = this.builder.smallIcon;
            this.setContent(this.createContentView());
        }
    }

    @Override
    public void show() {
        // Only ongoing windows become TYPE_APPLICATION windows that take no key focus and let
        // touches outside them pass through. The flags are set before super.show() so the parent
        // shows the window with them. Other windows keep the parent's params.
        if (this.builder.ongoing) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        super.show();
    }

    private View createContentView() {
        View root = LayoutInflater.from(this.context).inflate(R.layout.fenix_recorder_noti_layout, null);
        root.setBackgroundColor(Color.WHITE);
        // The same contentClickListener is set on the whole root and, in bindViews, on the small
        // button, so both start the same action.
        root.setOnClickListener(this.builder.contentClickListener);
        this.bindViews(root);
        this.addActionButtons(root, this.builder.actions);
        return root;
    }

    private void bindViews(View layout) {
        // The large icon is optional. When it is absent, or rounding returns null, the icon view
        // is left as the layout defines it. Otherwise it becomes a square of fenix_cn_icon_size
        // pixels with rounded corners.
        if (this.builder.largeIcon != null) {
            Resources resources = this.context.getResources();
            Bitmap icon = BitmapUtils.createRoundedBitmap(this.builder.largeIcon, resources.getDimensionPixelOffset(R.dimen.fenix_cn_icon_size), resources.getDimensionPixelOffset(R.dimen.fenix_cn_icon_size), resources.getDimension(R.dimen.fenix_cn_icon_corner_radius));
            if (icon != null) {
                ImageView iconView = layout.findViewById(R.id.fenix_cn_icon);
                iconView.setImageBitmap(icon);
            }
        }

        TextView titleView = layout.findViewById(R.id.fenix_cn_title);
        // Alpha 222 and 138 out of 255 give black text about 87% and 54% opaque for the title and
        // content.
        titleView.setTextColor(Color.argb(222, 0, 0, 0));
        titleView.setText(this.builder.title);
        TextView contentView = layout.findViewById(R.id.fenix_cn_content);
        contentView.setTextColor(Color.argb(138, 0, 0, 0));
        contentView.setText(this.builder.content);
        // The status bar height is split between top and bottom padding; a 48 px bar gives 24 px
        // above and 24 px below.
        int statusBarHeight = DeviceInfo.getStatusBarHeight(this.context);
        layout.findViewById(R.id.fenix_cn_normal_layout).setPadding(0, statusBarHeight / 2, 0, statusBarHeight / 2);
        TextView smallButton = layout.findViewById(R.id.fenix_cn_small_button);
        smallButton.setText(this.builder.smallButtonText);
        smallButton.setOnClickListener(this.builder.contentClickListener);
        // GONE also frees the space the view would take.
        layout.findViewById(R.id.fenix_cn_play).setVisibility(this.builder.showPlayButton ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.fenix_cn_corner_mark).setVisibility(this.builder.showCornerMark ? View.VISIBLE : View.GONE);
    }

    private void addActionButtons(View view, ActionNotification.Action[] actions) {
        if (actions != null) {
            // Builds parallel arrays with one icon and one listener per action, in action order.
            int[] icons = new int[actions.length];
            View.OnClickListener[] listeners = new View.OnClickListener[actions.length];

            for(int index = 0; index < actions.length; ++index) {
                icons[index] = actions[index].iconRes;
                listeners[index] = actions[index].listener;
            }

            if (icons.length != listeners.length) {
                throw new IllegalArgumentException("The length of action string resource array isn't equal to the lenght of listeners array");
            } else {
                LinearLayout bottomLayout = view.findViewById(R.id.buttons);
                // Width 0 with weight 1 splits the row evenly among the buttons, and
                // MATCH_PARENT is the height. One params instance is shared by every button.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1.0F;

                // Each button is inflated fresh and appended in array order, so actions[0] is the
                // first button in the row.
                for(int index = 0; index < actions.length; ++index) {
                    ImageView button = (ImageView)LayoutInflater.from(this.context).inflate(R.layout.fenix_noti_action_btn_layout, null);
                    button.setImageResource(icons[index]);
                    button.setLayoutParams(params);
                    button.setOnClickListener(listeners[index]);
                    bottomLayout.addView(button);
                }

            }
        }
    }

    @Override
    protected String getPageName() {
        // Uses the runtime class's fully qualified name, so a subclass reports its own name.
        return this.getClass().getName();
    }

    /**
     * One action button: the drawable resource it shows and its click listener.
     */
    public static class Action {
        public int iconRes;
        public View.OnClickListener listener;
    }

    /**
     * title, content and smallButtonText are string resource ids that go to setText(int). Unset
     * booleans default to false, so the play button and corner mark are hidden and the window is
     * not ongoing.
     */
    public static class Builder {
        public int smallIcon;
        public Bitmap largeIcon;
        public int title;
        public int content;
        public View.OnClickListener contentClickListener;
        public int smallButtonText;
        public boolean showPlayButton;
        public boolean showCornerMark;
        public boolean ongoing;
        public ActionNotification.Action[] actions;

        public ActionNotification.Builder setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public ActionNotification.Builder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public ActionNotification.Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public ActionNotification.Builder setContent(int content) {
            this.content = content;
            return this;
        }

        public ActionNotification.Builder setContentClickListener(View.OnClickListener contentClickListener) {
            this.contentClickListener = contentClickListener;
            return this;
        }

        public ActionNotification.Builder setSmallButtonText(int smallButtonText) {
            this.smallButtonText = smallButtonText;
            return this;
        }

        public ActionNotification.Builder setPlayButtonVisible(boolean showPlayButton) {
            this.showPlayButton = showPlayButton;
            return this;
        }

        public ActionNotification.Builder setCornerMarkVisible(boolean showCornerMark) {
            this.showCornerMark = showCornerMark;
            return this;
        }

        public ActionNotification.Builder setOngoing(boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }

        public ActionNotification.Builder setActions(ActionNotification.Action[] actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Runs the constructor's checks, so it throws when actions was never set or is empty.
         */
        public ActionNotification build(Context context) {
            return new ActionNotification(this, context);
        }
    }
}
