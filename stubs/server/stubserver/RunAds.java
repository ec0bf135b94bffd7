/*
 * Part of the backend stand-in (see StubServer): run ads. A carrier writes an ad (state "New"),
 * posts it to everyone, to distribution lists or to chosen drivers ("Posted"), honks drivers to
 * it, and may cancel it ("Cancelled"). A driver's standing on an ad is one runAdResponses row:
 * released to them, honked, applied (RunAcceptedDate with a comment), viewed by the carrier,
 * accepted into a run. The six lists the app shows are computed from these.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

final class RunAds {

    static final String NEW = "New";
    static final String POSTED = "Posted";
    static final String CANCELLED = "Cancelled";

    private RunAds() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        // the lists of RunAdListActivity, by the type it was opened with
        list(s, "runsADDashboard", (r, ad) -> driver(r)
                ? posted(ad) && open(db, ad, r) && !expired(ad)
                : own(r, ad) && posted(ad) && !expired(ad));
        list(s, "runsADUnPosted", (r, ad) -> !driver(r) && own(r, ad) && status(ad).equals(NEW));
        list(s, "runsADPosted", (r, ad) -> driver(r) ? posted(ad) && open(db, ad, r) : own(r, ad) && posted(ad));
        list(s, "runsADApplied", (r, ad) -> driver(r)
                ? !cancelled(ad) && applied(response(db, ad, Shell.driverOf(r).optInt("DriverId")))
                : own(r, ad) && posted(ad) && !responders(db, ad.optInt("RunADId")).isEmpty());
        list(s, "runsADCancelled", (r, ad) -> cancelled(ad)
                && (driver(r) ? response(db, ad, Shell.driverOf(r).optInt("DriverId")) != null : own(r, ad)));
        list(s, "runsADMyHonks", (r, ad) -> !cancelled(ad) && (driver(r)
                ? honked(response(db, ad, Shell.driverOf(r).optInt("DriverId")))
                : own(r, ad) && db.first("runAdResponses", x -> x.optInt("RunADId") == ad.optInt("RunADId")
                        && x.optBoolean("IsHonked")) != null));

        // one ad: read, write, cancel, delete
        s.api("GET", "runAD/getRunADConfigValues", r -> config(db, r));
        s.api("GET", "runAD/{id}", r -> view(db, readable(db, r)));
        s.api("POST", "runAD", r -> {
            JSONObject ad = Json.obj("ClientId", Shell.clientOf(r).getInt("ClientId"), "RunStatus", Json.obj("RunStatusName", NEW),
                    "CreatedDate", Json.now(), "IsPostedToAll", false, "PostedDate", null, "CancelledDate", null,
                    "ConfirmationByDate", null, "DropOffAddress", address(new JSONObject()));
            db.insert("runAds", ad);
            ad.put("RunADNumber", "RA-" + (1000 + ad.getInt("RunADId")));
            try {
                write(db, ad, r.json());
            } catch (RuntimeException e) {
                db.delete("runAds", ad.getInt("RunADId"));
                throw e;
            }
            return Json.obj("RunADId", ad.getInt("RunADId"));
        });
        s.api("PUT", "runAD/{id}", r -> {
            JSONObject ad = mine(db, r);
            if (cancelled(ad)) {
                throw new StubServer.ApiError(400, "A cancelled run ad can't be changed.");
            }
            write(db, ad, r.json());
            return null;
        });
        s.api("PUT", "runAD/{id}/cancelRunAD", r -> {
            mine(db, r).put("RunStatus", Json.obj("RunStatusName", CANCELLED)).put("CancelledDate", Json.now());
            return null;
        });
        s.api("DELETE", "runAD/{id}", r -> {
            int id = mine(db, r).getInt("RunADId");
            db.delete("runAds", id);
            for (String table : new String[]{"runAdResponses", "runAdEndorsements"}) {
                for (JSONObject x : db.where(table, x -> x.optInt("RunADId") == id)) {
                    db.delete(table, x.getInt(db.key(table)));
                }
            }
            return null;
        });
        s.api("GET", "runAD/{id}/validateRunAD", r -> {
            JSONObject ad = mine(db, r);
            if (cancelled(ad)) {
                return Json.obj("Message", "This run ad is cancelled.");
            }
            return Json.obj("Message", responders(db, ad.getInt("RunADId")).isEmpty()
                    ? "No driver has applied to this run ad yet." : "Success");
        });

        // endorsements the ad asks for
        s.api("GET", "runsAD/{id}/endorsementList", r -> {
            int id = r.paramInt("id");
            JSONArray list = new JSONArray();
            for (JSONObject skill : db.where("equipmentSkills", x -> x.optString("Category").equals("Endorsement"))) {
                int skillId = skill.getInt("EquipmentSkillId");
                list.put(Json.obj("EquipmentSkillId", skillId, "EquipmentSkillName", skill.getString("EquipmentSkillName"),
                        "IsAssigned", db.first("runAdEndorsements", x -> x.optInt("RunADId") == id
                                && x.optInt("EquipmentSkillId") == skillId) != null));
            }
            return Json.obj("Endorsements", list);
        });
        s.api("PUT", "runsAD/{id}/runADEquipmentSkills", r -> {
            int id = mine(db, r).getInt("RunADId");
            JSONArray ids = r.jsonArray();
            for (JSONObject x : db.where("runAdEndorsements", x -> x.optInt("RunADId") == id)) {
                db.delete("runAdEndorsements", x.getInt("RunADEquipmentSkillId"));
            }
            for (int i = 0; i < ids.length(); i++) {
                db.get("equipmentSkills", ids.getInt(i));
                db.insert("runAdEndorsements", Json.obj("RunADId", id, "EquipmentSkillId", ids.getInt(i)));
            }
            return null;
        });
        s.api("GET", "runsAD/{id}/runADEndorsements", r -> {
            int id = readable(db, r).getInt("RunADId");
            JSONArray list = new JSONArray();
            for (JSONObject x : db.where("runAdEndorsements", e -> e.optInt("RunADId") == id)) {
                list.put(Json.obj("RunADEquipmentSkillId", x.getInt("RunADEquipmentSkillId"),
                        "EquipmentSkill", db.get("equipmentSkills", x.getInt("EquipmentSkillId"))));
            }
            return Json.obj("RunADEquipmentSkills", list);
        });

        // posting, releasing and honking
        s.api("PUT", "runsAD/{id}/runADPost", r -> {
            post(mine(db, r)).put("IsPostedToAll", true);
            return null;
        });
        s.api("PUT", "runsAD/{id}/runADPostAll", r -> {
            JSONObject ad = post(mine(db, r));
            for (int driverId : listDrivers(db, r.jsonArray())) {
                standing(db, ad, driverId).put("IsReleased", true);
            }
            return null;
        });
        s.api("POST", "runsAD/{id}/runDriverDistributionADReleaseList", r -> {
            JSONObject ad = mine(db, r);
            JSONArray list = new JSONArray();
            for (int driverId : listDrivers(db, r.jsonArray())) {
                JSONObject d = db.get("drivers", driverId);
                JSONObject x = response(db, ad, driverId);
                list.put(Json.obj("DriverId", driverId, "FirstName", Json.str(d, "FirstName"),
                        "MiddleName", Json.str(d, "MiddleName"), "LastName", Json.str(d, "LastName"),
                        "IsReleased", x != null && x.optBoolean("IsReleased")));
            }
            return Json.obj("DriverDistributionReleaseLists", list);
        });
        s.api("PUT", "runsAD/{id}/runADPostDrivers", r -> {
            JSONObject ad = post(mine(db, r));
            JSONArray ids = r.jsonArray();
            for (int i = 0; i < ids.length(); i++) {
                standing(db, ad, db.get("drivers", ids.getInt(i)).getInt("DriverId")).put("IsReleased", true);
            }
            return null;
        });
        s.api("PUT", "runsAD/{id}/runADHonkDrivers", r -> {
            JSONObject ad = mine(db, r);
            JSONArray ids = r.jsonArray();
            for (int i = 0; i < ids.length(); i++) {
                honk(db, ad, db.get("drivers", ids.getInt(i)).getInt("DriverId"));
            }
            return null;
        });
        s.api("GET", "runsADToHonk", r -> {
            int driverId = db.get("drivers", r.queryInt("driverId", 0)).getInt("DriverId");
            List<JSONObject> ads = new ArrayList<>();
            for (JSONObject ad : db.where("runAds", ad -> own(r, ad) && !cancelled(ad) && !expired(ad)
                    && !honked(response(db, ad, driverId)) && !applied(response(db, ad, driverId))
                    && like(ad.optString("RunADNumber"), r.query("RunAdNumber"))
                    && like(ad.optString("RunTitle"), r.query("RunTitle"))
                    && sameDay(ad.optString("PickUpDate"), r.query("RunStart"))
                    && like(ad.optJSONObject("PickUpAddress").optString("City"), r.query("City"))
                    && like(ad.optJSONObject("PickUpAddress").optString("StateCode"), r.query("StateCode")))) {
                ads.add(view(db, ad));
            }
            JSONObject page = StubServer.page(r, ads, "runsADToHonk");
            JSONArray links = page.getJSONArray("Links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                link.put("Href", link.getString("Href").replace("?", "?driverId=" + driverId + "&"));
            }
            return page;
        });
        s.api("PUT", "drivers/{driverId}/honkDriverToRunsAD", r -> {
            int driverId = db.get("drivers", r.paramInt("driverId")).getInt("DriverId");
            JSONArray ids = r.jsonArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject ad = db.get("runAds", ids.getInt(i));
                if (!own(r, ad)) {
                    throw new StubServer.ApiError(404, "No runAds record " + ids.getInt(i) + ".");
                }
                honk(db, ad, driverId);
            }
            return null;
        });

        // the driver's side: state, apply, withdraw
        s.api("GET", "runsAD/{id}/checkRunADAccepted", r -> yes(applied(myResponse(db, r))));
        s.api("GET", "runsAD/{id}/checkRunADDriverAccepted", r -> yes(onRun(db, readable(db, r), Shell.driverOf(r).getInt("DriverId"))));
        s.api("GET", "runsAD/{id}/checkEndorsementRunADApplied", r -> {
            JSONObject ad = readable(db, r);
            JSONObject driver = Shell.driverOf(r);
            if (!posted(ad) || expired(ad)) {
                return Json.obj("Message", "This run ad is no longer open.");
            }
            if (driver.isNull("ApprovedDate")) {
                return Json.obj("Message", "Your profile must be approved before you can apply.");
            }
            int needed = ad.getJSONObject("DriverClass").optInt("DriverClassId");
            if (driver.optInt("DriverClassId") == 0 || driver.optInt("DriverClassId") > needed) {
                return Json.obj("Message", "This run needs a " + ad.getJSONObject("DriverClass").optString("DriverClassName") + " driver.");
            }
            for (JSONObject e : db.where("runAdEndorsements", e -> e.optInt("RunADId") == ad.optInt("RunADId"))) {
                if (db.first("driverExperiences", x -> x.optInt("DriverId") == driver.optInt("DriverId")
                        && x.optInt("EquipmentSkillId") == e.optInt("EquipmentSkillId")) == null) {
                    return Json.obj("Message", "This run needs the " + db.get("equipmentSkills", e.getInt("EquipmentSkillId"))
                            .getString("EquipmentSkillName") + " endorsement, which your profile does not list.");
                }
            }
            return Json.obj("Message", "Success");
        });
        s.api("GET", "runsAD/{id}/checkOtherRunADApplied", r -> {
            JSONObject ad = readable(db, r);
            int driverId = Shell.driverOf(r).getInt("DriverId");
            for (JSONObject x : db.where("runAdResponses", x -> x.optInt("DriverId") == driverId && applied(x)
                    && x.optInt("RunADId") != ad.optInt("RunADId"))) {
                JSONObject other = db.find("runAds", x.getInt("RunADId"));
                if (other != null && !cancelled(other) && overlaps(ad, other)) {
                    return Json.obj("Message", "You have already applied to run ad " + other.optString("RunADNumber")
                            + " on these dates. Do you want to apply anyway?");
                }
            }
            return Json.obj("Message", "Success");
        });
        s.api("PUT", "runsAD/{id}/respondRunADReleaseWithComment", r -> {
            JSONObject ad = readable(db, r);
            if (!posted(ad) || expired(ad)) {
                return Json.obj("Message", "This run ad is no longer open.");
            }
            JSONObject x = standing(db, ad, Shell.driverOf(r).getInt("DriverId"));
            if (applied(x)) {
                return Json.obj("Message", "You have already applied to this run ad.");
            }
            x.put("RunAcceptedDate", Json.now()).put("DriverComment", r.json().optString("DriverComment"))
                    .put("IsViewedByCarrier", false);
            return Json.obj("Message", "Success");
        });
        s.api("PUT", "runsAD/{id}/unApplyRunADRelease", r -> {
            JSONObject x = myResponse(db, r);
            if (!applied(x)) {
                throw new StubServer.ApiError(400, "You have not applied to this run ad.");
            }
            if (onRun(db, readable(db, r), x.getInt("DriverId"))) {
                throw new StubServer.ApiError(400, "The carrier has already accepted you for this run.");
            }
            x.put("RunAcceptedDate", JSONObject.NULL).put("DriverComment", "");
            return null;
        });

        // the carrier's side: who applied, and the runs made from the ad
        s.api("GET", "runsAD/{id}/runADReleasesResponded", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject x : responders(db, mine(db, r).getInt("RunADId"))) {
                JSONObject d = db.get("drivers", x.getInt("DriverId"));
                list.put(Json.copy(x).put("Driver", Json.obj("DriverId", d.getInt("DriverId"),
                        "FirstName", Json.str(d, "FirstName"), "LastName", Json.str(d, "LastName"))));
            }
            return Json.obj("RunReleases", list);
        });
        s.api("PUT", "runsAD/{id}/viewedByCarrierAD/{driverId}", r -> {
            JSONObject x = response(db, mine(db, r), r.paramInt("driverId"));
            if (x == null) {
                throw new StubServer.ApiError(404, "This driver has not responded to the run ad.");
            }
            x.put("IsViewedByCarrier", true);
            return null;
        });
        s.api("GET", "runsByRunAdId/{id}", r -> {
            int id = mine(db, r).getInt("RunADId");
            JSONArray runs = new JSONArray();
            for (JSONObject run : db.where("runs", run -> run.optInt("RunADId") == id)) {
                List<String> names = new ArrayList<>();
                for (JSONObject rd : db.where("runDrivers", x -> x.optInt("RunId") == run.optInt("RunId") && !x.optBoolean("IsCancelledByDriver"))) {
                    JSONObject d = db.get("drivers", rd.getInt("DriverId"));
                    names.add(Json.str(d, "FirstName") + " " + Json.str(d, "LastName"));
                }
                runs.put(Json.copy(run).put("RunDriverNames", String.join(", ", names)));
            }
            return Json.obj("Items", runs);
        });

        // honking a driver to the carrier's open runs (the runs and their releases are the runs area's tables)
        s.api("GET", "runsToHonk", r -> {
            int clientId = Shell.clientOf(r).getInt("ClientId");
            List<JSONObject> runs = new ArrayList<>();
            for (JSONObject run : db.where("runs", run -> run.optInt("ClientId") == clientId && status(run).equals("Open")
                    && like(Json.str(run, "RunNumber"), r.query("runNumber"))
                    && like(Json.str(run, "RunTitle"), r.query("runTitle"))
                    && sameDay(run.optString("RunStart"), r.query("RunStart"))
                    && like(run.optJSONObject("PickUpAddress") == null ? "" : run.optJSONObject("PickUpAddress").optString("City"), r.query("City"))
                    && like(run.optJSONObject("PickUpAddress") == null ? "" : run.optJSONObject("PickUpAddress").optString("StateCode"), r.query("StateCode")))) {
                runs.add(run);
            }
            return StubServer.page(r, runs, "runsToHonk");
        });
        s.api("PUT", "drivers/{driverId}/honkDriverToRuns", r -> {
            int driverId = db.get("drivers", r.paramInt("driverId")).getInt("DriverId");
            int clientId = Shell.clientOf(r).getInt("ClientId");
            JSONArray ids = r.jsonArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject run = db.get("runs", ids.getInt(i));
                if (run.optInt("ClientId") != clientId || !status(run).equals("Open")) {
                    throw new StubServer.ApiError(400, "Run " + Json.str(run, "RunNumber") + " is not open for drivers.");
                }
                JSONObject release = db.first("runReleases", x -> x.optInt("RunId") == run.optInt("RunId") && x.optInt("DriverId") == driverId);
                if (release == null) {
                    db.insert("runReleases", Json.obj("RunId", run.getInt("RunId"), "DriverId", driverId, "ClientId", clientId,
                            "ReleaseDate", Json.now(), "IsHonk", true, "RunAcceptedDate", null, "DriverComment", "", "IsViewedByCarrier", false));
                } else {
                    release.put("IsHonk", true);
                }
            }
            return null;
        });
    }

    // ---- lists and filters

    private static void list(StubServer s, String path, BiPredicate<Request, JSONObject> member) {
        s.api("GET", path, r -> {
            List<JSONObject> ads = new ArrayList<>();
            for (JSONObject ad : s.store.where("runAds", ad -> member.test(r, ad) && matches(s.store, r, ad))) {
                ads.add(view(s.store, ad));
            }
            return StubServer.page(r, ads, path);
        });
    }

    /** The quick and advanced search filters the app appends to the list query. */
    private static boolean matches(Store db, Request r, JSONObject ad) {
        JSONObject pick = ad.optJSONObject("PickUpAddress");
        JSONObject client = db.find("clients", ad.optInt("ClientId"));
        String keyword = r.query("Keyword");
        String location = r.query("Location");
        int days = r.queryInt("PostedWithin", 0);
        Date posted = Json.parse(ad.optString("PostedDate"));
        Date start = Json.parse(r.query("RunStart"));
        Date end = Json.parse(r.query("RunEnd"));
        String jobTypes = "," + r.query("JobType").replace(" ", "") + ",";
        return (like(ad.optString("RunTitle"), keyword) || like(ad.optString("RunDescription"), keyword))
                && (like(pick.optString("City"), location) || like(pick.optString("ZipCode"), location)
                        || like(pick.optString("StateCode"), location))
                && (days == 0 || posted != null && posted.getTime() >= System.currentTimeMillis() - days * 86400000L)
                && like(ad.optString("RunADNumber"), r.query("RunADNumber"))
                && like(client == null ? "" : client.optString("ClientName"), r.query("ClientName"))
                && idIs(ad, "DriverClass", "DriverClassId", r.query("DriverClassId"))
                && idIs(ad, "DriverType", "DriverTypeId", r.query("DriverTypeId"))
                && like(pick.optString("City"), r.query("City"))
                && like(pick.optString("ZipCode"), r.query("ZipCode"))
                && like(pick.optString("StateCode"), r.query("StateCode"))
                && (start == null || !Json.parse(ad.optString("PickUpDate")).before(start))
                && (end == null || !Json.parse(ad.optString("DropOffDate")).after(end))
                && (r.query("IsTeamRun").isEmpty() || ad.optBoolean("IsTeamRun") == Boolean.parseBoolean(r.query("IsTeamRun")))
                && (jobTypes.equals(",,") || jobTypes.contains("," + ad.optJSONObject("JobType").optInt("JobTypeId") + ","));
    }

    private static boolean like(String value, String wanted) {
        return wanted.isEmpty() || value.toLowerCase(Locale.US).contains(wanted.toLowerCase(Locale.US));
    }

    private static boolean idIs(JSONObject ad, String part, String key, String wanted) {
        return wanted.isEmpty() || wanted.equals("0") || wanted.equals(String.valueOf(ad.optJSONObject(part).optInt(key)));
    }

    private static boolean sameDay(String date, String wanted) {
        Date want = Json.parse(wanted);
        return want == null || Json.date(want).substring(0, 10).equals(date.length() < 10 ? "" : date.substring(0, 10));
    }

    // ---- states

    private static boolean driver(Request r) {
        return r.user.optInt("RoleId") == Shell.ROLE_DRIVER;
    }

    private static boolean own(Request r, JSONObject ad) {
        return !driver(r) && ad.optInt("ClientId") == Shell.clientOf(r).optInt("ClientId");
    }

    private static String status(JSONObject ad) {
        return ad.optJSONObject("RunStatus").optString("RunStatusName");
    }

    private static boolean posted(JSONObject ad) {
        return status(ad).equals(POSTED);
    }

    private static boolean cancelled(JSONObject ad) {
        return status(ad).equals(CANCELLED);
    }

    private static boolean expired(JSONObject ad) {
        Date exp = Json.parse(ad.optString("RunExpirationDate"));
        return exp != null && Json.date(exp).substring(0, 10).compareTo(Json.now().substring(0, 10)) < 0;
    }

    private static boolean applied(JSONObject response) {
        return response != null && !response.isNull("RunAcceptedDate");
    }

    private static boolean honked(JSONObject response) {
        return response != null && response.optBoolean("IsHonked");
    }

    /** Whether a driver may see a posted ad: posted to everyone, or released or honked to them. */
    private static boolean open(Store db, JSONObject ad, Request r) {
        JSONObject x = response(db, ad, Shell.driverOf(r).optInt("DriverId"));
        return ad.optBoolean("IsPostedToAll") || x != null && (x.optBoolean("IsReleased") || x.optBoolean("IsHonked"));
    }

    private static JSONObject post(JSONObject ad) throws JSONException {
        if (cancelled(ad)) {
            throw new StubServer.ApiError(400, "A cancelled run ad can't be posted.");
        }
        if (!posted(ad)) {
            ad.put("RunStatus", Json.obj("RunStatusName", POSTED)).put("PostedDate", Json.now());
        }
        return ad;
    }

    private static void honk(Store db, JSONObject ad, int driverId) throws JSONException {
        post(ad);
        standing(db, ad, driverId).put("IsReleased", true).put("IsHonked", true);
    }

    private static JSONObject response(Store db, JSONObject ad, int driverId) {
        return db.first("runAdResponses", x -> x.optInt("RunADId") == ad.optInt("RunADId") && x.optInt("DriverId") == driverId);
    }

    /** The driver's response row on the ad, made when there is none yet. */
    private static JSONObject standing(Store db, JSONObject ad, int driverId) {
        JSONObject x = response(db, ad, driverId);
        return x != null ? x : db.insert("runAdResponses", Json.obj("RunADId", ad.optInt("RunADId"), "DriverId", driverId,
                "IsReleased", false, "IsHonked", false, "RunAcceptedDate", null, "DriverComment", "",
                "IsViewedByCarrier", false));
    }

    private static JSONObject myResponse(Store db, Request r) {
        return response(db, readable(db, r), Shell.driverOf(r).optInt("DriverId"));
    }

    private static List<JSONObject> responders(Store db, int runAdId) {
        return db.where("runAdResponses", x -> x.optInt("RunADId") == runAdId && applied(x));
    }

    /** The approved drivers on the given distribution lists (distributionListDrivers rows). */
    private static Set<Integer> listDrivers(Store db, JSONArray listIds) throws JSONException {
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < listIds.length(); i++) {
            int listId = db.get("distributionLists", listIds.getInt(i)).getInt("DistributionListId");
            for (JSONObject member : db.where("distributionListDrivers", x -> x.optInt("DistributionListId") == listId)) {
                JSONObject d = db.find("drivers", member.optInt("DriverId"));
                if (d != null && !d.isNull("ApprovedDate")) {
                    ids.add(d.getInt("DriverId"));
                }
            }
        }
        return ids;
    }

    /** Whether the carrier has taken the driver on a run made from the ad (and the driver is still on it). */
    private static boolean onRun(Store db, JSONObject ad, int driverId) {
        return db.first("runDrivers", rd -> rd.optInt("DriverId") == driverId && !rd.optBoolean("IsCancelledByDriver")
                && runOf(db, rd, ad.optInt("RunADId"))) != null;
    }

    private static boolean runOf(Store db, JSONObject runDriver, int runAdId) {
        JSONObject run = db.find("runs", runDriver.optInt("RunId"));
        return run != null && run.optInt("RunADId") == runAdId && !status(run).equals(CANCELLED);
    }

    private static boolean overlaps(JSONObject a, JSONObject b) {
        return a.optString("PickUpDate").compareTo(b.optString("DropOffDate")) <= 0
                && b.optString("PickUpDate").compareTo(a.optString("DropOffDate")) <= 0;
    }

    private static JSONObject yes(boolean yes) {
        return Json.obj("Message", yes ? "YES" : "NO");
    }

    // ---- reading and writing one ad

    /** The ad the token's carrier owns (404 for anyone else). */
    private static JSONObject mine(Store db, Request r) {
        JSONObject ad = db.get("runAds", r.paramInt("id"));
        if (!own(r, ad)) {
            throw new StubServer.ApiError(404, "No runAds record " + r.paramInt("id") + ".");
        }
        return ad;
    }

    /** The ad as its carrier, or a driver it is open or was ever offered to, may read it. */
    private static JSONObject readable(Store db, Request r) {
        JSONObject ad = db.get("runAds", r.paramInt("id"));
        if (driver(r) ? !posted(ad) && response(db, ad, Shell.driverOf(r).optInt("DriverId")) == null : !own(r, ad)) {
            throw new StubServer.ApiError(404, "No runAds record " + r.paramInt("id") + ".");
        }
        return ad;
    }

    /** The ad as the app reads it: the stored row with the carrier's name. */
    private static JSONObject view(Store db, JSONObject ad) throws JSONException {
        JSONObject client = db.find("clients", ad.optInt("ClientId"));
        return Json.copy(ad).put("Client", Json.obj("ClientId", ad.optInt("ClientId"),
                "ClientName", client == null ? "" : Json.str(client, "ClientName")));
    }

    /** Applies the editor's body to an ad: lookups by id, ISO dates, the cost worked out. */
    private static void write(Store db, JSONObject ad, JSONObject body) throws JSONException {
        String[][] lookups = {{"DriverClass", "driverClasses", "DriverClassId", "DriverClassName"},
                {"DriverType", "driverTypes", "DriverTypeId", "DriverTypeName"},
                {"JobType", "jobTypes", "JobTypeId", "JobTypeName"},
                {"PaymentMethod", "paymentMethods", "PaymentMethodId", "PaymentMethodName"}};
        for (String[] l : lookups) {
            JSONObject sent = body.optJSONObject(l[0]);
            if (sent != null) {
                JSONObject row = db.get(l[1], sent.getInt(l[2]));
                body.put(l[0], Json.obj(l[2], row.getInt(l[2]), l[3], row.getString(l[3])));
            }
        }
        for (String key : new String[]{"PickUpAddress", "DropOffAddress"}) {
            if (body.optJSONObject(key) != null) {
                body.put(key, address(body.getJSONObject(key)));
            }
        }
        for (String key : new String[]{"PickUpDate", "DropOffDate", "RunExpirationDate"}) {
            if (body.has(key)) {
                Date d = Json.parse(body.optString(key));
                if (d == null) {
                    throw new StubServer.ApiError(400, key + " is not a date.");
                }
                body.put(key, Json.date(d));
            }
        }
        if (body.has("RunExpirationDate")) {
            body.put("ConfirmationByDate", body.getString("RunExpirationDate"));
        }
        for (String key : new String[]{"RunStatus", "RunADId", "RunADNumber", "ClientId", "Client", "CreatedDate",
                "PostedDate", "CancelledDate", "IsPostedToAll", "EstimatedCostPerDriver", "BBHCommission"}) {
            body.remove(key);
        }
        db.update("runAds", ad.getInt("RunADId"), body);
        double pay = number(ad.optString("EstimatedPayPerDriver"));
        double cost = pay * number(ad.optString("ExpectedDaysToComplete")) * Math.max(1, ad.optInt("TeamSize", 1));
        double commission = cost * number(Shell.configValue(db, "Run_Ad_Commission_Percent")) / 100;
        ad.put("EstimatedCostPerDriver", money(cost + commission)).put("BBHCommission", money(commission));
    }

    private static JSONObject address(JSONObject sent) {
        return Json.obj("Address1", Json.str(sent, "Address1"), "Address2", Json.str(sent, "Address2"),
                "City", Json.str(sent, "City"), "ZipCode", Json.str(sent, "ZipCode"), "StateCode", Json.str(sent, "StateCode"));
    }

    /** The editor's limits from the application configuration and the cost for the values given. */
    private static JSONObject config(Store db, Request r) {
        double pay = number(r.query("estimatedPayPerDriver"));
        double days = number(r.query("numberOfDays"));
        double cost = pay * days * Math.max(1, r.queryInt("teamSize", 1));
        cost += cost * number(Shell.configValue(db, "Run_Ad_Commission_Percent")) / 100;
        return Json.obj("Estimated_Cost_Per_Driver", money(cost),
                "Maximum_No_Of_Days_To_Complete_Run", configInt(db, "Maximum_No_Of_Days_To_Complete_Run"),
                "Maximum_No_Of_Stops_During_Run", configInt(db, "Maximum_No_Of_Stops_During_Run"),
                "Maximum_Estimated_Pay_Per_Driver", configInt(db, "Maximum_Estimated_Pay_Per_Driver"),
                "Run_Ad_Expiry_Days", configInt(db, "Run_Ad_Expiry_Days"));
    }

    private static int configInt(Store db, String key) {
        return (int) number(Shell.configValue(db, key));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }
}
