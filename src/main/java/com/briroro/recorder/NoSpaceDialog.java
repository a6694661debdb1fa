/*
 * Shows a one-button warning dialog that tells the user there is no space, built from the shared
 * emoji layout with its title hidden. show inflates the layout, fills in the fixed no-space string
 * and warning icon, and passes the builder to DialogActivity.start.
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

public class NoSpaceDialog {
    private Context context;

    public NoSpaceDialog(Context context) {
        this.context = context;
    }

    public void show() {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog
                .CustomDialogBuilder(context);
        View customView = LayoutInflater.from(context)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);
        // Hiding the layout title leaves the no-space message as the only text, together with the
        // null builder title.
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = customView.findViewById(R.id.emoji_message);
        ImageView emojiIcon = customView.findViewById(R.id.emoji_icon);
        emojiMessage.setText(R.string.fenix_no_space);
        emojiIcon.setImageResource(R.drawable.fenix_emoji_dialog_warn);
        builder.setTitle(null)
               .setCancelable(true)
               .setView(customView)
               .setPositiveButton(R.string.fenix_record_disable_btn_text,new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               });
        // The dialog is built and shown by DialogActivity rather than on this context directly.
        DialogActivity.start(context, builder, true, true, null);

    }
}
