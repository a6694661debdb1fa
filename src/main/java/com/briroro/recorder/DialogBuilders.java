/*
 * Supplies two ready-to-show dialog builders used when recording audio is blocked: one asks the
 * user to grant the microphone permission, the other reports that audio is unavailable. Each
 * returns the builder unbuilt, so the caller can still adjust it before showing it.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class DialogBuilders {

    //开启麦克风权限通用提示框
    public static CustomDialog.CustomDialogBuilder buildMicPermissionDialog(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The title is hidden twice: once on the builder here, and once inside the custom view,
        // whose own title row is set to GONE.
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context).setView(buildMicPermissionView(context));
        builder.setTitleVisible(false);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.fenix_turn_it_on, listener);
        builder.setNegativeButton(R.string.fenix_common_cancel, listener);
        builder.setOnCancelListener(cancelListener);
        return builder;
    }

    private static View buildMicPermissionView(Context context) {
        // The view is inflated with a null parent, so the layout's root layout parameters are not
        // applied until the dialog attaches the view.
        View content = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ImageView ivEmoji = content.findViewById(R.id.emoji_icon);
        ivEmoji.setImageResource(R.drawable.fenix_system_lacked_dialog_warn);
        View tvTitle = content.findViewById(R.id.emoji_title);
        tvTitle.setVisibility(View.GONE);
        TextView tvMessage = content.findViewById(R.id.emoji_message);
        tvMessage.setText(R.string.fenix_no_microphone_permission_prompt);
        return content;
    }

    /**
     * Uses the builder's own title and message instead of a custom view. As in the microphone
     * dialog, one listener serves both buttons.
     */
    public static CustomDialog.CustomDialogBuilder buildAudioUnavailableDialog(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setTitle(R.string.fenix_audio_unavailable_dialog_title)
                .setMessage(R.string.fenix_audio_unavailable_message)
                .setPositiveButton(R.string.fenix_audio_unavailable_dialog_pos_btn, listener)
                .setNegativeButton(R.string.fenix_common_cancel, listener)
                .setCancelable(true)
                .setOnCancelListener(cancelListener);
        return builder;
    }
}
