/*
 * Stand-in for the payment drop-in's request builder (Braintree), a billing service that is not
 * rebuilt. It keeps what the app sets and opens the stand-in drop-in screen.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

    private String clientToken;
    private String submitButtonText;
    private int actionBarLogo;
    private String actionBarTitle;

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public PaymentRequest submitButtonText(String submitButtonText) {
        this.submitButtonText = submitButtonText;
        return this;
    }

    public PaymentRequest actionBarLogo(int actionBarLogo) {
        this.actionBarLogo = actionBarLogo;
        return this;
    }

    public PaymentRequest actionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, BraintreePaymentActivity.class)
                .putExtra(BraintreePaymentActivity.EXTRA_CLIENT_TOKEN, clientToken)
                .putExtra(BraintreePaymentActivity.EXTRA_SUBMIT_TEXT, submitButtonText)
                .putExtra(BraintreePaymentActivity.EXTRA_LOGO, actionBarLogo)
                .putExtra(BraintreePaymentActivity.EXTRA_TITLE, actionBarTitle);
    }
}
