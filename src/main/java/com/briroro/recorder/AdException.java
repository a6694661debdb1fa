/*
 * Checked exception that carries a BillingResult. Every constructor funnels into the
 * (BillingResult, cause) one, which uses the result's message as the exception message and keeps
 * the result for getError().
 */
package com.briroro.recorder;

public class AdException extends Exception {
    BillingResult error;

    public AdException(BillingResult error) {
        this(error, null);
    }

    /**
     * Wraps the code and message in a BillingResult, which getError() later returns.
     */
    public AdException(int responseCode, String message) {
        this(new BillingResult(responseCode, message));
    }

    public AdException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public AdException(int responseCode, String message, Exception cause) {
        this(new BillingResult(responseCode, message), cause);
    }

    public BillingResult getError() {
        return error;
    }
}
