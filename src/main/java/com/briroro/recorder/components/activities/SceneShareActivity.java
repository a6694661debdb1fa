/*
 * Shows a share prompt as a dialog over an otherwise empty screen, and the screen lives only as
 * long as the dialog. onCreate reads the "form" extra into source, onShow builds the dialog, and
 * onHide fills in its views. If any of three share apps is installed, onHide shows their icons;
 * otherwise it shows a plain share button. FeatureSwitch.isOverseas chooses which three apps are
 * checked. An icon tap sends the text straight to that package, while "more" and the button go
 * through ShareHelper.shareText. Every tap dismisses the dialog, and its dismiss listener finishes
 * the Activity.
 */
package com.briroro.recorder.components.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.ContactInfo;
import com.briroro.recorder.FeatureSwitch;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.ShareAnalytics;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareHelper;

public class SceneShareActivity extends BaseTrackedActivity implements View.OnClickListener {

    private Dialog shareDialog;
    /**
     * Holds the value of the "form" extra. A null or any value other than "dialog" is logged as
     * "setting" in the analytics calls.
     */
    private String source;

    private ImageView firstIcon;
    private ImageView secondIcon;
    private ImageView thirdIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            source = intent.getStringExtra("form");
        }
        onShow();
    }

    private void onShow() {
        shareDialog = new Dialog(this, R.style.FenixTheme_CustomDialog);
        shareDialog.setContentView(R.layout.fenix_scene_share_layout);
        // onHide must run after setContentView, because it looks up every view inside the dialog.
        onHide();
        shareDialog.setCanceledOnTouchOutside(true);
        // Dismissal by any route finishes the Activity, so no blank screen is left behind. The
        // routes are an outside touch, the close button, any tap, or back.
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        shareDialog.show();
    }

    private void onHide() {
        ImageView close = shareDialog.findViewById(R.id.fenix_scene_share_close);
        TextView tips = shareDialog.findViewById(R.id.fenix_scene_share_msg);
        tips.setText(getString(R.string.fenix_scene_share_msg,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));

        View shareLayout = shareDialog.findViewById(R.id.fenix_scene_share_more_app_layout);
        firstIcon = shareDialog.findViewById(R.id.fenix_scene_share_first);
        secondIcon = shareDialog.findViewById(R.id.fenix_scene_share_second);
        thirdIcon = shareDialog.findViewById(R.id.fenix_scene_share_third);
        View more = shareDialog.findViewById(R.id.fenix_scene_share_more_app);
        TextView share = shareDialog.findViewById(R.id.fenix_scene_share_btn);
        // showInstalledShareIcons both decides the outcome and shows each icon whose app is
        // installed. When it returns false, only the plain share button is made visible.
        if (showInstalledShareIcons()) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.VISIBLE);
        }
        // close has no branch in onClick, so it only reaches dismissShareDialog.
        close.setOnClickListener(this);
        firstIcon.setOnClickListener(this);
        secondIcon.setOnClickListener(this);
        thirdIcon.setOnClickListener(this);
        more.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    private void dismissShareDialog() {
        if (shareDialog == null || !shareDialog.isShowing()) return;
        shareDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fenix_scene_share_first) {
            // The icon positions must match the package order used in showInstalledShareIcons. If
            // they differ, an icon would share to a different app than it shows.
            shareToApp(FeatureSwitch.isOverseas(this) ? "com.facebook.katana" : "com.tencent.mm");
        } else if (v.getId() == R.id.fenix_scene_share_second) {
            // The second and third positions must also match the package order in
            // showInstalledShareIcons.
            shareToApp(FeatureSwitch.isOverseas(this) ? "com.whatsapp" : "com.tencent.mobileqq");
        } else if (v.getId() == R.id.fenix_scene_share_third) {
            shareToApp(FeatureSwitch.isOverseas(this) ? "com.twitter.android" : "com.sina.weibo");
        } else if (v.getId() == R.id.fenix_scene_share_more_app) {
            shareAppText();
        } else if (v.getId() == R.id.fenix_scene_share_btn) {
            shareAppText();
        }

        // Runs after every click, close included, so each tap closes the dialog and, through its
        // dismiss listener, the Activity.
        dismissShareDialog();
    }

    private void shareToApp(String appId) {
        // Direct icon taps always log 4 with an empty label. The final tag is "scene_share" only
        // when source equals "dialog".
        ShareAnalytics.logShareIconClick(4, appId, "", TextUtils.equals(source, "dialog") ? "scene_share" : "setting");
        sendShareIntent(this, appId);
    }

    private void shareAppText() {
        final String appName = getString(com.tencent.bugly.crashreport.R.string.app_name);
        final String mContactText = ContactInfo.getContactText(this);
        // The message is the app name plus the contact text. sendShareIntent builds the same
        // string.
        String mShareMsg = getString(R.string.fenix_share_app_content, appName, mContactText);
        ShareHelper.shareText(getApplicationContext(), mShareMsg, new ShareDialog.ShareListener() {
            @Override
            public void onShared(String appId, String label, String content) {
                ShareAnalytics.logShareIconClick(4, appId, label, TextUtils.equals(source, "dialog") ? "scene_share" : "setting");
            }

            @Override
            public String resolvePath(String shareText, String appId) {
                // For com.facebook.orca this returns only the contact text instead of the full
                // message. Every other appId gets shareText unchanged.
                return "com.facebook.orca".equals(appId) ? mContactText : shareText;
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Returns true if at least one of the three packages is installed, and shows only the icons of
     * installed apps. For example, overseas with only WhatsApp installed, only the second icon
     * appears and the result is true.
     */
    private boolean showInstalledShareIcons() {
        if (FeatureSwitch.isOverseas(this)) {
            boolean fb = PackageUtils.isPackageInstalled(this, "com.facebook.katana");
            boolean wp = PackageUtils.isPackageInstalled(this, "com.whatsapp");
            boolean tw = PackageUtils.isPackageInstalled(this, "com.twitter.android");
            if (fb) {
                firstIcon.setVisibility(View.VISIBLE);
                firstIcon.setBackgroundResource(R.drawable.fenix_icon_facebook_selector);
            }
            if (wp) {
                secondIcon.setVisibility(View.VISIBLE);
                secondIcon.setBackgroundResource(R.drawable.fenix_icon_whatsapp_selector);
            }
            if (tw) {
                thirdIcon.setVisibility(View.VISIBLE);
                thirdIcon.setBackgroundResource(R.drawable.fenix_twitter_icon);
            }
            return fb || wp || tw;
        } else {
            boolean wc = PackageUtils.isPackageInstalled(this, "com.tencent.mm");
            boolean qq = PackageUtils.isPackageInstalled(this, "com.tencent.mobileqq");
            boolean sw = PackageUtils.isPackageInstalled(this, "com.sina.weibo");
            if (wc) {
                firstIcon.setVisibility(View.VISIBLE);
                firstIcon.setBackgroundResource(R.drawable.fenix_icon_wechat_selector);
            }
            if (qq) {
                secondIcon.setVisibility(View.VISIBLE);
                secondIcon.setBackgroundResource(R.drawable.fenix_icon_qq_selector);
            }
            if (sw) {
                thirdIcon.setVisibility(View.VISIBLE);
                thirdIcon.setBackgroundResource(R.drawable.fenix_icon_weibo_selector);
            }
            return wc || qq || sw;
        }
    }

    /**
     * @param context Context
     * @param appId   应用对应的 packageName
     */
    private void sendShareIntent(Context context, String appId) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        intent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.fenix_share_app_content,
                        getString(com.tencent.bugly.crashreport.R.string.app_name),
                        ContactInfo.getContactText(context))
        );
        // setPackage limits the send to that one app, so no chooser is shown.
        intent.setPackage(appId);
        // If the target app cannot take the intent, startActivity throws and the exception is
        // swallowed. The tap then only closes the dialog.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // 目标应用无法启动时忽略
        }
    }

    @Override
    public void onBackPressed() {
        // The dismiss listener already calls finish, so the screen closes even before super
        // handles back.
        dismissShareDialog();
        super.onBackPressed();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
