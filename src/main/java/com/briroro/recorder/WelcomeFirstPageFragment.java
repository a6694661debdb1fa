package com.briroro.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.WelcomeActivity;

/**
 * Page one of the welcome intro; its button moves to the next page through WelcomeActivity.onShow.
 */
public class WelcomeFirstPageFragment extends Fragment {

    public static WelcomeFirstPageFragment newInstance() {
        return new WelcomeFirstPageFragment();
    }

    /** The page's layout (page two has its own). */
    protected int layoutId() {
        return R.layout.fenix_welcome_first_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        view.findViewById(R.id.welcome_next).setOnClickListener(v -> {
            if (getActivity() instanceof WelcomeActivity) {
                ((WelcomeActivity) getActivity()).onShow();
            }
        });
        return view;
    }
}
