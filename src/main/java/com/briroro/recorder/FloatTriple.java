/*
 * Mutable holder for three float values with plain getters and setters. Each value stays 0f until
 * its setter is called.
 */
package com.briroro.recorder;

public class FloatTriple {
    private float first;
    private float second;
    private float third;


    public float getFirst() {
        return first;
    }

    public void setFirst(float first) {
        this.first = first;
    }

    public float getSecond() {
        return second;
    }

    public void setSecond(float second) {
        this.second = second;
    }

    public float getThird() {
        return third;
    }

    public void setThird(float third) {
        this.third = third;
    }
}
