/*
 * Mutable holder for one flash sale that PremiumRepository fills from a schedule entry. EMPTY is
 * the shared instance posted when no sale applies; null is posted when the request itself fails.
 */
package com.briroro.recorder;

public class Discount {
    /**
     * Shared sentinel with no id, name or times. Its percent stays at the default of -1.
     */
    public static final Discount EMPTY = new Discount();
    private String discountId;
    private String discountName;
    private long remainingMillis = 0;

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    public String getDiscountName() {
        return discountName;
    }

    public void setDiscountName(String discountName) {
        this.discountName = discountName;
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public void setRemainingMillis(long remainingMillis) {
        this.remainingMillis = remainingMillis;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
    }

    /**
     * -1 means no percent was set, which is what EMPTY reports.
     */
    private int discountPercent = -1;

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    private long endTime = 0;
}
