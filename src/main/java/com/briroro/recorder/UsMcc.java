/*
 * Lists the three-digit mobile country codes that CountryUtil.isUsRegion treats as the US region,
 * matched as prefixes of the operator string. Besides the seven US codes, it includes five
 * territory codes.
 */
package com.briroro.recorder;

/**
 * Enumeration of all MCC code and their corresponding Country Code
 *
 */
public enum UsMcc {
    USA1("US", "310"),
    USA2("US", "311"),
    USA3("US", "312"),
    USA4("US", "313"),
    USA5("US", "314"),
    USA6("US", "315"),
    USA7("US", "316"),
    PUERTO_RICO("PR", "330"),
    VIRGIN_ISLANDS("VI", "332"),
    NORTHERN_MARIANA_ISLANDS("MP", "534"),
    GUAM("GU", "535"),
    SAMOA("AS", "544");

    private String countryCode;
    private String mcc;

    UsMcc(String countryCode, String mcc) {
        this.countryCode = countryCode;
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }
}
