/*
 * Server SKU entry pairing an original id with a discount id, together with a slot and a priority.
 * PremiumRepository sorts lists of these by the priority and keeps the first two.
 */
package com.briroro.recorder;

public class PrioritySku implements Comparable {

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    private String originalId;
    private int priority;
    private String discountId;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    private int slot;

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }
    @Override
    public int compareTo(Object o) {
        // Lower priority sorts first: comparing an entry of priority 1 with one of priority 2
        // returns -1.
        if (o instanceof PrioritySku){
            PrioritySku sku = (PrioritySku) o;
            return sku.getPriority() > getPriority() ? -1 : 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Priority " + getPriority() + " sku, original id is " + getOriginalId() + " and discount id is " + getDiscountId();
    }
}
