/*
 * Lets the user enter or edit an RTMP server address, stream key and display name, then hands the
 * server to ServerManagerViewModel to store it. onCreate wires the fields, the clipboard paste
 * chips and the focus and text listeners, fills the fields from an RtmpServer passed in the launch
 * intent, and observes the view model's server list. Each list emission sets the name hint's index
 * and, in kecsi mode, swaps in the default server. Saving may first show a platform dialog, then
 * checks the URL scheme and adds the server, and a successful callback closes the page. Back asks
 * for confirmation when the fields differ from the loaded server.
 */
package com.briroro.recorder.components.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FeatureSwitch;
import com.briroro.recorder.LiveLauncher;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.RtmpEventTracker;
import com.briroro.recorder.RtmpPreferences;
import com.briroro.recorder.RtmpServer;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.base.ui.FontTextView;
import com.briroro.recorder.module.live.platforms.rtmp.viewmodel.ServerManagerViewModel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditServerActivity extends QuitBroadcastActivity implements View.OnClickListener {

    /**
     * Set from the "kecsi" extra; when true and the list is non-empty, the default server replaces
     * any passed-in one, and a successful save opens the live-create page.
     */
    private boolean kecsiMode = false;
    /**
     * True once onShow has copied a server into the fields; it decides whether the name index
     * comes from the server or from nextSortIndex, and whether saving assigns an index and state.
     */
    private boolean dataLoaded = false;
    /**
     * True when the observed list was null or empty; such a first server is saved with state 1,
     * and saving it opens the live-create page.
     */
    private boolean noExistingServers = false;

    /**
     * The server being edited, never null after onCreate because a blank RtmpServer stands in when
     * no "data" extra is given; hasUnsavedChanges compares the fields against it.
     */
    private RtmpServer serverInfo;

    private EditText urlInput;
    private EditText passwordInput;
    private EditText customNameInput;
    private FontTextView urlErrorView;
    private FontTextView saveView;
    /**
     * Number shown in the custom-name hint; an unnamed server is saved with that hint text as its
     * name.
     */
    private int configIndex;

    /**
     * Replaced in onCreate by the "source" extra, which is null when the launcher gave none;
     * "facebook" changes the help target and what happens after saving.
     */
    private String source = "entrance";
    private String customName;
    private String inputUrl;
    private String inputPassword;
    private ServerManagerViewModel serverViewModel;

    private TextView urlClipboardView;
    private TextView passwordClipboardView;
    private ClipboardManager clipboardManager;
    /**
     * Text of the first clip item, or null when the clipboard is empty or holds no text; refreshed
     * on every clipboard change.
     */
    private String clipboardText;

    private TextWatcher urlWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(clipboardText) && clipboardText.startsWith(s.toString())) {
                if (urlClipboardView.getVisibility() != View.VISIBLE) {
                    urlClipboardView.setVisibility(View.VISIBLE);
                    RtmpEventTracker.trackShortcutPasteShow("rtmp");
                }
            } else {
                urlClipboardView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit clears an earlier validation error.
            urlErrorView.setVisibility(View.GONE);
        }
    };

    /**
     * Same prefix rule as the URL watcher, but the chip only appears while the field has focus, so
     * text set while unfocused, as onShow does, does not reveal it.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(clipboardText) && clipboardText.startsWith(s.toString())) {
                if (passwordInput.hasFocus() && passwordClipboardView.getVisibility() != View.VISIBLE) {
                    passwordClipboardView.setVisibility(View.VISIBLE);
                    RtmpEventTracker.trackShortcutPasteShow("streamkey");
                }
            } else {
                passwordClipboardView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps clipboardText and the chip labels current while the page is open; removed again in
     * onDestroy.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> refreshClipboard();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_live_rtmp_edit_server_layout);

        // Sets up the toolbar title, back button and help icon.
        onHide();

        urlInput = findViewById(R.id.et_rtmp_url);
        passwordInput = findViewById(R.id.et_rtmp_password);
        urlClipboardView = findViewById(R.id.tv_rtmp_url_clipboard);
        passwordClipboardView = findViewById(R.id.tv_rtmp_psw_clipboard);
        customNameInput = findViewById(R.id.et_rtmp_custom_name);
        urlErrorView = findViewById(R.id.tv_rtmp_url_error);
        saveView = findViewById(R.id.tv_save);

        saveView.setOnClickListener(this);
        urlClipboardView.setOnClickListener(this);
        passwordClipboardView.setOnClickListener(this);
        findViewById(R.id.iv_rtmp_url_del).setOnClickListener(this);
        findViewById(R.id.iv_rtmp_psw_del).setOnClickListener(this);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        // Must run after the chip views are found, since it writes their visibility and labels.
        refreshClipboard();

        urlInput.setOnFocusChangeListener(urlFocusListener);
        passwordInput.setOnFocusChangeListener(passwordFocusListener);

        urlInput.setSelectAllOnFocus(true);
        passwordInput.setSelectAllOnFocus(true);

        // Attached before onShow runs below, so filling the fields from a passed server also goes
        // through the watchers.
        urlInput.addTextChangedListener(urlWatcher);
        passwordInput.addTextChangedListener(passwordWatcher);

        kecsiMode = this.getIntent().getBooleanExtra("kecsi", false);
        serverInfo = this.getIntent().getParcelableExtra("data");
        // A server passed as "data" fills the fields now; otherwise a blank server is edited and
        // its index later comes from nextSortIndex.
        if (serverInfo != null) {
            onShow();
        } else {
            serverInfo = new RtmpServer();
            dataLoaded = false;
        }

        serverViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        // onServersLoaded reads kecsiMode, dataLoaded and serverInfo, so they are set before this
        // observer is registered.
        serverViewModel.getServerList().observe(this, list -> onServersLoaded(list));

        source = this.getIntent().getStringExtra("source");
        RtmpEventTracker.trackEditPageShow(source);
    }

    /**
     * Runs on each list emission. Example: an empty list sets noExistingServers, skips the kecsi
     * branch and, for a new server, takes configIndex from nextSortIndex; an edited server keeps
     * its own custom name id in the hint.
     */
    private void onServersLoaded(List serverList) {
        int count = serverList != null ? serverList.size() : 0;
        noExistingServers = (count == 0);

        // onShow sets dataLoaded here, so the branch below reads the default server's own id
        // instead of a new sort index.
        if (kecsiMode && count > 0) {
            serverInfo = serverViewModel.findDefaultServer(serverList);
            onShow();
        }

        if (dataLoaded) {
            configIndex = serverInfo.getCustomNameId();
        } else {
            configIndex = serverViewModel.nextSortIndex(serverList);
        }
        String hint = getString(R.string.fenix_rtmp_server_custom_config, configIndex);
        customNameInput.setHint(hint);
    }

    /**
     * Copies serverInfo into the three fields, marks the data as loaded, selects the whole URL and
     * offers the URL paste chip when the clipboard holds text.
     */
    private void onShow() {
        passwordInput.setText(serverInfo.getPassword());
        urlInput.setText(serverInfo.getServerUrl());
        customNameInput.setText(serverInfo.getName());

        dataLoaded = true;

        urlInput.setSelection(0, urlInput.getText().length());
        showUrlClipboard(true);
    }

    private View.OnFocusChangeListener urlFocusListener = (v, hasFocus) -> onUrlFocusChanged(v, hasFocus);

    private View.OnFocusChangeListener passwordFocusListener = (v, hasFocus) -> onPasswordFocusChanged(v, hasFocus);

    /**
     * Focus alone offers the paste chip whenever the clipboard has text, with no prefix check;
     * losing focus hides it.
     */
    private void onUrlFocusChanged(View v, boolean hasFocus) {
        showUrlClipboard(hasFocus);
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && !TextUtils.isEmpty(clipboardText)) {
            if (passwordClipboardView.getVisibility() != View.VISIBLE) {
                passwordClipboardView.setVisibility(View.VISIBLE);
                RtmpEventTracker.trackShortcutPasteShow("streamkey");
            }
        } else {
            passwordClipboardView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the URL chip only when asked and the clipboard has text, tracking the event on the
     * change to visible; otherwise hides it.
     */
    private void showUrlClipboard(boolean visible) {
        if (visible && !TextUtils.isEmpty(clipboardText)) {
            if (urlClipboardView.getVisibility() != View.VISIBLE) {
                urlClipboardView.setVisibility(View.VISIBLE);
                RtmpEventTracker.trackShortcutPasteShow("rtmp");
            }
        } else {
            urlClipboardView.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the toolbar: title text, back button and help icon, with both buttons routed to
     * onClick.
     */
    private void onHide() {


        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_rtmp_edit_server_title);

        findViewById(R.id.fenix_back).setOnClickListener(this);

        ImageView faqOrGuide = findViewById(R.id.fenix_fun);
        faqOrGuide.setImageResource(R.drawable.fenix_revenue_detail_toolbar_rule_icon);
        faqOrGuide.setOnClickListener(this);
        faqOrGuide.setVisibility(View.VISIBLE);
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "rtmp";
    }

    /**
     * NEW_TASK lets a non-activity context start the page; with no "data" extra a new server is
     * created.
     */
    public static void launchFromSource(Context context, String source) {
        Intent intent = new Intent(context, EditServerActivity.class);
        intent.putExtra("source", source);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The passed server fills the fields and becomes the baseline for unsaved-change checks.
     */
    public static void launchWithServer(Context context, RtmpServer serverInfo, String source) {
        Intent intent = new Intent(context, EditServerActivity.class);
        intent.putExtra("data", serverInfo);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * The page then waits for the server list and edits its default server when one exists.
     */
    public static void launchForKecsi(Context context, String source) {
        Intent intent = new Intent(context, EditServerActivity.class);
        intent.putExtra("kecsi", true);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * Dispatches toolbar, save, clear and paste clicks by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fenix_back) {
            onBackPressed();
        } else if (view.getId() == R.id.tv_save) {
            saveServer();
        } else if (view.getId() == R.id.fenix_fun) {
            // A "facebook" source gets the Facebook guide; any other source, including null, opens
            // the RTMP help page.
            if ("facebook".equals(source)) {
                FacebookLiveGuideActivity.start(this, false);
            } else {
                FAQActivity.launch(this, "http://faq.example/rtmp_faq/FAQ.html", this.getString(R.string.fenix_rtmp_faq_title));
                RtmpEventTracker.trackLiveHelpClick();
            }
        } else if (view.getId() == R.id.iv_rtmp_url_del) {
            // Clearing runs the watcher with empty text, which is a prefix of any clipboard text,
            // so the paste chip reappears whenever the clipboard holds text.
            urlInput.setText("");
            urlInput.requestFocus();
            RtmpEventTracker.trackShortcutDeleteClick("rtmp");
        } else if (view.getId() == R.id.iv_rtmp_psw_del) {
            passwordInput.setText("");
            passwordInput.requestFocus();
            RtmpEventTracker.trackShortcutDeleteClick("streamkey");
        } else if (view.getId() == R.id.tv_rtmp_url_clipboard) {
            // setText runs the watcher, which would show the chip because the text now equals the
            // clipboard, so it is hidden afterwards and the cursor moved to the end.
            urlInput.setText(clipboardText);
            urlClipboardView.setVisibility(View.GONE);
            urlInput.setSelection(urlInput.getText().length());
            RtmpEventTracker.trackShortcutPasteClick("rtmp");
        } else if (view.getId() == R.id.tv_rtmp_psw_clipboard) {
            passwordInput.setText(clipboardText);
            passwordClipboardView.setVisibility(View.GONE);
            passwordInput.setSelection(passwordInput.getText().length());
            RtmpEventTracker.trackShortcutPasteClick("streamkey");
        }
    }

    /**
     * inputUrl is read here because the platform check and validateAndAddServer both use it; when
     * the warning shows, saving continues from the dialog's buttons instead.
     */
    private void saveServer() {
        inputUrl = urlInput.getText().toString().trim();

        if (!showPlatformWarningIfNeeded()) {
            validateAndAddServer();
        }
    }

    /**
     * Limits the platform warning to once per page instance; a later save goes straight to
     * validation.
     */
    private boolean platformWarningShown = false;

    private boolean showPlatformWarningIfNeeded() {
        if (!FeatureSwitch.isEnabled(this) || platformWarningShown) {
            return false;
        }
        String pattern = "";
        if (AppSettings.get(this).isYoutubeEnabled()) {
            pattern = pattern + "youtube" + "|";
        }
        if (AppSettings.get(this).isTwitchEnabled()) {
            pattern = pattern + "twitch" + "|";
        }

        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(inputUrl);

        // the trailing "|" also matches empty text, so only non-empty matches count
        String code = "";
        int pos = -1;
        while (m.find()) {
            String curCode = m.group();
            int curPos = m.start();
            if (!TextUtils.isEmpty(curCode) && (pos < 0 || curPos < pos)) {
                pos = curPos;
                code = curCode;
            }
        }

        if (!TextUtils.isEmpty(code)) {
            showPlatformWarning(code);
            platformWarningShown = true;
            return true;
        }
        return false;
    }

    /**
     * Stops with an inline error for a bad URL; otherwise fills serverInfo from the trimmed fields
     * and asks the view model to add it.
     */
    private void validateAndAddServer() {
        String urlError = validateUrl(inputUrl);
        if (!TextUtils.isEmpty(urlError)) {
            urlErrorView.setText(urlError);
            urlErrorView.setVisibility(View.VISIBLE);
            return;
        }

        customName = customNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(customName)) {
            // An empty name falls back to the hint, i.e. the custom-config text formatted with
            // configIndex.
            customName = customNameInput.getHint().toString().trim();
        }

        inputPassword = passwordInput.getText().toString().trim();

        serverInfo.setServerUrl(inputUrl);
        serverInfo.setPassword(inputPassword);
        serverInfo.setName(customName);
        // Only new servers get an index and state; an edited one keeps its own. The first server
        // saved gets state 1, later ones 0.
        if (!dataLoaded) {
            serverInfo.setCustomNameId(configIndex);
            serverInfo.setState(noExistingServers ? 1 : 0);
        }

        serverViewModel.addServer(serverInfo, success -> onSaveResult(success));
    }

    /**
     * The callback is not assumed to be on the UI thread, so finishing is posted there; a failed
     * add leaves the page open with no message.
     */
    private void onSaveResult(boolean added) {
        if (added) {
            runOnUiThread(() -> finishSave());
        }
    }

    /**
     * Opens the live-create page for a first server, kecsi mode or a facebook source, sets the
     * camera-off preference, records the save and closes this page.
     */
    private void finishSave() {
        if (noExistingServers || kecsiMode || "facebook".equals(source)) {
            RTMPLiveCreateActivity.launchWithSource(this, source);
        }

        RtmpPreferences pf = RtmpPreferences.getInstance(this);
        pf.setCameraOff(true);

        RtmpEventTracker.trackEditSaveSuccess(source, customName);
        this.finish();
    }

    /**
     * Maps the matched name to its display string and returns without a dialog for any other name.
     * Login leaves for that platform's own live flow; the other button saves as plain RTMP.
     */
    private void showPlatformWarning(String platform) {
        int platformRes = -1;
        if ("youtube".equalsIgnoreCase(platform)) {
            platformRes = R.string.fenix_common_youtube;
        } else if ("twitch".equalsIgnoreCase(platform)) {
            platformRes = R.string.fenix_common_twitch;
        }

        if (platformRes == -1) {
            return;
        }

        CustomDialog dialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(getString(R.string.fenix_rtmp_exist_platform_warn_title, getString(platformRes)))
                .setMessage(getString(R.string.fenix_rtmp_exist_platform_warn_message, getString(platformRes)))
                .setMessageGravity(3)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.fenix_common_login, (dr, which) -> onPlatformLogin(platform, dr, which))
                .setNegativeButton(R.string.fenix_rtmp_exist_platform_warn_user_rtmp, (dr, which) -> onPlatformUseRtmp(dr, which))
                .create();
        dialog.show();
        RtmpEventTracker.trackSupportDialogShow(platform);
    }

    private void onPlatformLogin(String platform, DialogInterface dialog, int which) {
        RtmpEventTracker.trackLoginClick(platform);
        dialog.dismiss();
        openPlatformLive(platform);
    }

    /**
     * Skips the platform check and saves directly; inputUrl still holds the value read in
     * saveServer.
     */
    private void onPlatformUseRtmp(DialogInterface dialog, int which) {
        RtmpEventTracker.trackUseRtmpClick();
        dialog.dismiss();
        validateAndAddServer();
    }

    /**
     * Calls broadcastQuitInclude with "rtmp", the value getAffinity returns for this page, then
     * starts the platform flow; any name other than youtube or twitch maps to Facebook.
     */
    private void openPlatformLive(String platform) {
        QuitBroadcastActivity.broadcastQuitInclude(this, "rtmp");

        PlatformManager.PlatformType platformType = PlatformManager.PlatformType.FACEBOOK;
        if ("youtube".equalsIgnoreCase(platform)) {
            platformType = PlatformManager.PlatformType.YOUTUBE;
        } else if ("twitch".equalsIgnoreCase(platform)) {
            platformType = PlatformManager.PlatformType.TWITCH;
        }

        LiveLauncher.launchForPlatform(this, "rtmp", platformType);
    }

    private String validateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return this.getString(R.string.fenix_rtmt_server_address_null_alter);
        } else if (!url.startsWith("rtmp://")
                && !url.startsWith("rtmps://")) {
            return this.getString(R.string.fenix_rtmt_server_address_format_error);
        }

        return null;
    }

    /**
     * Reads the first clip item's text; with none, both chips are hidden. Chips are only hidden
     * here, while the watchers and focus listeners decide when they appear.
     */
    private void refreshClipboard() {
        ClipData cd = clipboardManager.getPrimaryClip();
        if (cd != null && cd.getItemCount() > 0) {
            CharSequence text = cd.getItemAt(0).getText();
            if (TextUtils.isEmpty(text)) {
                clipboardText = null;
            } else {
                clipboardText = text.toString();
            }
        } else {
            clipboardText = null;
        }
        if (TextUtils.isEmpty(clipboardText)) {
            urlClipboardView.setVisibility(View.GONE);
            passwordClipboardView.setVisibility(View.GONE);
        }

        passwordClipboardView.setText(getString(R.string.fenix_common_paste) + " : " + clipboardText);
        urlClipboardView.setText(getString(R.string.fenix_common_paste) + " : " + clipboardText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the clipboard service so it stops calling back into this finished page.
        clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        clipboardManager = null;
    }

    @Override
    public void onBackPressed() {
        // Confirms before leaving when any field differs from serverInfo; otherwise finishes at
        // once.
        if (hasUnsavedChanges()) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
            ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) contentView.findViewById(R.id.emoji_message)).setText(getString(R.string.fenix_quit_edit_server_page_alter));

            CustomDialog customDialog = new CustomDialog.CustomDialogBuilder(this)
                    .setTitle(null)
                    .setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.fenix_common_confirm, (dlg, which) -> onQuitConfirm(dlg, which))
                    .setNegativeButton(R.string.fenix_common_cancel, null)
                    .create();
            customDialog.show();
        } else {
            finish();
        }
    }

    private void onQuitConfirm(DialogInterface dlg, int which) {
        finish();
        dlg.dismiss();
    }

    /**
     * Compares trimmed field text with serverInfo, also refreshing inputUrl, inputPassword and
     * customName as it goes. Example: adding only trailing spaces to a loaded URL counts as no
     * change.
     */
    private boolean hasUnsavedChanges() {
        inputUrl = urlInput.getText().toString().trim();
        inputPassword = passwordInput.getText().toString().trim();
        customName = customNameInput.getText().toString().trim();

        if (!TextUtils.equals(inputUrl, serverInfo.getServerUrl())
                || !TextUtils.equals(inputPassword, serverInfo.getPassword())
                || !TextUtils.equals(customName, serverInfo.getName())) {
            return true;
        }

        return false;
    }
}
