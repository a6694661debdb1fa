/*
 * Holds one goal update (name, amount and integer type) parsed from a donation message, with a
 * check that decides whether it may be dispatched.
 */
package com.briroro.recorder;

import android.text.TextUtils;

public class LiveGoalInfo {

    private String name;

    private Float amount;

    private int type;

    public LiveGoalInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getAmount() {
        return amount;
    }

    /**
     * Throws NullPointerException when amount is null.
     */
    public String getAmountText() {
        return FormatUtils.formatCompactNumber(getAmount().floatValue(), 2,"%.2f");
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Accepts only types 0, 1 and 3. Type 0 also needs an amount, and every type needs a non-empty
     * name. E.g. type 1 with no amount passes, while type 2 never does.
     */
    public boolean isValid() {
        if (type != 0 && type != 1 && type != 3) {
            return false;
        }
        if((type == 0) && amount == null){
            return false;
        }
        if(TextUtils.isEmpty(name)){
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LiveGoalInfo{" +
                "name='" + name + '\'' +
                ", amount=" + amount +
                ", type=" + type +
                '}';
    }
}
