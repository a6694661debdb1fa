package com.briroro.recorder;

public class AdException extends Exception {
    BillingOutcome error;

    public AdException(BillingOutcome error) {
        this(error, null);
    }

    /**
     * Wraps the code and message in a BillingOutcome, which getError() later returns.
     */
    public AdException(int responseCode, String message) {
        this(new BillingOutcome(responseCode, message));
    }

    /**
     * The message comes from error.getMessage(), so error must be non-null. cause may be null.
     */
    public AdException(BillingOutcome error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public AdException(int responseCode, String message, Exception cause) {
        this(new BillingOutcome(responseCode, message), cause);
    }

    public BillingOutcome getError() {
        return error;
    }
}
