/*
 * Stand-in for the payment drop-in screen (Braintree), a billing service that is not rebuilt.
 * Like an unpaid store it answers "no card" (RESULT_CANCELED). Only a test may hand it a nonce
 * to return, through cardNonceForTests, which nothing outside the tests sets.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class BraintreePaymentActivity extends Activity {

    static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    static final String EXTRA_SUBMIT_TEXT = "com.braintreepayments.api.dropin.EXTRA_SUBMIT_TEXT";
    static final String EXTRA_LOGO = "com.braintreepayments.api.dropin.EXTRA_LOGO";
    static final String EXTRA_TITLE = "com.braintreepayments.api.dropin.EXTRA_TITLE";
    public static final String EXTRA_PAYMENT_METHOD_NONCE = "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE";

    public static String cardNonceForTests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nonce = cardNonceForTests;
        cardNonceForTests = null;
        if (nonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_METHOD_NONCE, new PaymentMethodNonce(nonce)));
        }
        finish();
    }
}
