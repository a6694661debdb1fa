/*
 * Shows a one-button warning dialog with a caller-supplied message, using the shared emoji layout
 * with its title hidden and a warning icon. The message is held as text from construction; show
 * builds the dialog and hands it to DialogActivity.start, and the positive button just dismisses
 * it.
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

public class EmojiMessageDialog {
    private Context context;
    private String message;

    /**
     * The resource id is resolved to text right away with the given context, so later calls to
     * show use that string.
     */
    public EmojiMessageDialog(Context context, int message) {
        this.context = context;
        this.message = context.getString(message);
    }

    public EmojiMessageDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void show() {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog
                .CustomDialogBuilder(context);
        View customView = LayoutInflater.from(context)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);
        // The builder title is also set to null below, so the only text shown is the message.
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = customView.findViewById(R.id.emoji_message);
        ImageView emojiIcon = customView.findViewById(R.id.emoji_icon);
        emojiMessage.setText(message);
        emojiIcon.setImageResource(R.drawable.fenix_emoji_dialog_warn);
        builder.setTitle(null)
               .setCancelable(true)
               .setView(customView)
               .setPositiveButton(R.string.fenix_record_disable_btn_text, (dialog1, which) -> EmojiMessageDialog
                       .dismissDialog(dialog1, which));
        // The dialog is shown by DialogActivity from the builder instead of being shown directly
        // on the given context.
        DialogActivity.start(context, builder, true, true, null);

    }


    private static void dismissDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

}
