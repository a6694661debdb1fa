/*
 * Text view styled as a cancel button: every constructor chains to the three-argument one, which
 * applies the cancel background selector and the cancel text colour states.
 */
package com.briroro.recorder.base.ui.styleable;

import android.content.Context;
import android.util.AttributeSet;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FontTextView;

public class CancelTextView extends FontTextView {
    public CancelTextView(Context context) {
        this(context, null);
    }

    public CancelTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CancelTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        applyCancelStyle();
    }

    /**
     * Runs after super has read the layout attributes, so these values replace any background or
     * text colour set in XML.
     */
    private void applyCancelStyle() {
        setBackgroundResource(R.drawable.fenix_common_cancel_btn_selector);
        setTextColor(getResources().getColorStateList(R.color.fenix_common_cancel_btn_text_color));
    }
}
