/*
 * Lists saved RTMP servers and lets the user add, edit, delete or select one. The list comes from
 * the LiveData of ServerManagerViewModel, which is observed in onCreate. Each update is pushed to
 * the adapter and also sets the add button by count. The adapter calls back into onEdit, onDelete
 * and onSelect. Edit and add open EditServerActivity with a source tag, while delete and select go
 * to the view model. Each action is also logged through RtmpEventTracker.
 */
package com.briroro.recorder.components.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.RtmpEventTracker;
import com.briroro.recorder.RtmpPreferences;
import com.briroro.recorder.RtmpServer;
import com.briroro.recorder.ServerListAdapter;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.base.ui.FontTextView;
import com.briroro.recorder.module.live.platforms.rtmp.viewmodel.ServerManagerViewModel;

import java.util.List;

/**
 * 服务器管理
 */
public class ServerManagerActivity extends QuitBroadcastActivity implements View.OnClickListener, ServerListAdapter.ServerActionListener {

    private RecyclerView recyclerView;
    private FontTextView addButton;
    private ServerListAdapter adapter;
    private ServerManagerViewModel viewModel;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ServerManagerActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_live_rtmp_server_manager_layout);
        ((TextView) this.findViewById(R.id.fenix_title)).setText(R.string.fenix_rtmp_server_manager);
        findViewById(R.id.fenix_back).setOnClickListener(this);
        addButton = this.findViewById(R.id.tv_add);
        addButton.setOnClickListener(this);

        recyclerView = this.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ServerListAdapter(this, this);
        recyclerView.setAdapter(adapter);

        viewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        // Every list change arrives here, so the adapter and add button follow the view model, not
        // the click handlers.
        viewModel.getServerList().observe(this, servers -> updateServerList(servers));
        RtmpEventTracker.trackServerManageShow();
    }

    private void updateServerList(List<RtmpServer> servers) {
        adapter.setServers(servers);
        // A null list counts as zero servers.
        int count = servers != null ? servers.size() : 0;
        // With ten or more servers the add button is hidden, so this screen cannot add past ten.
        if (count >= 10) {
            addButton.setVisibility(View.GONE);
        } else {
            // When the list empties, the camera-off preference is reset to false and a quit
            // broadcast is sent. The add button's visibility is left unchanged in this case.
            if (count == 0) {
                RtmpPreferences.getInstance(this).setCameraOff(false);
                // "rtmp" is the same value this screen returns from getAffinity.
                QuitBroadcastActivity.broadcastQuitInclude(this, "rtmp");
            } else {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onEdit(RtmpServer server) {
        RtmpEventTracker.trackEditServerClick();
        EditServerActivity.launchWithServer(this, server, "server_manage_edit");
    }

    @Override
    public void onDelete(RtmpServer server) {
        RtmpEventTracker.trackDeleteServerClick();
        // Deletion uses the adapter's current item count and is only offered while more than one
        // server is listed. Deleting the last one shows a toast instead.
        if (adapter.getItemCount() > 1) {
            View view = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
            ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);

            TextView textView = view.findViewById(R.id.emoji_message);
            textView.setText(getString(R.string.fenix_rtmp_server_delete_warnning, server.getName()));

            new CustomDialog.CustomDialogBuilder(this)
                    .setTitle(null)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton(R.string.fenix_common_confirm, (DialogInterface dialog, int which) -> {
                        // Confirming hands the server to refreshActiveServer. The adapter is not
                        // touched here, so the list changes only when the observed LiveData
                        // changes.
                        viewModel.refreshActiveServer(server);
                        dialog.dismiss();
                        RtmpEventTracker.trackDeleteServerSuccess();
                    }).setNegativeButton(R.string.fenix_common_cancel, null)
                    .build()
                    .show();
        } else {
            RtmpEventTracker.trackDeleteLastServerClick();
            ToastUtils.showLongToast(R.string.fenix_rtmp_server_cannot_delete_last_one);
        }
    }

    @Override
    public void onSelect(RtmpServer server) {
        RtmpEventTracker.trackSwitchServerClick();
        // Nothing is updated locally; any change to the list comes back through the observer.
        viewModel.activateServerAsync(server);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fenix_back) {
            finish();
        } else if (v.getId() == R.id.tv_add) {
            RtmpEventTracker.trackAddServerClick();
            EditServerActivity.launchFromSource(this, "server_manage_add");
        }
    }

    @Override
    public String getAffinity() {
        // Matches the affinity passed to broadcastQuitInclude when the list becomes empty.
        return "rtmp";
    }
}
