package com.briroro.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.WelcomeActivity;

/**
 * Page two of the welcome intro; its button ends the intro through WelcomeActivity.onShow.
 */
public class WelcomeSecondPageFragment extends Fragment {

    public static WelcomeSecondPageFragment newInstance() {
        return new WelcomeSecondPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fenix_welcome_second_page, container, false);
        view.findViewById(R.id.welcome_next).setOnClickListener(v -> {
            if (getActivity() instanceof WelcomeActivity) {
                ((WelcomeActivity) getActivity()).onShow();
            }
        });
        return view;
    }
}
