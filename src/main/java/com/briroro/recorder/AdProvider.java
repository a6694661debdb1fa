/*
 * Base class for an ad that draws its view into a container supplied by the caller. Callers set
 * the listener, container and activity, then call showAd(). showAd() releases any previous state,
 * runs onPrepare(), inserts the view from createAdView(), runs onDisplay() and marks the ad
 * Displayed. release() runs onRelease() and returns the ad to Idle. Subclasses supply the view and
 * the three lifecycle hooks.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class AdProvider {
    public interface AdListener {
    }

    private AdListener adListener;
    protected ViewGroup container;
    protected ViewGroup.LayoutParams layoutParams;
    protected Context appContext;
    protected AdPlacement placement;
    protected AdType adType;

    private View adView;
    /**
     * Starts as null rather than Idle, so the first showAd() also goes through release().
     */
    private AdState status;
    /**
     * Held weakly so the provider does not keep the activity alive; release() drops it.
     */
    private WeakReference<Activity> activityRef;

    public final void showAd() {
        // With assertions disabled the assert does nothing, so the ad is silently not shown.
        if (adListener == null) {
            //不能为空，必须在showAd()之前设置adListener.
            assert false : "Must call setAdListener() before showAd()";
            return;
        }

        // Any status other than Idle, including the initial null, triggers release() so that
        // onRelease() runs before the ad is prepared again.
        if (status != AdState.Idle) {
            Logger.d("AdProvider", "showAd,currentstatus is : " + status);
            release();
        }

        onPrepare();
        addAdViewToContainer(createAdView());
        onDisplay();
        status = AdState.Displayed;
    }

    private final void addAdViewToContainer(View adView) {
        // Nothing happens if either the container or the view is missing.
        if (container != null && adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            // An Android view can have only one parent, so a view attached elsewhere is detached
            // first. A view already in this container is left as is.
            if (parent != null) {
                if (parent != container) {
                    parent.removeView(adView);
                } else {
                    return;
                }
            }
            // Clears the container so the new ad view is its only child.
            container.removeAllViews();

            Logger.d("AdProvider", "addAdViewToContainer: " + adView + " use layout params is" + layoutParams);

            if (layoutParams == null) {
                container.addView(adView);
            } else {
                container.addView(adView, layoutParams);
            }
        }
    }

    public final void release() {
        // Dereferences adType and placement, so both must be set before any showAd(), since the
        // first call always reaches release().
        Logger.d("AdProvider", "release: AdType=" + adType.name() + " Placement=" + placement.getPlacementKey());
        onRelease();
        status = AdState.Idle;
        activityRef = null;
    }

    public final void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public final void setContainer(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        this.container = container;
        this.layoutParams = layoutParams;
    }

    /**
     * Unlike showAd(), this does not run release() first or change status.
     */
    public void refreshAd() {
        Logger.d("AdProvider", "refreshAd: AdType=" + adType.name() + " Placement=" + placement.getPlacementKey());
        adView = createAdView();
        onPrepare();
        addAdViewToContainer(createAdView());
        onDisplay();
    }

    public AdType getAdType() {
        return adType;
    }

    public final boolean isSameAd(Context appContext, AdPlacement placement, AdType adType) {
        // Compares by reference, so equal but distinct contexts or placements count as different.
        return this.appContext == appContext && this.placement == placement && this.adType == adType;
    }

    public final void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isAvailable() {
        return true;
    }

    public abstract View createAdView();

    public boolean canRefresh() {
        return true;
    }

    protected abstract void onPrepare();

    protected abstract void onDisplay();

    protected abstract void onRelease();
}
