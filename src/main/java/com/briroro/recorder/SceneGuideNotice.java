/*
 * Heads-up window showing a scene guide message for five seconds. Tapping the window or its small
 * button opens the app, cancels the notification tagged SCENE_GUIDE and dismisses the window.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class SceneGuideNotice extends SwipeHeadsUpWindow implements View.OnClickListener {

	private String message;
	private TextView contentView2;
	private String sceneType;

	public SceneGuideNotice(Context baseContext, String msg, String type) {
		super(baseContext);
		// message must be set before setContent builds the view, because bindViews reads it.
		message = msg;
		sceneType = type;
        setAutoDismissDelay(5 * 1000);
		setContent(createContentView());
	}

	private View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.fenix_cust_notic_normal_layout, null);
		View rootView = v.findViewById(R.id.fenix_cn_normal_layout);
		int statusBarHeight = DeviceInfo.getStatusBarHeight(context);

		// Top padding is half the status bar height, e.g. 24 px for a 48 px bar.
		rootView.setPadding(0, statusBarHeight / 2, 0, 0);
		v.setBackgroundColor(0xFFFFFFFF);
		v.setOnClickListener(this);
		bindViews(v);
		return v;
	}

	private void bindViews(View v) {
		contentView2 = v.findViewById(R.id.fenix_cn_content);
		contentView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		contentView2.setText(message);
		TextView title = v.findViewById(R.id.fenix_cn_title);
		// The title is hidden, so only the message text shows.
		title.setVisibility(View.GONE);
		TextView btnView = v.findViewById(R.id.fenix_cn_small_button);
		btnView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NotificationGuide.launchApp(FenixRecorderApplication.getAppContext(), true);
		NotificationCanceller.cancelByTag(context.getApplicationContext(), "SCENE_GUIDE");
		dismiss();
	}

	@Override
	protected String getPageName() {
		return getClass().getName();
	}
}
