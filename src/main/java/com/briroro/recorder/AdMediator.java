/*
 * Runs the ad for one AdPlacement. It builds an ordered list of AdProviders from the placement's
 * AdTypeSequence and keeps one of them current; on showAd it shows, refreshes or falls through to
 * the next provider. Hosts register through initialize, which stores AdListeners and a weakly held
 * container. release tears the providers down and returns the mediator to its first provider with
 * no listeners, so initialize must run again before showAd does anything. Lifecycle and network
 * events arrive through triggerListener, which AdLifecycleTrigger calls; they update the shared
 * network flag and the tracked activities.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdMediator {

    //region Fields
    private final Context context;

    private final AdPlacement placement;
    private ViewGroup.LayoutParams layoutParams;
    private WeakReference<ViewGroup> containerRef;
    /**
     * Null before initialize and after release or clearListeners; showAd returns early while it is
     * null.
     */
    private List<AdListener> listeners;

    private AdState state = AdState.Idle;

    // ad providers
    private ArrayList<AdProvider> providers;
    /**
     * -1 means no provider is selected; selectFirstProvider sets 0, and moveToNextProvider raises
     * it up to providers.size() - 1.
     */
    private int providerIndex = -1;
    private AdProvider currentProvider = null;
    private AdProvider pendingProvider = null;

    //sequence
    private AdTypeSequence typeSequence;

    private WeakReference<Activity> activityRef;

    private Activity adActivity = null;

    private MediatorProviderListener providerListener = new MediatorProviderListener();

    private final static String TAG = "AdMediator";
    /**
     * Static, so one mediator's trigger listener updates the flag for all mediators; it starts
     * true so that showAd does not skip providers before the first network report.
     */
    private static boolean isNetworkAvailable = true;

    /**
     * Hash of the last resumed activity whose class matches the placement's activity class; it is
     * reset to 0 when that same instance exits.
     */
    private int activityHash;

    // endregion


    // region Constructor and Init
    protected AdMediator(Context context, AdPlacement placement) {
        providers = new ArrayList<>();
        // Set before loadProviders because addProvider reads activityRef.get(); here that yields
        // null, so providers start without an activity until setActivity runs.
        activityRef = new WeakReference<>(null);
        this.context = context;

        this.placement = placement;

        loadProviders();
    }

    /**
     * Each call appends the listener, so calling it twice with the same listener registers it
     * twice; the container replaces any earlier one.
     */
    public final void initialize(ViewGroup container, ViewGroup.LayoutParams layoutParams, AdListener listener) {

        Logger.log(TAG, "init - " + this.placement.getPlacementKey());

        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
        containerRef = new WeakReference<>(container);
        this.layoutParams = layoutParams;

        //当前不是第一个provider时才重置
        if (providerIndex != 0) {
            // Returns a selection that moveToNextProvider moved elsewhere to the start. For
            // example, index 1 or -1 goes back to 0 and the provider listener is reattached.
            selectFirstProvider();
        }
    }


    private void loadProviders() {

        // Copies the current providers so that any matching a type in the new sequence can be
        // reused; when called from the constructor the list is empty, so every provider is created
        // new.
        ArrayList<AdProvider> oldList = new ArrayList<>(this.providers.size());
        for (AdProvider item : this.providers) {
            oldList.add(item);
        }
        this.providers.clear();


        // The sequence is a shared object held by AdSequenceFactory and its index is not reset
        // here, so a later pass over the same placement starts where the previous pass stopped.
        this.typeSequence = AdSequenceFactory.getInstance().getSequence(this.placement);
        if (this.typeSequence == null) {
            // A placement with no sequence, such as AdPlacement.NULL, leaves the mediator with no
            // providers and currentProvider null.
            return;
        }

        // The body runs before moveNext, so it also handles the type read after the last advance.
        // With a single type X, it visits X, then AdType.NULL once, and then stops.
        do {
            AdType type = this.typeSequence.getCurrentType();
            Logger.log(TAG, "type = " + type);
            AdProvider provider = findExistingProvider(oldList, context, placement, type);
            if (provider == null) {
                // A null from the factory is dropped by addProvider.
                provider = AdProviderFactory.createAdProvider(context, placement, type);
            }
            addProvider(provider);
        } while (this.typeSequence.moveNext());

        selectFirstProvider();
    }

    private void selectFirstProvider() {
        // With an empty list, the index and the current provider keep their values.
        if (this.providers.size() > 0) {
            this.providerIndex = 0;
            this.currentProvider = this.providers.get(this.providerIndex);
            this.currentProvider.setAdListener(this.providerListener);
        }
    }

    // endregion

    //region Getters Setters

    private AdLifecycleTrigger.AdTriggerListener triggerListener = new AdLifecycleTrigger.AdTriggerListener() {
        @Override
        public void onNetworkStateChanged(boolean isConnected, boolean byActivity) {
            Logger.log(TAG, "AdTriggerListener.onNetworkStateChanged: " + isConnected);

            AdMediator.isNetworkAvailable = isConnected;

        }

        @Override
        public void onNewActivityResumed(Activity activity) {
            Logger.log(TAG,
                    "AdTriggerListener.onNewActivityResumed: "+activity.getLocalClassName());
            // Keeps the ad SDK's activity while it is in front, so that onActivityExit can clear
            // it when that same instance exits.
            if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
                adActivity = activity;
            }

            // Records which instance of the placement's host activity is live; on exit the hash is
            // compared, so an older instance exiting does not clear a newer one.
            if (activity.getClass().getName().equals(getPlacement().getActivityClassName())) {
                activityHash = activity.hashCode();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.log(TAG,
                    "AdTriggerListener.onActivityResumed: "+activity.getLocalClassName());
            if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
                adActivity = activity;
            }

            if (activity.getClass().getName().equals(getPlacement().getActivityClassName())) {
                activityHash = activity.hashCode();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

            Logger.log(TAG,
                    "AdTriggerListener.onActivityPaused: "+activity.getLocalClassName());
        }

        @Override
        public void onActivityExit(Activity activity) {
            Logger.log(TAG,
                    "AdTriggerListener.onActivityExit: "+activity.getLocalClassName());

            if (activity == adActivity) {
                adActivity = null;
            }

            if (activity.getClass().getName().equals(getPlacement().getActivityClassName()) && activityHash == activity.hashCode()) {
                activityHash = 0;
            }
        }
    };


    public AdLifecycleTrigger.AdTriggerListener getTriggerListener() {
        return triggerListener;
    }

    /**
     * With force true, the availability check is skipped and the provider's showAd is called
     * directly, unless a request is in progress.
     */
    public final void showAd(boolean force) {

        Logger.log(TAG, "showAd - " + this.placement.getPlacementKey());

        if (listeners == null) {
            return;
        }

        //请求中, 不做处理
        if (force && currentProvider != null && this.state == AdState.Requesting) {
            return;
        }

        if (this.currentProvider == null) {
            //通知listener状态为未加载成功
            for (AdListener listener : listeners) {
                if (listener != null) {
                    // Status 0 tells each listener that no ad is available, for example after
                    // moveToNextProvider ran past the last provider.
                    listener.onAdStatus(0);
                }
            }
            return;
        }

        // When offline with a refreshable provider, it advances and retries unforced. With two
        // refreshable providers, this recurses twice, ends with currentProvider null and reports
        // status 0. It stops earlier at the first provider that cannot refresh.
        if (!isNetworkAvailable && this.currentProvider.canRefresh()) {
            moveToNextProvider();
            showAd(false);
        } else {
            // The container is held weakly; if it has been collected, the provider keeps whatever
            // container it had before.
            if (containerRef.get() != null) {
                this.currentProvider.setContainer(containerRef.get(), layoutParams);
            }

            // An unforced call shows only when the provider reports itself available and builds a
            // view; otherwise a refresh is requested instead.
            if (!force && (!this.currentProvider.isAvailable() || this.currentProvider.createAdView() == null)) {
                this.currentProvider.refreshAd();
            } else {
                this.currentProvider.showAd();
            }
        }
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    // endregion

    // region Provider management and Ad Request Flow

    private void addProvider(AdProvider provider) {
        if (provider == null) {
            return;
        }

        //已存在相同ad type的对象
        for (AdProvider p : providers) {
            // The first provider of each AdType wins, so duplicate types in a sequence yield a
            // single provider.
            if (provider.getAdType() == p.getAdType()) {
                return;
            }
        }

        provider.setActivity(activityRef.get());
        this.providers.add(provider);
    }

    private AdProvider findExistingProvider(List<AdProvider> olds, Context context, AdPlacement placement, AdType type) {
        for (AdProvider old : olds) {
            // Reuse depends on the provider's own isSameAd check on context, placement and type.
            if (old.isSameAd(context, placement, type)) {
                Logger.log(TAG, "use existing provider - " + type + " - " + placement);
                return old;
            }
        }

        return null;
    }


    /**
     * Attached to each provider that becomes current, and detached again by releaseProvider.
     */
    class MediatorProviderListener implements AdProvider.AdListener {

        private MediatorProviderListener() {
        }
    }

    public interface AdListener {
        void onAdStatus(int status);
    }

    // endregion

    //region Provider Operation

    private void moveToNextProvider() {
        Logger.log(TAG, "moveToNextProvider");

        int count = this.providers.size();
        // --count turns the size into the last valid index. With 2 providers, index -1 moves to 0
        // and index 0 moves to 1, while index 1 resets to -1 with no current provider.
        if (count > 0 && this.providerIndex < --count) {
            ++this.providerIndex;
            this.currentProvider = this.providers.get(this.providerIndex);
            this.currentProvider.setAdListener(this.providerListener);
        } else {
            this.providerIndex = -1;
            this.currentProvider = null;
        }
    }

    public void setActivity(Activity activity) {
        // The activity is held weakly and pushed to every existing provider; providers added later
        // take it from activityRef in addProvider.
        this.activityRef = new WeakReference<>(activity);
        for (AdProvider provider : providers) {
            provider.setActivity(activity);
        }
    }

    public final void release() {
        Logger.log(TAG, "release - " + this.placement.getPlacementKey());
        // Releases the pending and current providers, then reselects the first provider with this
        // mediator's listener attached again, so the same mediator can serve a new initialize.
        releaseProvider(pendingProvider);
        pendingProvider = null;
        releaseProvider(currentProvider);
        selectFirstProvider();
        // listeners becomes null along with containerRef, and showAd checks listeners first, so a
        // showAd after release returns before it would touch the container reference.
        listeners = null;
        containerRef = null;
        layoutParams = null;
        state = AdState.Idle;
        activityRef = new WeakReference<>(null);
    }

    public void clearListeners() {
        Logger.log(TAG, "clearListeners");
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Removes a single occurrence, so a listener added twice through initialize needs two calls.
     */
    public void removeListener(AdListener listener) {
        Logger.log(TAG, "removeListeners begin");
        if (listeners != null) {
            boolean result = listeners.remove(listener);
            Logger.log(TAG, "removeListeners:" + result);
        }
    }

    private void releaseProvider(AdProvider ap) {
        if (ap != null) {
            // Release runs first; the provider is then detached from the listener and the
            // container, so it keeps no reference back to this mediator or its view.
            ap.release();
            ap.setAdListener(null);
            ap.setContainer(null, null);
        }
    }

    // endregion
}
