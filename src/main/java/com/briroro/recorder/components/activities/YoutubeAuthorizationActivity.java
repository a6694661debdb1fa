/*
 * Relays a YouTube authorization request and reports its outcome. launch packs a caller-supplied
 * intent under request code 1001. onCreate or onNewIntent hands it to handleRequest, which starts
 * it for a result, and onActivityResult sends a local LIVE_AUTH broadcast carrying from and the
 * outcome before finishing. Code 1003 instead requests the GET_ACCOUNTS permission. The static
 * requestCode is set in onCreate, read by launch through onShow to avoid a second instance, and
 * reset in onDestroy; pressing Home finishes the activity.
 */
package com.briroro.recorder.components.activities;

import android.support.v4.app.ActivityCompat;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.Logger;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.QuitBroadcastActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class YoutubeAuthorizationActivity extends QuitBroadcastActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "YoutubeAuthorizationActivity";

    /**
     * Static so launch can test it without an instance; it is 0 once onDestroy has run.
     */
    private static int requestCode = 0;
    /**
     * Caller tag echoed back in the LIVE_AUTH broadcast.
     */
    private String from;

    public static void launch(Context context, Intent intent, String from) {
        // A second launch while an instance holds 1001 does nothing, and onDestroy resets the code
        // so the next launch goes through. NEW_TASK lets this start from a non-Activity context.
        if (!onShow()) {
            Intent activity = new Intent(context, YoutubeAuthorizationActivity.class);
            activity.putExtra("target_intent", intent);
            activity.putExtra("from", from);
            activity.putExtra("request_code", 1001);
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activity);
        }
    }

    /**
     * Codes other than 1001 and 1003 do nothing. A 1001 request without target_intent finishes
     * without sending any LIVE_AUTH broadcast.
     */
    private void handleRequest(Intent intent, int requestCode) {
        if (requestCode == 1001) {
            Intent targetIntent = intent.getParcelableExtra("target_intent");
            if (targetIntent != null) {
                startActivityForResult(targetIntent, requestCode);
            } else {
                finish();
            }
        } else if (requestCode == 1003) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1003);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        if (getIntent() != null) {
            requestCode = getIntent().getIntExtra("request_code", 0);
            from = getIntent().getStringExtra("from");
            handleRequest(getIntent(), requestCode);

            HomeKeyMonitor.register(this, TAG, new HomeKeyMonitor.HomeKeyListener() {
                @Override
                public boolean onHomePressed() {
                    Logger.log(TAG, "home key clicked");
                    finish();
                    return true;
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Logger.log(TAG, "onNewIntent:");
        if (getIntent() != null) {
            // This local shadows the static field, so onShow keeps the code read in onCreate.
            int requestCode = getIntent().getIntExtra("request_code", 0);
            Logger.log(TAG, "requestCode:" + requestCode);
            from = getIntent().getStringExtra("from");
            handleRequest(getIntent(), requestCode);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        HomeKeyMonitor.unregister(this, TAG);
        requestCode = 0;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // auth_result is true only for RESULT_OK, and any other result code reports false. Every
        // result, whatever its request code, ends with finish.
        if (requestCode == 1001) {
            Logger.log(TAG, "REQUEST_AUTHORIZATION:::" + resultCode);
            Intent intent = new Intent("LIVE_AUTH");
            intent.putExtra("from", from);
            if (resultCode == RESULT_OK) {
                intent.putExtra("auth_result", true);
            } else {
                intent.putExtra("auth_result", false);
            }
            LocalBroadcaster.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        finish();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * These callbacks only log; no client is built in this class.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log(TAG, "Failed to connect the client to GOOGLE:" + connectionResult.getErrorMessage());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log(TAG, "connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.log(TAG, "onConnectionSuspended.");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1003) {
            // Empty or null arrays are only logged, and the activity stays open. Otherwise it
            // finishes whether or not the permission was granted.
            if (permissions != null && permissions.length > 0
                    && grantResults != null && grantResults.length > 0) {
                Logger.log(TAG, "grantResults:" + grantResults[0]);
                finish();
            } else {
                Logger.log(TAG, "onRequestPermissionsResult exception");
            }
        }
    }

    private static boolean onShow() {
        // Only 1001 counts, so an instance opened for the 1003 request does not block launch.
        return requestCode == 1001;
    }

    @Override
    public String getAffinity() {
        return "youtube";
    }
}
