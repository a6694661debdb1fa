package com.briroro.recorder;

/**
 * Outcome of a billing call: the billing response code (0 is OK), a message, and for purchases
 * the stage it ended at (1 order generation, 2 payment, 3 order generated).
 */
public class BillingResult {
    private final int response;
    private final String message;
    private final int stage;

    public BillingResult(int response, String message) {
        this(response, message, 0);
    }

    public BillingResult(int response, String message, int stage) {
        this.response = response;
        this.message = message == null || message.trim().isEmpty()
                ? BillingCodes.describeResponse(response)
                : message + " (response: " + BillingCodes.describeResponse(response) + ")";
        this.stage = stage;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public int getStage() {
        return stage;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
