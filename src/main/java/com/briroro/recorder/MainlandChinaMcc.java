package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum MainlandChinaMcc {
    CN1("CN", "460"),
    CN2("CN", "461");

    private String countryCode;
    private String mcc;

    MainlandChinaMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
