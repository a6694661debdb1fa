/*
 * Shows an alert for a live-stream event in an inflated two-text layout: a name line with an icon
 * and an action line. showMessage ignores null or invalid messages, stores the rest and binds by
 * type: 0 donation, 1 subscribe, 3 gift; other types are stored but change nothing. The layout's
 * orientation decides how a donation is laid out. setScreenOrientation sets that orientation and
 * binds the stored message again. setScale grows the text at once and the icons at the next bind.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.LayoutHelper;

public class MessageRemindView extends LinearLayout {
    private TextView userNameView;
    private TextView actionInfoView;
    private LiveGoalInfo message;

    private float scale = 1f;

    public MessageRemindView(Context context) {
        this(context, null);
    }

    public MessageRemindView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageRemindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fenix_livetools_message_remind_view, this);
        // The view sets its own wrap-content layout params.
        setLayoutParams(new LayoutHelper.LayoutParamsCompat(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        userNameView = view.findViewById(R.id.user_name);
        actionInfoView = view.findViewById(R.id.action_info);

        setGravity(Gravity.CENTER);
    }

    public void showMessage(LiveGoalInfo message) {
        if (message == null || !message.isValid()) {
            return;
        }
        // Kept so setScreenOrientation can bind it again after the orientation changes.
        this.message = message;

        switch (message.getType()) {
            case 0:
                bindDonationMessage(message);
                break;
            case 1:
                bindSubscribeMessage(message);
                break;
            case 3:
                bindGiftMessage(message);
                break;
        }
    }

    private void bindDonationMessage(LiveGoalInfo message) {
        String money = message.getAmountText();
        // In horizontal layout the name and the donation hint are joined in one text, and the
        // action text is cleared.
        if (getOrientation() == HORIZONTAL) {
            userNameView.setTextColor(Color.WHITE);
            Drawable drawable = getResources().getDrawable(R.drawable.fenix_donation_icon_landscape_layer_list);
            // Icon bounds are the drawable's minimum size times scale, so the icon grows with the
            // text.
            drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
            userNameView.setCompoundDrawables(drawable, null, null, null);
            userNameView.setCompoundDrawablePadding(8);

            String name = message.getName();
            final int nameLength = name.length();
            // Relies on the formatted hint containing the amount text, because its index places
            // the enlarged span.
            String donation = getResources().getString(R.string.donation_hint, "", money);
            int moneyStart = donation.indexOf(money);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name + " " + donation);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(
                            getResources().getColor(R.color.donation_golden)),
                    0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The name plus one space comes before the hint, so the money span is offset by
            // nameLength + 1. Example: a 3-character name and money at index 5 of the hint give a
            // span starting at 9.
            spannableStringBuilder.setSpan(sizeSpan, nameLength + 1 + moneyStart,
                    nameLength + 1 + moneyStart + money.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            userNameView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            actionInfoView.setText("");
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.fenix_donation_icon_portrait_layer_list);
            drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
            userNameView.setCompoundDrawables(drawable, null, null, null);
            userNameView.setCompoundDrawablePadding(8);

            String donation = getResources().getString(R.string.donation_hint, "", money);
            int index = donation.indexOf(money);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(donation);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            spannableStringBuilder.setSpan(sizeSpan, index, index + money.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionInfoView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            userNameView.setText(message.getName(), TextView.BufferType.SPANNABLE);
            userNameView.setTextColor(getResources().getColor(R.color.donation_golden));
        }
    }

    private void bindSubscribeMessage(LiveGoalInfo message) {
        Drawable drawable = getResources().getDrawable(R.drawable.fenix_subscribe_icon_layer_list);
        drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
        userNameView.setCompoundDrawables(drawable, null, null, null);
        userNameView.setCompoundDrawablePadding(8);

        // The hint is formatted with an empty argument and shown as the action text.
        String hint = getResources().getString(R.string.fenix_subscribe_hint, "");
        actionInfoView.setText(hint);
        userNameView.setTextColor(getResources().getColor(R.color.subscribe_brown));
        userNameView.setText(message.getName(), TextView.BufferType.SPANNABLE);
    }

    private void bindGiftMessage(LiveGoalInfo message) {
        // Switches the layout to vertical, and it stays vertical until setScreenOrientation
        // changes it. The action text is left as it was.
        setOrientation(LinearLayout.VERTICAL);

        Drawable drawable = getResources().getDrawable(R.drawable.fenix_newmsg_gift_icon_layer_list);
        drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
        userNameView.setCompoundDrawables(drawable, null, null, null);
        userNameView.setCompoundDrawablePadding(8);

        userNameView.setTextColor(getResources().getColor(R.color.donation_golden));
        userNameView.setText(message.getName(), TextView.BufferType.SPANNABLE);
    }

    /**
     * Landscape gives horizontal and portrait gives vertical; any other value keeps the current
     * orientation. In every case the stored message is bound again, which does nothing if no
     * message has been shown yet.
     */
    public void setScreenOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setOrientation(HORIZONTAL);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setOrientation(VERTICAL);
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:

        }
        showMessage(message);
    }

    /**
     * Values of 0 or less are ignored. Text sizes are multiplied by their current size, so two
     * calls with 2 make text 4 times larger, while icons use only the latest scale, giving 2 times
     * their minimum size.
     */
    public void setScale(float scaleX) {
        if (scaleX > 0) {
            this.scale = scaleX;
            userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, userNameView.getTextSize() * scale);
            actionInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionInfoView.getTextSize() * scale);
        }
    }
}
