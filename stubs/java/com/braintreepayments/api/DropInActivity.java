/*
 * Stand-in for the Braintree drop-in screen (billing, can't be had here). It answers unpaid, as a
 * billing stand-in must: the user leaves it at once with RESULT_CANCELED and no payment method
 * nonce. Only a test may deliver a result with a nonce (see models.PaymentMethodNonce).
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Bundle;

public class DropInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
