/*
 * Settings screen for new-message notifications: a show-notifications switch, a sound switch, a
 * display-duration seek bar, and rows that open sound pickers. On creation, switch states and
 * visibilities are read from MultiPlatformLiveSettings and LiveToolsSettings. Each toggle writes
 * back its setting, shows or hides its dependent rows and reports to Analytics2. onResume
 * refreshes the chosen sound names, so a choice made in NewsNotificationSelectAudioActivity
 * appears on return. A MessageRemindView at the top previews a fixed sample message.
 */
package com.briroro.recorder.components.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.MultiPlatformLiveSettings;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.SoundEffectPlayer;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.MessageRemindView;

public class NewsNotificationActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private FenixSwitchButton newsSwitch;
    private FenixSwitchButton soundSwitch;
    private View newSubscriptionLayout;
    private View newDonationLayout;
    private View displayDurationContainer;

    public static void start(Context context) {
        Intent intent = new Intent(context, NewsNotificationActivity.class);
        context.startActivity(intent);
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before onShow binds the toolbar and onHide binds the settings
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_livetools_news_notification_activity);
        onShow();
        onHide();
    }

    private void onShow() {
        TextView titleView = findViewById(R.id.fenix_title);
        titleView.setText(R.string.new_info_notification);
        findViewById(R.id.fenix_back).setOnClickListener(view -> onBackClicked(view));
    }


    private void onBackClicked(View view) {
        finish();
    }

    /**
     * The switches are made non-clickable so taps land on their containers. The containers'
     * onClick flips the switch and saves the setting.
     */
    private void onHide() {
        initViews();

        findViewById(R.id.news_notification_switch_container).setOnClickListener(this);
        newsSwitch = findViewById(R.id.news_notification_switch);
        newsSwitch.setClickable(false);
        newsSwitch.setChecked(MultiPlatformLiveSettings.getInstance(this).isDonationInfoEnabled());
        setupDisplayDuration();

        findViewById(R.id.sound_notification_switch_container).setOnClickListener(this);
        soundSwitch = findViewById(R.id.sound_notification_switch);
        soundSwitch.setClickable(false);
        boolean isAudioEnabled = LiveToolsSettings.getInstance(this).isNewMsgAudioEnabled();
        soundSwitch.setChecked(isAudioEnabled);

        // Both sound rows are visible only while message sounds are enabled.
        newSubscriptionLayout = findViewById(R.id.sound_new_subscription_layout);
        newSubscriptionLayout.setOnClickListener(this);
        newSubscriptionLayout.setVisibility(isAudioEnabled ? View.VISIBLE : View.GONE);

        newDonationLayout = findViewById(R.id.sound_new_donation_layout);
        newDonationLayout.setOnClickListener(this);
        newDonationLayout.setVisibility(isAudioEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored subscription and donation audio types index the name array, so they must lie
     * within its length.
     */
    @Override
    public void onResume() {
        super.onResume();
        Resources res = getResources();
        int type = LiveToolsSettings.getInstance(this).getSubscribeAudio();
        String[] newAudioNames = res.getStringArray(R.array.live_new_audio_name_array);
        TextView subUsingSoundName = findViewById(R.id.sound_new_subscription_sound_name);
        subUsingSoundName.setText(newAudioNames[type]);
        type = LiveToolsSettings.getInstance(this).getDonationAudio();
        TextView donUsingSoundName = findViewById(R.id.sound_new_donation_sound_name);
        donUsingSoundName.setText(newAudioNames[type]);
    }

    private void initViews() {
        showMessageRemindPreview();
    }

    // Sample message shown in the preview view.
    private LiveGoalInfo createSampleGoalInfo() {
        LiveGoalInfo liveGoalInfo = new LiveGoalInfo();
        liveGoalInfo.setName("viewer123");
        liveGoalInfo.setAmount(Float.valueOf(7777f));
        liveGoalInfo.setType(0);
        return liveGoalInfo;
    }

    private void showMessageRemindPreview() {
        MessageRemindView messageRemindView = findViewById(R.id.message_remind_view);
        messageRemindView.setVisibility(View.VISIBLE);
        messageRemindView.showMessage(createSampleGoalInfo());
        // Fixed preview settings: landscape orientation at 0.8 scale.
        messageRemindView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        messageRemindView.setScale(0.8f);
        // postInvalidate asks for a redraw after orientation and scale change, and it may be
        // called from any thread.
        messageRemindView.postInvalidate();
    }

    @SuppressLint("SetTextI18n")
    private void setupDisplayDuration() {
        displayDurationContainer = findViewById(R.id.display_duration_container);
        // Despite its name, this holds a View visibility value: the duration row shows only while
        // the notification setting is on.
        int seekbarProgress = MultiPlatformLiveSettings.getInstance(this).isDonationInfoEnabled() ? View.VISIBLE : View.GONE;
        displayDurationContainer.setVisibility(seekbarProgress);
        final TextView currentValue = findViewById(R.id.current_value);
        SeekBar seekBar = findViewById(R.id.display_duration_seekbar);
        // Progress 0 to 9 maps to 1 to 10 seconds. For example, progress 4 displays "5s" and saves
        // 5.
        seekBar.setMax(9);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValue.setText("" + (progress + 1) + "s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress() + 1;
                LiveToolsSettings.getInstance(NewsNotificationActivity.this).setDisplayDuration(value);
                Analytics2.reportDisplayDurationChanged(value);
            }
        });
        // The saved duration maps back to progress by subtracting 1, so a saved 3 sets progress 2.
        // The label is also set directly, since setProgress does not call the listener when the
        // value is unchanged.
        int savedDuration = LiveToolsSettings.getInstance(this).getDisplayDuration();
        seekBar.setProgress(savedDuration - 1);
        currentValue.setText("" + savedDuration + "s");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.news_notification_switch_container) {
            toggleNewsNotification();
        } else if (id == R.id.sound_notification_switch_container) {
            toggleSoundNotification();
        } else if (id == R.id.sound_new_subscription_layout) {
            NewsNotificationSelectAudioActivity.start(this, SoundEffectPlayer.TYPE_START);
            Analytics2.reportSubscriptionSoundClick();
        } else if (id == R.id.sound_new_donation_layout) {
            NewsNotificationSelectAudioActivity.start(this, SoundEffectPlayer.TYPE_END);
            Analytics2.reportDonationSoundClick();
        }
    }

    /**
     * Flips from the switch's shown state, saves it, and shows or hides the duration row to match.
     */
    private void toggleNewsNotification() {
        boolean newEnabled = !newsSwitch.getCheckStatus();
        newsSwitch.setChecked(newEnabled);
        MultiPlatformLiveSettings.getInstance(this).setNewInfoNotification(newEnabled);
        displayDurationContainer.setVisibility(newEnabled ? View.VISIBLE : View.GONE);
        Analytics2.reportNewMsgSwitch("youtube_live_new_msg", newEnabled, false);
    }

    private void toggleSoundNotification() {

        // Flips the shown state and saves it. The analytics report below also includes the current
        // news switch state.
        boolean newEnabled = !soundSwitch.getCheckStatus();
        soundSwitch.setChecked(newEnabled);
        LiveToolsSettings.getInstance(this).setNewMsgAudioEnabled(newEnabled);
        newSubscriptionLayout.setVisibility(newEnabled ? View.VISIBLE : View.GONE);
        newDonationLayout.setVisibility(newEnabled ? View.VISIBLE : View.GONE);
        Analytics2.reportNewMsgSoundSwitch("youtube_live_new_msg", newEnabled, false, newsSwitch.getCheckStatus());
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
