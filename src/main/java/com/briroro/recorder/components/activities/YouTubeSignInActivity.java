/*
 * Runs Google sign-in for YouTube behind a centered progress bar and hands the resulting server
 * auth code to a static callback. onCreate builds the sign-in client, preferring the last
 * signed-in account's email and falling back to the account saved in LiveSettings. The first
 * onStart signs that client out and launches its sign-in intent. onActivityResult maps the outcome
 * to deliverToken or reportError, and finish clears the callback through onShow. The started flag,
 * kept across recreation, stops a second sign-in intent from being launched while one is pending.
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
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.Logger;
import com.briroro.recorder.YouTubeLoginStrategy;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.QuitBroadcastActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class YouTubeSignInActivity extends QuitBroadcastActivity {
    /**
     * Request code matched in onActivityResult; results with other codes are ignored.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0xFF;
    private static final String WEB_CLIENT_ID = "web_client_id";

    /**
     * Set by launch and cleared by onShow, which finish calls. Any result arriving after finish
     * therefore finds no callback.
     */
    private static YouTubeLoginStrategy.TokenCallback callback;
    private GoogleSignInClient signInClient;
    private ProgressBar progressBar;
    private boolean started = false;

    private String webClientId;

    public static void launch(Context context, String webClientId, YouTubeLoginStrategy.TokenCallback ytbCallback) {
        YouTubeSignInActivity.callback = ytbCallback;
        Intent intent = new Intent(context, YouTubeSignInActivity.class);
        intent.putExtra(WEB_CLIENT_ID, webClientId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Drops the stored callback; finish calls this after every result.
     */
    public static void onShow() {
        YouTubeSignInActivity.callback = null;
    }

    /**
     * Uses the application context and default options; the returned sign-out task is not awaited.
     */
    public static void signOut(Context context) {
        GoogleSignIn.getClient(context.getApplicationContext(), new GoogleSignInOptions.Builder().build())
                .signOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // False on a fresh launch. After recreation it is true if sign-in was already started, so
        // onStart will not launch it again.
        started = savedInstanceState != null && savedInstanceState.getBoolean("started", false);
        // Must be read before onHide, which passes it to requestServerAuthCode.
        webClientId = getIntent().getStringExtra(WEB_CLIENT_ID);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        int loadingSize = getResources().getDimensionPixelSize(R.dimen.fenix_platform_login_loading_size);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(loadingSize, loadingSize);
        loadingParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(loadingParams);
        setContentView(progressBar);
        // Only builds the client; the sign-in intent is started from onStart.
        signInClient = onHide();
    }

    /**
     * The account name is the last account's email, or else the LiveSettings selected account. If
     * both are empty, no account name is set and the sign-in UI chooses. Example: with no prior
     * sign-in and a saved selection, the selection becomes the account name.
     */
    private GoogleSignInClient onHide() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        String accountName = (account != null) ? account.getEmail() : null;
        if (TextUtils.isEmpty(accountName)) {
            accountName = LiveSettings.getInstance(this).getSelectedAccount();
        }
        Logger.debug("ytsia", "account : " + accountName);
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (!TextUtils.isEmpty(accountName)) {
            builder.setAccountName(accountName);
        }
        // Unlike the offline-access flow, requestServerAuthCode is called here without forcing a
        // refresh-token code.
        builder.requestScopes(new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
                .requestServerAuthCode(webClientId)
                .requestEmail();

        return GoogleSignIn.getClient(this, builder.build());
    }

    private void startSignIn(GoogleSignInClient signInClient) {
        // Does nothing once the activity is destroyed or when the client is missing.
        if (!isDestroyed() && signInClient != null) {
            // Signs this client out first, so the sign-in intent starts from a signed-out state.
            signInClient.signOut();
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again when the sign-in UI returns, so the flag keeps the intent from being
        // launched twice.
        if (!started) {
            startSignIn(signInClient);
            started = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("ytsia", "result code :" + resultCode + "," + data);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            try {
                GoogleSignInAccount signedInAccount = getAccountFromIntent(data);
                // A null account means task.isSuccessful() was false and is reported as a cancel with 1009.
                // Here i() is passed on without an emptiness check.
                if (signedInAccount != null) {
                    deliverToken(signedInAccount.getServerAuthCode());
                } else {
                    reportError(1009, "UserCancel");
                }
            } catch (ApiException e) {
                e.printStackTrace();
                ToastUtils.showToast(R.string.fenix_fail_to_login_google);
                reportError(1005, "GetAccountExc");
            }
            // Reset after each result, though deliverToken and reportError have already called
            // finish.
            started = false;
        }
    }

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

    private void deliverToken(String token) {
        if (callback != null) {
            callback.onSuccess(token);
        }
        finish();
    }

    /**
     * Code 1009 is used for a missing account and 1005 for an ApiException.
     */
    private void reportError(int errorCode, String error) {
        if (callback != null) {
            callback.onFailure(errorCode, error);
        }
        finish();
    }

    @Override
    public void finish() {
        // onShow runs after super.finish, so every exit path through finish clears the static
        // callback.
        super.finish();
        onShow();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
