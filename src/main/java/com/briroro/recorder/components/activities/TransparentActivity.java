/*
 * Runs a Runnable passed to start in the background once this activity reaches onStart, and can
 * send a quit broadcast that includes "transparent" after a delay. The Runnable is kept in a
 * static field that start sets and onStop clears, so it does not run on a later restart. Every key
 * press is consumed.
 */
package com.briroro.recorder.components.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ThreadUtils;

public class TransparentActivity extends QuitBroadcastActivity{

	/**
	 * Static, so a newer start call replaces an action that has not run yet.
	 */
	private static Runnable pendingAction;

	@Override
	public String getPageName() {
		return getClass().getName();
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			int killTime = intent.getIntExtra("kill_time", 0);
			// A kill_time of 0 or a missing extra means no delayed quit broadcast.
			if(killTime > 0){
				ThreadUtils.runDelayed(new Runnable() {
					@Override
					public void run() {
						QuitBroadcastActivity.broadcastQuitInclude(TransparentActivity.this, "transparent");
					}
				},killTime);
			}
		}
		if (pendingAction != null) {
			ThreadUtils.runAsync(pendingAction);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		pendingAction = null;
	}

	public static void start(Context context, Runnable runnable, int killTime) {
		pendingAction = runnable;
		Intent intent = new Intent(context, TransparentActivity.class);
		intent.putExtra("kill_time", killTime);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Launched through a PendingIntent with request code 2; if it is cancelled, only the stack
		// trace is printed and pendingAction stays set.
		try {
			PendingIntent
					.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
					.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public String getAffinity() {
		return "transparent";
	}


}
