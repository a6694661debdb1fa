/*
 * Shows a centred progress spinner while BdussLogin either exchanges an OAuth code or refreshes an
 * existing login, then passes the outcome to the caller's callback and closes. Callers go through
 * startWithCode or startRefresh, which store the callback in a static field before launching.
 * onCreate then reads the intent extras to pick the path. Success, cancel and error each hide the
 * spinner, invoke the stored callback and finish, and finish clears the static field.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BdussLogin;
import com.briroro.recorder.QuitBroadcastActivity;

public class BdussLoginActivity extends QuitBroadcastActivity
{
    /**
     * Static because the callback cannot travel inside the intent. It is set before the activity
     * starts and cleared in finish, and a later launch overwrites any callback still pending.
     */
    private static BdussLogin.LoginCallback pendingCallback;
    private ProgressBar loadingBar;
    
    public static void startWithCode(final Context context, final String s, final String s2, final BdussLogin.LoginCallback pendingCallback) {
        BdussLoginActivity.pendingCallback = pendingCallback;
        final Intent intent = new Intent(context, BdussLoginActivity.class);
        intent.putExtra("oauth_code", s);
        intent.putExtra("web_client_id", s2);
        intent.putExtra("need_refresh", false);
        // NEW_TASK lets a non-activity context start this screen. CLEAR_TOP brings an existing
        // instance forward by finishing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    
    public static void startRefresh(final Context context, final BdussLogin.LoginCallback pendingCallback) {
        BdussLoginActivity.pendingCallback = pendingCallback;
        final Intent intent = new Intent(context, BdussLoginActivity.class);
        intent.putExtra("need_refresh", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.getIntent() == null) {
            this.onLoginError("BDUSS_IntentIsNull");
            return;
        }
        // A missing need_refresh extra defaults to true, so an intent without extras takes the
        // refresh path.
        final boolean booleanExtra = this.getIntent().getBooleanExtra("need_refresh", true);
        final String stringExtra = this.getIntent().getStringExtra("oauth_code");
        final String stringExtra2 = this.getIntent().getStringExtra("web_client_id");
        // Only the code path needs a code. The web client id may be null and is passed through to
        // BdussLogin unchanged.
        if (!booleanExtra && TextUtils.isEmpty(stringExtra)) {
            this.onLoginError("BDUSS_CodeIsNull");
            return;
        }
        (this.loadingBar = new ProgressBar(this)).setVisibility(View.VISIBLE);
        final int dimensionPixelSize = this.getResources().getDimensionPixelSize(R.dimen.fenix_platform_login_loading_size);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize);
        // Centres the spinner.
        layoutParams.gravity = Gravity.CENTER;
        this.loadingBar.setLayoutParams(layoutParams);
        this.setContentView(this.loadingBar);
        if (!booleanExtra) {
            this.loginWithCode(stringExtra, stringExtra2);
            return;
        }
        this.refreshLogin();
    }
    
    private void loginWithCode(final String s, final String s2) {
        BdussLogin.login(s, s2, new BdussLogin.LoginCallback() {
            @Override
            public void onSuccess() {
                BdussLoginActivity.this.onLoginSuccess();
            }
            
            @Override
            public void onCancel() {
                BdussLoginActivity.this.onLoginCancel();
            }
            
            @Override
            public void onError(final String s) {
                BdussLoginActivity.this.onLoginError(s);
            }
        });
    }
    
    private void refreshLogin() {
        BdussLogin.refresh(new BdussLogin.LoginCallback() {
            @Override
            public void onSuccess() {
                BdussLoginActivity.this.onLoginSuccess();
            }
            
            @Override
            public void onCancel() {
                BdussLoginActivity.this.onLoginCancel();
            }
            
            @Override
            public void onError(final String s) {
                BdussLoginActivity.this.onLoginError(s);
            }
        });
    }
    
    private void onLoginSuccess() {
        // loadingBar is still null when onCreate fails one of its checks, because those errors
        // reach this handler before the spinner is created.
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
        // The callback must run before finish, because finish sets pendingCallback to null; in the
        // reverse order the result would be lost. The cancel and error handlers keep the same
        // order.
        if (BdussLoginActivity.pendingCallback != null) {
            BdussLoginActivity.pendingCallback.onSuccess();
        }
        this.finish();
    }
    
    private void onLoginCancel() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
        if (BdussLoginActivity.pendingCallback != null) {
            BdussLoginActivity.pendingCallback.onCancel();
        }
        this.finish();
    }
    
    private void onLoginError(final String s) {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
        if (BdussLoginActivity.pendingCallback != null) {
            BdussLoginActivity.pendingCallback.onError(s);
        }
        this.finish();
    }
    
    /**
     * Clearing the field here covers every way the screen closes, so the caller's callback is not
     * kept after this activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        BdussLoginActivity.pendingCallback = null;
    }
    
    @Override
    public String getPageName() {
        return this.getClass().getName();
    }
    
    @Override
    public String getAffinity() {
        return "youtube";
    }
}
