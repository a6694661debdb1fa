/*
 * Runs a transfer server over Wi-Fi and shows the address to open, switching between that view and
 * a Wi-Fi-needed hint whenever connectivity changes. onCreate checks the current state once. A
 * receiver registered on the application context then repeats the same check on each connectivity
 * broadcast, and both paths call either startWifiTransfer() or showWifiNeeded(). The shared
 * WifiTransManager singleton is started there and stopped in onDestroy, which also unregisters the
 * receiver. Leaving through back or the title bar's back button first asks for confirmation.
 */
package com.briroro.recorder.components.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.WifiUtils;
import com.briroro.recorder.WifiTransManager;

public class WiFiTransActivity extends BaseTrackedActivity {

    private TextView tipsText;
    private TextView ipAddressText;
    private TextView wifiNameText;
    /**
     * Runs on each connectivity broadcast while registered, so the transfer is started again for
     * every change that still reports Wi-Fi.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isWifiConnected(context)) {
                startWifiTransfer();
            } else {
                showWifiNeeded();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_wifi_trans);
        // Only wires the title bar, so it can run before the text views below are looked up.
        onShow();
        tipsText = findViewById(R.id.wifi_trans_tips);
        ipAddressText = findViewById(R.id.wifi_trans_ipadress);
        wifiNameText = findViewById(R.id.wifi_trans_wifiname);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // The three text views must be assigned before this line because onReceive writes to them.
        // Registering on the application context means onDestroy must unregister through that same
        // context.
        getApplicationContext().registerReceiver(mConnectivityReceiver, filter);

        if (NetworkUtils.isWifiConnected(getApplication())) {
            startWifiTransfer();
        } else {
            showWifiNeeded();
        }
    }

    private void onShow() {
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_wifi_transfer);
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHide();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WifiTransManager wifiTransManager = WifiTransManager.getInstance();
        wifiTransManager.stop();
        // Uses the same application context as the registration, since unregistering through a
        // different context would not find this receiver.
        getApplicationContext().unregisterReceiver(mConnectivityReceiver);

    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onBackPressed() {
        onHide();
    }

    /**
     * Confirm dismisses the dialog and finishes the page. Cancel or a tap outside only closes the
     * dialog, so the server keeps running until the activity is destroyed.
     */
    private void onHide() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setShowTitle(false);
        dialog.setShowFooter(false);

        View content = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.fenix_emoji_dialog_layout, null);

        ((ImageView) content.findViewById(R.id.emoji_icon)).
                setImageResource(R.drawable.fenix_emoji_smile);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        ((TextView) content.findViewById(R.id.emoji_message)).
                setText(getString(R.string.fenix_wifi_transfer_dialog_msg_new,
                        getString(R.string.app_name)));
        dialog.setCustomView(content);
        dialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    private void startWifiTransfer() {
        tipsText.setText(R.string.fenix_wifi_transfer_msg);
        // The address and network name are read fresh on each call, so a new connection refills
        // them.
        String ipAddress = WifiUtils.getIpAddress(getApplicationContext());
        wifiNameText.setVisibility(View.VISIBLE);
        String wifiName = WifiUtils.getWifiSsid(getApplicationContext());
        wifiNameText.setText(getString(R.string.fenix_wifi_transfer_name, wifiName));
        WifiTransManager wifiTransManager = WifiTransManager.getInstance();
        wifiTransManager.start(ipAddress, 18000);
        ipAddressText.setVisibility(View.VISIBLE);
        // The URL is built from the manager's getHost() and getPort(), not from the arguments
        // passed to start().
        ipAddressText.setText("http://" + wifiTransManager.getHost() + ":"
                + wifiTransManager.getPort());
    }

    /**
     * Hides the address and network name so values from an earlier connection are not left on
     * screen.
     */
    private void showWifiNeeded() {
        tipsText.setText(R.string.fenix_wifi_transfer_wifi_needed);
        ipAddressText.setVisibility(View.GONE);
        wifiNameText.setVisibility(View.GONE);
    }

}
