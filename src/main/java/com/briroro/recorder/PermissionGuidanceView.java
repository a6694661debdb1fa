package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A floating guide shown over the system's permission screen: a hint line above a picture of
 * the switch to turn on. It sits at the bottom by default, lifted by the offset in dp.
 */
public class PermissionGuidanceView extends FloatingWindow {
    private final TextView hintView;
    private final LinearLayout panel;

    public PermissionGuidanceView(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xE6000000);
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setVisibility(View.GONE);
        panel.addView(hintView);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void setContentGravity(int gravity) {
        setGravity(gravity | Gravity.CENTER_HORIZONTAL);
    }

    public void setOffset(int offsetDp) {
        setY(ScreenUtils.dpToPx(context, offsetDp));
    }

    public void setHint(String hint) {
        hintView.setText(hint);
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setContent(View view) {
        if (panel.getChildCount() > 1) {
            panel.removeViewAt(1);
        }
        panel.addView(view);
        super.setContent(panel);
    }

    public void hide() {
        dismiss();
    }

    @Override
    protected String getPageName() {
        return "permission_guidance";
    }
}
