/*
 * Lets the user pick one notification sound from a resource string array, for either the
 * start-type or the end-type alert, chosen by the int "type" extra that start() puts on the
 * Intent. onCreate reads the stored index for that type from LiveToolsSettings, or finishes at
 * once for any other type. It then fills audioOptions and binds them into a vertical RecyclerView
 * through an anonymous adapter. The activity and the adapter share selectedIndex, selectedName and
 * the option list. A tap changes the index, saves it and refreshes the old and new rows, and
 * finish() reports the final selectedName to Analytics2 under the same type.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.SoundEffectPlayer;

import java.util.ArrayList;
import java.util.List;

public class NewsNotificationSelectAudioActivity extends QuitBroadcastActivity{

    /**
     * One row's label. Labels are added in string-array order, so a row's list position is the
     * same number that is stored in LiveToolsSettings.
     */
    class AudioOption {
        String name;

        AudioOption(String name) {
            this.name = name;
        }
    }

    /**
     * Holds the name text and radio icon of one inflated row, looked up once when the holder is
     * created and reused on every rebind.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        AudioViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.news_notification_item_name);
            iconView = itemView.findViewById(R.id.news_notification_item_icon);
        }
    }

    /**
     * selectedName is what finish() reports. onHide overwrites it with the stored option's label,
     * and each tap sets it again: to the row's label, or to the literal noneName for row 0.
     */
    private String noneName = "none", selectedName = noneName;
    /**
     * Position in audioOptions of the checked row, and also the value read from and written to
     * LiveToolsSettings. Row 0 is the row whose tap stores no sound and plays nothing.
     */
    private int selectedIndex;
    private List<AudioOption> audioOptions = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * startOrEndType should be SoundEffectPlayer.TYPE_START or TYPE_END. onCreate finishes
     * immediately for any other value.
     */
    public static void start(Activity context, int startOrEndType) {
        Intent intent = new Intent(context, NewsNotificationSelectAudioActivity.class);
        intent.putExtra("type", startOrEndType);
        context.startActivity(intent);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type picks which stored setting this screen edits. Any value other than the two
        // constants ends the screen before a layout is set.
        int type = getIntent().getIntExtra("type", -1);
        if (type == SoundEffectPlayer.TYPE_START) {
            selectedIndex = LiveToolsSettings.getInstance(this).getSubscribeAudio();
        } else if (type == SoundEffectPlayer.TYPE_END) {
            selectedIndex = LiveToolsSettings.getInstance(this).getDonationAudio();
        }else {
            finish();
            return;
        }

        // Order matters here: the layout must exist before onShow looks up the title views, and
        // onHide needs selectedIndex, read above, to seed selectedName.
        setContentView(R.layout.fenix_livetools_news_notification_select_audio_activity);
        onShow();
        onHide();

        recyclerView = findViewById(R.id.live_new_notification_sound_recyclerview);
        adapter = new RecyclerView.Adapter() {
            // Created lazily from the first parent's context and reused for every later row.
            LayoutInflater inflater;
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createAudioViewHolder(parent, viewType);
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindAudioViewHolder((AudioViewHolder) holder, position);
            }

            public NewsNotificationSelectAudioActivity.AudioViewHolder createAudioViewHolder(ViewGroup parent,
                                                                                             int viewType) {
                final Context context = parent.getContext();
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }

                final View view = inflater.inflate(R.layout.fenix_livetools_news_notification_select_audio_item, parent, false);
                return new NewsNotificationSelectAudioActivity.AudioViewHolder(view);
            }

            public void bindAudioViewHolder(NewsNotificationSelectAudioActivity.AudioViewHolder holder, final int positon) {
                // Position 0 gets view type 0 and every later position gets type 1. This type
                // chooses which click handler the row receives.
                int viewType = getItemViewType(positon);

                final Resources resources = getResources();
                // The check mark is drawn from the shared selectedIndex. Refreshing only the old
                // and new positions is therefore enough to move it.
                if (positon == selectedIndex) {
                    holder.nameView.setTextColor(resources.getColor(R.color.fenix_colorPrimary));
                    holder.iconView.setImageResource(R.drawable.fenix_radiobutton_checked);
                } else {
                    holder.nameView.setTextColor(resources.getColor(R.color.fenix_main_text_color));
                    holder.iconView.setImageResource(R.drawable.fenix_radiobutton_normal);
                }

                final AudioOption audioOption = audioOptions.get(positon);
                holder.nameView.setText(audioOption.name);

                if (viewType == 1) {
                    // The lambda captures the bound position. The option list is only filled once,
                    // in onHide, so that position keeps pointing at the same option.
                    holder.itemView.setOnClickListener(v -> selectAndPlay(positon, v));
                } else if (viewType == 0) {
                    holder.itemView.setOnClickListener(v -> selectNone(positon, v));
                }
            }

            // Plays the tapped sound first, then saves it. Example: with row 2 checked, tapping
            // row 4 plays index 4, stores 4, sets selectedName to row 4's label and refreshes rows
            // 2 and 4.
            private void selectAndPlay(final int index, View v) {
                SoundEffectPlayer.play(NewsNotificationSelectAudioActivity.this, index);

                int lastSelectedPosition = selectedIndex;
                selectedIndex = index;
                saveSelectedAudio(selectedIndex);
                selectedName = audioOptions.get(selectedIndex).name;
                // If the tapped row was already checked, both calls refresh the same row, which is
                // harmless.
                adapter.notifyItemChanged(lastSelectedPosition);
                adapter.notifyItemChanged(selectedIndex);
            }

            // Stores index 0 like any other choice but plays nothing, and reports the fixed
            // noneName instead of the row's label.
            private void selectNone(final int index, View v) {
                int lastSelectedPosition = selectedIndex;
                selectedIndex = index;
                saveSelectedAudio(selectedIndex);
                selectedName = noneName;
                adapter.notifyItemChanged(lastSelectedPosition);
                adapter.notifyItemChanged(selectedIndex);
            }

            @Override public int getItemCount() {
                return audioOptions.size();
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return 0;
                } else if (position > 0) {
                    return 1;
                }
                return -1;
            }
        };

        recyclerView.setAdapter(adapter);
        final RecyclerView.LayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // Clears any layout animation so the rows appear without an entry animation.
        recyclerView.setLayoutAnimation(null);
    }

    /**
     * Sets the screen title and wires the back arrow to finish(), so leaving that way still
     * reports the choice.
     */
    private void onShow() {
        TextView titleTextView = findViewById(R.id.fenix_title);
        titleTextView.setText(R.string.fenix_audio_sound_alert_title);
        findViewById(R.id.fenix_back).setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Builds one AudioOption per string-array entry in array order, so list indices line up with
     * saved values. It then seeds selectedName from the stored index.
     */
    private void onHide() {
        String[] audioNames = getResources().getStringArray(R.array.live_new_audio_name_array);
        for (int i=0; i < audioNames.length; i++) {
            audioOptions.add(new AudioOption(audioNames[i]));
        }
        selectedName = audioNames[selectedIndex];
    }

    /**
     * Reads the type from the Intent again rather than caching it. A type matching neither
     * constant stores nothing.
     */
    private void saveSelectedAudio(int selectedIndex) {
        int type = getIntent().getIntExtra("type", -1);
        if (type == SoundEffectPlayer.TYPE_START) {
            LiveToolsSettings.getInstance(this).setSubscribeAudio(selectedIndex);
        } else if (type == SoundEffectPlayer.TYPE_END){
            LiveToolsSettings.getInstance(this).setDonationAudio(selectedIndex);
        }
    }

    /**
     * Reports after the activity is finished, once per call. The early exit in onCreate also comes
     * through here, but for an unknown type neither report runs.
     */
    @Override public void finish() {
        super.finish();

        int type = getIntent().getIntExtra("type", -1);
        if (type == SoundEffectPlayer.TYPE_START) {
            Analytics2.reportSubscribeAudioSelected(selectedName);
        } else if (type == SoundEffectPlayer.TYPE_END){
            Analytics2.reportDonationAudioSelected(selectedName);
        }
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
