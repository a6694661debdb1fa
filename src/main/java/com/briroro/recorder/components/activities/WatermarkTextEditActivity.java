/*
 * Full-screen text input that returns the typed string to its caller under EXTRA_TEXT with
 * RESULT_OK. onCreate builds the toolbar first, because the text watcher and the initial setText
 * both call setSaveEnabled, which needs saveButton. The watcher keeps the OK button disabled while
 * the trimmed text is empty. If the soft keyboard appears to be open, the back button first hides
 * it and closes the screen only on a later press.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.DeviceInfo;

public class WatermarkTextEditActivity extends BaseTrackedActivity {

    /**
     * Extra key used both for the starting text and for the result; WatermarkStyleEditTextActivity
     * reads the result with it.
     */
    public static final String EXTRA_TEXT = "extra_text";
    private TextView saveButton;
    private EditText editText;
    private boolean hasInitialText;
    private boolean ignoreTextChange;
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // The raw text is returned without trimming, so leading and trailing spaces are kept.
            intent.putExtra(EXTRA_TEXT, editText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (TextUtils.isEmpty(s)) {
                ignoreTextChange = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Input of spaces only counts as empty, so OK stays disabled until a visible character
            // is typed.
            if (TextUtils.isEmpty(s.toString().trim())) {
                setSaveEnabled(false);
            } else {
                setSaveEnabled(true);
                if (ignoreTextChange && !hasInitialText) {
                    ignoreTextChange = false;
                }
                if (hasInitialText) {
                    hasInitialText = false;
                }
            }
        }
    };

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_watermark_edit_text_activity);

        // Must run before the watcher can fire, since it assigns saveButton.
        onShow();

        editText = findViewById(R.id.textInputView);
        editText.addTextChangedListener(textWatcher);
        editText.requestFocus();

        String text = getIntent().getStringExtra(EXTRA_TEXT);
        // Initial text is set with the cursor at its end; null and empty both leave the field
        // blank.
        if (!TextUtils.isEmpty(text)) {
            hasInitialText = true;
            editText.setText(text);
            editText.setSelection(text.length());
        }
        // This runs after setText has already triggered the watcher, so this value is the button's
        // starting state.
        setSaveEnabled(!TextUtils.isEmpty(text));

    }

    private void onShow() {

        Toolbar toolbar = findViewById(R.id.fenix_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.fenix_title);

        title.setText(R.string.fenix_add_texts_watermark);

        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the keyboard seems to be up, this press only hides it; otherwise the screen
                // closes without a result.
                if (onHide()) {
                    hideSoftInput();
                } else {
                    finish();
                }
            }
        });
        saveButton = findViewById(R.id.fenix_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.fenix_common_ok);
        saveButton.setOnClickListener(saveClickListener);

    }

    // True when the visible content is noticeably shorter than the screen, i.e. the soft keyboard is showing
    private boolean onHide() {
        Rect r = new Rect();
        this.findViewById(android.R.id.content).getGlobalVisibleRect(r);
        // With a 2000 px screen the threshold is 1800 px, so visible content 1100 px tall returns
        // true.
        return r.height() < DeviceInfo.getRealScreenHeight(this) * 0.9f;
    }

    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the call is guarded.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    public static void start(Activity context, int requestCode) {
        // Starts with an empty field, since no EXTRA_TEXT is sent.
        startWithText(context, null, requestCode);
    }

    public static void startWithText(Activity context, String text, int requestCode) {
        Intent intent = new Intent(context, WatermarkTextEditActivity.class);
        if (text != null) {
            intent.putExtra(EXTRA_TEXT, text);
        }
        context.startActivityForResult(intent, requestCode);
    }

}
