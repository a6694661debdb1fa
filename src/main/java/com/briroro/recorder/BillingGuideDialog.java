/*
 * Shows a premium upgrade prompt as a fixed-width dialog over an activity. Buy and restore taps go
 * to a DialogCallback, and a controller sets the price text, loading state, explanation line and
 * restore-link visibility through the PremiumDialogView methods. The constructor inflates and
 * wires the layout, marks the prompt as shown in PremiumConfig and sizes the window. Every
 * dismissal logs a close and finishes the host activity; unless the more-features link caused it,
 * the host first reopens PremiumDialogActivity when the dialog was not opened from a quit flow and
 * logSetupEvent returns false.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.briroro.recorder.components.activities.PremiumSubActivity;

public class BillingGuideDialog extends Dialog implements View.OnClickListener, PremiumDialogView {
    private Context context;
    /**
     * Set by the more-features link before it dismisses, so the dismiss listener only finishes the
     * host instead of reopening the premium screen.
     */
    private boolean moreClicked = false;
    /**
     * When true, the dismiss listener skips reopening PremiumDialogActivity; it is set through
     * setFromQuit.
     */
    private boolean fromQuit = false;
    private ImageView topImage;
    private TextView promptText;
    private TextView buyButton;
    private View progressBar;
    private TextView restoreText;
    private TextView explainText;
    private DialogCallback listener;
    private String source;
    private String value;

    public BillingGuideDialog(Activity context, String source, String value) {
        super(context, R.style.FenixTheme_CustomDialog);
        this.context = context;
        this.source = source;
        this.value = value;
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_premium_sub_guide_dialog, null);
        buyButton = contentView.findViewById(R.id.fenix_sub_guide_buy_btn);
        progressBar = contentView.findViewById(R.id.fenix_subscribe_progressbar);
        buyButton.setOnClickListener(this);
        restoreText = contentView.findViewById(R.id.fenix_sub_guide_restore_tv);
        restoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        restoreText.getPaint().setAntiAlias(true);
        restoreText.setOnClickListener(this);
        explainText = contentView.findViewById(R.id.fenix_sub_guide_explain);
        topImage = contentView.findViewById(R.id.fenix_sub_guide_top_img);
        promptText = contentView.findViewById(R.id.fenix_sub_guide_prompt_tv);
        // For the "rmad" source the header image and prompt switch to the remove-ads variant, with
        // the app name filled into the prompt; other sources keep the layout defaults. source must
        // not be null, since equals is called on it.
        if (this.source.equals("rmad")) {
            topImage.setImageResource(R.drawable.fenix_remove_ad_guild);
            promptText.setText(this.context.getString(R.string.fenix_remove_ad_by_upgrading_premium, this.context.getString(R.string.app_name)));
        }
        TextView moreText = contentView.findViewById(R.id.fenix_sub_guide_more_tv);
        moreText.setOnClickListener(this);
        String moreTextContent = this.context.getString(R.string.fenix_premium_guide_check_more_features);
        // Two spaces are appended: the underline covers only the label, and the image span
        // replaces the last space, leaving one space before the arrow icon. For a 4-character
        // label the string is 6 long, underlined over 0–4, with the icon over 5–6.
        SpannableString moreTextWithImg = new SpannableString(moreTextContent + "  ");
        UnderlineSpan underlineSpan = new UnderlineSpan();
        moreTextWithImg.setSpan(underlineSpan, 0, moreTextContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ImageSpan imageSpan = new ImageSpan(this.context, R.drawable.fenix_settings_detail_btn_nomal);
        moreTextWithImg.setSpan(imageSpan, moreTextWithImg.length() - 1, moreTextWithImg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        moreText.setText(moreTextWithImg);
        contentView.findViewById(R.id.fenix_close_iv).setOnClickListener(this);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        setOnDismissListener((dialog) -> {
            BillingLogger.logPageClose("billing_guide_dialog", this.source, this.value);
            if (moreClicked) {
                context.finish();
            } else {
                // Short-circuit evaluation means the cast only runs when fromQuit is false, so in
                // that case the host must be a PremiumDialogActivity; the host is finished on both
                // branches.
                if (!fromQuit && !((PremiumDialogActivity)context).logSetupEvent()) {
                    PremiumDialogActivity.startWithValue(context, 1, this.source, this.value);
                }

                context.finish();
            }
        });
        // Recorded at construction, so the prompt counts as shown even if show later returns early
        // or fails.
        PremiumConfig.getInstance(context).setHspgShown();
        Point displaySize = ActivityFinisher.getDisplaySize(context);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 74% of the shorter screen side, truncated to an int; a 1080×1920 display gives
        // 799 px in either orientation.
        params.width = (int) (Math.min(displaySize.x, displaySize.y) * .74);
        getWindow().setAttributes(params);
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setMessage(String message) {
        // A null or empty message means the price is still loading: the spinner shows and the
        // button is blanked to a single space.
        if (TextUtils.isEmpty(message)) {
            progressBar.setVisibility(View.VISIBLE);
            if (buyButton != null) {
                buyButton.setText(" ");
            }
        } else {
            progressBar.setVisibility(View.GONE);
            if (buyButton != null) {
                buyButton.setText(message);
            }
        }
    }

    @Override
    public void setButtonText(String text) {
        // The text goes to the explanation line under the button, not to the button itself.
        if (explainText != null) {
            explainText.setText(text);
        }
    }

    @Override
    public void setProgress(int progress) {
        // progress is applied directly as a View visibility constant to the restore link, for
        // example View.GONE to hide it.
        if (restoreText != null) {
            restoreText.setVisibility(progress);
        }
    }

    @Override
    public void setFromQuit(boolean cancel) {
        fromQuit = cancel;
    }

    @Override
    public void onClick(View view) {
        // Buy and restore only notify the listener and leave the dialog open; close and the
        // more-features link dismiss it, which runs the dismiss listener's finish logic.
        switch (view.getId()) {
            case R.id.fenix_sub_guide_buy_btn:
                if (listener != null) {
                    listener.onStarted();
                }
                break;
            case R.id.fenix_sub_guide_restore_tv:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.fenix_close_iv:
                dismiss();
                break;
            case R.id.fenix_sub_guide_more_tv:
                // The flag must be set before dismiss so that the dismiss listener sees it and
                // does not reopen the premium screen.
                moreClicked = true;
                PremiumSubActivity.startWithValue(context, source, value, "click_check_more");
                dismiss();
        }
    }

    @Override
    public void show() {
        Context context = getContext();
        // Nothing is shown for a finishing or destroyed activity, and a BadTokenException is
        // swallowed; in both cases no show event is logged.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        try {
            super.show();
            BillingLogger.logPageShow("billing_guide_dialog", source, value);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }
}
