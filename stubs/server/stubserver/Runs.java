/*
 * Part of the backend stand-in (see StubServer): runs and their life cycle. A run's status
 * (RunStatus.RunStatusName) is New (not released), Open (released), Accepted (a driver taken on,
 * not confirmed yet), Filled (every driver confirmed), Cancelled or Paid. A driver's standing is a
 * runDrivers row (accepted, confirmed or cancelled by the driver); releases and responses are
 * runReleases rows. The lists each role sees are computed from these and the run's dates.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

final class Runs {

    private Runs() {
    }

    static final String[] LISTS = {"runsDashboard", "runsUnPosted", "runsPosted", "runsApplied", "runsPending",
        "runsConfirmed", "runsInProgress", "runsCancelled", "runsPaid", "runsMyHonks"};

    static void register(StubServer s) {
        Store db = s.store;
        for (String list : LISTS) {
            s.api("GET", list, r -> {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject run : db.all("runs")) {
                    if (inList(db, r, list, run) && matches(db, r, run)) {
                        found.add(view(db, r, run));
                    }
                }
                return StubServer.page(r, found, list);
            });
        }
        s.api("GET", "runs/{id}", r -> view(db, r, db.get("runs", r.paramInt("id"))));
        s.api("POST", "runs", r -> {
            JSONObject run = db.insert("runs", blank(Shell.clientOf(r).optInt("ClientId")));
            Json.put(run, "RunNumber", "R-" + (1000 + run.getInt("RunId")));
            edit(db, run, r.json());
            return Json.obj("RunId", run.getInt("RunId"));
        });
        s.api("PUT", "runs/{id}", r -> {
            JSONObject run = own(db, r);
            edit(db, run, r.json());
            return Json.obj("RunId", run.getInt("RunId"));
        });
        s.api("DELETE", "runs/{id}", r -> {
            JSONObject run = own(db, r);
            if (status(run).equals("Filled") || status(run).equals("Paid")) {
                throw new StubServer.ApiError(400, "A confirmed or paid run can't be deleted.");
            }
            int id = run.getInt("RunId");
            db.delete("runs", id);
            for (String table : new String[]{"runDrivers", "runReleases", "runPaymentMethods", "runEquipmentSkills"}) {
                for (JSONObject row : db.where(table, x -> x.optInt("RunId") == id)) {
                    db.delete(table, row.getInt(db.key(table)));
                }
            }
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runsAD/{id}/checkRunADDriverExists", r -> {
            List<String> names = new ArrayList<>();
            for (int driverId : ids(new JSONArray(r.query("driverIds")))) {
                for (JSONObject rd : db.where("runDrivers", x -> x.optInt("DriverId") == driverId && !x.optBoolean("IsCancelledByDriver"))) {
                    JSONObject run = db.find("runs", rd.optInt("RunId"));
                    if (run != null && run.optInt("RunADId") == r.paramInt("id") && !status(run).equals("Cancelled")) {
                        names.add(driverName(db, driverId));
                    }
                }
            }
            return Json.obj("Message", names.isEmpty() ? "Success"
                    : String.join(", ", names) + " already on a run of this run AD. Do you want to continue?");
        });
        s.api("POST", "runAD/{id}/createRunFromRunAD", r -> createFromRunAd(db, r));
        // A clone: a new run (status New) with the carrier's run's fields, pay methods and skills, then the general edits sent.
        s.api("POST", "cloneRuns/{id}", r -> {
            JSONObject from = db.get("runs", r.paramInt("id"));
            if (from.optInt("ClientId") != Shell.clientOf(r).optInt("ClientId")) {
                throw new StubServer.ApiError(404, "No runs record " + r.paramInt("id") + ".");
            }
            JSONObject run = Json.copy(from);
            run.remove("RunId");
            run.remove("CancelledDate");
            run.put("RunStatus", Json.obj("RunStatusName", "New"));
            run.put("CreatedDate", Json.now());
            db.insert("runs", run);
            run.put("RunNumber", "R-" + (1000 + run.getInt("RunId")));
            for (String table : new String[]{"runPaymentMethods", "runEquipmentSkills"}) {
                for (JSONObject row : db.where(table, x -> x.optInt("RunId") == from.optInt("RunId"))) {
                    JSONObject copy = Json.copy(row);
                    copy.remove(db.key(table));
                    db.insert(table, Json.put(copy, "RunId", run.getInt("RunId")));
                }
            }
            edit(db, run, r.json());
            return Json.obj("RunId", run.getInt("RunId"));
        });

        // Release, honk and the driver's response
        s.api("GET", "runs/{id}/runPaymentMethods", r -> Json.obj("RunPaymentMethods", Json.array(payMethods(db, r.paramInt("id")))));
        s.api("PUT", "runs/{id}/runPost", r -> release(db, r, approvedDrivers(db), false));
        s.api("PUT", "runs/{id}/runPostAll", r -> release(db, r, listDrivers(db, r.jsonArray()), false));
        s.api("POST", "runs/{id}/runDriverDistributionReleaseList", r -> {
            JSONObject run = own(db, r);
            JSONArray rows = new JSONArray();
            for (int driverId : listDrivers(db, r.jsonArray())) {
                JSONObject d = db.get("drivers", driverId);
                JSONObject rel = release(db, run.getInt("RunId"), driverId);
                rows.put(Json.obj("DriverId", driverId, "FirstName", Json.str(d, "FirstName"), "MiddleName", Json.str(d, "MiddleName"),
                        "LastName", Json.str(d, "LastName"), "IsReleased", rel != null));
            }
            return Json.obj("DriverDistributionReleaseLists", rows);
        });
        s.api("PUT", "runs/{id}/runPostDrivers", r -> release(db, r, ids(r.jsonArray()), false));
        s.api("PUT", "runs/{id}/runHonkDrivers", r -> release(db, r, ids(r.jsonArray()), true));
        s.api("PUT", "runs/{id}/respondRunRelease", r -> respond(db, r, ""));
        s.api("PUT", "runs/{id}/respondRunReleaseWithComment", r -> respond(db, r, r.json().optString("DriverComment")));
        s.api("PUT", "runs/{id}/unApplyRunRelease", r -> {
            JSONObject rel = release(db, r.paramInt("id"), Shell.driverOf(r).getInt("DriverId"));
            if (rel == null || runDriver(db, r.paramInt("id"), rel.getInt("DriverId")) != null) {
                throw new StubServer.ApiError(400, "There is no application to withdraw.");
            }
            db.update("runReleases", rel.getInt("RunReleaseId"), Json.obj("RunAcceptedDate", null, "DriverComment", ""));
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runs/{id}/checkRunAccepted", r -> {
            JSONObject rel = release(db, r.paramInt("id"), Shell.driverOf(r).getInt("DriverId"));
            if (rel == null || rel.isNull("RunAcceptedDate")) {
                throw new StubServer.ApiError(404, "Not applied.");
            }
            return rel;
        });
        s.api("GET", "runs/{id}/checkRunDriverAccepted", r -> Json.obj("Message",
                runDriver(db, r.paramInt("id"), Shell.driverOf(r).getInt("DriverId")) != null ? "YES" : "NO"));

        // The carrier takes on responders; the driver confirms, declines or cancels
        s.api("GET", "runs/{id}/runReleasesResponded", r -> Json.obj("RunReleases", responders(db, r.paramInt("id"), false)));
        s.api("GET", "runs/{id}/runReleaseRespondedRunOpen", r -> Json.obj("RunReleases", responders(db, r.paramInt("id"), true)));
        s.api("PUT", "runs/{id}/viewedByCarrier/{driverId}", r -> {
            JSONObject rel = release(db, r.paramInt("id"), r.paramInt("driverId"));
            if (rel != null) {
                db.update("runReleases", rel.getInt("RunReleaseId"), Json.obj("IsViewedByCarrier", true));
            }
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runs/{id}/checkRunDriverExists/{driverId}", r -> {
            JSONObject rd = runDriver(db, r.paramInt("id"), r.paramInt("driverId"));
            return Json.obj("Message", rd != null && rd.optBoolean("IsConfirmed") && !rd.optBoolean("IsCancelledByDriver") ? "YES" : "NO");
        });
        s.api("PUT", "runs/{id}/acceptRunDriver/{driverId}", r -> {
            JSONObject run = own(db, r);
            int driverId = r.paramInt("driverId");
            JSONObject rel = release(db, run.getInt("RunId"), driverId);
            if (rel == null || rel.isNull("RunAcceptedDate")) {
                throw new StubServer.ApiError(400, "This driver has not responded to the run.");
            }
            if (taken(db, run.getInt("RunId")).size() >= run.optInt("TeamSize", 1)) {
                throw new StubServer.ApiError(400, "Maximum of " + run.optInt("TeamSize", 1) + " Driver(s) allowed.");
            }
            takeOn(db, run, driverId);
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runs/{id}/runDriversAccepted", r -> {
            JSONArray rows = new JSONArray();
            for (JSONObject rd : db.where("runDrivers", x -> x.optInt("RunId") == r.paramInt("id"))) {
                rows.put(Json.put(Json.copy(rd), "Driver", driverRef(db, rd.getInt("DriverId"))));
            }
            return Json.obj("RunDrivers", rows);
        });
        s.api("GET", "runs/{id}/checkRunConfirmed", r -> {
            JSONObject rd = runDriver(db, r.paramInt("id"), Shell.driverOf(r).getInt("DriverId"));
            if (rd == null) {
                throw new StubServer.ApiError(404, "Not on this run.");
            }
            return Json.obj("RunDriverId", rd.getInt("RunDriverId"), "IsConfirmed", rd.optBoolean("IsConfirmed"),
                    "IsCancelledByDriver", rd.optBoolean("IsCancelledByDriver"));
        });
        s.api("PUT", "runs/{id}/confirmRunDriver", r -> {
            JSONObject run = db.get("runs", r.paramInt("id"));
            JSONObject rd = runDriver(db, run.getInt("RunId"), Shell.driverOf(r).getInt("DriverId"));
            if (rd == null || rd.optBoolean("IsCancelledByDriver") || !status(run).equals("Accepted")) {
                return Json.obj("Message", "This run can't be confirmed.");
            }
            db.update("runDrivers", rd.getInt("RunDriverId"), Json.obj("IsConfirmed", true, "DriverConfirmationReceivedDate", Json.now()));
            settle(db, run);
            return Json.obj("Message", "Success");
        });
        s.api("PUT", "runs/{id}/cancelRunDriver", r -> {
            JSONObject run = db.get("runs", r.paramInt("id"));
            JSONObject rd = runDriver(db, run.getInt("RunId"), Shell.driverOf(r).getInt("DriverId"));
            if (rd == null || rd.optBoolean("IsCancelledByDriver")) {
                throw new StubServer.ApiError(400, "You are not on this run.");
            }
            if (started(run)) {
                throw new StubServer.ApiError(400, "The run has started.");
            }
            db.update("runDrivers", rd.getInt("RunDriverId"), Json.obj("IsCancelledByDriver", true, "CancellationReceivedDate", Json.now()));
            settle(db, run);
            return Json.obj("Message", "Success");
        });

        // The carrier reopens or cancels a run
        s.api("GET", "runs/{id}/checkRunReOpen", r -> {
            JSONObject run = own(db, r);
            if (started(run) || !status(run).equals("Filled") && !status(run).equals("Accepted")) {
                return Json.obj("Message", "no");
            }
            return Json.obj("Message", responders(db, run.getInt("RunId"), true).length() == 0 ? "yes" : "drivers");
        });
        s.api("PUT", "runs/{id}/reOpen", r -> {
            JSONObject run = own(db, r);
            for (JSONObject rd : taken(db, run.getInt("RunId"))) {
                db.delete("runDrivers", rd.getInt("RunDriverId"));
            }
            settle(db, run);
            return Json.obj("Message", "Success");
        });
        s.api("PUT", "runs/{id}/reOpenRunWithDrivers", r -> {
            JSONObject run = own(db, r);
            List<Integer> chosen = ids(r.jsonArray());
            if (chosen.isEmpty() || chosen.size() > run.optInt("TeamSize", 1)) {
                return Json.obj("Message", "Maximum of " + run.optInt("TeamSize", 1) + " Driver(s) allowed.");
            }
            for (int driverId : chosen) {
                JSONObject rel = release(db, run.getInt("RunId"), driverId);
                if ((rel == null || rel.isNull("RunAcceptedDate")) && adResponse(db, run, driverId) == null) {
                    return Json.obj("Message", driverName(db, driverId) + " has not responded to this run.");
                }
            }
            for (JSONObject rd : taken(db, run.getInt("RunId"))) {
                db.delete("runDrivers", rd.getInt("RunDriverId"));
            }
            for (int driverId : chosen) {
                takeOn(db, run, driverId);
            }
            return Json.obj("Message", "Success");
        });
        s.api("PUT", "runs/{id}/cancelRun", r -> {
            JSONObject run = own(db, r);
            if (status(run).equals("Paid") || status(run).equals("Cancelled")) {
                throw new StubServer.ApiError(400, "This run can't be cancelled.");
            }
            db.update("runs", run.getInt("RunId"), Json.obj("RunStatus", Json.obj("RunStatusName", "Cancelled"), "CancelledDate", Json.now()));
            return Json.obj("Message", "Success");
        });

        // Pay methods, skills, equipment and endorsements
        s.api("PUT", "runs/{id}/runPaymentMethods", r -> {
            JSONObject run = own(db, r);
            JSONArray rows = r.json().optJSONArray("RunPaymentMethods");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject stored = Json.obj("RunId", run.getInt("RunId"),
                        "PaymentMethod", Json.obj("PaymentMethodId", row.getJSONObject("PaymentMethod").optInt("PaymentMethodId")),
                        "EstimatedUnits", row.optDouble("EstimatedUnits", 0), "EstimatedRate", row.optDouble("EstimatedRate", 0));
                upsert(db, "runPaymentMethods", row.optInt("RunPaymentMethodId"), run.getInt("RunId"), stored);
            }
            cost(db, run);
            return Json.obj("Message", "Success");
        });
        s.api("DELETE", "runs/{id}/runPaymentMethods/{rowId}", r -> {
            JSONObject run = own(db, r);
            db.delete("runPaymentMethods", child(db, "runPaymentMethods", r).getInt("RunPaymentMethodId"));
            cost(db, run);
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runs/{id}/runEndorsements", r -> equipmentSkills(db, r, "Endorsement"));
        s.api("GET", "runs/{id}/runSkills", r -> equipmentSkills(db, r, "Skill"));
        s.api("GET", "runs/{id}/runEquipments", r -> equipmentSkills(db, r, "Equipment"));
        s.api("PUT", "runs/{id}/runEquipmentSkills", r -> {
            JSONObject run = own(db, r);
            JSONArray rows = r.json().optJSONArray("RunEquipmentSkills");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject slot = row.optJSONObject("ExperienceSlot");
                JSONObject stored = Json.obj("RunId", run.getInt("RunId"),
                        "EquipmentSkill", Json.obj("EquipmentSkillId", row.getJSONObject("EquipmentSkill").optInt("EquipmentSkillId")),
                        "ExperienceSlot", slot == null ? null : Json.obj("ExperienceSlotId", slot.optInt("ExperienceSlotId")));
                upsert(db, "runEquipmentSkills", row.optInt("RunEquipmentSkillId"), run.getInt("RunId"), stored);
            }
            return Json.obj("Message", "Success");
        });
        s.api("DELETE", "runs/{id}/runEquipmentSkills/{rowId}", r -> {
            own(db, r);
            db.delete("runEquipmentSkills", child(db, "runEquipmentSkills", r).getInt("RunEquipmentSkillId"));
            return Json.obj("Message", "Success");
        });
    }

    static final String[] DATES = {"RunStart", "RunEnd", "RunDuration", "ConfirmationByDate"};
    static final String[] AMOUNTS = {"LumperFee", "DetentionFee", "TONUPenaltyAmount", "FuelAdvanceAmount"};

    /** Stores the keys the app sent (the address, general or freight body): dates and amounts as the app reads them. */
    static void edit(Store db, JSONObject run, JSONObject body) throws JSONException {
        for (String k : DATES) {
            if (body.has(k)) {
                Date d = Json.parse(Json.str(body, k));
                body.put(k, d == null ? JSONObject.NULL : Json.date(d));
            }
        }
        for (String k : AMOUNTS) {
            if (body.has(k)) {
                body.put(k, Json.str(body, k).isEmpty() ? 0 : Double.parseDouble(Json.str(body, k)));
            }
        }
        body.remove("RunId");
        body.remove("ClientId");
        body.remove("RunStatus");
        db.update("runs", run.getInt("RunId"), body);
        cost(db, run);
    }

    /** A new run of the carrier: every key the screens read, blank, in status New. */
    static JSONObject blank(int clientId) {
        return Json.obj("ClientId", clientId, "RunADId", null, "RunADNumber", "", "RunTitle", "",
                "RunStatus", Json.obj("RunStatusName", "New"), "DriverType", null, "DriverClass", null, "RunFrequency", null,
                "IsRecurring", false, "RunDuration", null, "LoadDescription", "", "RunStart", null, "RunEnd", null,
                "ConfirmationWithin", "", "ConfirmationByDate", null, "PickUpContactName", "", "PickUpContactPhone", "",
                "DropOffContactName", "", "DropOffContactPhone", "", "PickUpLocationType", null, "DropOffLocationType", null,
                "PickUpAddress", null, "DropOffAddress", null, "IsRoundTrip", false, "IsTeamRun", false, "TeamSize", 1,
                "RunStops", "0", "EquipmentType", "", "IsTrailerProvided", false, "CriminalBackgroundCheckRequired", false,
                "SpecialInstructions", "", "HiringCriteria", "", "ExpectedDaysToComplete", null,
                "EstimatedCost", 0, "EstimatedCostDriver", 0, "BBHCommission", 0, "MarginPercent", 10,
                "TotalFreightWeight", "", "LoadingType", null, "DeliveryScheduleType", null, "FreightDetails", "",
                "DriverAssist", false, "FacilityWithDock", false, "PayLumperFee", false, "LumperFee", 0,
                "PayDetentionFee", false, "DetentionFee", 0, "TONUForOO", false, "TONUPenaltyAmount", 0,
                "OONeedScaleTickets", false, "OfferFuelAdvance", false, "FuelAdvanceAmount", 0,
                "NeedBillOfLlading", false, "SealOnTrailer", false, "CreatedDate", Json.now());
    }

    /** POST runAD/{id}/createRunFromRunAD?driverIds=[..]: a run from the run AD, its drivers taken on, its pay methods. */
    static JSONObject createFromRunAd(Store db, Request r) throws JSONException {
        JSONObject ad = db.get("runAds", r.paramInt("id"));
        if (ad.optInt("ClientId") != Shell.clientOf(r).optInt("ClientId")) {
            throw new StubServer.ApiError(403, "This run AD is not yours.");
        }
        List<Integer> chosen = ids(new JSONArray(r.query("driverIds")));
        int teamSize = ad.isNull("TeamSize") ? 1 : ad.optInt("TeamSize", 1);
        if (chosen.isEmpty() || chosen.size() > teamSize) {
            throw new StubServer.ApiError(400, "Maximum of " + teamSize + " Driver(s) allowed.");
        }
        JSONObject run = blank(ad.optInt("ClientId"));
        String[][] same = {{"RunADId", "RunADId"}, {"RunADNumber", "RunADNumber"}, {"RunTitle", "RunTitle"},
            {"LoadDescription", "RunDescription"}, {"DriverType", "DriverType"}, {"DriverClass", "DriverClass"},
            {"RunStart", "PickUpDate"}, {"RunEnd", "DropOffDate"}, {"ConfirmationByDate", "ConfirmationByDate"},
            {"PickUpAddress", "PickUpAddress"}, {"DropOffAddress", "DropOffAddress"}, {"IsRoundTrip", "IsRoundTrip"},
            {"IsTeamRun", "IsTeamRun"}, {"RunStops", "RunStops"}, {"ExpectedDaysToComplete", "ExpectedDaysToComplete"}};
        for (String[] k : same) {
            run.put(k[0], ad.opt(k[1]) == null ? JSONObject.NULL : ad.opt(k[1]));
        }
        run.put("TeamSize", teamSize);
        run.put("RunStatus", Json.obj("RunStatusName", "Accepted"));
        db.insert("runs", run);
        run.put("RunNumber", "R-" + (1000 + run.getInt("RunId")));
        for (int driverId : chosen) {
            JSONObject response = adResponse(db, run, driverId);
            if (response == null) {
                throw new StubServer.ApiError(400, driverName(db, driverId) + " has not responded to this run AD.");
            }
            response.put("IsAcceptedByCarrier", true);
            takeOn(db, run, driverId);
        }
        JSONArray rows = r.json().optJSONArray("RunPaymentMethods");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            db.insert("runPaymentMethods", Json.obj("RunId", run.getInt("RunId"),
                    "PaymentMethod", Json.obj("PaymentMethodId", row.getJSONObject("PaymentMethod").optInt("PaymentMethodId")),
                    "EstimatedUnits", row.optDouble("EstimatedUnits", 0), "EstimatedRate", row.optDouble("EstimatedRate", 0)));
        }
        cost(db, run);
        return Json.obj("RunId", run.getInt("RunId"));
    }

    /** The driver's response to the run AD the run was made from (runAdResponses), or null. */
    static JSONObject adResponse(Store db, JSONObject run, int driverId) {
        if (run.isNull("RunADId") || run.optInt("RunADId") == 0) {
            return null;
        }
        return db.first("runAdResponses", x -> x.optInt("RunADId") == run.optInt("RunADId") && x.optInt("DriverId") == driverId
                && !x.isNull("RunAcceptedDate"));
    }

    /** The run's estimate from its pay methods: the carrier's cost, the commission on it and each driver's share. */
    static void cost(Store db, JSONObject run) throws JSONException {
        double total = 0;
        for (JSONObject pm : payMethods(db, run.getInt("RunId"))) {
            total += pm.optDouble("EstimatedUnits", 0) * pm.optDouble("EstimatedRate", 0);
        }
        int teamSize = Math.max(1, run.optInt("TeamSize", 1));
        db.update("runs", run.getInt("RunId"), Json.obj("EstimatedCost", total,
                "BBHCommission", Math.round(total * run.optDouble("MarginPercent", 10)) / 100.0, "EstimatedCostDriver", total / teamSize));
    }

    static List<JSONObject> payMethods(Store db, int runId) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject pm : db.where("runPaymentMethods", x -> x.optInt("RunId") == runId)) {
            JSONObject v = Json.copy(pm);
            JSONObject method = db.find("paymentMethods", pm.getJSONObject("PaymentMethod").optInt("PaymentMethodId"));
            v.put("PaymentMethod", method == null ? JSONObject.NULL : method);
            rows.add(v);
        }
        return rows;
    }

    private static JSONObject equipmentSkills(Store db, Request r, String category) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : db.where("runEquipmentSkills", x -> x.optInt("RunId") == r.paramInt("id"))) {
            JSONObject skill = db.find("equipmentSkills", row.getJSONObject("EquipmentSkill").optInt("EquipmentSkillId"));
            if (skill != null && skill.optString("Category").equals(category)) {
                JSONObject slot = row.optJSONObject("ExperienceSlot");
                rows.put(Json.obj("RunEquipmentSkillId", row.getInt("RunEquipmentSkillId"), "EquipmentSkill", skill,
                        "ExperienceSlot", slot == null ? null : db.find("experienceSlots", slot.optInt("ExperienceSlotId"))));
            }
        }
        return Json.obj("RunEquipmentSkills", rows);
    }

    /** Updates the run's row with that id, or inserts a new one when the app sent none. */
    private static void upsert(Store db, String table, int rowId, int runId, JSONObject row) {
        JSONObject there = rowId == 0 ? null : db.find(table, rowId);
        if (there != null && there.optInt("RunId") == runId) {
            db.update(table, rowId, row);
        } else {
            db.insert(table, row);
        }
    }

    private static JSONObject child(Store db, String table, Request r) {
        JSONObject row = db.get(table, r.paramInt("rowId"));
        if (row.optInt("RunId") != r.paramInt("id")) {
            throw new StubServer.ApiError(404, "No " + table + " record " + r.paramInt("rowId") + " on this run.");
        }
        return row;
    }

    /** The run named in the path, when it is the token's carrier's. */
    static JSONObject own(Store db, Request r) {
        JSONObject run = db.get("runs", r.paramInt("id"));
        if (run.optInt("ClientId") != Shell.clientOf(r).optInt("ClientId")) {
            throw new StubServer.ApiError(403, "This run is not yours.");
        }
        return run;
    }

    static List<Integer> ids(JSONArray a) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            ids.add(a.optInt(i));
        }
        return ids;
    }

    static List<Integer> approvedDrivers(Store db) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject d : db.where("drivers", x -> !x.isNull("ApprovedDate") && !x.optBoolean("IsSuspended"))) {
            ids.add(d.optInt("DriverId"));
        }
        return ids;
    }

    /** The approved drivers on the given distribution lists (distributionListDrivers rows). */
    static List<Integer> listDrivers(Store db, JSONArray listIds) {
        List<Integer> approved = approvedDrivers(db);
        List<Integer> ids = new ArrayList<>();
        for (int listId : ids(listIds)) {
            db.get("distributionLists", listId);
            for (JSONObject member : db.where("distributionListDrivers", x -> x.optInt("DistributionListId") == listId)) {
                int driverId = member.optInt("DriverId");
                if (approved.contains(driverId) && !ids.contains(driverId)) {
                    ids.add(driverId);
                }
            }
        }
        return ids;
    }

    /** Releases the run to drivers (or honks them): one runReleases row each; a new run becomes Open. */
    static JSONObject release(Store db, Request r, List<Integer> driverIds, boolean honk) throws JSONException {
        JSONObject run = own(db, r);
        if (payMethods(db, run.getInt("RunId")).isEmpty()) {
            throw new StubServer.ApiError(400, "Please enter atleast one payment method");
        }
        if (driverIds.isEmpty()) {
            throw new StubServer.ApiError(400, "No drivers to release to.");
        }
        for (int driverId : driverIds) {
            db.get("drivers", driverId);
            JSONObject rel = release(db, run.getInt("RunId"), driverId);
            if (rel == null) {
                db.insert("runReleases", Json.obj("RunId", run.getInt("RunId"), "DriverId", driverId, "ClientId", run.optInt("ClientId"),
                        "ReleaseDate", Json.now(), "IsHonk", honk, "RunAcceptedDate", null, "DriverComment", "", "IsViewedByCarrier", false));
            } else if (honk) {
                db.update("runReleases", rel.getInt("RunReleaseId"), Json.obj("IsHonk", true));
            }
        }
        if (status(run).equals("New")) {
            db.update("runs", run.getInt("RunId"), Json.obj("RunStatus", Json.obj("RunStatusName", "Open")));
        }
        return Json.obj("Message", "Success");
    }

    /** A driver applies to a run released to them (or open on the dashboard). */
    static JSONObject respond(Store db, Request r, String comment) {
        JSONObject run = db.get("runs", r.paramInt("id"));
        int driverId = Shell.driverOf(r).optInt("DriverId");
        if (!status(run).equals("Open") && !status(run).equals("Accepted") || started(run)) {
            return Json.obj("Message", "This run is no longer open.");
        }
        JSONObject rel = release(db, run.optInt("RunId"), driverId);
        if (rel == null) {
            rel = db.insert("runReleases", Json.obj("RunId", run.optInt("RunId"), "DriverId", driverId, "ClientId", run.optInt("ClientId"),
                    "ReleaseDate", Json.now(), "IsHonk", false, "IsViewedByCarrier", false));
        }
        db.update("runReleases", rel.optInt("RunReleaseId"), Json.obj("RunAcceptedDate", Json.now(), "DriverComment", comment));
        return Json.obj("Message", "Success");
    }

    /** The drivers who responded to the run (or to its run AD, for the reopen list): all of them, or those not on it now. */
    static JSONArray responders(Store db, int runId, boolean all) throws JSONException {
        JSONObject run = db.get("runs", runId);
        List<JSONObject> responses = db.where("runReleases", x -> x.optInt("RunId") == runId && !x.isNull("RunAcceptedDate"));
        if (all && !run.isNull("RunADId") && run.optInt("RunADId") != 0) {
            responses.addAll(db.where("runAdResponses", x -> x.optInt("RunADId") == run.optInt("RunADId") && !x.isNull("RunAcceptedDate")));
        }
        JSONArray rows = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        for (JSONObject rel : responses) {
            JSONObject rd = runDriver(db, runId, rel.getInt("DriverId"));
            if (!seen.contains(rel.getInt("DriverId")) && (all || rd == null || rd.optBoolean("IsCancelledByDriver"))) {
                seen.add(rel.getInt("DriverId"));
                rows.put(Json.obj("RunReleaseId", rel.getInt("RunReleaseId"), "Driver", driverRef(db, rel.getInt("DriverId")),
                        "RunAcceptedDate", rel.opt("RunAcceptedDate"), "DriverComment", Json.str(rel, "DriverComment"),
                        "IsViewedByCarrier", rel.optBoolean("IsViewedByCarrier")));
            }
        }
        return rows;
    }

    /** The run's drivers taken on and not cancelled by themselves. */
    static List<JSONObject> taken(Store db, int runId) {
        return db.where("runDrivers", x -> x.optInt("RunId") == runId && !x.optBoolean("IsCancelledByDriver"));
    }

    /** Takes a driver on (again): accepted now, to be confirmed by the driver. */
    static void takeOn(Store db, JSONObject run, int driverId) throws JSONException {
        db.get("drivers", driverId);
        JSONObject rd = runDriver(db, run.getInt("RunId"), driverId);
        JSONObject fresh = Json.obj("RunId", run.getInt("RunId"), "DriverId", driverId, "DriverAcceptedDate", Json.now(),
                "IsConfirmed", false, "DriverConfirmationReceivedDate", null, "IsCancelledByDriver", false, "CancellationReceivedDate", null);
        if (rd == null) {
            db.insert("runDrivers", fresh);
        } else {
            db.update("runDrivers", rd.getInt("RunDriverId"), fresh);
        }
        settle(db, run);
    }

    /** The status the run's drivers give it: Filled when every seat is confirmed, Accepted with drivers taken on, else Open. */
    static void settle(Store db, JSONObject run) throws JSONException {
        List<JSONObject> on = taken(db, run.getInt("RunId"));
        int confirmed = 0;
        for (JSONObject rd : on) {
            confirmed += rd.optBoolean("IsConfirmed") ? 1 : 0;
        }
        String st = confirmed >= Math.max(1, run.optInt("TeamSize", 1)) ? "Filled" : on.isEmpty() ? "Open" : "Accepted";
        db.update("runs", run.getInt("RunId"), Json.obj("RunStatus", Json.obj("RunStatusName", st)));
    }

    static JSONObject driverRef(Store db, int driverId) {
        JSONObject d = db.find("drivers", driverId);
        return Json.obj("DriverId", driverId, "FirstName", d == null ? "" : Json.str(d, "FirstName"),
                "MiddleName", d == null ? "" : Json.str(d, "MiddleName"), "LastName", d == null ? "" : Json.str(d, "LastName"));
    }

    static String driverName(Store db, int driverId) {
        JSONObject d = driverRef(db, driverId);
        return d.optString("FirstName") + " " + d.optString("LastName");
    }

    static String status(JSONObject run) {
        JSONObject st = run.optJSONObject("RunStatus");
        return st == null ? "" : st.optString("RunStatusName");
    }

    /** Paid: so marked, or each confirmed driver's invoice for the run is paid (invoices of the time cards). */
    static boolean paid(Store db, JSONObject run) {
        if (status(run).equals("Paid")) {
            return true;
        }
        List<JSONObject> confirmed = db.where("runDrivers", x -> x.optInt("RunId") == run.optInt("RunId")
                && x.optBoolean("IsConfirmed") && !x.optBoolean("IsCancelledByDriver"));
        for (JSONObject rd : confirmed) {
            if (db.first("invoices", i -> i.optInt("RunId") == run.optInt("RunId") && i.optInt("DriverId") == rd.optInt("DriverId")
                    && !i.isNull("PaidDate")) == null) {
                return false;
            }
        }
        return !confirmed.isEmpty();
    }

    static boolean started(JSONObject run) {
        Date start = Json.parse(run.optString("RunStart"));
        return start != null && !start.after(new Date());
    }

    static JSONObject runDriver(Store db, int runId, int driverId) {
        return db.first("runDrivers", d -> d.optInt("RunId") == runId && d.optInt("DriverId") == driverId);
    }

    static JSONObject release(Store db, int runId, int driverId) {
        return db.first("runReleases", d -> d.optInt("RunId") == runId && d.optInt("DriverId") == driverId);
    }

    /** Whether the run belongs in the named list for the token's user (a carrier or a driver). */
    static boolean inList(Store db, Request r, String list, JSONObject run) {
        String st = paid(db, run) ? "Paid" : status(run);
        boolean live = !st.equals("Cancelled") && !st.equals("Paid");
        if (r.user.optInt("RoleId") == Shell.ROLE_DRIVER) {
            int driverId = Shell.driverOf(r).optInt("DriverId");
            JSONObject rd = runDriver(db, run.optInt("RunId"), driverId);
            JSONObject rel = release(db, run.optInt("RunId"), driverId);
            boolean taken = rd != null && !rd.optBoolean("IsCancelledByDriver");
            boolean confirmed = taken && rd.optBoolean("IsConfirmed");
            switch (list) {
                case "runsDashboard":
                    return st.equals("Open") && !started(run);
                case "runsApplied":
                    return live && rd == null && rel != null && !rel.isNull("RunAcceptedDate");
                case "runsMyHonks":
                    return live && rel != null && rel.optBoolean("IsHonk");
                case "runsPending":
                    return live && taken && !confirmed && !started(run);
                case "runsConfirmed":
                    return live && confirmed && !started(run);
                case "runsInProgress":
                    return live && confirmed && started(run);
                case "runsCancelled":
                    return rd != null && (st.equals("Cancelled") || rd.optBoolean("IsCancelledByDriver"));
                case "runsPaid":
                    return st.equals("Paid") && confirmed;
                default:
                    return false;
            }
        }
        if (run.optInt("ClientId") != Shell.clientOf(r).optInt("ClientId")) {
            return false;
        }
        switch (list) {
            case "runsDashboard":
                return live;
            case "runsUnPosted":
                return st.equals("New");
            case "runsPosted":
                return st.equals("Open");
            case "runsApplied":
                return st.equals("Open") && db.first("runReleases", x -> x.optInt("RunId") == run.optInt("RunId")
                        && !x.isNull("RunAcceptedDate")) != null;
            case "runsMyHonks":
                return live && db.first("runReleases", x -> x.optInt("RunId") == run.optInt("RunId")
                        && x.optBoolean("IsHonk")) != null;
            case "runsPending":
                return (st.equals("New") || st.equals("Open") || st.equals("Accepted")) && !started(run);
            case "runsConfirmed":
                return st.equals("Filled") && !started(run);
            case "runsInProgress":
                return st.equals("Filled") && started(run);
            case "runsCancelled":
                return st.equals("Cancelled");
            case "runsPaid":
                return st.equals("Paid");
            default:
                return false;
        }
    }

    /** The search filters SearchRunActivity and DashboardSearchActivity append; absent ones pass. */
    static boolean matches(Store db, Request r, JSONObject run) throws JSONException {
        JSONObject view = view(db, r, run);
        JSONObject pick = view.getJSONObject("PickUpAddress");
        JSONObject drop = view.getJSONObject("DropOffAddress");
        Date start = Json.parse(run.optString("RunStart"));
        Date end = Json.parse(run.optString("RunEnd"));
        Date from = Json.parse(r.query("RunStart"));
        Date to = Json.parse(r.query("RunEnd"));
        Date created = Json.parse(run.optString("CreatedDate"));
        int days = r.queryInt("PostedWithin", 0);
        return contains(run.optString("RunADNumber"), r.query("RunADNumber"))
                && contains(view.getJSONObject("Client").optString("ClientName"), r.query("ClientName"))
                && same(view.getJSONObject("DriverClass").opt("DriverClassId"), r.query("DriverClassId"))
                && same(view.getJSONObject("DriverType").opt("DriverTypeId"), r.query("DriverTypeId"))
                && (either(pick, drop, "City", r.query("City")))
                && (either(pick, drop, "ZipCode", r.query("ZipCode")))
                && (either(pick, drop, "StateCode", r.query("StateCode")))
                && (from == null || start != null && !start.before(from))
                && (to == null || end != null && end.before(new Date(to.getTime() + 86400000L)))
                && same(run.optBoolean("IsTeamRun"), r.query("IsTeamRun"))
                && (contains(run.optString("RunTitle") + " " + run.optString("LoadDescription"), r.query("Keyword")))
                && (contains(pick.optString("City") + " " + drop.optString("City"), r.query("Location")))
                && (days <= 0 || created != null && created.getTime() > System.currentTimeMillis() - days * 86400000L);
    }

    private static boolean contains(String value, String wanted) {
        return wanted.isEmpty() || value.toLowerCase(Locale.US).contains(wanted.toLowerCase(Locale.US));
    }

    private static boolean same(Object value, String wanted) {
        return wanted.isEmpty() || String.valueOf(value).equalsIgnoreCase(wanted);
    }

    private static boolean either(JSONObject pick, JSONObject drop, String key, String wanted) {
        return wanted.isEmpty() || pick.optString(key).equalsIgnoreCase(wanted) || drop.optString(key).equalsIgnoreCase(wanted);
    }

    /** The run as the app reads it: the stored row with names filled in, its client, run AD and self link. */
    static JSONObject view(Store db, Request r, JSONObject run) throws JSONException {
        JSONObject v = Json.copy(run);
        v.put("DriverType", named(db, run, "DriverType", "driverTypes", "DriverTypeName"));
        v.put("DriverClass", named(db, run, "DriverClass", "driverClasses", "DriverClassName"));
        v.put("RunFrequency", named(db, run, "RunFrequency", "runFrequencies", "RunFrequencyName"));
        v.put("PickUpLocationType", named(db, run, "PickUpLocationType", "locationTypes", "LocationTypeName"));
        v.put("DropOffLocationType", named(db, run, "DropOffLocationType", "locationTypes", "LocationTypeName"));
        v.put("LoadingType", named(db, run, "LoadingType", "loadingTypes", "LoadingTypeName"));
        v.put("DeliveryScheduleType", named(db, run, "DeliveryScheduleType", "deliveryScheduleTypes", "DeliveryScheduleTypeName"));
        v.put("PickUpAddress", address(db, run.optJSONObject("PickUpAddress")));
        v.put("DropOffAddress", address(db, run.optJSONObject("DropOffAddress")));
        JSONObject client = db.find("clients", run.optInt("ClientId"));
        v.put("Client", Json.obj("ClientId", run.optInt("ClientId"), "ClientName", client == null ? "" : client.optString("ClientName")));
        v.put("RunAD", run.isNull("RunADId") ? JSONObject.NULL
                : Json.obj("RunADId", run.optInt("RunADId"), "RunADNumber", Json.str(run, "RunADNumber")));
        v.put("RunADNumber", Json.str(run, "RunADNumber"));
        v.put("Links", new JSONArray().put(Json.obj("Rel", "self", "Href", r.apiUrl("runs/" + run.getInt("RunId")))));
        return v;
    }

    /** A nested lookup reference {XId} given back as {XId, XName} from its lookup table. */
    private static Object named(Store db, JSONObject run, String key, String table, String nameKey) throws JSONException {
        JSONObject ref = run.optJSONObject(key);
        if (ref == null || ref.optInt(db.key(table)) == 0) {
            return JSONObject.NULL;
        }
        JSONObject row = db.find(table, ref.optInt(db.key(table)));
        return Json.obj(db.key(table), ref.optInt(db.key(table)), nameKey, row == null ? "" : row.optString(nameKey));
    }

    private static JSONObject address(Store db, JSONObject a) throws JSONException {
        JSONObject v = Json.obj("Address1", "", "Address2", "", "City", "", "ZipCode", "", "StateCode", "");
        if (a != null) {
            for (String k : Json.keys(a)) {
                v.put(k, a.isNull(k) ? "" : a.get(k));
            }
            JSONObject country = a.optJSONObject("Country");
            if (country != null) {
                JSONObject row = db.find("countries", country.optInt("CountryId"));
                v.put("Country", Json.obj("CountryId", country.optInt("CountryId"), "CountryName", row == null ? "" : row.optString("CountryName")));
            }
        }
        return v;
    }
}
