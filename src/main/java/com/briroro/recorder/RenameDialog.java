/*
 * Dialog for entering a new file name. A text watcher passes each edit through
 * MediaFileUtils.sanitizeFileName; when the text changes it shows a toast and rewrites the field,
 * and it disables confirm while the field is empty. Confirm hands the raw text, without an
 * extension, to the callback from setCallback.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenix.videoeditor.screenrecorder.R;

public class RenameDialog extends CustomDialog {

    private EditText nameEditor;
    private RenameCallback callback;

    public RenameDialog(Context context) {
        super(context);
        // Inflated with no parent, so the width and height are set explicitly on the next line.
        View contentView = LayoutInflater.from(context).inflate(R.layout.fenix_rename_dialog_layout, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initViews(contentView);
        setCustomView(contentView);
        setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed as typed; this listener neither dismisses the dialog nor adds
                // an extension, and VideoRenamer does both.
                String name = nameEditor.getText().toString();
                if (callback != null) {
                    callback.onRename(name);
                }
            }
        });
        setNegativeButton(R.string.fenix_common_cancel, null);
        setCanceledOnTouchOutside(true);
    }

    private void initViews(View contentView) {
        nameEditor = contentView.findViewById(R.id.et_name_editor);
        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterOut = MediaFileUtils.sanitizeFileName(s.toString());
                // nameEditor.setText re-enters this watcher with the sanitized text; the nested
                // pass changes nothing once the text equals its sanitized form. The caret is moved
                // to the end because setText resets the selection.
                if (!TextUtils.equals(filterOut, s.toString())) {
                    ToastUtils.showLongToast(getContext().getString(R.string.fenix_rename_video_dialog_illegal_tip,
                            "* \\ / \" : ? | < >"));
                    nameEditor.setText(filterOut);
                    nameEditor.setSelection(nameEditor.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // positiveButton is a CustomDialog field; the enabled state is refreshed on every
                // edit, including the one made by setInitialName.
                positiveButton.setEnabled(name.length() > 0);
            }
        });
        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard to appear whenever the field gains focus, which
                    // setInitialName triggers through requestFocus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    public void setInitialName(String name) {
        nameEditor.setText(name);
        nameEditor.setFocusable(true);
        nameEditor.setFocusableInTouchMode(true);
        nameEditor.requestFocus();
        // Selecting all lets the first keystroke replace the whole prefilled name.
        nameEditor.selectAll();
    }

    public void setCallback(RenameCallback callback) {
        // A null argument is ignored, so once a callback is set it cannot be cleared through this
        // method.
        if (callback != null) {
            this.callback = callback;
        }
    }

    public interface RenameCallback {
        void onRename(String newName);
    }
}
