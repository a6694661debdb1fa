/*
 * Screen for entering, saving, checking and unbinding the PayPal email held in LiveToolsSettings.
 * onCreate reads the launch extras, remembers the stored account so it can detect unsaved edits,
 * and wires the title bar, input, buttons and two clickable help links. Save and check both
 * validate the trimmed email, show the loading view through onShow, and run a network call whose
 * callbacks end in onHide. The shared submitting flag lets onBackPressed abandon a waiting call,
 * after which the save callbacks skip their toast and finish. A successful save or unbind updates
 * LiveToolsSettings and sends a local broadcast with a PAYPAL_UPDATED or PAYPAL_CLEARED action.
 */
package com.briroro.recorder.components.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.ApiClient;
import com.briroro.recorder.AvailabilityResponse;
import com.briroro.recorder.BaseResponse;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.EmailUpdateRequest;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.GeneralRequest;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.PauseStateHelper;
import com.briroro.recorder.PaypalAccountResponse;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.UnbindPaypalRequest;
import com.briroro.recorder.UserApi;
import com.briroro.recorder.base.ui.FontTextView;
import retrofit2.Call;
import retrofit2.Response;

public class PaypalAccountEditActivity extends QuitBroadcastActivity implements View.OnClickListener {

    /**
     * Extra key for the launch source. start() writes the literal "from", which matches this
     * value.
     */
    private static final String FROM = "from";
    private static final String PAYPAL_AVAILABLE = "payPalAvailable";

    /**
     * True from onShow until onHide, meaning the user is still waiting on a request. Callbacks
     * check it before showing a result or closing.
     */
    private boolean submitting = false;
    private EditText emailInput;
    private View loadingView;
    private FontTextView commitButton;
    private TextView checkButton;
    private View emailInfosView;
    /**
     * Taken from the launch extra, defaulting to true when absent. When false, the PayPal
     * limitation info block is shown as soon as the screen opens.
     */
    private boolean payPalAvailable;
    /**
     * Account stored when the screen opened. onBackPressed compares the trimmed input with it to
     * decide whether to ask before leaving.
     */
    private String savedAccount;

    /**
     * Opens the soft keyboard whenever the email field gains focus. Losing focus does nothing
     * here.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
                showSoftInput(v);
            }
        }
    };
    private String fromSource;
    private TextView settingTitleView;
    private TextView settingStepView;

    /**
     * A fromSource of "from_setting" makes a successful save simply close. Any other value also
     * opens DonationSettingActivity after saving.
     */
    public static void start(BaseTrackedActivity activity, String fromSource, boolean payPalAvailable) {
        Intent intent = new Intent(activity, PaypalAccountEditActivity.class);
        intent.putExtra("from", fromSource);
        intent.putExtra(PAYPAL_AVAILABLE, payPalAvailable);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_livetools_edit_paypal_account_activity);

        // fromSource must be read before any path that calls isFromSetting.
        fromSource = getIntent().getStringExtra(FROM);
        initData();

        savedAccount = LiveToolsSettings.getInstance(this).getPea();

        initTitleBar();

        initViews();
    }

    private void initData() {
        Intent intent = getIntent();
        payPalAvailable = intent.getBooleanExtra(PAYPAL_AVAILABLE, true);

        PauseStateHelper.markPauseEnded();
    }

    /**
     * Calling equals on the constant means a missing extra (null fromSource) gives false instead
     * of throwing.
     */
    private boolean isFromSetting() {
        if("from_setting".equals(fromSource)){
            return true;
        }

        return false;
    }

    private void initTitleBar() {
        TextView titleView = findViewById(R.id.fenix_title);
        titleView.setText(getResources().getString(R.string.paypal_account));
        findViewById(R.id.fenix_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaypalAccountEditActivity.this.onBackPressed();
            }
        });
    }

    private void initViews() {
        emailInput = findViewById(R.id.et_paypal_account);
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnFocusChangeListener(focusListener);
        String account = LiveToolsSettings.getInstance(this).getPea();

        commitButton = findViewById(R.id.btn_account_commit);
        commitButton.setOnClickListener(this);
        loadingView = findViewById(R.id.loading_ui);

        FontTextView desView = findViewById(R.id.edit_account_des);
        desView.setText(getString(R.string.paypal_account_fillin_desc, getString(R.string.app_name)));

        final TextView unbindView = findViewById(R.id.unbind);
        unbindView.setText(Html.fromHtml("<u>" + getString(R.string.paypal_unbind) + "</u>"));
        unbindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnbindDialog();
            }
        });

        // With a stored account, the field is prefilled, the cursor goes to its end and the unbind
        // link is shown. INVISIBLE keeps the link's space in the layout when there is no account.
        if (!TextUtils.isEmpty(account)) {
            emailInput.setText(account);
            unbindView.setVisibility(View.VISIBLE);
            emailInput.setSelection(account.length());
        } else {
            unbindView.setVisibility(View.INVISIBLE);
        }

        checkButton = findViewById(R.id.paypal_check);
        checkButton.setOnClickListener(this);
        checkButton.setText(Html.fromHtml("<u>"+getString(R.string.fenix_check_paypal_status)+"</u>"));

        emailInfosView = findViewById(R.id.paypal_email_infos);
        // The info block starts hidden when PayPal is available. checkPaypalStatus toggles it
        // later from the server's answer.
        emailInfosView.setVisibility(payPalAvailable ? View.GONE : View.VISIBLE);
        settingTitleView = findViewById(R.id.paypal_setting_title);
        settingStepView = findViewById(R.id.paypal_setting_step_2);

        setupSettingLinks();
    }

    /**
     * Each help sentence is formatted with its link phrase as an argument, and indexOf finds that
     * phrase so that only it becomes clickable. Example: a 6-character phrase found at index 10
     * gets a span covering 10 to 16.
     */
    private void setupSettingLinks() {
        String paypalH5 = getString(R.string.fenix_solve_limited_to_paypal_title_h5);
        String toPaypalStr = getString(R.string.fenix_solve_limited_to_paypal_title, paypalH5);
        int indexPaypal = toPaypalStr.indexOf(paypalH5);

        SpannableString toPaypalSS = new SpannableString(toPaypalStr);
        // The span only receives taps because LinkMovementMethod is set on the TextView after the
        // text.
        toPaypalSS.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPaypalSettings();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.fenix_colorPrimary));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, indexPaypal, indexPaypal+paypalH5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        settingTitleView.setText(toPaypalSS);
        settingTitleView.setMovementMethod(LinkMovementMethod.getInstance());

        String step2H5 = getString(R.string.fenix_solve_limited_to_paypal_step_2_h5);
        String step2Str = getString(R.string.fenix_solve_limited_to_paypal_step_2, step2H5);
        int indexDisput = step2Str.indexOf(step2H5);
        SpannableString step2SS = new SpannableString(step2Str);
        step2SS.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openDisputes();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.fenix_colorPrimary));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, indexDisput, indexDisput+step2H5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        settingStepView.setText(step2SS);
        settingStepView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the loading view, then asks the server to remove the account. On success it clears the
     * stored email, resets donation settings, broadcasts, reports and closes. On any failure it
     * only hides the loading view and shows a network-error toast.
     */
    private void unbindAccount() {
        onShow();

        new UnbindPaypalRequest(new GeneralRequest.Callback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                // This callback does not check submitting, so the stored data is cleared and the
                // screen closes even if back was pressed meanwhile.
                onHide();
                LiveToolsSettings.getInstance(getApplicationContext()).clearPea();
                LiveToolsSettings.getInstance(getApplicationContext()).resetDonationSettings();
                LocalBroadcaster.getInstance(getBaseContext())
                        .sendBroadcast(new Intent("com.fenix.videoeditor.screenrecorder.action.PAYPAL_CLEARED"));
                Analytics2.reportPaypalUnbound();
                finish();
            }

            @Override
            public void onFailure(String message) {
                onHide();
                "ServiceError".equals(message);
                ToastUtils.showToast(R.string.fenix_network_error);
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        if (submitting) {
            onHide();
        } else {
            String account = emailInput.getText().toString().trim();
            if (!TextUtils.equals(account, savedAccount)) {
                showCancelDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Confirm discards the edit by finishing. Cancel or a touch outside just closes the dialog and
     * keeps the screen open.
     */
    private void showCancelDialog() {
        CustomDialog dialogBuilder = new CustomDialog(this);
        dialogBuilder.setDialogTitle(null);
        dialogBuilder.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView imageView = view.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView desTv = view.findViewById(R.id.emoji_message);
        desTv.setText(getResources().getString(R.string.paypal_account_save_cancel));

        dialogBuilder.setCustomView(view);
        dialogBuilder.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialogBuilder.setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Only the confirm button starts unbindAccount. Cancel or an outside touch leaves the account
     * untouched.
     */
    private void showUnbindDialog() {
        CustomDialog dialogBuilder = new CustomDialog(this);
        dialogBuilder.setDialogTitle(null);
        dialogBuilder.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView imageView = view.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView desTv = view.findViewById(R.id.emoji_message);
        desTv.setText(R.string.paypal_unbind_warning);

        dialogBuilder.setCustomView(view);
        dialogBuilder.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbindAccount();
            }
        });
        dialogBuilder.setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * One listener serves both buttons, told apart by comparing the view reference.
     */
    @Override
    public void onClick(View v) {
        if (v == commitButton) {
            submitAccount();
        } else if (v == checkButton){
            checkPaypalStatus();
        }
    }

    /**
     * Trims before validating, so input made only of spaces counts as empty and never reaches
     * FormatUtils.
     */
    private boolean isEmailValid() {
        String email = emailInput.getText().toString().trim();
        return !TextUtils.isEmpty(email) && FormatUtils.isValidEmail(email);
    }

    /**
     * The click is reported before validation. Invalid input, whether empty or malformed, is
     * reported with the "empty_input" reason and sends no request.
     */
    private void submitAccount() {
        Analytics2.reportPaypalSubmitClick();

        final String account = emailInput.getText().toString().trim();
        if (!isEmailValid()) {
            Toast.makeText(this, R.string.fenix_fill_right_paypal_account, Toast.LENGTH_SHORT).show();
            Analytics2.reportPaypalSubmitFailed("email error <"+account+">", "empty_input");
            return;
        }

        onShow();
        EmailUpdateRequest reuqest = new EmailUpdateRequest(new GeneralRequest.Callback<PaypalAccountResponse>() {
            @Override
            public void onSuccess(PaypalAccountResponse response) {
                // A response without a result is routed into onFailure with "invalid_response", so
                // it is reported under that reason rather than as a network issue.
                PaypalAccountResponse.PaypalAccount account = response.result;
                if (account == null) {
                    onFailure("invalid_response");
                    return;
                }
                // Settings are updated and the broadcast is sent even when the user has already
                // backed out. Only the toast, the navigation and the finish depend on submitting.
                LiveToolsSettings.getInstance(getApplicationContext()).applyUserInfo(account);
                LocalBroadcaster.getInstance(PaypalAccountEditActivity.this)
                        .sendBroadcast(new Intent("com.fenix.videoeditor.screenrecorder.action.PAYPAL_UPDATED"));

                if (submitting) {
                    ToastUtils.showToast(R.string.paypal_account_save_success);
                    // When the screen was not opened from settings, the donation settings screen
                    // is opened before this one closes.
                    if (!isFromSetting()) {
                        DonationSettingActivity.start(PaypalAccountEditActivity.this);
                    }
                    onHide();
                    finish();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // Only the exact "invalid_response" message is tagged that way. Every other
                // message, including null, counts as a network issue.
                if (TextUtils.equals("invalid_response", errorMessage)) {
                    Analytics2.reportPaypalSubmitFailed(errorMessage, "invalid_response");
                } else {
                    Analytics2.reportPaypalSubmitFailed(errorMessage, "network_issue");
                }

                if (submitting) {
                    ToastUtils.showToast(R.string.paypal_account_save_failed);
                    onHide();
                }
            }
        },account);
        reuqest.execute();
    }

    /**
     * onShow and onHide are the only writers of submitting, and each also shows or hides the
     * loading view.
     */
    void onShow() {
        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    void onHide() {
        submitting = false;
        loadingView.setVisibility(View.GONE);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Checks whether the typed email can receive payments without saving it. It hides the keyboard
     * so the result is visible, and updates the info block from the answer.
     */
    private void checkPaypalStatus() {
        final String account = emailInput.getText().toString().trim();

        if (!isEmailValid()) {
            Toast.makeText(this, R.string.fenix_fill_right_paypal_account, Toast.LENGTH_SHORT).show();
            return;
        }

        onShow();
        hideSoftInput(emailInput);

        ApiClient.getService(UserApi.class).checkEmail(account).enqueue(new retrofit2.Callback<AvailabilityResponse>() {
            @Override
            public void onResponse(Call<AvailabilityResponse> call, Response<AvailabilityResponse> response) {
                AvailabilityResponse result = response.body();
                // A null body and a non-success status both take the failure path. The exception
                // is only a placeholder argument.
                if (result == null || !response.isSuccessful()) {
                    onFailure(call, new IllegalStateException());
                } else {
                    AvailabilityResponse.Availability availability = result.result;
                    if (availability == null) {
                        onFailure(call, new IllegalStateException());
                        return;
                    }
                    // If available, the screen shows a confirmation dialog and hides the info
                    // block. If limited, it shows the info block and a long toast. Both cases then
                    // clear the loading state.
                    if(availability.available) {
                        showAvailableDialog();
                        emailInfosView.setVisibility(View.GONE);
                        Analytics2.reportPaypalCheckAvailable();
                    } else {
                        emailInfosView.setVisibility(View.VISIBLE);
                        ToastUtils.showLongToast(R.string.fenix_donation_be_limited_to_paypal);
                        Analytics2.reportPaypalCheckLimited();
                    }
                    onHide();
                }
            }

            @Override
            public void onFailure(Call<AvailabilityResponse> call, Throwable t) {
                // A failed check hides the info block rather than leaving an earlier result on
                // screen.
                onHide();
                emailInfosView.setVisibility(View.GONE);
                ToastUtils.showLongToast(R.string.fenix_fail_checked_paypal_account);
                Analytics2.reportPaypalCheckFailed();
            }
        });
        // Runs right after the request is queued, so only checks that passed validation are
        // counted, unlike submit clicks.
        Analytics2.reportPaypalCheckClick();
    }

    /**
     * Builds the same emoji dialog layout as the other dialogs, with a smile icon and a single OK
     * button that only dismisses it.
     */
    private void showAvailableDialog() {
        View dialogView = LayoutInflater.from(PaypalAccountEditActivity.this).inflate(R.layout.fenix_emoji_dialog_layout, null);

        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView imageView = dialogView.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.fenix_emoji_smile);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView desTv = dialogView.findViewById(R.id.emoji_message);
        desTv.setText(R.string.fenix_checked_paypal_account_available);

        new CustomDialog.CustomDialogBuilder(this).setDialogTitle(null).setCustomView(dialogView).setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.fenix_common_ok, (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
    }


    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Does nothing if no input method manager is available.
     */
    public void showSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, 0);
        }

    }

    /**
     * Hides the keyboard using the field's window token. If no input method manager is available,
     * it does nothing.
     */
    public void hideSoftInput(View v){
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Opens PayPal's seller-preferences page inside WebViewActivity with a title resource, then
     * reports that it was opened.
     */
    private void openPaypalSettings(){
        String url = "https://www.paypal.com/us/cgi-bin/webscr?cmd=_profile-display-handler&tab_id=SELLER_PREFERENCES";
        WebViewActivity.startWithTitleRes(this, url, R.string.fenix_paypal_settings_title, true);
        Analytics2.reportPaypalSettingsOpened();
    }

    private void openDisputes() {
        String url = "https://www.paypal.com/disputes/";
        WebViewActivity.startWithTitleRes(this, url, R.string.fenix_paypal_resolution_center_title, true);
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
