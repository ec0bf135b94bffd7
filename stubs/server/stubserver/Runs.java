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
    }

    static String status(JSONObject run) {
        JSONObject st = run.optJSONObject("RunStatus");
        return st == null ? "" : st.optString("RunStatusName");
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
        String st = status(run);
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
