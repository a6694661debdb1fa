package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * Page two of the welcome intro; its button ends the intro through WelcomeActivity.onShow.
 */
public class WelcomeSecondPageFragment extends WelcomeFirstPageFragment {

    public static WelcomeSecondPageFragment newInstance() {
        return new WelcomeSecondPageFragment();
    }

    @Override
    protected int layoutId() {
        return R.layout.fenix_welcome_second_page;
    }
}
