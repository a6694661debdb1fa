/*
 * Edits donation settings. It shows the masked pea value and the rdlu link with a copy button, two
 * linked switches for accepting donations and attaching to the live description, and a seek bar
 * for the minimum donation. On create it checks the network, asks the server whether PayPal is
 * available (which may show a limited mark), and fetches the allowed minimum range, building the
 * seek bar once that call ends. Choices are held in fields and sent later: the minimum amount in
 * saveAndExit and the donation flag in onStop. Each reply updates LiveToolsSettings. Local
 * broadcasts refresh the account fields or close the screen.
 */
package com.briroro.recorder.components.activities;

import android.support.v4.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.ApiClient;
import com.briroro.recorder.DonatableUpdateRequest;
import com.briroro.recorder.GeneralRequest;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MinRewardUpdateRequest;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PauseStateHelper;
import com.briroro.recorder.PaypalAccountResponse;
import com.briroro.recorder.PaypalAvailabilityResponse;
import com.briroro.recorder.PaypalRewardResponse;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.UserApi;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.base.ui.FontTextView;

public class DonationSettingActivity extends QuitBroadcastActivity implements View.OnClickListener {

    public static final String TAG = "DonationSettingActivity";

    private TextView copyButton;
    private View loadingView;
    private FontTextView paypalEmailView;
    private FontTextView liveRewardUrlView;
    private View limitedIcon;
    /**
     * Minimum donation as saved and as currently picked, both kept to one decimal place.
     * saveAndExit sends an update only when they differ.
     */
    private float minRewardSaved;
    private float minRewardSelected;
    private FenixSwitchButton attachDescSwitch;
    private FenixSwitchButton enableDonationSwitch;
    /**
     * Bounds of the seek bar, converted from hundredths and truncated to one decimal place.
     */
    private float rangeMin;
    private float rangeMax;
    /**
     * Saved and edited donation flags. onStop sends the edited one when it differs, and a
     * successful reply updates the saved one.
     */
    private boolean donationEnabledSaved = LiveToolsSettings.getInstance(DonationSettingActivity.this).isDonationEnabled();
    private boolean donationEnabled = this.donationEnabledSaved;
    /**
     * Attaching to the live description starts on only if donations are also on.
     */
    private boolean attachToLiveDesc = donationEnabled && LiveToolsSettings.getInstance(DonationSettingActivity.this).isAdEnabled();
    private String paypalAccount;
    /**
     * Passed to PaypalAccountEditActivity and updated from checkDonateAvailable; it stays true if
     * that call fails.
     */
    private boolean paypalAvailable = true;
    private boolean showLimitedMark;

    /**
     * PAYPAL_UPDATED refreshes the account and link fields in place; PAYPAL_CLEARED closes the
     * screen.
     */
    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED".equals(action)) {
                refreshPaypalAccount();
            } else if ("com.fenix.videoeditor.screenrecorder.action.PAYPAL_CLEARED".equals(action)) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_livetools_donation_setting_activity);
        onShow();
        onHide();
        // Without a network only a toast is shown. initSeekBar never runs, so the seek bar
        // keeps its layout defaults.
        loadDonationInfo();

        // Both actions share one receiver, registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED");
        filter.addAction("com.fenix.videoeditor.screenrecorder.action.PAYPAL_CLEARED");
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The donation flag is sent only on stop and only when it changed, so toggling it on and
        // off again sends nothing.
        if (donationEnabledSaved != donationEnabled) {
            saveDonationEnabled(donationEnabled);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }

    private void onShow() {
        final TextView title = findViewById(R.id.fenix_title);
        title.setText(getResources().getString(R.string.donation_info_setting));
        findViewById(R.id.fenix_back).setOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View backButton) {
        // The back button and onBackPressed both go through saveAndExit, so leaving by either path
        // saves the minimum amount.
        saveAndExit();
    }

    private void onHide() {
        loadingView = findViewById(R.id.loading_view);
        copyButton = findViewById(R.id.btn_copy);
        paypalEmailView = findViewById(R.id.paypal_email);
        liveRewardUrlView = findViewById(R.id.tv_live_reward_url);
        findViewById(R.id.rl_paypal_account).setOnClickListener(this);
        copyButton.setOnClickListener(this);
        refreshPaypalAccount();

        limitedIcon = findViewById(R.id.limited_icon);
        attachDescSwitch = findViewById(R.id.attach_to_live_desc_switch);
        // Both switches are display only; clicks on their rows run the toggles in onClick.
        attachDescSwitch.setChecked(attachToLiveDesc);
        attachDescSwitch.setClickable(false);
        findViewById(R.id.attach_to_live_desc).setOnClickListener(this);
        enableDonationSwitch = findViewById(R.id.enable_donation_switch);
        enableDonationSwitch.setChecked(donationEnabled);
        enableDonationSwitch.setClickable(false);
        findViewById(R.id.enable_donation).setOnClickListener(this);
    }

    /**
     * 初始化最低赞赏金额滑动条
     */
    @SuppressLint("SetTextI18n")
    private void initSeekBar() {
        final TextView currentValue = findViewById(R.id.current_value);
        final TextView minValue = findViewById(R.id.min_value);
        minValue.setText("$" + rangeMin);
        final TextView maxValue = findViewById(R.id.max_value);
        maxValue.setText("$" + rangeMax);

        final SeekBar seekBar = findViewById(R.id.seekbar);
        // Progress counts tenths above rangeMin. For example, rangeMin 1.5 and rangeMax 100.0 give
        // a max of 1000 - 15 = 985.
        seekBar.setMax(valueToProgress(rangeMax));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final float value = progressToValue(progress);
                currentValue.setText("$" + value);
                // Every progress change, including the setProgress call below, updates the
                // selection, which saveAndExit later compares with minRewardSaved.
                minRewardSelected = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The stored amount is read in hundredths, with rangeMin in hundredths passed as the
        // argument, and then divided by 100.
        minRewardSaved = LiveToolsSettings.getInstance(this)
                .getMinDonationAmount((int) (rangeMin * 100)) / 100f;
        // The saved value is clamped into the current range. If the range moved, minRewardSelected
        // differs from minRewardSaved, and saveAndExit will send the clamped amount.
        minRewardSelected = clampToRange(minRewardSaved);
        seekBar.setProgress(valueToProgress(minRewardSelected));
        currentValue.setText("$" + minRewardSelected);
    }

    private void loadDonationInfo() {

        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLongToast(R.string.fenix_network_error);
            return;
        }
        checkPaypalAvailable();

        fetchDonationRange();
    }

    private void checkPaypalAvailable() {
        ApiClient.getService(UserApi.class)
                .checkDonateAvailable()
                .enqueue(new retrofit2.Callback<PaypalAvailabilityResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<PaypalAvailabilityResponse> call, retrofit2.Response<PaypalAvailabilityResponse> response) {
                        final PaypalAvailabilityResponse data = response.body();
                        // Only a successful reply with a body and a result updates the pause state
                        // and the mark; failures are just logged.
                        if (response.isSuccessful() && data != null && data.result != null) {
                            PauseStateHelper.updatePauseState(data.result.paypalAvailable);
                            updateLimitedMark(data.result.paypalAvailable);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<PaypalAvailabilityResponse> call, Throwable t) {
                        Logger.log(TAG, "checkDonateAvailable fail:" + t.getMessage());
                    }
                });
    }

    private void updateLimitedMark(boolean available) {
        paypalAvailable = available;
        // The mark follows PauseStateHelper.isPaused, just set from the reply, not the available
        // flag itself. It is shown only here and hidden only on the account row click.
        showLimitedMark = PauseStateHelper.isPaused();
        Logger.log(TAG, "showLimitedMark: mIsShowLimitedMark:" + showLimitedMark + " paypalAvailable:" + paypalAvailable);
        if (showLimitedMark) {
            limitedIcon.setVisibility(View.VISIBLE);
        }
    }

    private void fetchDonationRange() {
        loadingView.setVisibility(View.VISIBLE);
        // The cached range from settings is applied first, so the seek bar still has bounds if the
        // request fails or returns no range.
        final Range<Long> range = LiveToolsSettings.getInstance(DonationSettingActivity.this).getMdscRange();
        rangeMin = roundToTenth(range.getLower() / 100f);
        rangeMax = roundToTenth(range.getUpper() / 100f);
        ApiClient.getService(UserApi.class)
                .getDonateScope()
                .enqueue(new retrofit2.Callback<PaypalRewardResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<PaypalRewardResponse> call, retrofit2.Response<PaypalRewardResponse> response) {
                        final PaypalRewardResponse data = response.body();
                        // A valid range replaces both the cache and the bounds. The values arrive
                        // in hundredths and are logged before and after conversion; for example,
                        // 150 and 10000 become 1.5 and 100.0.
                        if (data != null && data.hasRewardRange()) {
                            LiveToolsSettings.getInstance(DonationSettingActivity.this).setMdscRange(data.result.minRewardScopeLeft, data.result.minRewardScopeRight);
                            rangeMin = data.result.minRewardScopeLeft;
                            rangeMax = data.result.minRewardScopeRight;
                            Logger.log(TAG, "min donation range:" + rangeMin + "~" + rangeMax);
                            rangeMin = roundToTenth(rangeMin / 100f);
                            rangeMax = roundToTenth(rangeMax / 100f);
                            Logger.log(TAG, "after format, min donation range:" + rangeMin + "~" + rangeMax);
                        } else {
                            ToastUtils.showToast(getString(R.string.fenix_fail_to_connect_service, getString(R.string.app_name)));
                        }
                        // Reached on every reply, good or bad, so once the request ends the seek
                        // bar is always set up and the loading view hidden.
                        initSeekBar();
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<PaypalRewardResponse> call, Throwable t) {
                        initSeekBar();
                        loadingView.setVisibility(View.GONE);
                        ToastUtils.showToast(getString(R.string.fenix_fail_to_connect_service, getString(R.string.app_name)));
                    }
                });
    }

    /**
     * Clamps to rangeMin..rangeMax and truncates to one decimal. For example, with a range of 1.5
     * to 100.0, 0.8 gives 1.5 and 3.79 gives 3.7.
     */
    private float clampToRange(float value) {
        if (value < rangeMin) {
            value = rangeMin;
        } else if (value > rangeMax) {
            value = rangeMax;
        }
        return roundToTenth(value);
    }

    /**
     * Truncates rather than rounds: 3.79 becomes (int) 37.9 = 37, then 3.7. Negative values move
     * toward zero.
     */
    private static float roundToTenth(float value) {
        return (int) (value * 10) / 10f;
    }

    private static int toTenths(float value) {
        return (int) (value * 10);
    }

    /**
     * Inverse of valueToProgress: with rangeMin 1.5, progress 10 gives (15 + 10) / 10 = 2.5.
     */
    private float progressToValue(int progress) {
        return roundToTenth((toTenths(rangeMin) + progress) / 10f);
    }

    private int valueToProgress(float value) {
        return toTenths(value) - toTenths(rangeMin);
    }

    private void refreshPaypalAccount() {
        // Both fields show the no-connection text when their value is null or empty; the pea value
        // is shown only in masked form.
        String pea = LiveToolsSettings.getInstance(this).getPea();
        if (TextUtils.isEmpty(pea)) {
            paypalEmailView.setText(R.string.no_connection);
        } else {
            paypalEmailView.setText(maskEmail(pea));
        }

        // The rdlu value is kept in paypalAccount for copying, and the copy button is enabled only
        // while it is non-empty.
        paypalAccount = LiveToolsSettings.getInstance(this).getRdlu();
        if (TextUtils.isEmpty(paypalAccount)) {
            liveRewardUrlView.setText(R.string.no_connection);
            copyButton.setEnabled(false);
        } else {
            copyButton.setEnabled(true);
            liveRewardUrlView.setText(paypalAccount);
        }
    }

    private void toggleAttachToLiveDesc() {
        // Turning this on also turns donations on through toggleEnableDonation. That call sees
        // donations on and does not call back, so the pair recurses at most once. Unlike the
        // donation flag, this value is saved to LiveToolsSettings immediately.
        boolean enable = !attachToLiveDesc;
        attachDescSwitch.setChecked(enable);
        LiveToolsSettings.getInstance(DonationSettingActivity.this).setAdEnabled(enable);
        attachToLiveDesc = enable;
        if (attachToLiveDesc) {
            if (!donationEnabled) {
                toggleEnableDonation();
            }
        }
    }

    private void toggleEnableDonation() {
        // Turning donations off also turns attaching off; toggleAttachToLiveDesc then sees
        // attaching off and stops. Only the field changes here; the server is updated in onStop.
        final boolean enable = !donationEnabled;
        enableDonationSwitch.setChecked(enable);
        donationEnabled = enable;
        if (!donationEnabled) {
            if (attachToLiveDesc) {
                toggleAttachToLiveDesc();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_copy:
                copyPaypalAccount();
                Analytics2.trackCopyLink();
                break;
            case R.id.rl_paypal_account:
                // Opening the account editor also clears the limited mark for the rest of this
                // screen's life.
                PaypalAccountEditActivity.start(this, "from_setting", paypalAvailable);
                if (showLimitedMark) {
                    showLimitedMark = false;
                    limitedIcon.setVisibility(View.GONE);
                }
                Analytics2.trackPaypalEdit(!paypalAvailable);
                break;
            case R.id.attach_to_live_desc:
                toggleAttachToLiveDesc();
                Analytics2.trackAttachToLiveDesc(attachToLiveDesc);
                break;
            case R.id.enable_donation:
                toggleEnableDonation();
                Analytics2.trackEnableDonation(donationEnabled);
                break;
        }
    }

    private void copyPaypalAccount() {
        // Copies paypalAccount, the rdlu value shown in the link field.
        final ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setText(paypalAccount);
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }


    public static void start(Context context) {
        context.startActivity(new Intent(context, DonationSettingActivity.class));
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    private void saveAndExit() {
        // Without a network, the screen closes without sending the minimum amount.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLongToast(R.string.fenix_network_error);
            finish();
            return;
        }
        if (minRewardSaved != minRewardSelected) {
            GeneralRequest.Callback<PaypalAccountResponse> callback =
                    new GeneralRequest.Callback<PaypalAccountResponse>() {
                        @Override
                        public void onSuccess(PaypalAccountResponse result) {
                            PaypalAccountResponse.PaypalAccount data = result.result;
                            if (data == null) {
                                onFailure("result is null:");
                                return;
                            }
                            LiveToolsSettings.getInstance(DonationSettingActivity.this).applyUserInfo(data);
                            Analytics2.trackMinRewardSaved();
                            Logger.log(TAG, "save min reward data to " + minRewardSelected);
                        }

                        @Override
                        public void onFailure(String errorMessages) {
                            ToastUtils.showToast(getString(R.string.fenix_fail_to_connect_service, getString(R.string.app_name)));
                        }
                    };
            // The amount is sent in hundredths, so 2.5 becomes 250; the reply's account data is
            // applied to LiveToolsSettings.
            new MinRewardUpdateRequest(callback, (long) (minRewardSelected * 100)).execute();
        }
        // finish runs at once without waiting for the request, so its callbacks run after the
        // screen has begun closing.
        finish();
    }

    public static String maskEmail(String email) {
        // Null, empty, and addresses whose '@' is missing or at index 0 or 1 are returned
        // unchanged.
        if (TextUtils.isEmpty(email)) return email;
        int atIndex = email.indexOf("@");
        if (atIndex <= 1) return email;
        StringBuilder sb = new StringBuilder(email);
        if (atIndex <= 4) {
            sb.replace(1, atIndex - 1, "****");
        } else {
            sb.replace(2, atIndex - 2, "****");
        }
        return sb.toString();
    }

    private void saveDonationEnabled(boolean enabled) {
        GeneralRequest.Callback<PaypalAccountResponse> callback =
                new GeneralRequest.Callback<PaypalAccountResponse>() {
                    @Override
                    public void onSuccess(PaypalAccountResponse result) {
                        PaypalAccountResponse.PaypalAccount data = result.result;
                        if (data == null) {
                            onFailure("result is null:");
                            return;
                        }
                        // The saved flag takes the server's value, so later onStop calls compare
                        // against what the server returned.
                        donationEnabledSaved = data.isDonatable();
                        LiveToolsSettings.getInstance(DonationSettingActivity.this)
                                .applyUserInfo(data);
                    }

                    @Override
                    public void onFailure(String errorMessages) {
                        ToastUtils.showToast(getString(R.string.fenix_fail_to_connect_service, getString(R.string.app_name)));
                    }
                };
        new DonatableUpdateRequest(callback, enabled).execute();
    }
}
