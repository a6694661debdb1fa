package com.briroro.recorder.main.videos.merge.functions.inoutro.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.briroro.recorder.IntroOutroInfo;
import com.briroro.recorder.IntroOutroView;

/**
 * Holds the intro and the outro IntroOutroView over the preview; one of them shows at a time.
 */
public class IntroOutroTemplateContainer extends FrameLayout implements IntroOutroView.OnTemplateViewListener {
    public enum DisplayMode {EDITABLE, READ_ONLY}

    public interface OnTemplateDeleteCallback {
        void onIntroDeleted();

        void onOutroDeleted();
    }

    private final IntroOutroView introView;
    private final IntroOutroView outroView;
    private OnTemplateDeleteCallback deleteCallback;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        introView = new IntroOutroView(context);
        outroView = new IntroOutroView(context);
        addView(introView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(outroView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        introView.setOnTemplateViewListener(this);
        outroView.setOnTemplateViewListener(this);
    }

    public void setDisplayMode(DisplayMode mode) {
        introView.setDisplayMode(mode);
        outroView.setDisplayMode(mode);
    }

    public void setIntroInfo(IntroOutroInfo info) {
        introView.setIntroOutroInfo(info);
    }

    public void setOutroInfo(IntroOutroInfo info) {
        outroView.setIntroOutroInfo(info);
    }

    public void showIntro() {
        outroView.setVisibility(View.GONE);
        introView.setVisibility(View.VISIBLE);
    }

    public void hideIntro() {
        introView.setVisibility(View.GONE);
    }

    public void showOutro() {
        introView.setVisibility(View.GONE);
        outroView.setVisibility(View.VISIBLE);
    }

    public void hideOutro() {
        outroView.setVisibility(View.GONE);
    }

    public void setIntroAlpha(float alpha) {
        introView.setAlpha(alpha);
    }

    public void setOutroAlpha(float alpha) {
        outroView.setAlpha(alpha);
    }

    /** The intro drawn at this container's size, or null without a picture. */
    public Bitmap getIntroBitmap() {
        return introView.renderToBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    public Bitmap getOutroBitmap() {
        return outroView.renderToBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    public void setOnTemplateDeleteCallback(OnTemplateDeleteCallback callback) {
        deleteCallback = callback;
    }

    @Override
    public void onDeleteClicked(IntroOutroView view) {
        if (deleteCallback == null) {
            return;
        }
        if (view == introView) {
            deleteCallback.onIntroDeleted();
        } else {
            deleteCallback.onOutroDeleted();
        }
    }

    @Override
    public void onElementFocused(int position) {
    }

    @Override
    public void onElementClosed(int position) {
    }
}
