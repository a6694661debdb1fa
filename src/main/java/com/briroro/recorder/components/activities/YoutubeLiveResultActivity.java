/*
 * Shows a dialog summarizing an ended live stream, with a thumbnail, watch count and comment count
 * passed in as string extras by start. Dismissing the dialog, whether by tapping outside,
 * cancelling or pressing play, finishes the activity and may trigger premium prompts. The play
 * button opens the stream URL in the YouTube app and falls back to a generic URI open if that
 * fails.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.GuideDialogHelper;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RateManager;

public class YoutubeLiveResultActivity extends BaseTrackedActivity {

    private CustomDialog resultDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Every extra is a String, so counts arrive preformatted and are shown as they are; a
        // missing extra yields null.
        final String playUrl = intent.getStringExtra("playUrl");
        String thumbUrl = intent.getStringExtra("thumbUrl");
        String watchCount = intent.getStringExtra("watchCount");
        String commentCount = intent.getStringExtra("commentCount");
        String giftValue = intent.getStringExtra("giftValue");
        resultDialog = new CustomDialog(this);
        resultDialog.setTitle(getString(R.string.fenix_live_ended));
        resultDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        resultDialog.setCustomView(createResultView(this, playUrl, thumbUrl, watchCount, commentCount, giftValue));
        resultDialog.setDialogCancelable(true);
        resultDialog.setCanceledOnTouchOutside(true);
        // Every exit path goes through this listener, so the follow-up prompts run on each
        // dismissal.
        resultDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        resultDialog.setGravity(Gravity.NO_GRAVITY);
        resultDialog.show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
        // The update prompt is considered only when GuideDialogHelper.canShowGuide returns false
        // for 253; tryShowLiveSale runs regardless.
        if (!GuideDialogHelper.canShowGuide(this, 253)) PremiumGate.shouldShowUpdatePrompt();
        PremiumGate.tryShowLiveSale();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    private View createResultView(final Context context, final String playUrl, String thumbUrl, String watchCount,
                                  String commentCount, String giftValue) {
        View resultView = LayoutInflater.from(context).inflate(R.layout.fenix_live_result_dialog, null);
        resultView.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate dialogs are re-enabled before leaving for the player. Dismissing the dialog
                // then finishes this activity through the dismiss listener.
                RateManager.setDialogAllowed(true);
                playVideo(context, playUrl);
                resultDialog.dismiss();
            }
        });

        ImageView thumb = resultView.findViewById(R.id.thumb);
        // Memory and disk caching are both skipped, so each showing fetches the thumbnail again.
        // The placeholder image is used both while loading and when the load fails.
        GlideHelper.requestManager(context).load(thumbUrl).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.fenix_live_video_feed_placeholder)
                .error(R.drawable.fenix_live_video_feed_placeholder)
                .into(thumb);
        ((TextView) resultView.findViewById(R.id.watch_count)).setText(watchCount);
        ((TextView) resultView.findViewById(R.id.comment_count)).setText(commentCount);
        (resultView.findViewById(R.id.gift_count)).setVisibility(View.GONE);
        (resultView.findViewById(R.id.gift_icon)).setVisibility(View.GONE);
        (resultView.findViewById(R.id.gift_withdraw)).setVisibility(View.GONE);
        resultView.findViewById(R.id.extra_info_panel).setVisibility(View.GONE);
        return resultView;
    }

    private void playVideo(Context context, String playUrl) {
        // Null or empty URLs are only logged. The intent is pinned to the YouTube package; if
        // startActivity throws, for instance because that app is missing, the URL is opened
        // through PackageUtils instead.
        if (!TextUtils.isEmpty(playUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.google.android.youtube");
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                PackageUtils.openUriQuietly(context, playUrl);
            }
        } else {
            Logger.log("YtblResult", " YouTube play url is null!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resultDialog.dismiss();
    }

    public static void start(Context context, String playUrl, String thumbUrl, String watchCount,
                             String commentCount, String giftValue) {
        Intent intent = new Intent(context, YoutubeLiveResultActivity.class);
        intent.putExtra("playUrl", playUrl);
        intent.putExtra("thumbUrl", thumbUrl);
        intent.putExtra("watchCount", watchCount);
        intent.putExtra("commentCount", commentCount);
        intent.putExtra("giftValue", giftValue);
        // NEW_TASK lets start be called from a non-Activity context, and CLEAR_TOP closes
        // activities stacked above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
