/*
 * Hosts SettingsFragment under a title bar whose back button finishes the screen. onCreate adds
 * the fragment on every creation and attaches it at once. Saved fragment state is dropped so a
 * recreated screen holds only the new fragment.
 */
package com.briroro.recorder.components.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.SettingsFragment;

public class SettingsActivity extends BaseTrackedActivity {
    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenix_settings_activity);

        onShow();

        // The fragment is added without checking for an existing one. This works because
        // onSaveInstanceState drops the saved fragment state, so recreation does not restore a
        // second copy.
        getSupportFragmentManager().beginTransaction().add(R.id.fenix_settings_content, SettingsFragment.newInstance()).commit();
        // Runs the add at once, so the fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void onShow() {
        TextView title = this.findViewById(R.id.fenix_title);
        title.setText(R.string.fenix_common_setting);

        this.findViewById(R.id.fenix_back).setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Removing this key discards the support library's saved fragments. After recreation,
            // only the fragment added in onCreate exists.
            outState.remove("android:support:fragments");
        }
    }
}
