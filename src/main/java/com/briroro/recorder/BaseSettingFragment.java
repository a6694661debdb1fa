package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

/**
 * The chat part of a live stream: the comment window (ChatCommentWindow) fed by the platform's chat
 * poller, and the info panel (LivePanelWindow) with the viewer and comment counts fed by its viewer
 * poller. Subclasses start the pollers of their platform in the lifecycle hooks.
 */
public class BaseSettingFragment implements ChatListCallback, ProgressCallback {
    private static final String PREFS = "live_comment_location";

    protected LiveStreamManager liveSession;
    protected BaseSettingFragment liveController = this;
    private ChatCommentWindow commentWindow;
    private LivePanelWindow infoWindow;
    private HistoricalCommentPanel historyPanel;
    private boolean showing;
    private boolean infoShowing;
    private boolean attached;
    private boolean portrait = true;
    private int commentCount;
    private int viewerCount = -1;
    private int infoVisibility = 0;

    /** Starts the platform's data sources; the chat window and panel show what they deliver. */
    public void attach(Context context) {
        liveSession = PlatformManager.getStreamController();
        if (!attached) {
            attached = true;
            onRecordingBegin();
        }
    }

    public void onStart(Context context) {
        liveSession = PlatformManager.getStreamController();
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
        liveSession = PlatformManager.getStreamController();
    }

    public void onStop(Context context) {
    }

    protected void onStateChanged(boolean state) {
    }

    protected void onRecordingBegin() {
    }

    protected void showCameraPrompt() {
        ToastUtils.showLongToast(R.string.fenix_access_camera_permission_message);
    }

    /** True while the comment window or the info panel is on screen. */
    public boolean isInUse() {
        return showing || infoShowing;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(Context context) {
        if (commentWindow == null) {
            commentWindow = new ChatCommentWindow(context.getApplicationContext());
            commentWindow.setVertical(portrait);
            restoreLocation(context, commentWindow);
            historyPanel = new HistoricalCommentPanel(context.getApplicationContext());
            historyPanel.setCommentCount(commentCount);
        }
        // A tap on the panel shows the kept comments in place of the fading ones, a second tap
        // the fading ones again; the panel drops its listener when it is dismissed.
        historyPanel.setToggleListener(expanded -> commentWindow.showHistory(expanded, null));
        commentWindow.show();
        historyPanel.show();
        showing = true;
        onStart(context);
        onResume(context);
    }

    public void hide(Context context) {
        if (commentWindow != null) {
            commentWindow.dismiss();
            historyPanel.dismiss();
        }
        showing = false;
        onPause(context);
        onStop(context);
    }

    public void showInfo(Context context) {
        if (infoWindow == null) {
            infoWindow = new LivePanelWindow(context.getApplicationContext());
            infoWindow.setLandscape(!portrait);
            // The pollers post only changed counts: the new panel starts from the last ones.
            infoWindow.setAudienceCount(viewerCount);
            infoWindow.setCommentCount(commentCount);
        }
        infoWindow.setCommentVisibility(infoVisibility);
        infoWindow.show();
        infoShowing = true;
        onResume(context);
    }

    public void hideInfo(Context context) {
        if (infoWindow != null) {
            infoWindow.dismiss();
        }
        infoShowing = false;
    }

    /** Visibility (View.VISIBLE or View.GONE) of the comment count on the info panel. */
    public void setInfoVisibility(int visibility) {
        infoVisibility = visibility;
        if (infoWindow != null) {
            infoWindow.setCommentVisibility(visibility);
        }
    }

    /** Visibility of the comment window while it is shown. */
    public void setVisibility(int visibility) {
        if (commentWindow != null && showing) {
            commentWindow.getContainer().setVisibility(visibility);
        }
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        if (commentWindow != null) {
            commentWindow.setVertical(portrait);
            historyPanel.setOrientation(portrait);
        }
        if (infoWindow != null) {
            infoWindow.setLandscape(!portrait);
        }
    }

    /** The comment window becomes touchable so the user can drag it. */
    public void startAdjust(Context context) {
        if (commentWindow == null) {
            show(context);
        }
        commentWindow.setTouchable(true);
        commentWindow.show();
    }

    public void finishAdjust(Context context) {
        if (commentWindow != null) {
            commentWindow.setTouchable(false);
            commentWindow.refresh();
        }
    }

    /** Keeps the comment window's position for the next live. */
    public void saveLocation(Context context) {
        if (commentWindow != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("x", commentWindow.getX()).putInt("y", commentWindow.getY()).apply();
        }
    }

    private void restoreLocation(Context context, ChatCommentWindow window) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.contains("x")) {
            window.setPosition(prefs.getInt("x", 0), prefs.getInt("y", 0));
        }
    }

    /** Closes both windows at the end of a live. */
    public void release(Context context) {
        hide(context);
        hideInfo(context);
        release();
    }

    public void release() {
        commentWindow = null;
        infoWindow = null;
        historyPanel = null;
        attached = false;
        commentCount = 0;
        viewerCount = -1;
    }

    /** Counts start again from zero for the next live. */
    public void refresh(Context context) {
        commentCount = 0;
        viewerCount = 0;
        if (historyPanel != null) {
            historyPanel.setCommentCount(0);
        }
        if (infoWindow != null) {
            infoWindow.setAudienceCount(0);
            infoWindow.setCommentCount(0);
        }
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onUpdate(int code, int message) {
    }

    @Override
    public void onListLoaded(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            commentCount += messages.size();
            if (commentWindow != null) {
                commentWindow.addMessages(messages);
                historyPanel.setCommentCount(commentCount);
            }
            if (infoWindow != null) {
                infoWindow.setCommentCount(commentCount);
            }
        });
    }

    @Override
    public void onProgressChanged(int viewerCount, int platform) {
        ThreadUtils.runOnUiThread(() -> {
            this.viewerCount = viewerCount;
            if (infoWindow != null) {
                infoWindow.setAudienceCount(viewerCount);
            }
        });
    }
}
