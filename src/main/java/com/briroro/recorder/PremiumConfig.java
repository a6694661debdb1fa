/*
 * Process-wide store of purchase and prompt flags, counters and timestamps kept in the "premium"
 * preferences, read and written through the base preference helpers. The first getInstance call
 * fixes the context, using the application context when there is one and otherwise the context
 * passed in; contexts from later calls are ignored. Each getter supplies its own default for an
 * unset key.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumConfig extends BasePreferences {

    private static PremiumConfig instance = null;

    public static PremiumConfig getInstance(Context ctx) {
        if (instance == null) {
            synchronized (PremiumConfig.class) {
                if (instance == null) {
                    instance = new PremiumConfig(ctx);
                }
            }
        }
        return instance;
    }

    private PremiumConfig(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    private Context appContext;

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "premium", true);
    }

    public void setSubscribed(boolean value){
        // Setting the subscription flag also pushes the same value into the shared recording state
        // before it is stored.
        RecordingState.getInstance().setRecordingActive(value);
        putBoolean("k_hs", value);
    }

    public boolean isSubscribed(){
        boolean value = getBoolean("k_hs", false);
        Logger.log("PremiumConfig", "isSubscribed: " + value);
        return value;
    }

    public boolean isFreeAccess(){
        return getBoolean("k_f_a", false);
    }

    public void setHsppPurchased(){
        putBoolean("k_hspp", true);
    }

    public boolean isHsppPurchased(){
        return getBoolean("k_hspp", false);
    }
    
    public void setRecordLimitCount(int value) {
        putInt("k_rlcp", value);
    }

    public int getRecordLimitCount(){
        // Defaults to 1 when no limit has been stored; the hint count below also defaults to 1.
        return getInt("k_rlcp", 1);
    }

    public void setHintCount(int value){
        putInt("k_ohc", value);
    }

    public int getHintCount(){
        return getInt("k_ohc", 1);
    }

    public void setHspgShown(){
        putBoolean("k_hspg", true);
    }

    public boolean isHspgShown(){
        return getBoolean("k_hspg", false);
    }

    public void setLastQueryTime(){
        putLong("k_lqst", System.currentTimeMillis());
    }

    public boolean isQueryDue(){
        long nowTs = System.currentTimeMillis();
        long lastTs = getLong("k_lqst", 0L);
        // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
        long queryWindow = 1000 * 60 * 60 * 24;
        // The test is strictly greater, so with no stored time (lastTs 0) a query is due at once,
        // and exactly one day after the last one it is not yet due.
        return (nowTs - lastTs) > queryWindow;
    }

    public void setSsphsShown(){
        putBoolean("k_ssphs", true);
    }

    public boolean isSsphsShown(){
        return getBoolean("k_ssphs", false);
    }

    public void setSsTutorialStep(int step){
        putInt("k_sstut", step);
    }

    /**
     * @return 教程步骤，未设置时为 -1
     */
    public int getSsTutorialStep(){
        return getInt("k_sstut", -1);
    }

    public void setPromptRetryTime(long ts){
        putLong("k_psrt", ts);
    }

    public long getPromptRetryTime(){
        // 0 when no retry time has been stored.
        return getLong("k_psrt", 0L);
    }
}
