/*
 * Shows a retention offer dialog that lists six premium features in a three-column grid; the
 * feature icons pulse one after another. Buy and restore taps go to a DialogCallback. A controller
 * drives the title, price text, loading spinner, explanation line and restore-link visibility
 * through the PremiumDialogView methods. Any dismissal logs a close, cancels the icon animations,
 * sets RESULT_OK on the host activity and finishes it. The window width is 74% of the shorter
 * screen side, and show logs a page view only when the window actually appears.
 */
package com.briroro.recorder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class BillingRetainDialog extends Dialog implements PremiumDialogView {
    private TextView titleText;
    private TextView buyButton;
    private View progressBar;
    private TextView restoreText;
    private TextView explainText;
    private boolean buyClicked;
    private boolean restoreClicked;
    private QuitFeatureAdapter adapter;
    /**
     * The three arrays are parallel and indexed by grid position: greyIcons holds the resting
     * icon, lightIcons replaces it when that item's pulse starts, and featureTitles labels it.
     * getItemCount uses featureTitles.length, so both icon arrays need at least that many entries.
     */
    private final int[] greyIcons = {
            R.drawable.fenix_feature_remove_watermark_grey,
            R.drawable.fenix_feature_personal_watermark_grey,
            R.drawable.fenix_feature_brush_grey,
            R.drawable.fenix_feature_crop_video_grey,
            R.drawable.fenix_feature_video_speed_grey,
            R.drawable.fenix_feature_compress_grey
    };
    private final int[] lightIcons = {
            R.drawable.fenix_feature_remove_watermark_light,
            R.drawable.fenix_feature_personal_watermark_light,
            R.drawable.fenix_feature_brush_light,
            R.drawable.fenix_feature_crop_video_light,
            R.drawable.fenix_feature_video_speed_light,
            R.drawable.fenix_feature_compress_light
    };
    private final int[] featureTitles = {
            R.string.fenix_video_speed,
            R.string.fenix_personalized_watermark,
            R.string.fenix_settings_brush,
            R.string.fenix_crop_video,
            R.string.fenix_video_speed,
            R.string.fenix_video_compress_title
    };
    private DialogCallback listener;
    private boolean fromQuit = false;
    private String source;
    private String value;

    public BillingRetainDialog(Activity context, String source, String value) {
        super(context, R.style.FenixTheme_CustomDialog);
        this.source = source;
        this.value = value;
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_premium_sub_quit_dialog_layout, null);
        RecyclerView quitRecyclerView = contentView.findViewById(R.id.fenix_quit_recycler_view);
        // Three columns with vertical scrolling disabled, so the six items lay out as two fixed
        // rows.
        quitRecyclerView.setLayoutManager(new GridLayoutManager(context, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        adapter = new QuitFeatureAdapter();
        quitRecyclerView.setAdapter(adapter);
        // Method references route each clickable view to its own private handler.
        contentView.findViewById(R.id.fenix_dialog_close).setOnClickListener(this::onCloseClick);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        titleText = contentView.findViewById(R.id.fenix_feature_title);
        buyButton = contentView.findViewById(R.id.fenix_quit_buy_btn);
        progressBar = contentView.findViewById(R.id.fenix_subscribe_progressbar);
        buyButton.setOnClickListener(this::onBuyClick);
        restoreText = contentView.findViewById(R.id.fenix_quit_restore_tv);
        restoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        restoreText.getPaint().setAntiAlias(true);
        restoreText.setOnClickListener(this::onRestoreClick);
        explainText = contentView.findViewById(R.id.fenix_quit_explain);
        // Every dismissal path, whether the close icon or an outside touch, ends in onDismissed,
        // which finishes the host.
        setOnDismissListener((dialog) -> {
            onDismissed(context, dialog);
        });
        Point displaySize = ActivityFinisher.getDisplaySize(context);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Same width rule as the guide dialog: 74% of the shorter display side, so 1080×1920 gives
        // 799 px.
        params.width = (int) (Math.min(displaySize.x, displaySize.y) * .74);
        getWindow().setAttributes(params);
    }

    @Override
    public void setTitle(String title) {
        // titleText is looked up in the constructor, so it exists before any controller call.
        titleText.setText(title);
    }

    @Override
    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setMessage(String message) {
        // Null or empty means loading: the spinner shows and the button is blanked to a single
        // space. Otherwise the spinner hides and the message becomes the button label.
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
        if (explainText != null) {
            explainText.setText(text);
        }
    }

    @Override
    public void setProgress(int progress) {
        // progress is applied directly as a View visibility constant to the restore link.
        if (restoreText != null) {
            restoreText.setVisibility(progress);
        }
    }

    @Override
    public void setFromQuit(boolean cancel) {
        fromQuit = cancel;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Buy and restore leave the dialog open and act only through the listener; without one, a tap
     * does nothing beyond setting the flag.
     */
    private void onBuyClick(View view) {
        buyClicked = true;
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void onRestoreClick(View view) {
        restoreClicked = true;
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Animations are cancelled before the activity finishes. The result is set before finish
     * because Android only delivers a result set before finishing.
     */
    private void onDismissed(Activity context, DialogInterface dialog) {
        BillingLogger.logPageClose("billing_retain_dialog", source, value);
        if (adapter != null) {
            adapter.cancelAnimations();
        }
        context.setResult(Activity.RESULT_OK);
        context.finish();
    }

    /**
     * Builds one grid cell per feature and keeps every AnimatorSet it starts, so cancelAnimations
     * can stop them together.
     */
    class QuitFeatureAdapter extends RecyclerView.Adapter {
        private List<AnimatorSet> animators = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFeatureViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFeature((FeatureViewHolder) holder, position);
        }

        public FeatureViewHolder createFeatureViewHolder(ViewGroup parent, int viewType) {
            FeatureViewHolder holder = new FeatureViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fenix_premium_sub_quit_feature_item, parent, false));
            return holder;
        }

        /**
         * Each bind shows the grey icon and starts a pulse: scale goes 1→0.9→1 and alpha 1→0.5→1.
         * The set is appended to animators on every bind, including rebinds of a recycled holder.
         */
        public void bindFeature(FeatureViewHolder holder, int position) {
            holder.nameText.setText(featureTitles[position]);
            holder.iconImage.setImageResource(greyIcons[position]);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(holder.iconImage, View.SCALE_X, 1f, 0.9f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(holder.iconImage, View.SCALE_Y, 1f, 0.9f, 1f);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(holder.iconImage, View.ALPHA, 1f, 0.5f, 1f);
            // The light icon replaces the grey one once scaleX starts, and nothing switches it
            // back.
            scaleX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    holder.iconImage.setImageResource(lightIcons[position]);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY, alpha);
            animatorSet.setDuration(800);
            // Delays stagger the pulses in grid order: item 0 starts at once and item 5 after 5 ×
            // 800 = 4000 ms.
            animatorSet.setStartDelay(position * 800);
            animatorSet.start();
            animators.add(animatorSet);
        }

        @Override
        public int getItemCount() {
            return featureTitles.length;
        }

        /**
         * Cancels every set recorded so far, whether it is still waiting out its delay or already
         * running.
         */
        public void cancelAnimations() {
            for (AnimatorSet set : animators) {
                set.cancel();
            }
        }
    }

    /**
     * Caches the name and icon views of one feature cell, so binding needs no view lookups.
     */
    class FeatureViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconImage;

        public FeatureViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_feature_name);
            iconImage = itemView.findViewById(R.id.iv_feature_icon);
        }
    }

    @Override
    public void show() {
        // Nothing is shown for a finishing or destroyed activity, and a BadTokenException is
        // swallowed; no show event is logged in either case.
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        try {
            super.show();
            BillingLogger.logPageShow("billing_retain_dialog", source, value);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }
}
