/*
 * Sends hand-entered donation messages through a RemindClient, or queues them locally for display.
 * onCreate connects the client with a handler callback that returns false for every message. The
 * submit button builds a JSON payload from the name, amount and type fields and sends it as a
 * donation request. The second button builds a LiveGoalInfo and enqueues it in
 * DonationMessageManager without the client. The client is disconnected in onDestroy.
 */
package com.briroro.recorder.components.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseActivity2;
import com.briroro.recorder.CallbackHandlerWrapper;
import com.briroro.recorder.DonationMessageManager;
import com.briroro.recorder.DonationRequest;
import com.briroro.recorder.LiveGoalInfo;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.RemindClient;
import com.briroro.recorder.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageRemindActivity extends BaseActivity2 {
    private EditText mNameView;
    private EditText mAmountView;
    private EditText mTypeView;
    private RemindClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_debug_newmsg_layout);
        mNameView = findViewById(R.id.name);
        mAmountView = findViewById(R.id.amount);
        mTypeView = findViewById(R.id.type);

        client = new RemindClient();
        // handleMessage returns false for every message, so nothing from the client is handled
        // here.
        client.connect(new CallbackHandlerWrapper(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }), "2333");

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While disconnected nothing is sent, and a long toast reports it.
                if (!client.isConnected()) {
                    ToastUtils.showLongToast("not connected");
                    return;
                }
                String name = mNameView.getEditableText().toString();
                String amount = mAmountView.getEditableText().toString();
                String type = mTypeView.getEditableText().toString();
                DonationRequest donationRequest = new DonationRequest();
                JSONObject jsonObject = new JSONObject();
                // An empty amount or type is left out of the JSON, but name is always put, even
                // when empty. A non-numeric amount or type throws NumberFormatException, shows a
                // toast and sends nothing. A JSONException is only logged, and the request still
                // goes out with whatever was put.
                try {
                    if (!TextUtils.isEmpty(amount)) {
                        jsonObject.put("amount", Float.valueOf(amount));
                    }
                    if (!TextUtils.isEmpty(type)) {
                        jsonObject.put("type", Integer.valueOf(type));
                    }
                    jsonObject.put("name", name);
                } catch (NumberFormatException e) {
                    ToastUtils.showToast("内容填写的有问题");
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request carries type "donation", code "1002", the JSON as data, and the user
                // id from LiveToolsSettings.
                donationRequest.setType("donation")
                        .setCode("1002")
                        .setData(jsonObject.toString())
                        .setUserId(LiveToolsSettings.getInstance(getApplicationContext()).getUserId());
                client.send(donationRequest.build());
            }
        });

        findViewById(R.id.force_use_floating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String name = mNameView.getEditableText().toString();
                    String amount = mAmountView.getEditableText().toString();
                    String type = mTypeView.getEditableText().toString();
                    LiveGoalInfo liveGoalInfo = new LiveGoalInfo();
                    // When type is left empty, the check below sees whatever type LiveGoalInfo
                    // already holds.
                    if (!TextUtils.isEmpty(amount)) {
                        liveGoalInfo.setAmount(Float.valueOf(amount));
                    }
                    if (!TextUtils.isEmpty(type)) {
                        liveGoalInfo.setType(Integer.valueOf(type));
                    }
                    // Only types 0, 1 and 3 pass. Any other value shows a toast and queues
                    // nothing.
                    if (!(liveGoalInfo.getType() == 0
                            || liveGoalInfo.getType() == 1
                            || liveGoalInfo.getType() == 3)) {
                        ToastUtils.showToast("类型必须是0、1或者3");
                        return;
                    }
                    liveGoalInfo.setName(name);
                    // Queued locally without the client, so this works while disconnected.
                    DonationMessageManager.enqueue(liveGoalInfo);
                } catch (NumberFormatException e) {
                    ToastUtils.showToast("内容填写的有问题");
                }
            }
        });

        TextView test_span = findViewById(R.id.test_span);
        // Spans use an exclusive end index: 0 to 3 colours "123" golden, and 4 to 6 enlarges "56"
        // by 1.5x.
        SpannableString spanText = new SpannableString("1234567890");
        ForegroundColorSpan fSpan = new ForegroundColorSpan(getResources().getColor(R.color.donation_golden));
        RelativeSizeSpan sz = new RelativeSizeSpan(1.5f);
        spanText.setSpan(fSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(sz, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        test_span.setText(spanText, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        client.disconnect();
    }
}
