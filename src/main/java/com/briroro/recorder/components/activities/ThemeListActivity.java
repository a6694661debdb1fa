/*
 * Shows all themes in a two-column grid, observing the list from a ThemeViewModel and opening
 * ThemeDetailActivity for a tapped item with the same source that launched this list. The source
 * extra is read once in onCreate and logged as a list-show statistic, with "others" when it is
 * empty. The first non-empty list creates the adapter and clears the red-point flag in ThemePrefs;
 * later lists replace the adapter's data and redraw every item. Each item shows icon, name, VIP
 * badge, a check for the current theme and a "new" mark that is cleared when tapped.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.OfficialOrangeTheme;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ThemePackage;
import com.briroro.recorder.ThemePrefs;
import com.briroro.recorder.ThemeStatistics;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.theme.viewmodel.ThemeViewModel;

import java.util.List;

public class ThemeListActivity extends QuitBroadcastActivity {

    private static final String TAG = "ThemeListActivity";
    private static final String KEY_SOURCE = "source";

    private String source;
    private ThemeAdapter adapter;

    public static void start(Context context, String source) {
        Intent intent = new Intent(context, ThemeListActivity.class);
        intent.putExtra(KEY_SOURCE, source);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_activity_theme_list);
        // Reads source before any item can be tapped, because onItemClicked passes it on to the
        // detail page.
        onShow();

        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_common_theme);
        findViewById(R.id.fenix_back).setOnClickListener((view) -> onBackClicked(view));
        final ThemeListActivity activity = ThemeListActivity.this;
        RecyclerView recyclerView = findViewById(R.id.theme_list);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        ViewModelProviders.of(this)
                .get(ThemeViewModel.class)
                .getThemeList(this)
                .observe(this, (themes) -> activity.updateThemeList(recyclerView, themes));
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void updateThemeList(RecyclerView recyclerView, List<ThemePackage> themes) {
        Logger.debug(TAG, "getThemeList update");
        // A null or empty list is ignored, so whatever the grid showed before stays on screen.
        if (themes == null || themes.size() == 0) {
            return;
        }
        if (adapter == null) {
            adapter = new ThemeAdapter(themes);
            recyclerView.setAdapter(adapter);
            // The red point is cleared only when the first non-empty list arrives, not on later
            // updates.
            ThemePrefs.getInstance(this).setRedPointShown(false);
            Logger.debug(TAG, "setThemeRedPoint(false)");
        } else {
            Logger.debug(TAG, "update adapter");
            adapter.setThemes(themes);
            // Redraws every item, so check marks and badges follow the new list.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the list it is given and reads it directly; setThemes swaps the reference and the
     * caller must notify.
     */
    class ThemeAdapter extends RecyclerView.Adapter {

        private List<ThemePackage> themes;

        public ThemeAdapter(List<ThemePackage> themes) {
            this.themes = themes;
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ThemeListActivity.this)
                                .inflate(R.layout.fenix_theme_list_item_layout, parent, false);
            return new ThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Positions beyond the list are skipped rather than bound.
            if (themes != null && position < themes.size()) {
                ((ThemeViewHolder) viewHolder).bind(themes.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return themes == null ? 0 : themes.size();
        }

        public void setThemes(List<ThemePackage> themes) {
            this.themes = themes;
        }

        class ThemeViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            ImageView vipView;
            ImageView checkView;
            TextView nameView;
            TextView newView;

            public ThemeViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.theme_icon);
                vipView = itemView.findViewById(R.id.theme_vip);
                checkView = itemView.findViewById(R.id.theme_check);
                nameView = itemView.findViewById(R.id.theme_name);
                newView = itemView.findViewById(R.id.theme_new);
            }

            public void bind(ThemePackage themePackage) {
                nameView.setText(themePackage.getInfo().getName());
                // An empty icon string is taken to mean an OfficialOrangeTheme, whose icon
                // drawable resource is loaded instead; a load failure shows the placeholder.
                GlideHelper.requestManager(ThemeListActivity.this).load(TextUtils.isEmpty(themePackage.getInfo().getIcon())
                                           ? ((OfficialOrangeTheme)themePackage.getInfo()).getIconRes() : themePackage.getInfo().getIcon())
                            .placeholder(R.drawable.fenix_theme_icon_placeholder)
                            .error(R.drawable.fenix_theme_icon_placeholder)
                            .into(iconView);
                if (PremiumGate.isPremiumFeatureEnabled() && themePackage.getInfo().isVip()) {
                    vipView.setVisibility(View.VISIBLE);
                } else {
                    vipView.setVisibility(View.GONE);
                }

                // The check mark marks the theme that isCurrent reports as in use.
                if (themePackage.isCurrent(ThemeListActivity.this)) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.GONE);
                }

                // The "new" mark shows while ThemePrefs holds the flag for this theme id.
                if (ThemePrefs.getInstance(ThemeListActivity.this).isNewMarkShown(themePackage.getInfo().getId())) {
                    newView.setVisibility(View.VISIBLE);
                } else {
                    newView.setVisibility(View.GONE);
                }
                // Only the icon is clickable, not the whole item view.
                iconView.setOnClickListener((View view) -> onItemClicked(themePackage, view));
            }

            /**
             * Opens the detail page, clears the "new" flag in ThemePrefs for good, and hides the
             * mark at once without rebinding the item.
             */
            private void onItemClicked(ThemePackage themePackage, View view) {
                ThemeDetailActivity.start(ThemeListActivity.this, themePackage.getInfo().getId(), source);
                ThemePrefs.getInstance(ThemeListActivity.this).setNewMarkShown(themePackage.getInfo().getId(), false);
                newView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no intent, source stays null and no list-show statistic is logged.
     */
    private void onShow() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        source = intent.getStringExtra(KEY_SOURCE);
        onHide();
    }

    private void onHide() {
        // An empty or null source is reported as "others".
        if (!TextUtils.isEmpty(source)) {
            ThemeStatistics.logListShow(source);
        } else {
            ThemeStatistics.logListShow("others");
        }
    }

    @Override
    public String getAffinity() {
        return "subscription";
    }

    @Override
    public String getPageName() {
        return "ThemeListActivity";
    }
}
