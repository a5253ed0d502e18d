/*
 * Stand-in for the Braintree drop-in (a billing service that can't be had here): the request that
 * PayDialogFragment fills with the client token its server gave and turns into the intent of the
 * drop-in screen (DropInActivity), which takes no payment.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {
    static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";

    private String clientToken;

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra(EXTRA_CLIENT_TOKEN, clientToken);
    }
}
