/*
 * Builds and shows a list dialog for picking a visibility value, and passes the picked value and
 * its display label to a listener. The setters return this so they can be chained before show().
 * The option values, their localized labels and the per-row subheads are built lazily into
 * parallel lists that share the same row index. show() builds the dialog on first use and reuses
 * it, and the dismiss listener drops it so the next show() builds it again.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ItemSelectDialog {
    private Context context;
    private String[] visibilityOptions;
    /**
     * Holds the display label of the current value, not a heading. buildDialog passes it to
     * setSelectedItem to mark the current row.
     */
    private String title;
    /**
     * The heading resource. buildDialog resolves it with getString, so it must be set to a valid
     * string resource before show().
     */
    private int titleResId;
    private List<String> visibilityLabels;
    private List<String[]> statusMessages;
    private OnOptionSelectedListener listener;
    private SettingListDialogWrapper dialog;

    public ItemSelectDialog(Context context) {
        this.context = context;
    }

    public ItemSelectDialog setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public ItemSelectDialog setTitle(String title) {
        // Stores the label, not the raw value, so that it matches an entry in visibilityLabels
        // when the row is marked as selected.
        this.title = VisibilityLabelHelper.getVisibilityLabel(this.context, title);
        return this;
    }

    public ItemSelectDialog setOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    private SettingListDialogWrapper buildDialog() {
        // Both fields must be filled before the builder reads them. The return values are not
        // used.
        buildVisibilityLabels();
        buildStatusMessages();
        return new SettingListDialogWrapper.SettingListDialogBuilder()
                .setOnItemClickListener(this::notifySelected)
                .setItems(this.visibilityLabels)
                .setSubheads(this.statusMessages)
                .setSelectedItem(this.title)
                .setTitle(context.getString(this.titleResId))
                .build(context);
    }

    private void notifySelected(View parent, int position, SettingListDialogWrapper.ListItem item) {
        if (this.listener != null) {
            OptionSelection selection = new OptionSelection();
            // The row position maps back to the raw option value. For example, position 2 gives
            // "unlisted", while label takes the row's shown title.
            selection.value = visibilityOptions[position];
            selection.label = item.title;
            this.listener.onOptionSelected(parent, position, selection);
        }
    }

    private List<String> buildVisibilityLabels() {
        int i = 0;
        // The array order sets the row order, and the subhead list depends on that same order.
        if (this.visibilityOptions == null) {
            this.visibilityOptions = new String[3];
            this.visibilityOptions[0] = "public";
            this.visibilityOptions[1] = "private";
            this.visibilityOptions[2] = "unlisted";
        }
        // Built once per instance. Later calls return the cached list even if the dialog is
        // rebuilt.
        if (this.visibilityLabels == null) {
            this.visibilityLabels = new ArrayList<>();
            while (i < this.visibilityOptions.length) {
                this.visibilityLabels.add(VisibilityLabelHelper.getVisibilityLabel(this.context, this.visibilityOptions[i]));
                i++;
            }
        }
        return this.visibilityLabels;
    }

    private List<String[]> buildStatusMessages() {
        if (this.statusMessages == null) {
            this.statusMessages = new ArrayList<>();
            // The null at index 0 gives the "public" row no subhead. Indexes 1 and 2 line up with
            // "private" and "unlisted".
            this.statusMessages.add(null);
            this.statusMessages.add(new String[] { context.getString(R.string.fenix_detail_private_status) });
            this.statusMessages.add(new String[] { context.getString(R.string.fenix_detail_unlisted_status) });

        }
        return this.statusMessages;
    }

    public void show() {
        // Once built, the same dialog is shown again until it is dismissed.
        if (this.dialog == null) {
            this.dialog = buildDialog();
            this.dialog.setOnDismissListener(this::onDialogDismissed);
        }
        this.dialog.show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // The next show() builds the dialog anew from the same context.
        this.dialog = null;
    }

    public static class OptionSelection {
        public String value;
        public String label;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(View view, int id, OptionSelection option);
    }
}
