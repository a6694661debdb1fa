package com.briroro.recorder;

public class EmailUpdateRequest extends GeneralRequest<PaypalAccountResponse> {
    private String email;
    public EmailUpdateRequest(Callback<PaypalAccountResponse> callback, String email) {
        super(callback);
        this.email = email;
    }

    @Override
    protected RetrofitCall<PaypalAccountResponse> createCall() {
        // The email is sent unchanged as the "email" form field.
        return ApiClient.getService(UserApi.class).updateEmail(email);
    }
}
