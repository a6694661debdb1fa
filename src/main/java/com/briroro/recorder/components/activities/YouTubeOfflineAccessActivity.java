/*
 * Asks the user, through a dialog, to grant offline YouTube access for the Google account already
 * signed in, then hands the resulting server auth code to a caller-supplied callback. A launcher
 * stores the callback statically and starts the activity. onCreate checks for a last-signed-in
 * account with an email, reads the mode extra and shows the dialog. Confirming or cancelling the
 * dialog both start the Google sign-in intent, and onActivityResult turns its outcome into
 * deliverToken or reportError; each calls the callback and finishes. In refresh mode auto-init is
 * switched off while the flow runs and switched back on only on success.
 */
package com.briroro.recorder.components.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.YouTubeLoginStrategy;
import com.briroro.recorder.LiveAnalytics;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.QuitBroadcastActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

/**
 * YouTube refresh token getter(off-line access).
 */
public class YouTubeOfflineAccessActivity extends QuitBroadcastActivity {
    /**
     * Intent extra keys written by both launchers and read back in onCreate.
     */
    public static final String WEB_CLIENT_ID = "web_client_id";
    public static final String EXTRA_AUTH_TO_REFRESH = "auth_to_refresh";
    /**
     * Static so each launcher can hand over the callback without putting it in the Intent. The
     * latest launch replaces it, and onDestroy clears it unless a later launch has replaced it.
     */
    private static YouTubeLoginStrategy.TokenCallback callback;
    /**
     * Counts launches. Each instance copies it into ownGeneration in onCreate, so onDestroy can
     * tell whether its callback is still the latest. Example: launch A sets it to 1 and instance A
     * records 1; launch B raises it to 2 and replaces the callback; when A is destroyed, 1 != 2,
     * so B's callback survives.
     */
    private static int launchGeneration;
    private int ownGeneration;
    /**
     * True for launchForRefresh, and false for launchForLogin or when the extra is missing. It
     * picks the dialog text, the analytics flag and whether auto-init is toggled.
     */
    private boolean authToRefresh;
    /**
     * Passed to requestServerAuthCode; null if the extra was not set.
     */
    private String webClientId;

    /**
     * The callback and generation are updated before startActivity, so the instance created for
     * this launch records the new generation. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start it.
     */
    public static void launchForLogin(Context context, String webClientId, YouTubeLoginStrategy.TokenCallback ytbCallback) {
        callback = ytbCallback;
        launchGeneration++;
        Intent intent = new Intent(context, YouTubeOfflineAccessActivity.class);
        intent.putExtra(EXTRA_AUTH_TO_REFRESH, false);
        intent.putExtra(WEB_CLIENT_ID, webClientId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same as launchForLogin except that the refresh extra is true.
     */
    public static void launchForRefresh(Context context, String webClientId, YouTubeLoginStrategy.TokenCallback ytbCallback) {
        callback = ytbCallback;
        launchGeneration++;
        Intent intent = new Intent(context, YouTubeOfflineAccessActivity.class);
        intent.putExtra(EXTRA_AUTH_TO_REFRESH, true);
        intent.putExtra(WEB_CLIENT_ID, webClientId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownGeneration = launchGeneration;
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
        // The email is needed later to pin the sign-in request to this account, so without it the
        // flow fails at once with code 1005. This path calls the callback directly, so no
        // analytics failure is reported.
        if (lastAccount == null || TextUtils.isEmpty(lastAccount.getEmail())) {
            if (callback != null) {
                callback.onFailure(1005, "LastAccount is missing.");
            }
            finish();
            return;
        }
        // Falls back to login mode when there is no intent or no extra.
        authToRefresh = false;
        if (getIntent() != null) {
            authToRefresh = getIntent().getBooleanExtra(EXTRA_AUTH_TO_REFRESH, authToRefresh);
            webClientId = getIntent().getStringExtra(WEB_CLIENT_ID);
        }
        showLoginDialog(authToRefresh);
        // Stays disabled until deliverToken; reportError does not turn it back on.
        if (authToRefresh) {
            LiveSettings.getInstance(this).setAutoInitEnabled(false);
        }
    }

    @SuppressLint("InflateParams")
    private void showLoginDialog(final boolean isTokenExpired) {
        // Inflated with a null parent, which the InflateParams suppression covers. The title is
        // hidden and the message reflects whether the token expired.
        View emojiDialogView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        emojiDialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) emojiDialogView.findViewById(R.id.emoji_message)).setText(isTokenExpired ? R.string.fenix_ytb_login_expired : R.string.fenix_ytb_lack_of_offline_warn);
        final CustomDialog dialog = new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null).setView(emojiDialogView)
                .setCloseButtonVisible(false).setCancelable(true).build();
        // Confirm and cancel run the same request, so dismissing the dialog by back or an outside
        // touch still opens Google sign-in.
        dialog.setPositiveButton(R.string.fenix_common_ok, (dialogInterface, which) -> onDialogConfirmed(isTokenExpired, dialog, dialogInterface, which));
        dialog.setOnCancelListener(dialogInterface -> onDialogCancelled(isTokenExpired, dialog, dialogInterface));
        dialog.show();
    }

    private void onDialogConfirmed(boolean isTokenExpired, CustomDialog dialog, DialogInterface dialogInterface, int which) {
        requestOfflineAccess(isTokenExpired);
        dialog.dismiss();
    }

    private void onDialogCancelled(boolean isTokenExpired, CustomDialog dialog, DialogInterface dialogInterface) {
        requestOfflineAccess(isTokenExpired);
        dialog.dismiss();
    }

    private void requestOfflineAccess(boolean isTokenExpired) {
        // Read again because the account may have changed since onCreate; a null account ends the
        // flow through reportError.
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastAccount == null) {
            reportError("NullAccount");
            return;
        }
        // The request is tied to the last account's getEmail() and asks for both YouTube scopes and a
        // server auth code for webClientId. The true argument forces a code that can yield a
        // refresh token.
        GoogleSignInClient client = GoogleSignIn.getClient(this,
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .setAccountName(lastAccount.getEmail())
                        .requestScopes(new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
                        .requestServerAuthCode(webClientId, true)
                        .requestEmail()
                        .build());
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(client.getSignInIntent(), 1);
        // The analytics flag is the inverse of refresh mode, so a login launch reports true.
        LiveAnalytics.reportYoutubeAuthDialogShow(!isTokenExpired);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored and the activity stays open.
        if (1 == requestCode) {
            try {
                GoogleSignInAccount signedInAccount = getAccountFromIntent(intent);
                // Success needs both an account and a non-empty server auth code. An account
                // without a code is treated like a user cancel.
                if (signedInAccount != null && !TextUtils.isEmpty(signedInAccount.getServerAuthCode())) {
                    deliverToken(signedInAccount.getServerAuthCode());
                } else {
                    // The warning toast shows only in login mode; in refresh mode only the
                    // callback learns of the failure.
                    if (!authToRefresh) {
                        ToastUtils.showToast(R.string.fenix_ytb_login_expired_in_one_hour);
                    }
                    reportError("UserCancel");
                }
            } catch (ApiException e) {
                // An ApiException rethrown by getAccountFromIntent lands here and is reported as
                // GetOfflineAccessExc after a failure toast.
                e.printStackTrace();
                ToastUtils.showToast(R.string.fenix_fail_to_login_google);
                reportError("GetOfflineAccessExc");
            }
        }
    }

    /**
     * The value passed on is the server auth code, which the caller still has to exchange. In
     * refresh mode auto-init is re-enabled before the callback runs, then the activity finishes.
     */
    private void deliverToken(String token) {
        if (authToRefresh) {
            LiveSettings.getInstance(this).setAutoInitEnabled(true);
        }
        LiveAnalytics.reportYoutubeAuthSuccess(!authToRefresh);
        if (callback != null) {
            callback.onSuccess(token);
        }
        finish();
    }

    /**
     * Every failure in this activity reaches the callback with code 1005; only the error string
     * differs.
     */
    private void reportError(String error) {
        LiveAnalytics.reportYoutubeAuthFail(!authToRefresh, error);
        if (callback != null) {
            callback.onFailure(1005, error);
        }
        finish();
    }

    /**
     * Returns null when task.isSuccessful() is false, which the caller treats as a cancel. An ApiException
     * from getResult reaches the caller.
     */
    private GoogleSignInAccount getAccountFromIntent(Intent intent) throws ApiException {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        if (task.isSuccessful()) {
            try {
                return task.getResult(ApiException.class);
            } catch (ApiException e) {
                throw e;
            }
        }
        return null;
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
    public void onDestroy() {
        super.onDestroy();
        // Clears the static callback only when no newer launch has happened since this instance
        // was created. This keeps an old instance from dropping a newer caller's callback.
        if (ownGeneration == launchGeneration) {
            callback = null;
        }
    }
}
