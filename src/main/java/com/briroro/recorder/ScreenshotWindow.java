/*
 * Full-screen floating window that briefly replays a captured bitmap as a capture effect. Building
 * the content starts a fixed animation right away: the cover fades from 0.5 to 0 over 400 ms while
 * the image shrinks to 70% and dims. The image then slides up and fades out over 300 ms.
 * showScreenshot sets the bitmap, shows the window and dismisses it after 700 ms, matching the 400
 * + 300 ms animation. After dismissal it runs an optional callback 50 ms later.
 */
package com.briroro.recorder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;

public class ScreenshotWindow extends FloatingWindow {

    private ScreenshotWindow(Context context) {
        super(context);

        setContent(createContentView());

        // Full screen
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // A value of 0 selects no window animation style, so only the view animations inside the
        // window are seen.
        layoutParams.windowAnimations = 0;
    }

    @Override
    protected String getPageName() {
        return this.getClass().getName();
    }

    private View createContentView() {
        View layout = LayoutInflater.from(context)
                .inflate(R.layout.fenix_screen_shot_window_content_layout, null);

        View background = layout.findViewById(R.id.fenix_cover);
        background.setVisibility(View.VISIBLE);
        background.setAlpha(0.5f);
        // alphaBy(-0.5f) takes the cover from 0.5 down to 0 over 400 ms.
        background.animate()
                .alphaBy(-0.5f)
                .setDuration(400L)
                .start();

        ImageView view = layout.findViewById(R.id.fenix_screen_image);
        view.setAlpha(0.5f);

        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 0.2f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.7f);
        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(alpha1, scaleX, scaleY);
        set1.setDuration(400);

        // With one value the animator starts from the current translationY and ends at -2000 px,
        // moving the image up past the top of the screen.
        ObjectAnimator shrink = ObjectAnimator.ofFloat(view, "translationY", -2000f);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(view, "alpha", 0.2f, 0.0f);
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(shrink, alpha2);
        set2.setDuration(300);

        AnimatorSet finalSet = new AnimatorSet();
        finalSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The two sets run one after the other for 700 ms in total, all under one
        // accelerate-decelerate interpolator. They start here at construction, before the bitmap
        // is set and the window is shown.
        finalSet.playSequentially(set1, set2);
        finalSet.start();

        return layout;
    }

    public void setScreenshot(Bitmap bmp) {
        // Looks up the image inside contentContainer, so it depends on the content set in the
        // constructor.
        ImageView view = contentContainer.findViewById(R.id.fenix_screen_image);
        view.setImageBitmap(bmp);
    }

    public static void showScreenshot(final Context context, final Bitmap bmp,
                                      final Runnable callback) {

        // The window is built with the application context, not the caller's context.
        final ScreenshotWindow gsw = new ScreenshotWindow(context.getApplicationContext());
        gsw.setScreenshot(bmp);

        gsw.show();

        reserved(context);

        MainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 700 ms delay equals the 400 ms plus 300 ms animation, so the window closes
                // as the image leaves the screen.
                gsw.dismiss();

                if (callback != null) {
                    MainThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.run();
                        }
                    }, 50L);
                }
            }
        }, 700);
    }

    private static void reserved(Context context) {
    }

}
