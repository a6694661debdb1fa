/*
 * Turns "donation" messages from LiveMessageCenter into LiveGoalInfo objects and fans them out to
 * registered LiveGoalListeners. The single instance is created eagerly and subscribes in its
 * constructor, so listening starts once the class is loaded. Message content is parsed as JSON
 * with required name, amount and type keys. Goals that fail parsing or isValid are logged and
 * dropped.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveGoalInfoSource {

    /**
     * Created during class initialization, which also performs the subscription to
     * LiveMessageCenter.
     */
    public static volatile LiveGoalInfoSource INSTANCE = new LiveGoalInfoSource();

    public static LiveGoalInfoSource getInstance() {
        return INSTANCE;
    }

    /**
     * Concurrent set: adding or removing while dispatchGoal iterates doesn't throw, and a listener
     * added twice is held once.
     */
    private static final Set<LiveGoalListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<LiveGoalListener, Boolean>());

    private LiveGoalInfoSource() {
        LiveMessageCenter.Listener listener = this::onDonationMessage;
        LiveMessageCenter.getInstance().addListener(listener);
    }

    private void onDonationMessage(LiveMessage message) {
        if (message != null) {
            if (!TextUtils.equals(message.getType(),"donation")) {
                return;
            }
            LiveGoalInfo goal = parseGoal(message);
            if (goal == null || !goal.isValid()) {
                Logger.log(message.getContent());
                return;
            }
            Logger.log("LiveGoalInfoSource","donation type:" + goal.getType());
            dispatchGoal(goal);
        }
    }

    public void dispatchGoal(LiveGoalInfo goal) {
        // Listeners run synchronously on the thread that called dispatchGoal, in no defined order.
        for (LiveGoalListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            Logger.log("LiveGoalInfoSource",goal.toString() +"will dispatch to listener"+listener.toString());
            listener.onGoalUpdate(goal);
        }
    }

    private LiveGoalInfo parseGoal(LiveMessage message) {
        String text = message.getContent();
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(text);
            LiveGoalInfo info = new LiveGoalInfo();
            // Each getter throws JSONException for a missing or mistyped key, which ends in a
            // logged error and a null return.
            info.setName(jsonObject.getString("name"));
            // The double is narrowed to float to fit LiveGoalInfo.
            info.setAmount((float)jsonObject.getDouble("amount"));
            info.setType(jsonObject.getInt("type"));

            return info;
        } catch (JSONException e) {
            Logger.logError(text,e);
        }
        return null;
    }


    public void addListener(LiveGoalListener listener) {
        // listener must be non-null, since toString is called on it before it is added.
        Logger.log("LiveGoalInfoSource", "will add listener" + listener.toString());
        listeners.add(listener);
    }

    public void removeListener(LiveGoalListener listener) {
        Logger.log("LiveGoalInfoSource", "will remove listener" + listener.toString());
        listeners.remove(listener);
    }
}
