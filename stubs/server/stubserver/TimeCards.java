/*
 * Part of the backend stand-in (see StubServer): a driver's time cards on a run (create, edit,
 * submit), the carrier's approval or rejection, the invoice an approval makes and its charge
 * through the payment gateway (which answers unpaid unless a test sets gatewayPays), the
 * invoice, time-card and payment-log lists of the token's carrier or driver, and reprocessing.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

final class TimeCards {

    static final int DRAFT = 1;
    static final int SUBMITTED = 2;
    static final int APPROVED = 3;
    static final int REJECTED = 4;
    static final int UNPAID = 1;
    static final int PAID = 2;

    private TimeCards() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        s.api("GET", "runs/{id}/timeCards", r -> {
            int runId = r.paramInt("id");
            runOf(r, runId);
            JSONArray cards = new JSONArray();
            for (JSONObject card : visibleCards(r)) {
                if (card.getInt("RunId") == runId) {
                    cards.put(cardView(db, card, r));
                }
            }
            return Json.obj("TimeCards", cards);
        });
        s.api("PUT", "runs/{id}/timeCards", r -> saveCard(db, r));
        s.api("POST", "timeCards/{id}/submitTimeCard", r -> {
            JSONObject card = ownCard(r);
            if (card.getInt("TimeCardStatusId") == APPROVED) {
                return Json.obj("Message", "This invoice has already been approved.");
            }
            if (Json.str(Shell.driverOf(r), "MerchantId").isEmpty()) {
                return Json.obj("Message", "Add your bank account in the Financial section of your profile before submitting an invoice.");
            }
            db.update("timeCards", card.getInt("TimeCardId"), Json.obj("TimeCardStatusId", SUBMITTED, "SubmittedDate", Json.now()));
            return Json.obj("Message", "Success");
        });
        s.api("GET", "timeCards/{id}/timeCardDetails", r -> detailList(db, r, d -> true));
        s.api("GET", "timeCards/{id}/timeCardDetailsWithoutExpenses", r -> detailList(db, r, d -> !d.optBoolean("IsExpense")));
        s.api("GET", "timeCards/{id}/timeCardDetailExpenses", r -> detailList(db, r, d -> d.optBoolean("IsExpense")));
        s.api("DELETE", "timeCards/{id}/timeCardDetails/{detailId}", r -> {
            JSONObject card = ownCard(r);
            JSONObject detail = db.get("timeCardDetails", r.paramInt("detailId"));
            if (detail.getInt("TimeCardId") != card.getInt("TimeCardId")) {
                throw new StubServer.ApiError(404, "No such line on this time card.");
            }
            if (card.getInt("TimeCardStatusId") == APPROVED || !detail.optBoolean("IsExpense")) {
                throw new StubServer.ApiError(400, "Only expense lines of a time card not yet approved can be removed.");
            }
            db.delete("timeCardDetails", detail.getInt("TimeCardDetailId"));
            return null;
        });
        s.api("POST", "timeCards/{id}/approveTimeCard", r -> decide(s, r, APPROVED));
        s.api("POST", "timeCards/{id}/rejectTimeCard", r -> decide(s, r, REJECTED));

        s.api("GET", "timeCardList", r -> {
            int status = r.queryInt("statusId", -1);
            JSONArray cards = new JSONArray();
            for (JSONObject card : visibleCards(r)) {
                Date start = Json.parse(card.optString("StartDate"));
                if ((status <= 0 || card.getInt("TimeCardStatusId") == status) && inRange(r, start)
                        && namesMatch(db, r, card.getInt("RunId"), card.getInt("DriverId"))) {
                    cards.put(cardView(db, card, r));
                }
            }
            return Json.obj("TimeCards", cards);
        });
        s.api("GET", "invoiceList", r -> {
            int status = r.queryInt("statusId", 0);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject invoice : db.where("invoices", i -> owns(r, i))) {
                if ((status <= 0 || invoice.getInt("InvoiceStatusId") == status)
                        && inRange(r, Json.parse(invoice.optString("InvoiceDate")))
                        && invoice.optString("InvoiceNumber").toLowerCase().contains(r.query("invoiceNumber").toLowerCase())
                        && namesMatch(db, r, invoice.getInt("RunId"), invoice.getInt("DriverId"))) {
                    items.add(invoiceView(db, invoice, r));
                }
            }
            return StubServer.page(r, items, "invoiceList");
        });
        s.api("POST", "payments/paymentLogs", r -> {
            JSONObject search = r.json();
            Date from = Json.parse(Json.str(search, "FromDate"));
            Date to = Json.parse(Json.str(search, "ToDate"));
            JSONArray payments = new JSONArray();
            for (JSONObject payment : db.where("payments", p -> owns(r, p))) {
                Date when = Json.parse(payment.optString("TransactionDate"));
                if ((search.isNull("IsSucess") || payment.optBoolean("IsSuccess") == search.optBoolean("IsSucess"))
                        && (from == null || !when.before(from)) && (to == null || when.before(dayAfter(to)))) {
                    payments.put(paymentView(db, payment));
                }
            }
            return Json.obj("Payments", payments);
        });
        s.api("PUT", "payments/UpdatePaymentLogReprocess", r -> {
            Shell.clientOf(r);
            JSONArray ids = r.jsonArray();
            int settled = 0;
            for (int i = 0; i < ids.length(); i++) {
                JSONObject payment = db.find("payments", ids.getInt(i));
                if (payment == null || !owns(r, payment)) {
                    throw new StubServer.ApiError(404, "No payment " + ids.getInt(i) + ".");
                }
                JSONObject invoice = db.get("invoices", payment.getInt("InvoiceId"));
                if (invoice.getInt("InvoiceStatusId") == PAID) {
                    throw new StubServer.ApiError(400, "Invoice " + invoice.getString("InvoiceNumber") + " is already paid.");
                }
                if (charge(s, payment, invoice)) {
                    settled++;
                }
            }
            return Json.obj("Message", ids.length() + " payment(s) reprocessed, " + settled + " settled.");
        });
    }

    /**
     * PUT runs/{id}/timeCards: a body whose lines carry no TimeCardDetailId makes a new card; otherwise the lines' card
     * is updated. The body is the card's whole set of lines: listed rows with an id are kept, the others inserted, and
     * the card's lines that are not listed removed.
     */
    private static Object saveCard(Store db, Request r) throws JSONException {
        JSONObject driver = Shell.driverOf(r);
        int driverId = driver.getInt("DriverId");
        JSONObject run = runOf(r, r.paramInt("id"));
        int runId = run.getInt("RunId");
        JSONArray lines = r.json().optJSONArray("TimeCardDetails");
        if (lines == null || lines.length() == 0) {
            throw new StubServer.ApiError(400, "A time card needs at least one line.");
        }
        JSONObject card = null;
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject record = Json.obj("IsExpense", line.optBoolean("IsExpense"));
            int detailId = line.optInt("TimeCardDetailId", 0);
            if (detailId != 0) {
                JSONObject old = db.get("timeCardDetails", detailId);
                JSONObject oldCard = db.get("timeCards", old.getInt("TimeCardId"));
                if (oldCard.getInt("DriverId") != driverId || oldCard.getInt("RunId") != runId
                        || (card != null && card != oldCard)) {
                    throw new StubServer.ApiError(404, "No line " + detailId + " on your time card for this run.");
                }
                card = oldCard;
                record.put("TimeCardDetailId", detailId);
            }
            JSONObject method = line.optJSONObject("PaymentMethod");
            if (method != null) {
                int methodId = method.optInt("PaymentMethodId");
                JSONObject runMethod = db.first("runPaymentMethods", m -> m.optInt("RunId") == runId
                        && m.optJSONObject("PaymentMethod") != null && m.optJSONObject("PaymentMethod").optInt("PaymentMethodId") == methodId);
                if (runMethod == null) {
                    throw new StubServer.ApiError(400, "Payment method " + methodId + " is not one of this run's.");
                }
                double units = line.optDouble("TimeCardUnits", 0);
                double rate = runMethod.optDouble("EstimatedRate", 0);
                record.put("PaymentMethodId", methodId).put("TimeCardUnits", units).put("EstimatedRate", rate)
                        .put("TotalAmount", money(units * rate)).put("TimeCardDetailDescription", "");
            } else {
                record.put("PaymentMethodId", JSONObject.NULL).put("TimeCardUnits", JSONObject.NULL).put("EstimatedRate", 0)
                        .put("TotalAmount", money(line.optDouble("TotalAmount", 0)))
                        .put("TimeCardDetailDescription", line.optString("TimeCardDetailDescription"));
            }
            records.add(record);
        }
        JSONObject dates = lines.getJSONObject(0).optJSONObject("TimeCard");
        if (dates == null || Json.parse(dates.optString("StartDate")) == null || Json.parse(dates.optString("EndDate")) == null) {
            throw new StubServer.ApiError(400, "StartDate and EndDate are required.");
        }
        JSONObject changes = Json.obj("StartDate", Json.date(Json.parse(dates.optString("StartDate"))),
                "EndDate", Json.date(Json.parse(dates.optString("EndDate"))),
                "TimeCardDate", Json.parse(dates.optString("TimeCardDate")) == null ? null : Json.date(Json.parse(dates.optString("TimeCardDate"))));
        if (card == null) {
            card = db.insert("timeCards", Json.obj("RunId", runId, "DriverId", driverId, "TimeCardStatusId", DRAFT,
                    "CreatedDate", Json.now(), "SubmittedDate", null, "ApprovalByUserId", null, "ApprovalDate", null,
                    "ApprovalComment", null, "InvoiceId", null));
        } else if (card.getInt("TimeCardStatusId") == APPROVED) {
            throw new StubServer.ApiError(400, "An approved time card can't be changed.");
        }
        int cardId = card.getInt("TimeCardId");
        db.update("timeCards", cardId, changes);
        for (JSONObject detail : db.where("timeCardDetails", d -> d.optInt("TimeCardId") == cardId)) {
            if (records.stream().noneMatch(k -> k.optInt("TimeCardDetailId") == detail.optInt("TimeCardDetailId"))) {
                db.delete("timeCardDetails", detail.getInt("TimeCardDetailId"));
            }
        }
        for (JSONObject record : records) {
            record.put("TimeCardId", cardId);
            if (record.has("TimeCardDetailId")) {
                db.update("timeCardDetails", record.getInt("TimeCardDetailId"), record);
            } else {
                db.insert("timeCardDetails", record);
            }
        }
        return Json.obj("TimeCardId", cardId);
    }

    /** The carrier approves (making the invoice and charging it) or rejects a submitted card. */
    private static Object decide(StubServer s, Request r, int status) throws JSONException {
        Store db = s.store;
        JSONObject client = Shell.clientOf(r);
        JSONObject card = db.get("timeCards", r.paramInt("id"));
        JSONObject run = db.get("runs", card.getInt("RunId"));
        if (run.optInt("ClientId") != client.getInt("ClientId")) {
            throw new StubServer.ApiError(404, "No time card " + card.getInt("TimeCardId") + ".");
        }
        if (card.getInt("TimeCardStatusId") != SUBMITTED) {
            throw new StubServer.ApiError(400, "Only a submitted time card can be approved or rejected.");
        }
        String comment = r.json().optString("ApprovalComment").trim();
        if (status == REJECTED && comment.isEmpty()) {
            throw new StubServer.ApiError(400, "Reject reason is required.");
        }
        int cardId = card.getInt("TimeCardId");
        db.update("timeCards", cardId, Json.obj("TimeCardStatusId", status, "ApprovalByUserId", r.userId(),
                "ApprovalDate", Json.now(), "ApprovalComment", comment));
        if (status == APPROVED) {
            JSONObject invoice = db.insert("invoices", Json.obj("TimeCardId", cardId, "RunId", card.getInt("RunId"),
                    "ClientId", client.getInt("ClientId"), "DriverId", card.getInt("DriverId"),
                    "InvoiceDate", Json.now(), "InvoiceStatusId", UNPAID, "PaidDate", null));
            int invoiceId = invoice.getInt("InvoiceId");
            invoice.put("InvoiceNumber", String.format("INV-%06d", invoiceId));
            card.put("InvoiceId", invoiceId);
            JSONObject payment = db.insert("payments", Json.obj("InvoiceId", invoiceId, "ClientId", client.getInt("ClientId"),
                    "DriverId", card.getInt("DriverId"), "InvoiceAmount", totals(db, card).getDouble("TotalClientAmount")));
            charge(s, payment, invoice);
        }
        return null;
    }

    /** A charge through the gateway stand-in: settled only when the test set gatewayPays; the log row keeps the outcome. */
    private static boolean charge(StubServer s, JSONObject payment, JSONObject invoice) throws JSONException {
        // No payment processor is contacted: the outcome comes only from the gatewayPays flag, so
        // a charge settles or declines by the test's setting and never by the amount, the carrier
        // or the driver's MerchantId.
        String now = Json.now();
        payment.put("TransactionDate", now).put("IsSuccess", s.gatewayPays)
                .put("TransactionStatus", s.gatewayPays ? "settled" : "processor_declined")
                .put("TransactionSettledDate", s.gatewayPays ? now : JSONObject.NULL)
                .put("ErrorMessage", s.gatewayPays ? "" : "Declined by the payment gateway: the charge was not settled.");
        if (s.gatewayPays) {
            invoice.put("InvoiceStatusId", PAID).put("PaidDate", now);
        }
        return s.gatewayPays;
    }

    private static boolean isDriver(Request r) {
        return r.user.optInt("RoleId") == Shell.ROLE_DRIVER;
    }

    /** The token's driver id or client id, whichever the role has. */
    private static int ownerId(Request r) throws JSONException {
        return isDriver(r) ? Shell.driverOf(r).getInt("DriverId") : Shell.clientOf(r).getInt("ClientId");
    }

    /** Whether an invoice or payment row belongs to the token's driver or carrier. */
    private static boolean owns(Request r, JSONObject row) {
        try {
            return row.optInt(isDriver(r) ? "DriverId" : "ClientId") == ownerId(r);
        } catch (JSONException e) {
            return false;
        }
    }

    /** A driver sees their own cards; a carrier sees the cards on its runs once submitted. */
    private static List<JSONObject> visibleCards(Request r) throws JSONException {
        Store db = r.server.store;
        int owner = ownerId(r);
        if (isDriver(r)) {
            return db.where("timeCards", c -> c.optInt("DriverId") == owner);
        }
        return db.where("timeCards", c -> c.optInt("TimeCardStatusId") != DRAFT
                && db.find("runs", c.optInt("RunId")) != null && db.find("runs", c.optInt("RunId")).optInt("ClientId") == owner);
    }

    private static JSONObject visibleCard(Request r) throws JSONException {
        int id = r.paramInt("id");
        for (JSONObject card : visibleCards(r)) {
            if (card.getInt("TimeCardId") == id) {
                return card;
            }
        }
        throw new StubServer.ApiError(404, "No time card " + id + ".");
    }

    private static JSONObject ownCard(Request r) throws JSONException {
        Shell.driverOf(r);
        return visibleCard(r);
    }

    /** The run, if the token's carrier owns it or the token's driver is on it. */
    private static JSONObject runOf(Request r, int runId) throws JSONException {
        Store db = r.server.store;
        JSONObject run = db.get("runs", runId);
        int owner = ownerId(r);
        boolean mine = isDriver(r)
                ? db.first("runDrivers", d -> d.optInt("RunId") == runId && d.optInt("DriverId") == owner && !d.optBoolean("IsCancelledByDriver")) != null
                : run.optInt("ClientId") == owner;
        if (!mine) {
            throw new StubServer.ApiError(404, "No run " + runId + ".");
        }
        return run;
    }

    private static JSONObject detailList(Store db, Request r, Predicate<JSONObject> which) throws JSONException {
        JSONObject card = visibleCard(r);
        JSONObject cardPart = cardPart(db, card);
        JSONArray lines = new JSONArray();
        for (JSONObject d : db.where("timeCardDetails", x -> x.optInt("TimeCardId") == card.optInt("TimeCardId"))) {
            if (which.test(d)) {
                JSONObject method = d.isNull("PaymentMethodId") ? null : db.find("paymentMethods", d.getInt("PaymentMethodId"));
                lines.put(Json.obj("TimeCardDetailId", d.getInt("TimeCardDetailId"), "IsExpense", d.optBoolean("IsExpense"),
                        "EstimatedRate", d.opt("EstimatedRate"), "PaymentMethod", method, "TimeCardUnits", d.opt("TimeCardUnits"),
                        "TimeCardDetailDescription", Json.str(d, "TimeCardDetailDescription"), "TotalAmount", d.opt("TotalAmount"),
                        "TimeCard", cardPart));
            }
        }
        return Json.obj("TimeCardDetails", lines);
    }

    /** The card as its lines carry it: dates, status, approval and the run's planned dates. */
    private static JSONObject cardPart(Store db, JSONObject card) throws JSONException {
        JSONObject run = db.get("runs", card.getInt("RunId"));
        return Json.obj("TimeCardId", card.getInt("TimeCardId"), "StartDate", card.opt("StartDate"), "EndDate", card.opt("EndDate"),
                "TimeCardDate", card.opt("TimeCardDate"), "TimeCardStatus", db.find("timeCardStatuses", card.getInt("TimeCardStatusId")),
                "ApprovalBy", approver(db, card), "ApprovalComment", Json.str(card, "ApprovalComment"), "ApprovalDate", card.opt("ApprovalDate"),
                "EstimatedDays", days(run.optString("RunStart"), run.optString("RunEnd")),
                "ActualDays", days(card.optString("StartDate"), card.optString("EndDate")),
                "Run", Json.obj("RunId", run.getInt("RunId"), "RunStart", run.opt("RunStart"), "RunEnd", run.opt("RunEnd")));
    }

    /** The card as the lists and the detail screen read it, with its totals and the run, driver and carrier it belongs to. */
    private static JSONObject cardView(Store db, JSONObject card, Request r) throws JSONException {
        JSONObject run = db.get("runs", card.getInt("RunId"));
        JSONObject v = totals(db, card);
        v.put("TimeCardId", card.getInt("TimeCardId")).put("InvoiceId", card.opt("InvoiceId"))
                .put("StartDate", card.opt("StartDate")).put("EndDate", card.opt("EndDate")).put("TimeCardDate", card.opt("TimeCardDate"))
                .put("TimeCardStatus", db.find("timeCardStatuses", card.getInt("TimeCardStatusId")))
                .put("ApprovalBy", approver(db, card)).put("ApprovalDate", card.opt("ApprovalDate"))
                .put("ApprovalComment", Json.str(card, "ApprovalComment"))
                .put("Driver", driverName(db, card.getInt("DriverId"))).put("Client", clientName(db, run))
                .put("Run", runPart(run, "RunId", "RunTitle", "RunNumber", "IsRecurring", "EstimatedCost", "EstimatedCostDriver",
                        "BBHCommission", "MarginPercent", "IsTeamRun", "TeamSize", "RunStart", "RunEnd", "DetentionFee", "LumperFee"));
        return v;
    }

    /**
     * The money of a card: pay-method lines and run fees make the cost without expenses; the
     * carrier pays that plus the run's margin (less its discount) plus expenses; the driver gets
     * the cost plus expenses.
     */
    private static JSONObject totals(Store db, JSONObject card) throws JSONException {
        double cost = 0;
        double expenses = 0;
        for (JSONObject d : db.where("timeCardDetails", x -> x.optInt("TimeCardId") == card.optInt("TimeCardId"))) {
            if (d.optBoolean("IsExpense")) {
                expenses += d.optDouble("TotalAmount", 0);
            } else {
                cost += d.optDouble("TotalAmount", 0);
            }
        }
        JSONObject run = db.get("runs", card.getInt("RunId"));
        JSONObject client = db.find("clients", run.optInt("ClientId"));
        double commission = money(cost * run.optDouble("MarginPercent", 0) / 100);
        double discount = money(commission * (client == null ? 0 : client.optDouble("Discount", 0)) / 100);
        double withCommission = money(cost + commission - discount);
        return Json.obj("ActualCost", money(cost + expenses), "ActualCostWithoutExpenses", money(cost),
                "ActualCommission", commission, "BBHDiscountAmount", discount, "TotalWithCommission", withCommission,
                "TotalExpenses", money(expenses), "TotalDriverAmount", money(cost + expenses),
                "TotalClientAmount", money(withCommission + expenses));
    }

    private static JSONObject invoiceView(Store db, JSONObject invoice, Request r) throws JSONException {
        JSONObject run = db.get("runs", invoice.getInt("RunId"));
        JSONObject sums = totals(db, db.get("timeCards", invoice.getInt("TimeCardId")));
        return Json.obj("InvoiceId", invoice.getInt("InvoiceId"), "InvoiceNumber", invoice.getString("InvoiceNumber"),
                "InvoiceDate", invoice.opt("InvoiceDate"), "InvoiceStatusId", invoice.getInt("InvoiceStatusId"),
                "PaidDate", invoice.opt("PaidDate"), "TimeCardId", invoice.getInt("TimeCardId"),
                "Run", runPart(run, "RunId", "RunNumber", "RunTitle", "EstimatedCostDriver"),
                "Client", clientName(db, run), "Driver", driverName(db, invoice.getInt("DriverId")),
                "EstimatedCost", money(run.optDouble("EstimatedCost", 0) + run.optDouble("BBHCommission", 0)),
                "InvoiceAmount", sums.getDouble(isDriver(r) ? "TotalDriverAmount" : "TotalClientAmount"));
    }

    private static JSONObject paymentView(Store db, JSONObject payment) throws JSONException {
        JSONObject invoice = db.get("invoices", payment.getInt("InvoiceId"));
        JSONObject run = db.get("runs", invoice.getInt("RunId"));
        JSONObject driver = driverName(db, payment.getInt("DriverId"));
        return Json.obj("Id", payment.getInt("Id"), "InvoiceNumber", invoice.getString("InvoiceNumber"),
                "RunTitle", Json.str(run, "RunTitle"), "RunNumber", Json.str(run, "RunNumber"),
                "Driver", (driver.getString("FirstName") + " " + driver.getString("LastName")).trim(),
                "InvoiceAmount", payment.opt("InvoiceAmount"), "TransactionDate", payment.opt("TransactionDate"),
                "TransactionStatus", payment.opt("TransactionStatus"), "IsSuccess", payment.optBoolean("IsSuccess"),
                "TransactionSettledDate", payment.opt("TransactionSettledDate"), "ErrorMessage", Json.str(payment, "ErrorMessage"));
    }

    private static JSONObject runPart(JSONObject run, String... keys) {
        JSONObject part = new JSONObject();
        for (String k : keys) {
            Json.put(part, k, run.has(k) ? run.opt(k) : JSONObject.NULL);
        }
        return part;
    }

    private static JSONObject driverName(Store db, int driverId) {
        JSONObject d = db.find("drivers", driverId);
        return Json.obj("DriverId", driverId, "FirstName", d == null ? "" : Json.str(d, "FirstName"),
                "LastName", d == null ? "" : Json.str(d, "LastName"));
    }

    private static JSONObject clientName(Store db, JSONObject run) {
        JSONObject c = db.find("clients", run.optInt("ClientId"));
        return Json.obj("ClientId", run.optInt("ClientId"), "ClientName", c == null ? "" : Json.str(c, "ClientName"));
    }

    private static Object approver(Store db, JSONObject card) {
        JSONObject u = card.isNull("ApprovalByUserId") ? null : db.find("users", card.optInt("ApprovalByUserId"));
        return u == null ? JSONObject.NULL : Json.obj("FirstName", Json.str(u, "FirstName"), "LastName", Json.str(u, "LastName"));
    }

    /** The name filter of the lists: a driver searches by carrier name, a carrier by driver name. */
    private static boolean namesMatch(Store db, Request r, int runId, int driverId) {
        if (isDriver(r)) {
            JSONObject run = db.find("runs", runId);
            return run != null && Json.str(clientName(db, run), "ClientName").toLowerCase().contains(r.query("clientName").toLowerCase());
        }
        JSONObject d = driverName(db, driverId);
        return (Json.str(d, "FirstName") + " " + Json.str(d, "LastName")).toLowerCase().contains(r.query("driverName").toLowerCase());
    }

    /** startDate and endDate (MM/dd/yyyy) of a list query, both days included. */
    private static boolean inRange(Request r, Date when) {
        Date from = Json.parse(r.query("startDate"));
        Date to = Json.parse(r.query("endDate"));
        return (from == null || (when != null && !when.before(from))) && (to == null || (when != null && when.before(dayAfter(to))));
    }

    private static Date dayAfter(Date d) {
        return new Date(d.getTime() + 24L * 3600 * 1000);
    }

    private static Object days(String start, String end) {
        Date from = Json.parse(start);
        Date to = Json.parse(end);
        return from == null || to == null ? JSONObject.NULL
                : (long) Math.ceil((to.getTime() - from.getTime()) / (24.0 * 3600 * 1000));
    }

    private static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
