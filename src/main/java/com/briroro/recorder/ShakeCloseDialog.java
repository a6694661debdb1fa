/*
 * Shows a one-button prompt, built from the shared emoji layout with its title hidden, carrying
 * the shake automatic-close message and a warning icon. show fills the layout, sets a confirm
 * button that only dismisses the dialog, and passes the builder to DialogActivity.start.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.DialogActivity;

public class ShakeCloseDialog {

    private Context context;

    public ShakeCloseDialog(Context context) {
        this.context = context;
    }

    public void show() {

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
        View customView = LayoutInflater.from(context)
                                        .inflate(R.layout.fenix_emoji_dialog_layout, null);
        // With the layout title hidden and the builder title null, the prompt text is the only
        // text in the dialog.
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = customView.findViewById(R.id.emoji_message);
        ImageView emojiIcon = customView.findViewById(R.id.emoji_icon);
        emojiMessage.setText(R.string.fenix_shake_automatic_close_prompt);
        // Uses a different warning icon from the no-space and message dialogs, which use
        // fenix_emoji_dialog_warn.
        emojiIcon.setImageResource(R.drawable.fenix_system_lacked_dialog_warn);

        builder.setTitle(null)
               .setCancelable(true)
               .setView(customView)
               .setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               });

        // The builder is handed to DialogActivity, which shows the dialog in place of this
        // context.
        DialogActivity.start(context, builder, true, true, null);

    }
}
