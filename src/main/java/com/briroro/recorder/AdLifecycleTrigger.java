/*
 * Turns Android activity lifecycle callbacks and connectivity broadcasts into calls on every
 * registered AdMediator's AdTriggerListener and on every AppStateListener. All state is static and
 * shared: the listener lists, the activity now in front, the foreground flag and the connection
 * flag. Because of that, the receiver and the lifecycle callbacks are installed once, however many
 * instances are built. The callbacks track the resumed activity for three purposes: to tell a
 * first resume from a return, to detect the app going to the background, and to report activities
 * as exited. AdMediatorRegistry builds one instance and feeds it mediators through addMediator.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

public class AdLifecycleTrigger {

    //region Fields

    // Listeners
    private static ArrayList<AdMediator> mediators;
    private static ArrayList<AppStateListener> appStateListeners;
    /**
     * Set on create and on resume, and cleared to null on pause; the resume and stop handlers read
     * a null here as "nothing in front since the last pause".
     */
    private static Activity currentActivity;

    // Application
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private final Context context;

    /**
     * Starts false, so the first resume after the process starts always reports the app entering
     * the foreground.
     */
    private static boolean isInForeground = false;
    /**
     * Last computed connection flag, replayed to each mediator that is added later through
     * addMediator.
     */
    private static boolean isConnected = false;

    private static BroadcastReceiver connectivityReceiver;

    static {
        mediators = new ArrayList<>();
        appStateListeners = new ArrayList<>();
    }

    private Class mainActivityClass;

    private Class primaryActivityClass;

    //endregion

    //region Constructor and Init

    public AdLifecycleTrigger(Context context) {
        this.context = context;

        // Both registrations are guarded by static null checks, so only the first instance
        // installs the receiver and the callbacks; later instances only keep their own context.
        registerConnectivityReceiver();

        registerLifecycleCallbacks();
    }

    // 注册网络状态监听
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            // Computes the state once before the receiver exists, so isConnected holds a value
            // even if no broadcast ever arrives.
            updateNetworkState(context);

            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNetworkState(context);
                }
            };

            // Registered on the constructor's context; AdMediatorRegistry passes the application
            // context, so the receiver is not tied to any activity.
            context.registerReceiver(
                    connectivityReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            );
        }
    }

    //注册Application
    private void registerLifecycleCallbacks() {

        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                // Identity of the most recently paused activity, compared on the next resume and
                // on destroy to tell whether that activity came back or went away.
                int lastPausedHash;
                Class<?> lastPausedClass;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logger.log("AdTrigger",
                            "onActivityCreated:"+activity.getLocalClassName() +" : " + activity.hashCode());

                    // Marks this activity as created but not yet resumed; onActivityResumed sees
                    // currentActivity == activity only in this state.
                    currentActivity = activity;
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Logger.log("AdTrigger",
                            "onActivityResumed:"+activity.getLocalClassName() +" : " + activity.hashCode());

                    // Applies to a resume that follows a pause with no create in between.
                    // currentActivity is still null from the pause, a nonzero hash means something
                    // was paused before, and a different hash means another instance is coming
                    // forward. In that case every mediator gets an exit call carrying the activity
                    // now resuming.
                    if (lastPausedHash != 0 && lastPausedClass != primaryActivityClass && currentActivity == null
                            && lastPausedHash != activity.hashCode()) {
                        for (AdMediator mediator : mediators) {
                            mediator.getTriggerListener().onActivityExit(activity);
                        }
                    }

                    // True only on the first resume after onActivityCreated, because
                    // onActivityPaused clears currentActivity. Later resumes go to
                    // AdTriggerListener.onActivityResumed.
                    boolean byActivity = currentActivity == activity;
                    currentActivity = activity;

                    // Example: the user presses home from A, so A pauses and stops (background),
                    // and then A returns. isInForeground is false, so it flips to true and the
                    // listeners hear about it once; resumes while the app is already in front skip
                    // this.
                    if (!isInForeground) {
                        Logger.log("AdTrigger", "应用进入前台");
                        isInForeground = true;
                        notifyAppState(context);
                    }

                    for (AdMediator mediator : mediators) {
                        if (byActivity) {
                            mediator.getTriggerListener().onNewActivityResumed(activity);
                        } else {
                            mediator.getTriggerListener().onActivityResumed(activity);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Logger.log("AdTrigger",
                            "onActivityPaused:"+activity.getLocalClassName() +" : " + activity.hashCode());

                    // Recorded before currentActivity is cleared, so the next resume or destroy
                    // can compare itself against the paused activity.
                    lastPausedClass = activity.getClass();
                    lastPausedHash = activity.hashCode();

                    // Stays null until the next create or resume; a stop that arrives in this
                    // state is treated as the app leaving the foreground.
                    currentActivity = null;

                    for (AdMediator mediator : mediators) {
                        mediator.getTriggerListener().onActivityPaused(activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Logger.log("AdTrigger",
                            "onActivityStopped:"+activity.getLocalClassName() +" " + activity.hashCode());
                    // Example: A starts B. A pauses (null), B is created (currentActivity = B), B
                    // resumes, and then A stops with currentActivity = B, so the app stays in
                    // front. Pressing home instead gives a pause and then a stop with
                    // currentActivity still null, so the app goes to the background.
                    if (currentActivity == null) {
                        Logger.log("AdTrigger", "应用进入后台");
                        isInForeground = false;
                        notifyAppState(context);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                    Logger.log("AdTrigger",
                            "onActivityDestroyed:"+activity.getLocalClassName() +" "+ activity.hashCode());

                    // && binds tighter than ||. An exit is reported for any activity whose class
                    // differs from mainActivityClass. For that class, it is reported only when the
                    // activity was the last one paused and is not the current activity.
                    if (activity.getClass() != mainActivityClass || lastPausedHash == activity.hashCode() && (currentActivity == null || currentActivity.hashCode() != lastPausedHash)) {
                        // 通知listener Activity已退出
                        for (AdMediator mediator : mediators) {
                            mediator.getTriggerListener().onActivityExit(activity);
                        }
                    }
                }
            };

            // The callbacks are registered only when the application context is a
            // FenixRecorderApplication. Otherwise they are built but never registered, and because
            // lifecycleCallbacks is then non-null, no later instance retries.
            if (FenixRecorderApplication.getAppContext() instanceof FenixRecorderApplication) {
                Logger.log("AdTrigger", "registerActivityLifecycleCallbacks");
                FenixRecorderApplication application = (FenixRecorderApplication)FenixRecorderApplication.getAppContext();
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private static void updateNetworkState(Context context) {
        try {
            int status = NetworkUtils.getNetworkType(context);
            // Codes 1, 2, 3 and 5 count as connected and any other code counts as disconnected;
            // listeners are told on every call, even when the flag did not change.
            switch (status) {
                case 1:
                case 2:
                case 3:
                case 5:
                    isConnected = true;
                    break;
                default:
                    isConnected = false;
                    break;
            }
            for (AdMediator mediator : mediators) {
                mediator.getTriggerListener().onNetworkStateChanged(isConnected, true);
            }

            for (AppStateListener listener : appStateListeners) {
                listener.onConnectionChanged(isConnected, true);
            }
        } catch (Exception e) {
            // If the type lookup throws, isConnected keeps its previous value and no one is
            // notified; if a listener throws, the listeners after it are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Replays the current connection flag at once, so a mediator created after the last broadcast
     * still starts with the right network state.
     */
    protected void addMediator(AdMediator mediator) {
        mediators.add(mediator);
        mediator.getTriggerListener().onNetworkStateChanged(isConnected, true);
    }

    /**
     * Pushes isInForeground to each AppStateListener; an exception from one listener ends the loop
     * and is only printed.
     */
    private static void notifyAppState(Context context) {
        try {
            Logger.log("AdTrigger", "updateAppState: mIsInForeground=" + isInForeground);
            for (AppStateListener listener : appStateListeners) {
                listener.onForegroundChanged(isInForeground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface AppStateListener {
        void onForegroundChanged(boolean isInForeground);

        void onConnectionChanged(boolean isConnected, boolean byActivity);
    }

    /**
     * Calls a mediator receives from the lifecycle callbacks and the connectivity receiver; every
     * network call made in this class passes byActivity as true.
     */
    public interface AdTriggerListener {
        void onNewActivityResumed(Activity activity);

        void onNetworkStateChanged(boolean isConnected, boolean byActivity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityExit(Activity activity);
    }
}
