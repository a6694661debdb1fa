package com.briroro.recorder;

import android.content.Context;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The first-use tips over the open floating menu: one bubble each at the record, toolbox and live
 * buttons, shown the first time the menu opens (AppSettings "float_guide_checked") and taken down
 * when the menu closes.
 */
public class FloatingWindowGuide {
    private static GuideBubbleWindow window;

    /** The menu buttons the tips point at. */
    public interface GuideAnchor {
        View getRecordView();

        View getScreenshotView();

        View getLiveView();
    }

    public static void showGuides(Context context, GuideAnchor anchor) {
        AppSettings settings = AppSettings.getInstance(context);
        if (window != null || settings.isFloatGuideChecked()) {
            return;
        }
        settings.setFloatGuideChecked(true);
        window = new GuideBubbleWindow(context);
        window.addItem(tip(anchor.getRecordView(), context.getString(R.string.fenix_float_guide_record)));
        window.addItem(tip(anchor.getScreenshotView(), context.getString(R.string.fenix_float_guide_tools)));
        window.addItem(tip(anchor.getLiveView(), context.getString(R.string.fenix_float_guide_live)));
        window.setOnDismissListener(dismissed -> window = null);
        window.show();
    }

    public static void dismissGuides() {
        if (window != null) {
            window.dismiss();
        }
    }

    private static GuideBubbleWindow.GuideItem tip(View view, String text) {
        return new GuideBubbleWindow.GuideItem.GuideItemBuilder().view(view).text(text).build();
    }
}
