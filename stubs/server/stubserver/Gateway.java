/*
 * Part of the backend stand-in (see StubServer): the payment gateway base (pg/). It is a billing
 * service, not rebuilt: it serves the two documents the app shows and keeps customers and cards
 * in the store (gatewayCustomers, clientCards), where the web API reads them. Card nonces are the
 * drop-in stand-in's test nonces.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

final class Gateway {

    private Gateway() {
    }

    static void register(StubServer s) {
        Store db = s.store;
        s.gateway("GET", "Images/BBH_Privacy_Policy.pdf", r -> new StubServer.Reply(200,
                Pdf.of("Privacy Policy", "What the service keeps of your data and why."), "application/pdf"));
        s.gateway("GET", "Images/BBH_Terms_and_Conditions.pdf", r -> new StubServer.Reply(200,
                Pdf.of("Terms and Conditions", "The terms of using the service."), "application/pdf"));

        s.gateway("POST", "rest/bt/client_token", r -> Json.obj("clientToken", token("ct")));
        s.gateway("POST", "rest/bt/add_customer", r -> {
            JSONObject body = r.json();
            JSONObject client = db.find("clients", body.optInt("clientId"));
            if (client == null) {
                return failure(404, "No client " + body.optInt("clientId") + ".");
            }
            if (!Json.str(client, "EscrowClientToken").isEmpty()) {
                return failure(400, "This client is already a customer.");
            }
            JSONObject customer = db.insert("gatewayCustomers", Json.copy(body).put("customerId", token("cus")));
            saveCustomer(db, customer, body, client);
            return Json.obj("error", false, "message", "Customer created successfully.",
                    "customerId", customer.getString("customerId"));
        });
        s.gateway("PUT", "rest/bt/update_customer", r -> {
            JSONObject body = r.json();
            JSONObject customer = customer(db, Json.str(body, "customerId"));
            if (customer == null) {
                return failure(404, "No customer " + Json.str(body, "customerId") + ".");
            }
            body.remove("customerId");
            db.update("gatewayCustomers", customer.getInt("GatewayCustomerId"), body);
            saveCustomer(db, customer, body, db.get("clients", customer.optInt("clientId")));
            return Json.obj("error", false, "message", "Customer updated successfully.");
        });
        s.gateway("POST", "rest/bt/add_payment_method", r -> {
            JSONObject body = r.json();
            JSONObject customer = customer(db, Json.str(body, "customerId"));
            if (customer == null) {
                return Json.obj("error", true, "message", "Customer not found.");
            }
            String nonce = Json.str(body, "paymentMethodNonce");
            if (nonce.contains("declined")) {
                return Json.obj("error", true, "message", "Do Not Honor");
            }
            if (!nonce.startsWith("fake-valid")) {
                return Json.obj("error", true, "message", "Unknown or expired payment_method_nonce.");
            }
            boolean mastercard = nonce.contains("mastercard");
            int clientId = customer.optInt("clientId");
            boolean first = db.where("clientCards", c -> c.optInt("ClientId") == clientId).isEmpty();
            db.insert("clientCards", Json.obj("ClientId", clientId, "CustomerToken", customer.getString("customerId"),
                    "CardType", mastercard ? "MasterCard" : "Visa",
                    "CardNumber", mastercard ? "555555******4444" : "411111******1111",
                    "ExpiryMonth", "12", "ExpiryYear", "2030", "IsExpired", false, "IsDefault", first,
                    "EscrowCardToken", token("card")));
            return Json.obj("error", false, "message", "Payment method added successfully.");
        });
        s.gateway("PUT", "rest/bt/mark_default_pm", r -> {
            Map<String, String> form = r.form();
            JSONObject card = card(db, form);
            if (card == null) {
                return Json.obj("error", true, "message", "Payment method not found.");
            }
            for (JSONObject c : db.where("clientCards", c -> c.optInt("ClientId") == card.optInt("ClientId"))) {
                c.put("IsDefault", c == card);
            }
            return Json.obj("error", false, "message", "Default payment method updated.");
        });
        s.gateway("DELETE", "rest/bt/delete_payment_method", r -> {
            Map<String, String> form = r.form();
            JSONObject card = card(db, form);
            if (card == null || !String.valueOf(card.getInt("ClientCardId")).equals(form.get("paymentMethodId"))) {
                return Json.obj("error", true, "message", "Payment method not found.");
            }
            db.delete("clientCards", card.getInt("ClientCardId"));
            return Json.obj("error", false, "message", "Payment method deleted.");
        });
    }

    private static String token(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static StubServer.Reply failure(int status, String message) {
        return new StubServer.Reply(status, Json.obj("error", true, "message", message));
    }

    private static JSONObject customer(Store db, String customerId) {
        return db.first("gatewayCustomers", c -> c.optString("customerId").equals(customerId) && !customerId.isEmpty());
    }

    /** The card with the form's token, of the form's client. */
    private static JSONObject card(Store db, Map<String, String> form) {
        return db.first("clientCards", c -> c.optString("EscrowCardToken").equals(form.get("paymentMethodToken"))
                && String.valueOf(c.optInt("ClientId")).equals(form.get("clientId")));
    }

    /** Keeps the billing address id and tells the web API's client record its customer and address. */
    private static void saveCustomer(Store db, JSONObject customer, JSONObject body, JSONObject client) throws JSONException {
        JSONObject address = body.optJSONObject("billingAddress");
        if (address != null && Json.str(address, "billingAddressId").isEmpty()) {
            address.put("billingAddressId", token("addr"));
            customer.put("billingAddress", address);
        }
        client.put("EscrowClientToken", customer.getString("customerId"));
        JSONObject kept = customer.optJSONObject("billingAddress");
        client.put("EscrowBillingAddressId", kept == null ? JSONObject.NULL : kept.getString("billingAddressId"));
    }
}
