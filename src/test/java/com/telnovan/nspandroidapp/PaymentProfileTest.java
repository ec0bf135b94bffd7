/*
 * Robolectric tests of the Payment Profile tab in CarrierProfileActivity: billing data, creating
 * and updating the gateway customer, adding cards through the Braintree drop-in, choosing the
 * default card and deleting a card. paymentTab builds the activity through a controller kept in
 * fields, so later steps can drive its lifecycle or hand it activity results. customer and
 * customerWithTwoCards write to the server store and must run before paymentTab, because the tab
 * loads its data when it opens. addCard uses the profile field, so it works only after paymentTab.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.braintreepayments.api.BraintreePaymentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class PaymentProfileTest extends AppTest {

    /**
     * Kept so a test can pause, stop and destroy the screen while a request is still in flight.
     */
    ActivityController<CarrierProfileActivity> controller;
    /**
     * addCard reads the started drop-in intent from this activity and delivers the result back to
     * it.
     */
    CarrierProfileActivity profile;

    /** The Payment Profile tab of the approved carrier, with its billing data loaded. */
    View paymentTab() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // setup runs create, start and resume; idle then drains the main looper so the tab's
        // fragment is attached before it is looked up.
        controller = Robolectric.buildActivity(CarrierProfileActivity.class).setup();
        idle();
        profile = controller.get();
        View tab = CarrierProfileTest.tab(profile, ClientPaymentProfile.class).getView();
        // Billing data arrives asynchronously; the carrier name is the signal that the tab has
        // finished loading.
        waitFor("the billing data", () -> CarrierProfileTest.text(tab, R.id.text_carr_name).equals("Acme Freight"));
        return tab;
    }

    /** Makes the carrier a gateway customer, as an earlier save on this tab would have. */
    static void customer() throws Exception {
        // org.json accepts single quotes and unquoted keys here. The record is tied to client 1
        // and holds billing address addr_1.
        server.store.insert("gatewayCustomers", new JSONObject("{customerId: 'cus_acme', clientId: 1, companyName: 'Old Name',"
                + " billingAddress: {billingAddressId: 'addr_1'}}"));
        // Writing the same customer token and address id onto client 1 is what makes the app treat
        // the carrier as an existing customer.
        server.store.update("clients", 1, new JSONObject("{EscrowClientToken: 'cus_acme', EscrowBillingAddressId: 'addr_1'}"));
    }

    /** A customer with two cards, the first the default, as two earlier adds would have left them. */
    static void customerWithTwoCards() throws Exception {
        customer();
        // Each string finishes the CardNumber value and adds that card's token and default flag;
        // exactly one card is the default. Later tests refer to them as clientCards 1 and 2.
        for (String card : new String[]{"'411111******1111', EscrowCardToken: 'card_a', IsDefault: true",
                "'555555******4444', EscrowCardToken: 'card_b', IsDefault: false"}) {
            server.store.insert("clientCards", new JSONObject("{ClientId: 1, CustomerToken: 'cus_acme', CardType: 'Visa',"
                    + " ExpiryMonth: '12', ExpiryYear: '2030', IsExpired: false, CardNumber: " + card + "}"));
        }
    }

    static View cardRow(View tab, int i) {
        // One child view per listed card, in the order shown.
        return ((ViewGroup) tab.findViewById(R.id.linearLayoutpaymethod)).getChildAt(i);
    }

    static int cardCount(View tab) {
        return ((ViewGroup) tab.findViewById(R.id.linearLayoutpaymethod)).getChildCount();
    }

    @Test
    public void billingDataShownAndCardsHiddenWithoutCustomer() throws Exception {
        View tab = paymentTab();
        assertEquals("Springfield", CarrierProfileTest.text(tab, R.id.text_bill_city));
        assertEquals("Carla", CarrierProfileTest.text(tab, R.id.text_first_name));
        // With no customer token the card section stays GONE and no card rows are built.
        assertEquals(View.GONE, tab.findViewById(R.id.lytcard).getVisibility());
        assertEquals(0, cardCount(tab));
    }

    @Test
    public void customerIsCreated() throws Exception {
        View tab = paymentTab();
        // With no customer yet, Save creates one; the card section turns visible only after the
        // server answers.
        tab.findViewById(R.id.btnSave).performClick();
        waitFor("the customer", () -> tab.findViewById(R.id.lytcard).getVisibility() == View.VISIBLE);
        assertEquals("Customer created successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject client = server.store.find("clients", 1);
        // The token shown must be the one written back to the client record.
        assertEquals(client.getString("EscrowClientToken"), CarrierProfileTest.text(tab, R.id.text_token));
        JSONObject customer = server.store.all("gatewayCustomers").get(0);
        assertEquals("Acme Freight", customer.getString("companyName"));
        // The client's stored billing address id must match the one the gateway record holds,
        // which shows the app saved the gateway's answer.
        assertEquals(client.getString("EscrowBillingAddressId"), customer.getJSONObject("billingAddress").getString("billingAddressId"));
    }

    @Test
    public void existingCustomerIsUpdated() throws Exception {
        customer();
        View tab = paymentTab();
        // Because customer() ran first, Save updates the existing customer instead of creating
        // one.
        tab.findViewById(R.id.btnSave).performClick();
        waitFor("the update", () -> "Customer updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> customers = server.store.all("gatewayCustomers");
        // Still a single gateway record: the update did not add a second customer.
        assertEquals(1, customers.size());
        assertEquals("Acme Freight", customers.get(0).getString("companyName"));
        assertEquals("addr_1", customers.get(0).getJSONObject("billingAddress").getString("billingAddressId"));
        // The address keeps its id, and the billing city is sent as locality.
        assertEquals("Springfield", customers.get(0).getJSONObject("billingAddress").getString("locality"));
    }

    /** Taps the add-card button and lets the drop-in stand-in answer with the given nonce. */
    void addCard(View tab, String nonce) {
        tab.findViewById(R.id.btn_add_card).performClick();
        // nextStarted returns the drop-in intent the profile started, after the client token step.
        Intent dropIn = nextStarted(profile);
        // The static nonce must be set before the drop-in activity is built, because its setup
        // reads it to form its answer.
        BraintreePaymentActivity.cardNonceForTests = nonce;
        BraintreePaymentActivity screen = Robolectric.buildActivity(BraintreePaymentActivity.class, dropIn).setup().get();
        ShadowActivity answer = shadowOf(screen);
        // This hands the drop-in's result code and data to the profile, as the system does when
        // the drop-in returns.
        shadowOf(profile).receiveResult(dropIn, answer.getResultCode(), answer.getResultIntent());
    }

    @Test
    public void cardFromTheDropInIsStoredAndListed() throws Exception {
        customer();
        View tab = paymentTab();
        addCard(tab, "fake-valid-visa-nonce");
        waitFor("the card row", () -> cardCount(tab) == 1);
        assertEquals("Payment method added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("411111******1111", CarrierProfileTest.text(cardRow(tab, 0), R.id.text_cardno));
        // The only card on file is shown as the default.
        assertEquals("Yes", CarrierProfileTest.text(cardRow(tab, 0), R.id.text_default));
        // The card is stored under the customer's token.
        assertEquals("cus_acme", server.store.all("clientCards").get(0).getString("CustomerToken"));
    }

    // A carrier who leaves before the gateway's client token arrives gets no drop-in, and the app goes on.
    @Test
    public void clientTokenArrivingAfterLeavingIsDropped() throws Exception {
        customer();
        View tab = paymentTab();
        tab.findViewById(R.id.btn_add_card).performClick();
        // Destroying the screen right after the tap means the token answer can arrive only after
        // the screen is gone.
        controller.pause().stop().destroy();
        waitFor("the token request", () -> server.served("POST /pg/rest/bt/client_token") == 1);
        // About half a second of repeated idling lets a late answer, posted from another thread,
        // run on the main looper.
        for (int i = 0; i < 25; i++) { // the client then reads the answer and posts it to this looper
            Thread.sleep(20);
            idle();
        }
        // A null here means no drop-in was started after the screen was destroyed.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void declinedCardIsReportedAndNotStored() throws Exception {
        customerWithTwoCards();
        View tab = paymentTab();
        waitFor("the cards", () -> cardCount(tab) == 2);
        // This nonce makes the drop-in return a card the processor declines.
        addCard(tab, "fake-processor-declined-visa-nonce");
        // The toast shows the processor's own message.
        waitFor("the refusal", () -> "Do Not Honor".equals(ShadowToast.getTextOfLatestToast()));
        // Still the two seeded cards, so the declined card was not saved.
        assertEquals(2, server.store.all("clientCards").size());
    }

    @Test
    public void otherCardBecomesTheDefault() throws Exception {
        customerWithTwoCards();
        View tab = paymentTab();
        waitFor("the cards", () -> cardCount(tab) == 2);
        cardRow(tab, 1).findViewById(R.id.btn_default).performClick();
        waitFor("the new default", () -> CarrierProfileTest.text(cardRow(tab, 1), R.id.text_default).equals("Yes"));
        assertEquals("No", CarrierProfileTest.text(cardRow(tab, 0), R.id.text_default));
        // The server clears the old default when it sets the new one, leaving exactly one default.
        assertEquals(false, server.store.find("clientCards", 1).getBoolean("IsDefault"));
        assertEquals(true, server.store.find("clientCards", 2).getBoolean("IsDefault"));
    }

    @Test
    public void confirmedDeleteRemovesTheCard() throws Exception {
        customerWithTwoCards();
        View tab = paymentTab();
        waitFor("the cards", () -> cardCount(tab) == 2);
        cardRow(tab, 0).findViewById(R.id.btn_delete).performClick();
        // Deleting needs the dialog's OK; without it nothing is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
        waitFor("one card left", () -> cardCount(tab) == 1);
        assertEquals("Payment method deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("555555******4444", CarrierProfileTest.text(cardRow(tab, 0), R.id.text_cardno));
        // find returns null for the removed id, and the remaining row is the second card.
        assertEquals(null, server.store.find("clientCards", 1));
    }
}
