package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BillingGuideDialog;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingRetainDialog;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.DialogCallback;
import com.briroro.recorder.PremiumDialogView;
import com.briroro.recorder.PremiumRepository;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.ToastUtils;

/**
 * Hosts the premium upsell dialogs: type 0 the guide dialog (BillingGuideDialog), type 1 the
 * retain dialog (BillingRetainDialog). Buy starts the subscription flow, restore re-reads the
 * owned inventory. The dialog finishes this activity when it closes.
 */
public class PremiumDialogActivity extends BillingQuitBaseActivity implements DialogCallback {
    private PremiumDialogView dialog;

    public static void startWithType(Context context, int type, String source) {
        startWithValue(context, type, source, "");
    }

    public static void startWithValue(Context context, int type, String source, String value) {
        context.startActivity(newIntent(context, type, source, value));
    }

    public static void startForResult(Activity activity, int type, String source, int requestCode) {
        activity.startActivityForResult(newIntent(activity, type, source, ""), requestCode);
    }

    private static Intent newIntent(Context context, int type, String source, String value) {
        Intent intent = new Intent(context, PremiumDialogActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("from", source);
        intent.putExtra("value", value);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    protected String getAffinity() {
        return "dialog_act";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_premium_dialog_activity);
        entrySource = getIntent().getStringExtra("from");
        entryPoint = getIntent().getStringExtra("value");
        if (entrySource == null) {
            entrySource = "";
        }
        int type = getIntent().getIntExtra("type", 0);
        dialog = type == 1 ? new BillingRetainDialog(this, entrySource, entryPoint)
                : new BillingGuideDialog(this, entrySource, entryPoint);
        dialog.setListener(this);
        dialog.show();
        PremiumRepository.getInstance().querySkuList(this, null);
        onHide();
    }

    /**
     * Whether the user already has a subscription; the guide dialog offers the retain dialog only
     * when not.
     */
    public boolean logSetupEvent() {
        return sandboxMode;
    }

    @Override
    public void onStarted() {
        String sku = PremiumRepository.getInstance().getYearlySkuId();
        if (sku == null) {
            reportFailure("request_price_fail");
            ToastUtils.showToast(R.string.fenix_billing_service_error);
            return;
        }
        launchSubscription(sku, null);
    }

    @Override
    public void onCancel() {
        if (onShow()) {
            setQuitPending(true);
            reportPageShow();
        } else {
            ToastUtils.showToast(R.string.fenix_billing_service_error);
        }
    }

    @Override
    protected void onInventoryLoaded(int responseCode, SkuCache inventory) {
        sandboxMode = responseCode == 0 && inventory != null && BillingUtils.verifySubscription(inventory, this);
        if (getQuitPending()) {
            setQuitPending(false);
            ToastUtils.showToast(sandboxMode ? R.string.fenix_premium_restore_success : R.string.fenix_premium_restore_failed);
        }
        if (sandboxMode) {
            finish();
        }
    }

    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    @Override
    public void unregisterQuitReceiver() {
        sandboxMode = false;
    }
}
