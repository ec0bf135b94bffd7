/*
 * Part of the backend stand-in (see StubServer): the carrier's profile (details, carrier
 * operations, logo, stored cards), the driver list a carrier browses and searches, and saved
 * searches.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class Carriers {

    /** Keys of the client record the profile form may not change. */
    private static final String[] FIXED = {"ClientId", "UserId", "ApprovedDate", "SubmittedForApprovalDate",
            "IsSuspended", "Discount", "EscrowClientToken", "EscrowBillingAddressId", "CarrierOperationIds",
            "LogoImage", "LogoFileName"};

    private Carriers() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        s.api("PUT", "clients/UpdateClient", r -> {
            JSONObject client = Shell.clientOf(r);
            JSONObject changes = r.json();
            for (String key : FIXED) {
                changes.remove(key);
            }
            if (changes.has("ClientName") && Json.str(changes, "ClientName").trim().isEmpty()) {
                throw new StubServer.ApiError(400, "Carrier Name is required.");
            }
            JSONObject description = changes.optJSONObject("ClientDescription");
            if (description != null) {
                changes.put("ClientDescriptionId", description.opt("ClientDescriptionId"));
            }
            db.update("clients", client.getInt("ClientId"), changes);
            return null;
        });
        s.api("GET", "clients/carrierOperationList", r -> {
            JSONArray assigned = Shell.clientOf(r).optJSONArray("CarrierOperationIds");
            JSONArray list = new JSONArray();
            for (JSONObject op : db.all("carrierOperations")) {
                list.put(Json.copy(op).put("IsAssigned", contains(assigned, op.getInt("CarrierOperationId"))));
            }
            return Json.obj("CarrierOperationClientLists", list);
        });
        s.api("PUT", "clients/updateCarrierOperations", r -> {
            JSONArray ids = r.jsonArray();
            for (int i = 0; i < ids.length(); i++) {
                if (db.find("carrierOperations", ids.optInt(i)) == null) {
                    throw new StubServer.ApiError(400, "No carrier operation " + ids.opt(i) + ".");
                }
            }
            Shell.clientOf(r).put("CarrierOperationIds", ids);
            return null;
        });
        s.api("POST", "clients/clientLogoImageAddFile", r -> {
            Object[] file = r.file();
            if (file == null || ((byte[]) file[1]).length == 0) {
                throw new StubServer.ApiError(400, "No file was uploaded.");
            }
            Shell.clientOf(r).put("LogoFileName", file[0])
                    .put("LogoImage", Base64.getEncoder().encodeToString((byte[]) file[1]));
            return null;
        });
        s.api("GET", "clients/clientLogoImage", r -> Json.obj("LogoImage", Json.str(Shell.clientOf(r), "LogoImage")));
        s.api("GET", "clients/clientCards", r -> {
            int clientId = Shell.clientOf(r).getInt("ClientId");
            return Json.obj("ClientCards", Json.array(db.where("clientCards", c -> c.optInt("ClientId") == clientId)));
        });
        s.api("PUT", "clients/saveClientFinancialInformationNotification", r -> {
            db.insert("communicationLogs", Json.obj("UserId", r.userId(), "AppNotificationSendDate", Json.now(),
                    "AppNotificationContent", "Your payment profile has been saved."));
            return null;
        });

        s.api("POST", "viewDrivers", r -> {
            JSONObject search = r.json();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject d : db.all("drivers")) {
                JSONObject row = driverRow(db, d);
                if (matches(db, d, row, search)) {
                    rows.add(row);
                }
            }
            return StubServer.page(r, rows, "viewDrivers");
        });
        s.api("POST", "drivers/{id}/notifyIncompleteProfile", r -> {
            JSONObject driver = db.get("drivers", r.paramInt("id"));
            if (!driver.isNull("ApprovedDate")) {
                throw new StubServer.ApiError(400, "This driver's profile is complete.");
            }
            db.insert("communicationLogs", Json.obj("UserId", driver.getInt("UserId"),
                    "AppNotificationSendDate", Json.now(),
                    "AppNotificationContent", Shell.clientOf(r).optString("ClientName")
                            + " would like to see your profile. Please complete it and send it for approval."));
            return null;
        });

        s.api("POST", "searches", r -> {
            JSONObject body = r.json();
            if (Json.str(body, "SearchName").trim().isEmpty()) {
                throw new StubServer.ApiError(400, "SearchName is required.");
            }
            try {
                new JSONObject(Json.str(body, "SearchJson"));
            } catch (JSONException e) {
                throw new StubServer.ApiError(400, "SearchJson is not a JSON object.");
            }
            return db.insert("searches", Json.obj("UserId", r.userId(), "SearchName", body.getString("SearchName").trim(),
                    "EntityTypeId", body.optInt("EntityTypeId"), "SearchJson", body.getString("SearchJson"),
                    "CreatedDate", Json.now()));
        });
        s.api("GET", "searchesByType/{type}", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject x : db.where("searches", x -> x.optInt("UserId") == r.userId()
                    && x.optInt("EntityTypeId") == r.paramInt("type"))) {
                list.put(Json.obj("SearchId", x.getInt("SearchId"), "SearchName", x.getString("SearchName")));
            }
            return Json.obj("Searches", list);
        });
        s.api("GET", "searches/{id}", r -> {
            JSONObject search = db.get("searches", r.paramInt("id"));
            if (search.optInt("UserId") != r.userId()) {
                throw new StubServer.ApiError(404, "No searches record " + r.paramInt("id") + ".");
            }
            return search;
        });
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Rows of another area's table for one driver; none while that table is not in the seed. */
    private static List<JSONObject> rowsOf(Store db, String table, int driverId) {
        if (db.key(table) == null) {
            return new ArrayList<>();
        }
        return db.where(table, x -> x.optInt("DriverId") == driverId);
    }

    /** An id kept either flat on the row or inside its nested part (e.g. EquipmentSkill{EquipmentSkillId}). */
    private static int idOf(JSONObject row, String part, String key) {
        JSONObject nested = row.optJSONObject(part);
        return row.has(key) ? row.optInt(key) : nested == null ? 0 : nested.optInt(key);
    }

    /** The driver's skills, equipment and endorsements: the driverExperiences table, else the row's own list. */
    private static List<JSONObject> experiencesOf(Store db, JSONObject driver) {
        List<JSONObject> rows = rowsOf(db, "driverExperiences", driver.optInt("DriverId"));
        JSONArray own = driver.optJSONArray("DriverExperiences");
        if (rows.isEmpty() && own != null) {
            for (int i = 0; i < own.length(); i++) {
                rows.add(own.optJSONObject(i));
            }
        }
        return rows;
    }

    /** The current address: the driverAddresses row marked current, else the row's city, state and zip code. */
    private static JSONObject currentAddress(Store db, JSONObject driver) {
        for (JSONObject a : rowsOf(db, "driverAddresses", driver.optInt("DriverId"))) {
            if (a.optBoolean("IsCurrentAddress")) {
                return Json.obj("City", Json.str(a, "City"), "StateCode", Json.str(a, "StateCode"),
                        "ZipCode", Json.str(a, "ZipCode"));
            }
        }
        String zip = Json.str(driver, "ZipCode");
        JSONObject z = db.first("zipCodes", x -> x.optString("ZipCode").equals(zip));
        String city = Json.str(driver, "City");
        String state = Json.str(driver, "StateCode");
        return Json.obj("City", city.isEmpty() && z != null ? z.optString("City") : city,
                "StateCode", state.isEmpty() && z != null ? z.optString("State") : state, "ZipCode", zip);
    }

    /** The names of the driver's experiences of one category, joined with ", ". */
    private static String names(Store db, List<JSONObject> experiences, String category) {
        List<String> names = new ArrayList<>();
        for (JSONObject e : experiences) {
            JSONObject skill = db.find("equipmentSkills", idOf(e, "EquipmentSkill", "EquipmentSkillId"));
            if (skill != null && skill.optString("Category").equals(category)) {
                names.add(skill.optString("EquipmentSkillName"));
            }
        }
        return String.join(", ", names);
    }

    /** A driver as the carrier's list shows it (DriverJSONAdapter's row). */
    static JSONObject driverRow(Store db, JSONObject d) {
        List<JSONObject> experiences = experiencesOf(db, d);
        JSONObject type = d.isNull("DriverTypeId") ? null : db.find("driverTypes", d.optInt("DriverTypeId"));
        return Json.obj("DriverId", d.optInt("DriverId"), "FirstName", Json.str(d, "FirstName"),
                "LastName", Json.str(d, "LastName"), "CurrentAddress", currentAddress(db, d),
                "EquipmentSkillSet", names(db, experiences, "Equipment"),
                "ExperienceSkillSet", names(db, experiences, "Skill"),
                "DriverType", Json.obj("DriverTypeName", type == null ? "" : type.optString("DriverTypeName")),
                "ApprovedDate", d.isNull("ApprovedDate") ? null : d.opt("ApprovedDate"));
    }

    /** Whether the driver meets every filter the search sets (a null or absent key sets none). */
    private static boolean matches(Store db, JSONObject d, JSONObject row, JSONObject search) throws JSONException {
        JSONObject address = row.getJSONObject("CurrentAddress");
        String name = row.getString("FirstName") + " " + row.getString("LastName");
        String keyword = Json.str(search, "Keyword").trim().toLowerCase();
        if (!keyword.isEmpty() && !(name + " " + row.getString("EquipmentSkillSet") + " " + row.getString("ExperienceSkillSet")
                + " " + row.getJSONObject("DriverType").getString("DriverTypeName") + " " + address.getString("City"))
                .toLowerCase().contains(keyword)) {
            return false;
        }
        String location = Json.str(search, "Location").trim();
        if (!location.isEmpty() && !(address.getString("City").equalsIgnoreCase(location)
                || address.getString("StateCode").equalsIgnoreCase(location) || address.getString("ZipCode").equals(location))) {
            return false;
        }
        if (!same(search, "DriverClassId", d) || !same(search, "DriverTypeId", d)
                || !startsWith(search, "FirstName", row.getString("FirstName"))
                || !startsWith(search, "LastName", row.getString("LastName"))
                || !equalText(search, "City", address.getString("City"))
                || !equalText(search, "StateCode", address.getString("StateCode"))
                || !equalText(search, "ZipCode", address.getString("ZipCode"))) {
            return false;
        }
        if (!search.isNull("IsTeamDriver") && search.has("IsTeamDriver")
                && (search.optInt("IsTeamDriver") == 1) != d.optBoolean("IsTeamDriver")) {
            return false;
        }
        if (!search.isNull("AgeMin") && search.has("AgeMin") && age(d) < search.optInt("AgeMin")) {
            return false;
        }
        if (!search.isNull("Accidents") && search.has("Accidents")
                && count(db, "driverAccidents", d, "HasAccidentHistory") > search.optInt("Accidents")) {
            return false;
        }
        if (!search.isNull("Convictions") && search.has("Convictions")
                && count(db, "driverCitations", d, "HasTrafficConvictions") > search.optInt("Convictions")) {
            return false;
        }
        List<JSONObject> experiences = experiencesOf(db, d);
        if (!search.isNull("ExperienceSlot") && search.has("ExperienceSlot")) {
            boolean found = false;
            for (JSONObject e : experiences) {
                found |= idOf(e, "ExperienceSlot", "ExperienceSlotId") == search.optInt("ExperienceSlot");
            }
            if (!found) {
                return false;
            }
        }
        for (String id : Json.str(search, "EquipmentSkill").split(",")) {
            boolean found = id.trim().isEmpty();
            for (JSONObject e : experiences) {
                found |= String.valueOf(idOf(e, "EquipmentSkill", "EquipmentSkillId")).equals(id.trim());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(JSONObject search, String key, JSONObject d) {
        return search.isNull(key) || d.optInt(key, -1) == search.optInt(key);
    }

    private static boolean startsWith(JSONObject search, String key, String value) {
        return value.toLowerCase().startsWith(Json.str(search, key).trim().toLowerCase());
    }

    private static boolean equalText(JSONObject search, String key, String value) {
        String wanted = Json.str(search, key).trim();
        return wanted.isEmpty() || value.equalsIgnoreCase(wanted);
    }

    /** Whole years since the date of birth; -1 when none is known. */
    private static int age(JSONObject d) {
        Date dob = Json.parse(Json.str(d, "DOB"));
        if (dob == null) {
            return -1;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(dob);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? years - 1 : years;
    }

    /** How many rows the driver has in another area's table; without that table, 1 when the row's flag says so. */
    private static int count(Store db, String table, JSONObject d, String flag) {
        return db.key(table) == null ? (d.optBoolean(flag) ? 1 : 0) : rowsOf(db, table, d.optInt("DriverId")).size();
    }
}
