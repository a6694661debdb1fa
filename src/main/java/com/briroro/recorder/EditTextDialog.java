/*
 * Shows a dialog with a title, an optional subtitle and one text field, built through
 * EditTextDialogBuilder, whose build() passes every setting to the private constructor. An
 * InputValidator drives the flow: canSubmit enables or disables the send button after each edit,
 * isValid decides on a send tap, and transform turns the accepted text into currentValue. show()
 * copies currentValue into the field each time, so reopening the same dialog shows the last
 * accepted value, not whatever was typed before a cancel.
 */
package com.briroro.recorder;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class EditTextDialog extends Dialog implements android.view.View.OnClickListener {

    private EditText inputEditor;
    private TextView cancelButton;
    private TextView sendButton;
    private String currentValue;
    /**
     * Fallback used only when the constructor receives a null validator; it accepts every input,
     * and transform is inherited, so text is kept as typed.
     */
    private InputValidator validator = new InputValidator() {
        @Override
        public boolean isValid(String content) {
            return true;
        }

        @Override
        public boolean canSubmit(String content) {
            return true;
        }
    };

    /**
     * Private so dialogs come only from the builder; the views exist only after setContentView
     * below, so every findViewById call must follow it.
     */
    private EditTextDialog(Context context, String title, String subTitle, int inputType, String initialValue, InputValidator validator, boolean adjustPan) {
        super(context, R.style.FenixTheme_CustomDialog);

        if (validator != null) {
            this.validator = validator;
        }

        setContentView(R.layout.fenix_single_edittext_dialog);
        setCanceledOnTouchOutside(true);

        TextView titleView = findViewById(R.id.title);
        TextView subTitleView = findViewById(R.id.sub_title);
        inputEditor = findViewById(R.id.input_editor);

        titleView.setText(title);
        // TextUtils.isEmpty treats null like an empty string, so either one removes the subtitle
        // line from the layout with GONE.
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }
        inputEditor.setInputType(inputType);

        // Stored rather than written to the field, because show() seeds the field from it.
        this.currentValue = initialValue;

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        inputEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit; for example, a validator that rejects an empty
                // string greys out send as soon as the field is cleared.
                boolean inputResult = EditTextDialog.this.validator.canSubmit(s.toString());
                sendButton.setEnabled(inputResult);
            }
        });

        // Sets the starting button state, since the watcher only fires on edits; String.valueOf
        // turns a null initial value into the text "null".
        sendButton.setEnabled(this.validator.canSubmit(String.valueOf(initialValue)));
        if (adjustPan) {
            // Only requests that the keyboard show with the window; false leaves the theme's
            // default mode.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void show() {
        inputEditor.setText(currentValue);
        // Puts the caret after the last character so typing appends.
        inputEditor.setSelection(inputEditor.getText().length());
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String currentContent = inputEditor.getText().toString();

            // A rejected tap keeps the dialog open with its text intact; only accepted text
            // replaces currentValue before dismissing.
            if (validator.isValid(currentContent)) {
                currentValue = validator.transform(currentContent);
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    /**
     * Accepts everything by default, so override only what you need: canSubmit gates the button
     * live, isValid is the final check on tap, and transform maps the accepted text to the stored
     * value.
     */
    public static class InputValidator {

        public String transform(String content) {
            return content;
        }

        public boolean isValid(String content) {
            return true;
        }

        public boolean canSubmit(String content) {
            return true;
        }
    }

    /**
     * Defaults give an empty title, no subtitle, plain text input, an empty starting value, an
     * accept-all validator and no keyboard request.
     */
    public static class EditTextDialogBuilder {

        private final Context context;
        private String title = "";
        private String subTitle = "";
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private String initialValue = "";
        private InputValidator validator = new InputValidator();
        private boolean adjustPan = false;

        public EditTextDialogBuilder(Context context) {
            this.context = context;
        }

        public EditTextDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public EditTextDialogBuilder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public EditTextDialogBuilder setInputType(int type) {
            this.inputType = type;
            return this;
        }

        public EditTextDialogBuilder setInitialValue(String value) {
            this.initialValue = value;
            return this;
        }

        /**
         * Null is allowed: the dialog then keeps its own accept-all validator.
         */
        public EditTextDialogBuilder setValidator(InputValidator validator) {
            this.validator = validator;
            return this;
        }

        public EditTextDialogBuilder setAdjustPan(boolean adjust) {
            this.adjustPan = adjust;
            return this;
        }

        public EditTextDialog build() {
            return new EditTextDialog(context, title, subTitle, inputType, initialValue, validator, adjustPan);
        }
    }
}
