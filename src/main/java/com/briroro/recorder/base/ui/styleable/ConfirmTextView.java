/*
 * Text view styled as a confirm button: every constructor chains to the three-argument one, which
 * applies the OK background selector and the OK text colour states.
 */
package com.briroro.recorder.base.ui.styleable;

import android.content.Context;
import android.util.AttributeSet;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FontTextView;

public class ConfirmTextView extends FontTextView {
    public ConfirmTextView(Context context) {
        this(context, null);
    }

    public ConfirmTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ConfirmTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        applyConfirmStyle();
    }

    /**
     * Runs after super has read the layout attributes, so these values replace any background or
     * text colour set in XML.
     */
    private void applyConfirmStyle() {
        setBackgroundResource(R.drawable.fenix_common_ok_btn_selector);
        setTextColor(getResources().getColorStateList(R.color.fenix_common_ok_btn_text_color));
    }
}
