/*
 * Builds a developer test screen as a vertical layout holding a toolbar and a RecyclerView of
 * setting rows made by buildItems. Row clicks and switch changes go through the
 * ValueChangeListener passed to buildItems, which is this activity, into onSelected and onToggled.
 * Those switch on the row id to open screens, show dialogs or write values held by AppSettings,
 * DebugPreferences, RtmpLogSettings and similar holders. SettingAdapter reads the shared items
 * list for count, view type and binding, and setItemSubtitle edits one row in place and asks the
 * adapter to redraw only that position. Labels such as window type, channel and country are
 * computed once while the list is built, so they stay stale until the activity is recreated.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AnalyticsUtil;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.CountryUtil;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DebugPreferences;
import com.briroro.recorder.DebugFlags;
import com.briroro.recorder.FloatingOverlay;
import com.briroro.recorder.FloatPermissionManager;
import com.briroro.recorder.GdprReporter;
import com.briroro.recorder.GifSettingsDialog;
import com.briroro.recorder.LiveFloatWindowManager;
import com.briroro.recorder.LivePublisher;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.RecorderCore;
import com.briroro.recorder.ResultCallback;
import com.briroro.recorder.RtmpLogSettings;
import com.briroro.recorder.SettingCardViewHolder;
import com.briroro.recorder.SettingItemBuilder;
import com.briroro.recorder.ValueChangeListener;
import com.briroro.recorder.SettingViewHolder;
import com.briroro.recorder.StoreChannel;
import com.briroro.recorder.SwitchItemBuilder;
import com.briroro.recorder.SwitchItemViewHolder;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VersionItemViewHolder;
import com.briroro.recorder.SettingListDialogWrapper;
import com.briroro.recorder.YouTubeLoginManager;
import com.briroro.recorder.base.ui.FenixSwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ValueChangeListener so buildItems can take this activity as the target for every
 * row's click and switch callbacks.
 */
public class DebugActivity extends Activity implements ValueChangeListener {

    private RecyclerView recyclerView;
    /**
     * Keyed by each builder's layoutRes field; setItemSubtitle reads it with a row id to find the
     * builder to edit.
     */
    private SparseArray<SettingItemBuilder> itemsById = new SparseArray<>();
    /**
     * Position order of the rows on screen. The adapter reads this field at call time, so
     * replacing it in indexItems changes what the adapter sees.
     */
    private List<SettingItemBuilder> items = new ArrayList<>();
    /**
     * Kept so setItemSubtitle can call notifyItemChanged after editing a row.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Builds the content view in code instead of inflating a layout file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The toolbar spans the width (MATCH_PARENT) and takes its own height
        // (WRAP_CONTENT). The list below gets MATCH_PARENT height and fills the rest of the
        // vertical layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(createToolbar(), params);

        recyclerView = new RecyclerView(this);
        layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(layout);

        // indexItems must run before setupRecycler so the adapter's first item count reads the
        // filled list rather than the empty one the field starts with, which nothing would later
        // notify the adapter about.
        indexItems();
        setupRecycler();
    }

    /**
     * Inflates with a null parent, so the toolbar's own root layout params are dropped and the
     * params passed to addView in onCreate apply instead. The back control closes this screen.
     */
    private View createToolbar() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_toolbar_layout, null);
        ((TextView) view.findViewById(R.id.fenix_title)).setText("测试工具");
        view.findViewById(R.id.fenix_back).setOnClickListener(this::onBackClick);
        return view;
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Builds the rows with this activity as their listener, then indexes them; if two rows shared
     * a key, the later put would replace the earlier one in the map.
     */
    private void indexItems() {
        items = buildItems(this);
        for (SettingItemBuilder item : items) {
            itemsById.put(item.layoutRes, item);
        }
    }

    /**
     * Uses a vertical, non-reversed layout manager. setAnimation(null) clears a view animation on
     * the RecyclerView itself; it does not touch the item animator.
     */
    private void setupRecycler() {
        adapter = new SettingAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
    }

    /**
     * Rows are added in display order. Click rows forward their id to listener.onSelected, and
     * switch rows forward their id and checked state to listener.onToggled. The exit-platform row
     * is the exception and acts directly on the activity. Each switch's initial state is read from
     * its current setting, so the list opens matching what is stored.
     */
    private List<SettingItemBuilder> buildItems(ValueChangeListener listener) {
        List<SettingItemBuilder> items = new ArrayList<>();

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_whitebox)
                .setIconRes(R.drawable.fenix_live_createpage_tool_selector)
                .setTitleText("白盒测试")
                .setClickListener(v -> selectWhitebox(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_billing)
                .setIconRes(R.drawable.fenix_live_settings_delay_time)
                .setTitleText("test In-App-Billing")
                .setClickListener(v -> selectBilling(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_whatsnew)
                .setIconRes(R.drawable.fenix_settings_repair_system_ui_crash_selector)
                .setTitleText("WhatsNew界面")
                .setClickListener(v -> selectWhatsNew(listener, v)));

        // Uses an anonymous listener, but like the lambda rows below it only forwards the id and
        // checked state to onToggled.
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_fps)
                .setIconRes(R.drawable.fenix_settings_record_selector)
                .setShowSwitch(true)
                .setSwitchChecked(AppSettings.getInstance(this).isFpsOverlayEnabled())
                .setTitleText("实时帧率显示")
                .setCheckListener(new FenixSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onChecked(FenixSwitchButton btn, boolean checked) {
                        listener.onToggled(R.id.setting_item_debug_fps, checked);
                    }
                }));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_show_toast)
                .setIconRes(R.drawable.fenix_settings_repair_system_ui_crash_selector)
                .setTitleText("输入string_name展示对应Toast")
                .setClickListener(v -> selectShowToast(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_start_activity)
                .setIconRes(R.drawable.fenix_settings_repair_system_ui_crash_selector)
                .setTitleText("打开Activity")
                .setClickListener(v -> selectStartActivity(listener, v)));

        // This row skips the listener and goes to onExitPlatformClick, so onSelected never sees
        // its id.
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_exit_platform)
                .setIconRes(R.drawable.fenix_robot_message_icon)
                .setTitleText("强行退出当前平台")
                .setClickListener(v -> onExitPlatformClick(v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_rtmp_log_switch)
                .setIconRes(R.drawable.fenix_icon_multicast_selector)
                .setTitleText("开启推流数据输出")
                .setShowSwitch(true)
                .setSwitchChecked(RtmpLogSettings.isEnabled())
                .setCheckListener((view, checked) -> selectRtmpLog(listener, view, checked)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_h264_log_switch)
                .setIconRes(R.drawable.fenix_icon_multicast_selector)
                .setTitleText("开启直播视频流数据记录")
                .setShowSwitch(true)
                .setSwitchChecked(LivePublisher.RecorderSink.isEnabled())
                .setCheckListener((view, checked) -> selectH264Log(listener, view, checked)));

        // Routed through onSelected, where the process is killed at once.
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_kill_my_pid)
                .setIconRes(R.drawable.fenix_robot_message_icon)
                .setTitleText("强制杀死自己进程(当前Activity可能会重启，请关闭，不要进行操作，否则出现问题概不负责~)")
                .setClickListener(v -> selectKillPid(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_newmsg_alert)
                .setIconRes(R.drawable.fenix_robot_message_icon)
                .setTitleText("直播新消息提示")
                .setClickListener(v -> selectNewMsgAlert(listener, v)));

        // A null number means no manual operator value is stored. The switch is checked only when
        // a value exists, and the summary shows it.
        String customNumber = DebugPreferences.getInstance(this).getNumber();
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_input_op_manually)
                .setIconRes(R.drawable.fenix_repair_again_icon_selector)
                .setTitleText("手动输入网络运营商MCC+MNC")
                .setShowSwitch(true)
                .setSwitchChecked(customNumber != null)
                .setSummary(customNumber)
                .setCheckListener((view, checked) -> selectManualOp(listener, view, checked)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_show_live_encode_parmas)
                .setIconRes(R.drawable.fenix_repair_again_icon_selector)
                .setTitleText("直播中展示实时码率帧率")
                .setShowSwitch(true)
                .setSwitchChecked(AppSettings.getInstance(this).isLiveEncodeParamsShown())
                .setCheckListener((view, checked) -> selectLiveEncodeParams(listener, view, checked)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_flavor)
                .setIconRes(R.drawable.fenix_setting_item_language_selector)
                .setTitleText("重置Flavor版本判断")
                .setClickListener(v -> selectFlavor(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_country)
                .setIconRes(R.drawable.fenix_setting_item_language_selector)
                .setTitleText("重置国家判断")
                .setClickListener(v -> selectCountry(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_installreport)
                .setIconRes(R.drawable.fenix_setting_item_language_selector)
                .setTitleText("测试安装上报")
                .setClickListener(v -> selectInstallReport(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_ytb_web_login)
                .setIconRes(R.drawable.fenix_setting_item_language_selector)
                .setTitleText("Youtube网页登录")
                .setClickListener(v -> selectYtbWebLogin(listener, v)));

        // The window-type label and the permission result are read here once, when the list is
        // built.
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_window_type)
                .setIconRes(R.drawable.fenix_emoji_smile)
                .setTitleText("当前悬浮窗类型:" + getWindowTypeLabel())
                .setSubtitle("当前是否有权限:" + FloatPermissionManager.getInstance().hasPermission((Context) this))
                .setClickListener(v -> selectWindowType(listener, v)));

        // The channel label is fixed at build time, so a reset from the flavor row does not show
        // until the list is rebuilt.
        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_flavor_version)
                .setIconRes(R.drawable.fenix_emoji_smile)
                .setTitleText("当前版本:" + getFlavorVersionLabel())
                .setClickListener(v -> selectFlavorVersion(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_country_code)
                .setIconRes(R.drawable.fenix_emoji_smile)
                .setTitleText("当前国家code:" + getCountryCodeLabel())
                .setClickListener(v -> selectCountryCode(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_live_duration_show_rate)
                .setIconRes(R.drawable.fenix_live_settings_delay_time)
                .setTitleText("直播时长达到5秒弹出评分引导")
                .setClickListener(v -> selectLiveDurationRate(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_token)
                .setIconRes(R.drawable.fenix_settings_about_selector)
                .setTitleText("账号Token信息")
                .setClickListener(v -> selectToken(listener, v)));

        items.add(SettingItemBuilder.newSwitch(R.id.setting_item_debug_dialog_all)
                .setIconRes(R.drawable.fenix_float_window_screenshot_normal)
                .setTitleText("dialog大全")
                .setClickListener(v -> selectDialogAll(listener, v)));

        return items;
    }

    /**
     * These click helpers ignore the clicked view and only pass their row id to onSelected; they
     * are static so they depend on nothing but the given listener.
     */
    private static void selectWhitebox(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_whitebox);
    }

    private static void selectBilling(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_billing);
    }

    private static void selectWhatsNew(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_whatsnew);
    }

    private static void selectShowToast(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_show_toast);
    }

    private static void selectStartActivity(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_start_activity);
    }

    /**
     * Tapping the row only shows the overlay and adds an "exit" button to it; the platform is
     * released later, when that button is pressed.
     */
    private void onExitPlatformClick(View v) {
        FloatingOverlay.showOverlay(this);
        FloatingOverlay.addButton(this, "exit", () -> exitPlatform());
    }

    private void exitPlatform() {
        PlatformManager.releasePlatform(this);
    }

    /**
     * The switch helpers ignore the button and pass only the id and new checked state to
     * onToggled.
     */
    private static void selectRtmpLog(ValueChangeListener listener, FenixSwitchButton view, boolean checked) {
        listener.onToggled(R.id.setting_item_debug_rtmp_log_switch, checked);
    }

    private static void selectH264Log(ValueChangeListener listener, FenixSwitchButton view, boolean checked) {
        listener.onToggled(R.id.setting_item_debug_h264_log_switch, checked);
    }

    private static void selectKillPid(ValueChangeListener listener, View view) {
        listener.onSelected(R.id.setting_item_debug_kill_my_pid);
    }

    private static void selectNewMsgAlert(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_newmsg_alert);
    }

    private static void selectManualOp(ValueChangeListener listener, FenixSwitchButton v, boolean checked) {
        listener.onToggled(R.id.setting_item_debug_input_op_manually, checked);
    }

    private static void selectLiveEncodeParams(ValueChangeListener listener, FenixSwitchButton v, boolean checked) {
        listener.onToggled(R.id.setting_item_debug_show_live_encode_parmas, checked);
    }

    private static void selectFlavor(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_flavor);
    }

    private static void selectCountry(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_country);
    }

    private static void selectInstallReport(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_installreport);
    }

    private static void selectYtbWebLogin(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_ytb_web_login);
    }

    private static void selectWindowType(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_window_type);
    }

    private static void selectFlavorVersion(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_flavor_version);
    }

    private static void selectCountryCode(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_country_code);
    }

    private static void selectLiveDurationRate(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_live_duration_show_rate);
    }

    private static void selectToken(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_token);
    }

    private static void selectDialogAll(ValueChangeListener listener, View v) {
        listener.onSelected(R.id.setting_item_debug_dialog_all);
    }

    /**
     * TYPE_APPLICATION_OVERLAY and TYPE_SYSTEM_ALERT both report as ALERT. Any other value besides
     * TYPE_TOAST is shown with its raw number appended, so an unexpected type stays visible on the
     * row.
     */
    private String getWindowTypeLabel() {
        int type = FloatPermissionManager.getInstance().getWindowType((Context) this);
        if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                || type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
            return "ALERT";
        } else if (type == WindowManager.LayoutParams.TYPE_TOAST) {
            return "TOAST";
        } else {
            return "未知:" + type;
        }
    }

    /**
     * RELEASE_MODE short-circuits the channel lookup. Otherwise channels 1 and 2 get their own
     * labels, and any other value, including the 0 written by the flavor reset in onSelected,
     * falls to the last label.
     */
    private String getFlavorVersionLabel() {
        if (DebugFlags.RELEASE_MODE) {
            return "GP专属版";
        } else {
            int channel = StoreChannel.lock.getInstance(this).getChannel();
            if (channel == 1) {
                return "全功能海外版";
            } else if (channel == 2) {
                return "全功能国内版";
            } else {
                return "未判定";
            }
        }
    }

    /**
     * Maps cached codes 1 through 9 to fixed labels. Any other value, including the -1 written by
     * the country reset in onSelected, falls to the final label.
     */
    private String getCountryCodeLabel() {
        int country = CountryUtil.CountryCodeCache.getInstance(this).getCachedCountry();
        if (country == 1) {
            return "中国大陆";
        } else if (country == 2) {
            return "中国港澳台";
        } else if (country == 3) {
            return "印度";
        } else if (country == 4) {
            return "印度尼西亚";
        } else if (country == 5) {
            return "墨西哥";
        }  else if (country == 6) {
            return "美国";
        }  else if (country == 7) {
            return "马来西亚";
        }  else if (country == 8) {
            return "俄罗斯";
        }  else if (country == 9) {
            return "巴西";
        } else {
            return "其他";
        }

    }

    /**
     * Dispatches row clicks by id. Ids without a case fall to default and are ignored.
     */
    @Override
    public void onSelected(int id) {
        switch (id) {
            case R.id.setting_item_debug_encodelevel: chooseResolution(); break;
            case R.id.setting_item_debug_gifconfig: showGifConfig(); break;
            case R.id.setting_item_debug_ytb_login: loginTest(); break;
            case R.id.setting_item_debug_whatsnew: openWhatIsNew(); break;
            case R.id.setting_item_debug_show_toast: showRenameDialog(); break;
            case R.id.setting_item_debug_start_activity: showActivityPicker(); break;
            case R.id.setting_item_debug_billing: startActivity(new Intent(this, BillingDebugActivity.class)); break;
            // killProcess on the app's own pid ends the process, so the break after it is never
            // reached.
            case R.id.setting_item_debug_kill_my_pid: android.os.Process.killProcess(android.os.Process.myPid()); break;
            // CLEAR_TOP with NEW_TASK reuses an existing instance of the target in its task rather
            // than stacking a new copy.
            case R.id.setting_item_debug_newmsg_alert: startActivity(new Intent(this, NewMessageRemindActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)); break;

            // Writing 0 puts the channel back to the branch getFlavorVersionLabel reports as
            // undetermined.
            case R.id.setting_item_debug_flavor:
                StoreChannel.lock.getInstance(this).setChannel(0);
                ToastUtils.showLongToast("重置已经成功，请先更改op值-重新打开应用-测试版本功能");
                break;

            case R.id.setting_item_debug_country:
                // -1 is outside the 1 to 9 range getCountryCodeLabel names, so the row shows the
                // fallback label after a rebuild.
                CountryUtil.CountryCodeCache.getInstance(this).setCachedCountry(-1);
                ToastUtils.showLongToast("重置已经成功，请先更改op值-重新打开应用-测试国家相关功能");
                break;
            case R.id.setting_item_debug_installreport:
                Intent intent = new Intent(this, InstallReportTestActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            // Changes a static field in place, setting it to 5000 ms, which is 5 seconds. Nothing
            // here writes it to storage or restores the old value.
            case R.id.setting_item_debug_live_duration_show_rate:
                LiveFloatWindowManager.LIVE_DURATION_LIMIT_MS = 5000L;
                break;

            // Builds three lines, "token = …", "bduss = …" and "userId = …", and copies them to
            // the clipboard under the label "Debug". A null value is appended by StringBuilder as
            // the text "null".
            case R.id.setting_item_debug_token:
                String token = GdprReporter.getToken(getApplicationContext());
                String ssudb = LiveToolsSettings.getInstance(getApplicationContext()).getSsudb();
                String userId = LiveToolsSettings.getInstance(getApplicationContext()).getUserId();
                StringBuilder message = new StringBuilder();
                message.append("token = ").append(token).append("\n");
                message.append("bduss = ").append(ssudb).append("\n");
                message.append("userId = ").append(userId);
                AnalyticsUtil.copyToClipboard("Debug", message.toString());
                ToastUtils.showLongToast("Token信息已复制到剪贴板");
                break;

            case R.id.setting_item_debug_dialog_all:
                startActivity(new Intent(this, DebugDialogAllActivity.class));
                break;

            default: break;
        }
    }

    /**
     * Returns false for every id, whatever the checked state.
     */
    @Override
    public boolean shouldToggle(int id, boolean isChecked) {
        return false;
    }

    /**
     * Persists each switch through its own holder. Ids without a case are ignored.
     */
    @Override
    public void onToggled(int id, boolean isChecked) {
        switch (id) {
            case R.id.setting_item_debug_fps:
                AppSettings.getInstance(this).setFpsOverlayEnabled(isChecked);
                break;
            case R.id.setting_item_debug_rtmp_log_switch:
                RtmpLogSettings.setEnabled(isChecked);
                break;
            case R.id.setting_item_debug_h264_log_switch:
                LivePublisher.RecorderSink.setEnabled(isChecked);
                break;

            // Checking does not store anything itself; showMccMncDialog writes the number only on
            // confirm. Unchecking clears the stored number and blanks the summary right away.
            case R.id.setting_item_debug_input_op_manually:
                if (isChecked) {
                    showMccMncDialog();
                } else {
                    DebugPreferences.getInstance(this).setNumber((String) null);
                    setItemSubtitle(R.id.setting_item_debug_input_op_manually, null);
                }
                break;

            case R.id.setting_item_debug_show_live_encode_parmas:
                AppSettings.getInstance(this).setLiveEncodeParamsShown(isChecked);
                break;

            default: break;
        }
    }

    /**
     * Precondition: the id must map to a row built as a SwitchItemBuilder, because the summary
     * field is set through that cast. indexOf finds the same builder's position in items, so only
     * that row is rebound.
     */
    private void setItemSubtitle(int id, String subtitle) {
        SettingItemBuilder item = itemsById.get(id);
        ((SwitchItemBuilder) item).summary = subtitle;
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    /**
     * On success the toast appends the live chat token read from LiveSettings; on failure it shows
     * only the error code.
     */
    private void loginTest() {
        YouTubeLoginManager.getInstance(this).loginYouTube(new ResultCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.showLongToast("Login success." + LiveSettings.getInstance(DebugActivity.this).getLiveChatToken());
            }

            @Override
            public void onError(int code, String message) {
                ToastUtils.showLongToast("Login failed:" + code);
            }
        });
    }

    /**
     * Choices come from RecorderCore.encoderLevels mapped to display names, with the current
     * stored index preselected by name.
     */
    private void chooseResolution() {
        new SettingListDialogWrapper.SettingListDialogBuilder()
                .setOnItemClickListener(this::onResolutionChosen)
                .setItems(Arrays.asList(getResolutionNames()))
                .setSelectedItem(getCurrentResolutionName())
                .setTitle(getString(R.string.fenix_setting_resolution))
                .build(this).show();
    }

    /**
     * item.title is the long display name, which resolutionToIndex maps back to an index before
     * the short name is shown. For example, picking "Stable (support pause)" stores 1 and sets the
     * summary to "Stable".
     */
    private void onResolutionChosen(View view, int index, SettingListDialogWrapper.ListItem item) {
        saveResolution(item.title);
        setItemSubtitle(R.id.setting_item_debug_encodelevel, getCurrentResolutionKey());
    }

    private void showGifConfig() {
        new GifSettingsDialog().showGifSettingsDialog(this);
    }

    private void openWhatIsNew() {
        startActivity(new Intent(this, WhatIsNewActivity.class));
    }

    /**
     * Lets a typed string resource name be shown as a toast. The positive button reads the field,
     * and cancel just closes.
     */
    private void showRenameDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_rename_dialog_layout, null);
        final EditText editText = view.findViewById(R.id.et_name_editor);

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(this);
        builder.setTitle(null)
                .setCancelable(true)
                .setView(view)
                .setPositiveButton(R.string.fenix_common_ok, (dialog, which) -> applyResourceName(editText, dialog, which))
                .setNegativeButton(R.string.fenix_common_cancel, null)
                .build()
                .show();
    }

    /**
     * getIdentifier looks the typed name up as a string resource in this package and yields 0 when
     * there is no match; that id is passed to the int overload of showLongToast. Selecting the
     * whole text lets the next entry replace it. Any exception shows a fixed toast instead.
     */
    private void applyResourceName(EditText editText, DialogInterface dialog, int which) {
        try {
            String rawName = editText.getText().toString();
            int id = getResources().getIdentifier(rawName, "string", getPackageName());
            ToastUtils.showLongToast(id);
            editText.setSelection(0, rawName.length());
        } catch (Exception e) {
            ToastUtils.showLongToast("好好写,傻啊!");
        }
    }

    /**
     * Lists the class names of activities declared in this package. If the package info is not
     * found, the list stays empty and the dialog shows no entries.
     */
    private void showActivityPicker() {
        List<String> items = new ArrayList<>();
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }

        if (packageInfo != null && packageInfo.activities.length > 0) {
            for (ActivityInfo info : packageInfo.activities) {
                items.add(info.name);
            }
        }

        SettingListDialogWrapper dialog = new SettingListDialogWrapper.SettingListDialogBuilder()
                .setOnItemClickListener(this::onActivityPicked)
                .setItems(items)
                .setTitle("选择 Activity")
                .build(this);
        dialog.setDialogWidth(-1);
        dialog.show();
    }

    /**
     * item.title holds the class name collected in showActivityPicker, and it is launched together
     * with this app's package name.
     */
    private void onActivityPicked(View view, int index, SettingListDialogWrapper.ListItem item) {
        PackageUtils.startActivitySafely(this, this.getPackageName(), item.title);
    }

    /**
     * Inner class so it can read the activity's items list directly. Row layouts depend on each
     * builder's viewType.
     */
    class SettingAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater = LayoutInflater.from(DebugActivity.this);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SettingViewHolder) holder, position);
        }

        /**
         * View types 1 to 4 pick the switch, version, card and title layouts. For example, 3
         * inflates the card layout into a SettingCardViewHolder. Any other type throws, so each
         * builder's viewType must be one of these four.
         */
        public SettingViewHolder createHolder(ViewGroup container, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.fenix_setting_item_layout, container, false);
                return new SwitchItemViewHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.fenix_setting_item_version_layout, container, false);
                return new VersionItemViewHolder(view);
            } else if (viewType == 3) {
                View view = inflater.inflate(R.layout.fenix_setting_card_layout, container, false);
                return new SettingCardViewHolder(view);
            } else if (viewType == 4) {
                View view = inflater.inflate(R.layout.fenix_setting_title_layout, container, false);
                return new SettingViewHolder(view);
            } else {
                throw new IllegalArgumentException("Unknown type: " + viewType);
            }
        }

        /**
         * Returns the builder's own viewType, which createHolder then turns into a holder.
         */
        @Override
        public int getItemViewType(int position) {
            SettingItemBuilder item = items.get(position);
            return item.viewType;
        }

        /**
         * The holder draws the builder at this position, so edits made by setItemSubtitle appear
         * on rebind.
         */
        public void bindHolder(SettingViewHolder viewHolder, int position) {
            SettingItemBuilder item = items.get(position);
            viewHolder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Prefills the field with the stored number or, if none, shows a hint. The dialog cannot be
     * cancelled by back or an outside touch, so it closes only through the confirm path.
     */
    private void showMccMncDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.fenix_rename_dialog_layout, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final EditText editText = view.findViewById(R.id.et_name_editor);
        String number = DebugPreferences.getInstance(this).getNumber();
        if (number != null) {
            editText.setText(number);
        } else {
            editText.setHint("input MCC+MNC");
        }

        final CustomDialog dialog = new CustomDialog.CustomDialogBuilder(this)
                .setView(view)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .build();

        dialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Editable editable = editText.getText();
                // Empty or missing text only shows a toast and returns, leaving the dialog open
                // and nothing stored.
                if  (editable == null || TextUtils.isEmpty(editable.toString())) {
                    ToastUtils.showToast("must input op!");
                    return;
                }

                String number = editable.toString();
                // Stores the number first, then dismisses and updates the summary, so the row
                // shows the value that was saved.
                DebugPreferences.getInstance(getApplicationContext()).setNumber(number);
                dialogInterface.dismiss();
                setItemSubtitle(R.id.setting_item_debug_input_op_manually, number);
            }
        });
        dialog.show();
    }

    /**
     * Builds one display name per encoder level, in the same order; a level outside 0 to 2 becomes
     * "Unknown".
     */
    private String[] getResolutionNames() {
        int[] encoderLevels = RecorderCore.encoderLevels;
        String[] names = new String[encoderLevels.length];
        for (int index = 0; index < names.length; ++index) {
            names[index] = resolutionNameOf(encoderLevels[index]);
        }
        return names;
    }

    /**
     * The stored resolution index is read as a level here, so the preselected name matches the
     * names built by getResolutionNames.
     */
    private String getCurrentResolutionName() {
        return resolutionNameOf(AppSettings.getInstance(this).getResolutionIndex());
    }

    private String getCurrentResolutionKey() {
        return resolutionShortName(AppSettings.getInstance(this).getResolutionIndex());
    }

    private void saveResolution(String choice) {
        AppSettings.getInstance(this).setResolutionIndex(resolutionToIndex(choice));
    }

    /**
     * Inverse of resolutionNameOf for levels 0 to 2. Any other text, including "Unknown", maps to
     * -1, and saveResolution stores that value as it is.
     */
    private int resolutionToIndex(String choice) {
        if ("Standard (support pause and orientation-adaptable)".equals(choice)) {
            return 0;
        } else if ("Stable (support pause)".equals(choice)) {
            return 1;
        } else if ("Basic".equals(choice)) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Long names shown in the picker list. resolutionToIndex must use exactly these strings, or a
     * chosen row maps to -1.
     */
    private String resolutionNameOf(int level) {
        if (level == 0) {
            return "Standard (support pause and orientation-adaptable)";
        } else if (level == 1) {
            return "Stable (support pause)";
        } else if (level == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }

    /**
     * Short names used as the row summary, one for each level that resolutionNameOf names.
     */
    private String resolutionShortName(int level) {
        if (level == 0) {
            return "Standard";
        } else if (level == 1) {
            return "Stable";
        } else if (level == 2) {
            return "Basic";
        } else {
            return "Unknown";
        }
    }
}
