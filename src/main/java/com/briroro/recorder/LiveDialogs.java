/*
 * Static helpers that show YouTube live dialogs built on CustomDialog, each inflated, filled and
 * shown at once from an Activity. The verified-account prompt opens the live-enable screen after
 * it closes, unless the back key closed it. The connect-failed dialog hides empty optional texts,
 * moves a bottom margin onto the last visible text, and runs its callback only after a network
 * check passes. The fix-problem dialog sets the enrollment flag in LiveSettings when confirmed.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.YoutubeConnectFailedRepairActivity;
import com.briroro.recorder.components.activities.YoutubeLiveEnabledActivity;

public class LiveDialogs {

    public static void showVerifiedAccountPrompt(final Activity activity) {

        // A one-element array lets the anonymous key listener write the flag and the dismiss
        // listener read it, since captured locals must be effectively final.
        final boolean[] isBackKeyPressed = new boolean[]{false};

        CustomDialog alertDialog = new CustomDialog(activity);
        alertDialog.setTitleText(null);
        // A touch outside also dismisses the dialog. Because that is not the back key, it still
        // leads to the live-enable screen.
        alertDialog.setCanceledOnTouchOutside(true);

        View layout = LayoutInflater.from(activity).inflate(R.layout.fenix_emoji_dialog_layout, null);

        layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = layout.findViewById(R.id.emoji_message);
        ImageView emojiIcon = layout.findViewById(R.id.emoji_icon);
        // The prompt's format string receives the app name as its argument.
        textView.setText(activity.getString(R.string.fenix_need_verified_youtube_account_prompt, activity.getString(R.string.app_name)));
        emojiIcon.setImageResource(R.drawable.fenix_emoji_smile);

        alertDialog.setCustomView(layout);
        alertDialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isBackKeyPressed[0]) {
                    // Every dismissal path reaches this check, including confirm and an outside
                    // touch. Only a back-key press skips opening the screen.
                    openLiveEnabledActivity(activity);
                }
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    isBackKeyPressed[0] = true;
                }
                // Returning false leaves back-key handling to the dialog, so the dialog still
                // closes after the flag is set.
                return false;
            }
        });
        alertDialog.show();
    }

    private static void openLiveEnabledActivity(Activity activity){
        // Request code 1 is what the activity's onActivityResult receives for this screen.
        activity.startActivityForResult(new Intent(activity, YoutubeLiveEnabledActivity.class), 1);
    }

    private static void showConnectFailedDialog(final Activity activity, String title, String message, String subMessage, String attention, final View.OnClickListener onClickListener){
        View root = LayoutInflater.from(activity).inflate(R.layout.fenix_live_ytb_connect_failed_dialog, null);
        TextView messageView = root.findViewById(R.id.message);
        TextView subMessageView = root.findViewById(R.id.sub_message);
        TextView titleView = root.findViewById(R.id.title);
        TextView attentionView = root.findViewById(R.id.attention);
        // The last visible text view gets the bottom margin
        TextView bottomMarginView = messageView;
        titleView.setText(title);
        messageView.setText(message);

        // A null or empty sub message hides its view, so the margin stays on the message.
        if (TextUtils.isEmpty(subMessage)) {
            subMessageView.setVisibility(View.GONE);
        } else {
            subMessageView.setText(subMessage);
            subMessageView.setVisibility(View.VISIBLE);
            bottomMarginView = subMessageView;
        }
        if (TextUtils.isEmpty(attention)) {
            attentionView.setVisibility(View.GONE);
        } else {
            attentionView.setText(attention);
            attentionView.setVisibility(View.VISIBLE);
            // This check runs last, so attention overrides the sub message. For example, if both
            // are set, attention gets the margin; if only the sub message is set, the sub message
            // gets it.
            bottomMarginView = attentionView;
        }

        // The cast requires the text views to sit in a LinearLayout in this layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomMarginView.getLayoutParams();
        params.bottomMargin = activity.getResources().getDimensionPixelOffset(R.dimen.fenix_live_ytb_repair_dialog_margin_bottom);
        bottomMarginView.setLayoutParams(params);
        final CustomDialog dialog = new CustomDialog.CustomDialogBuilder(activity)
                .setTitleText(null)
                .setCustomView(root)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setWidth(activity.getResources().getDimensionPixelOffset(R.dimen.fenix_youtube_connect_failed_dialog_width))
                .build();
        final View.OnClickListener listener = onClickListener;
        root.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the dialog stays open and a toast is shown, so the user can tap
                // again. The callback runs only after the dismiss.
                if (NetworkUtils.isNetworkConnected(activity, false)) {
                    dialog.dismiss();
                    if(null != listener){
                        listener.onClick(v);
                    }
                } else {
                    ToastUtils.showToast(R.string.fenix_network_error);
                }
            }
        });
        dialog.show();
    }

    public static void showYoutubeConnectFailed(final Activity activity){
        // The sub message's format receives a dashboard address and the app name, and the
        // attention line carries the 24-hour limit text.
        showConnectFailedDialog(activity,
                activity.getString(R.string.fenix_failed_to_connect_youtube_prompt_title),
                activity.getString(R.string.fenix_failed_to_connect_youtube_prompt_message, activity.getString(R.string.app_name)),
                activity.getString(R.string.fenix_failed_to_connect_youtube_prompt_sub_message, "https://www.youtube.com/live_dashboard", activity.getString(R.string.app_name)),
                activity.getString(R.string.fenix_start_live_guide_message_24_hour_limit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The repair click is reported before the repair screen opens.
                        Analytics2.reportConnectFailedRepairClick();
                        YoutubeConnectFailedRepairActivity.start(activity);
                    }
                });
    }

    public static void showFixProblemDialog(final Activity activity) {
        String title = activity.getString(R.string.fenix_fix_problem);
        String tips = activity.getString(R.string.fenix_fix_problem_tips);
        // The layout's root view is cast to TextView, so that layout must have a TextView root.
        TextView messageView = (TextView) LayoutInflater.from(activity).inflate(R.layout.fenix_single_textview, null);
        messageView.setText(tips);

        final CustomDialog builder = new CustomDialog.CustomDialogBuilder(activity)
                .setTitleText(title)
                .setCustomView(messageView)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .build();

        builder.setPositiveButton(R.string.fenix_fix_problem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sets the flag that isLiveEtEnrolled later reads as true.
                LiveSettings.getInstance(activity.getApplicationContext()).setLiveEtEnrolled(true);
                ToastUtils.showToast(R.string.fenix_fix_problem_success);
                YouTubeAnalytics.logFixConfusionClick();
                // Closes the dialog through the captured reference rather than the listener's
                // dialog argument.
                builder.dismiss();
            }
        });
        builder.show();
    }
}
