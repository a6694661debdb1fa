/*
 * Posts a new email address as the email form field of the user update endpoint, using the shared
 * request flow and its login retry.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class EmailUpdateRequest extends GeneralRequest<PaypalAccountResponse> {
    private String email;
    public EmailUpdateRequest(Callback<PaypalAccountResponse> callback, String email) {
        super(callback);
        this.email = email;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        return ApiClient.getService(UserApi.class).updateEmail(email);
    }
}
