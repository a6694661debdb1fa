/*
 * Shows a consent toggle backed by ConsentPreferences. onCreate reads the stored value into the
 * icon and text, each tap flips it, and onPause writes the current value back.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ConsentPreferences;

public class UserPlanActivity extends Activity{
	/**
	 * Static, so the layout passed to start stays in use for later launches.
	 */
	private static int layoutId = R.layout.fenix_gdpr_activity_user_plan;
	private ImageView toggleIcon;
	private TextView contentView;

	private boolean enabled = true;

	public static void start(Context context, int layout) {
		layoutId = layout;
		context.startActivity(new Intent(context, UserPlanActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		toggleIcon = findViewById(R.id.iv_toggle);
		contentView = findViewById(R.id.tv_content);
		boolean effect = ConsentPreferences.getUauepConsent(this);
		updateToggle(effect);
	}

	public void onClickBack(View view) {
		finish();
	}

	public void onClickToggle(View view) {
		enabled = !enabled;
		updateToggle(enabled);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing on every pause keeps the stored consent in step with the toggle.
		ConsentPreferences.setUauepConsent(this, enabled);
	}

	/**
	 * Keeps the field, the icon's selected state and the text in step, so a single call updates
	 * all three.
	 */
	private void updateToggle(boolean enabled) {
		this.enabled = enabled;
		toggleIcon.setSelected(this.enabled);
		contentView.setText(enabled ? R.string.gdpr_user_plan_content : R.string.gdpr_user_plan_content_deny);
	}
}
