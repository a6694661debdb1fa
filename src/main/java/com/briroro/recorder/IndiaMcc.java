package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum IndiaMcc {
    /**
     * Entries are matched as prefixes of the operator string. countryCode is stored but not
     * exposed.
     */
    IN1("IN", "404"),
    IN2("IN", "405"),
    IN3("IN", "406");

    private String countryCode;
    private String mcc;

    IndiaMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
