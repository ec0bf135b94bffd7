/*
 * Part of the backend stand-in (see StubServer): the driver's own profile (personal details,
 * addresses, employment history, accidents and citations, licence gaps and CDL licences, job
 * types, skills/equipment/endorsements, owner-operator equipment, documents and their files,
 * the profile picture, tab completeness), the driver summary a carrier views, and the gateway's
 * sub-merchant calls for the driver's bank details.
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

final class Drivers {

    static final int ENTITY_DRIVER = 2;
    static final int ENTITY_EMPLOYMENT = 6;
    static final int ENTITY_EQUIPMENT = 8;

    private Drivers() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        s.api("GET", "drivers/driverValidateTabs", r -> {
            JSONObject driver = Shell.driverOf(r);
            JSONArray tabs = new JSONArray();
            for (String[] tab : tabStates(db, driver)) {
                tabs.put(Json.obj("TabName", tab[0], "Status", tab[1]));
            }
            return Json.obj("DriverTabs", tabs);
        });
        s.api("PUT", "drivers/UpdateDriver", r -> {
            JSONObject changes = r.json();
            changes.remove("DriverId");
            nestedId(changes, "DriverClass", "DriverClassId");
            nestedId(changes, "DriverType", "DriverTypeId");
            dates(changes, "DOB", "SubmittedForReApprovalDate");
            JSONObject driver = Shell.driverOf(r);
            db.update("drivers", driver.getInt("DriverId"), changes);
            return null;
        });
        s.api("PUT", "drivers/saveDriverFinancialInformationNotification", r -> {
            db.insert("communicationLogs", Json.obj("UserId", r.userId(), "AppNotificationSendDate", Json.now(),
                    "AppNotificationContent", "Your financial information has been saved."));
            return null;
        });

        s.api("GET", "drivers/driverProfileImage", r -> {
            int driverId = Shell.driverOf(r).getInt("DriverId");
            JSONObject image = db.first("profileImages", i -> i.optInt("DriverId") == driverId);
            return Json.obj("ProfileImage", image == null ? "" : image.getString("Data"));
        });
        s.api("POST", "drivers/driverProfileImageAddFile", r -> {
            Object[] file = requireFile(r);
            int driverId = Shell.driverOf(r).getInt("DriverId");
            JSONObject image = db.first("profileImages", i -> i.optInt("DriverId") == driverId);
            JSONObject values = Json.obj("DriverId", driverId, "UploadedFileName", file[0],
                    "Data", Base64.getEncoder().encodeToString((byte[]) file[1]));
            if (image == null) {
                db.insert("profileImages", values);
            } else {
                db.update("profileImages", image.getInt("ProfileImageId"), values);
            }
            return null;
        });

        s.api("GET", "drivers/driverAddresses", r -> Json.obj("DriverAddresses", Json.array(mine(r, "driverAddresses"))));
        records(s, "driverAddresses", "DriverAddressId", "driverAddress", "UpdateDriverAddress",
                "ResideToMonth", "ResideToYear");
        records(s, "driverEmploymentHistory", "DriverEmploymentHistoryId", "driverEmploymentHistory",
                "UpdateDriverEmploymentHistory", "EmploymentEndMonth", "EmploymentEndYear");
        s.api("GET", "drivers/driverEmploymentHistory", r -> Json.obj("DriverEmploymentHistorys",
                Json.array(mine(r, "driverEmploymentHistory"))));
        s.api("GET", "drivers/driverEmploymentHistoryDocument/{id}", r -> {
            JSONObject history = own(r, "driverEmploymentHistory", r.paramInt("id"));
            JSONObject doc = db.first("documents", d -> d.optInt("EntityTypeId") == ENTITY_EMPLOYMENT
                    && d.optInt("EntityId") == history.optInt("DriverEmploymentHistoryId"));
            return doc == null ? Json.obj("DocumentId", 0, "DocumentName", "")
                    : Json.obj("DocumentId", doc.getInt("DocumentId"), "DocumentName", Json.str(doc, "DocumentName"));
        });
        records(s, "driverAccidents", "DriverAccidentHistoryId", "driverAccidentHistory", "UpdateDriverAccidentHistory");
        s.api("GET", "drivers/driverAccidentHistory", r -> Json.obj("DriverAccidentHistorys",
                Json.array(mine(r, "driverAccidents"))));
        records(s, "driverCitations", "DriverTrafficConvictionId", "driverCitation", "UpdateDriverCitation");
        s.api("GET", "drivers/driverCitations", r -> Json.obj("DriverTrafficConvictions",
                Json.array(mine(r, "driverCitations"))));
        records(s, "driverLicenseGaps", "DriverLicenseGapId", "driverSuspensionsOrRevocation",
                "UpdateDriverSuspensionsOrRevocation");
        s.api("GET", "drivers/driverSuspensionsOrRevocations", r -> Json.obj("DriverLicenseGaps",
                Json.array(mine(r, "driverLicenseGaps"))));
        records(s, "driverLicenses", "DriverLicenseId", "driverCDLInfo", "UpdateDriverCDLInfo");
        s.api("GET", "drivers/driverCDLInfos", r -> Json.obj("DriverLicenses", views(db, mine(r, "driverLicenses"))));
        records(s, "driverEquipments", "DriverEquipmentId", "driverOwnerOperatorEquipment",
                "UpdateDriverOwnerOperatorEquipment");
        s.api("GET", "drivers/driverOwnerOperatorEquipments", r -> Json.obj("DriverEquipments",
                views(db, mine(r, "driverEquipments"))));

        s.api("GET", "drivers/jobTypeList", r -> {
            int driverId = Shell.driverOf(r).getInt("DriverId");
            JSONArray list = new JSONArray();
            for (JSONObject type : db.all("jobTypes")) {
                boolean assigned = db.first("driverJobTypes", j -> j.optInt("DriverId") == driverId
                        && j.optInt("JobTypeId") == type.optInt("JobTypeId")) != null;
                list.put(Json.obj("JobTypeId", type.getInt("JobTypeId"), "JobTypeName", type.getString("JobTypeName"),
                        "IsAssigned", assigned));
            }
            return Json.obj("JobTypeDriverLists", list);
        });
        s.api("PUT", "drivers/updateJobTypes", r -> {
            int driverId = Shell.driverOf(r).getInt("DriverId");
            JSONArray ids = r.jsonArray();
            for (JSONObject j : db.where("driverJobTypes", x -> x.optInt("DriverId") == driverId)) {
                db.delete("driverJobTypes", j.getInt("DriverJobTypeId"));
            }
            for (int i = 0; i < ids.length(); i++) {
                db.get("jobTypes", ids.getInt(i));
                db.insert("driverJobTypes", Json.obj("DriverId", driverId, "JobTypeId", ids.getInt(i)));
            }
            return null;
        });

        s.api("GET", "drivers/driverSkills", r -> experiences(r, "Skill"));
        s.api("GET", "drivers/driverEquipments", r -> experiences(r, "Equipment"));
        s.api("GET", "drivers/driverEndorsements", r -> experiences(r, "Endorsement"));
        s.api("PUT", "drivers/driverEquipmentSkills", r -> {
            int driverId = Shell.driverOf(r).getInt("DriverId");
            JSONArray rows = r.json().optJSONArray("DriverExperiences");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = Json.copy(rows.getJSONObject(i));
                nestedId(row, "EquipmentSkill", "EquipmentSkillId");
                nestedId(row, "ExperienceSlot", "ExperienceSlotId");
                db.get("equipmentSkills", row.optInt("EquipmentSkillId"));
                row.put("DriverId", driverId);
                int id = row.optInt("DriverExperienceId");
                if (id == 0) {
                    row.remove("DriverExperienceId");
                    db.insert("driverExperiences", row);
                } else {
                    own(r, "driverExperiences", id);
                    db.update("driverExperiences", id, row);
                }
            }
            return null;
        });
        s.api("DELETE", "drivers/driverExperience/{id}", r -> {
            db.delete("driverExperiences", own(r, "driverExperiences", r.paramInt("id")).getInt("DriverExperienceId"));
            return null;
        });

        s.api("GET", "drivers/driverDocuments", r -> {
            int driverId = Shell.driverOf(r).getInt("DriverId");
            return Json.obj("Documents", views(db, db.where("documents",
                    d -> d.optInt("EntityTypeId") == ENTITY_DRIVER && d.optInt("EntityId") == driverId)));
        });
        s.api("GET", "drivers/driverEquipmentDocuments/{id}", r -> {
            int equipmentId = own(r, "driverEquipments", r.paramInt("id")).getInt("DriverEquipmentId");
            return Json.obj("Documents", views(db, db.where("documents",
                    d -> d.optInt("EntityTypeId") == ENTITY_EQUIPMENT && d.optInt("EntityId") == equipmentId)));
        });
        s.api("GET", "drivers/driverDocument/{id}", r -> view(db, "documents", own(r, "documents", r.paramInt("id"))));
        s.api("POST", "drivers/driverDocument", r -> {
            JSONObject doc = documentChanges(r);
            doc.remove("DocumentId");
            doc.put("DriverId", Shell.driverOf(r).getInt("DriverId")).put("CreatedDate", Json.now());
            return Json.obj("DocumentId", db.insert("documents", doc).getInt("DocumentId"));
        });
        s.api("PUT", "drivers/UpdateDriverDocument", r -> {
            JSONObject changes = documentChanges(r);
            int id = own(r, "documents", changes.optInt("DocumentId")).getInt("DocumentId");
            db.update("documents", id, changes);
            return Json.obj("DocumentId", id);
        });
        s.api("DELETE", "drivers/driverDocument/{id}", r -> {
            db.delete("documents", own(r, "documents", r.paramInt("id")).getInt("DocumentId"));
            return null;
        });
        s.api("POST", "drivers/driverDocumentAddFile/{id}", r -> {
            JSONObject doc = own(r, "documents", r.paramInt("id"));
            Object[] file = requireFile(r);
            db.update("documents", doc.getInt("DocumentId"), Json.obj("UploadedFileName", file[0],
                    "Data", Base64.getEncoder().encodeToString((byte[]) file[1])));
            return null;
        });
        s.api("GET", "drivers/driverDocumentFile/{id}", r -> {
            JSONObject doc = own(r, "documents", r.paramInt("id"));
            if (doc.isNull("Data") || !doc.has("Data")) {
                throw new StubServer.ApiError(404, "No file has been uploaded for this document.");
            }
            return Json.obj("Data", doc.getString("Data"), "UploadedFileName", doc.getString("UploadedFileName"));
        });

        s.api("GET", "viewDrivers/{id}", r -> summary(db, db.get("drivers", r.paramInt("id"))));
        s.api("GET", "drivers/{id}/driverEmploymentHistoryByDriverId", r -> Json.obj("DriverEmploymentHistorys",
                Json.array(of(db, r, "driverEmploymentHistory"))));
        s.api("GET", "drivers/{id}/driverAccidentHistoryByDriverId", r -> Json.obj("DriverAccidentHistorys",
                Json.array(of(db, r, "driverAccidents"))));
        s.api("GET", "drivers/{id}/driverCitationsByDriverId", r -> Json.obj("DriverTrafficConvictions",
                Json.array(of(db, r, "driverCitations"))));
        s.api("GET", "drivers/{id}/driverEndorsementList", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject skill : skillsOf(db, db.get("drivers", r.paramInt("id")).getInt("DriverId"), "Endorsement")) {
                list.put(Json.obj("EquipmentSkillId", skill.getInt("EquipmentSkillId"),
                        "EquipmentSkillName", skill.getString("EquipmentSkillName")));
            }
            return Json.obj("Endorsements", list);
        });
        s.api("GET", "drivers/{id}/driverQualificationFileList", r -> {
            int driverId = db.get("drivers", r.paramInt("id")).getInt("DriverId");
            return Json.obj("DriverQualifications", views(db, db.where("documents",
                    d -> d.optInt("EntityTypeId") == ENTITY_DRIVER && d.optInt("EntityId") == driverId)));
        });

        s.gateway("POST", "rest/bt/add_merchant", r -> merchant(db, r.json(), true));
        s.gateway("PUT", "rest/bt/update_merchant", r -> merchant(db, r.json(), false));
    }

    /** GET/DELETE drivers/{one}/{id}, POST drivers/{one} and PUT drivers/{update} on the driver's own records. */
    private static void records(StubServer s, String table, String key, String one, String update, String... ends) {
        Store db = s.store;
        s.api("GET", "drivers/" + one + "/{id}", r -> view(db, table, own(r, table, r.paramInt("id"))));
        s.api("DELETE", "drivers/" + one + "/{id}", r -> {
            db.delete(table, own(r, table, r.paramInt("id")).getInt(key));
            return null;
        });
        s.api("POST", "drivers/" + one, r -> {
            JSONObject record = changes(r.json());
            record.remove(key);
            record.put("DriverId", Shell.driverOf(r).getInt("DriverId"));
            if (table.equals("driverEmploymentHistory") && !record.has("DrugLetterDocumentId")) {
                record.put("DrugLetterDocumentId", 0);
            }
            return Json.obj(key, db.insert(table, record).getInt(key));
        });
        s.api("PUT", "drivers/" + update, r -> {
            JSONObject changes = changes(r.json());
            int id = own(r, table, changes.optInt(key)).getInt(key);
            // the whole record is sent: an end date it leaves out is cleared
            for (String end : ends) {
                Json.put(changes, end, changes.has(end) ? changes.opt(end) : JSONObject.NULL);
            }
            db.update(table, id, changes);
            return Json.obj(key, id);
        });
    }

    /** A body as stored: nested ids flattened, dates as the app reads them, the owner not changeable. */
    private static JSONObject changes(JSONObject body) {
        body.remove("DriverId");
        nestedId(body, "DriverClass", "DriverClassId");
        nestedId(body, "equipmentType", "EquipmentTypeId");
        dates(body, "AccidentDate", "ConvictionDate", "ExpirationDate");
        return body;
    }

    private static JSONObject documentChanges(Request r) throws JSONException {
        JSONObject body = r.json();
        nestedId(body, "documentType", "DocumentTypeId");
        dates(body, "ExpiryDate");
        body.remove("DriverId");
        body.remove("Data");
        body.remove("UploadedFileName");
        if (body.has("EntityTypeId") || body.has("EntityId")) {
            entityOwned(r, body.optInt("EntityTypeId"), body.optInt("EntityId"));
        }
        return body;
    }

    /** A document hangs on the driver, one of the driver's employers or one of the driver's trucks. */
    private static void entityOwned(Request r, int type, int id) {
        if (type == ENTITY_EMPLOYMENT) {
            own(r, "driverEmploymentHistory", id);
        } else if (type == ENTITY_EQUIPMENT) {
            own(r, "driverEquipments", id);
        } else if (type != ENTITY_DRIVER || id != Shell.driverOf(r).optInt("DriverId")) {
            throw new StubServer.ApiError(400, "A document belongs to the driver, an employer or a piece of equipment.");
        }
    }

    private static Object[] requireFile(Request r) {
        Object[] file = r.file();
        if (file == null || ((byte[]) file[1]).length == 0) {
            throw new StubServer.ApiError(400, "No file was uploaded.");
        }
        return file;
    }

    /** Moves {"Nested": {"IdKey": n}} to "IdKey": n. */
    private static void nestedId(JSONObject body, String nested, String idKey) {
        JSONObject inner = body.optJSONObject(nested);
        if (inner != null) {
            Json.put(body, idKey, inner.opt(idKey));
            body.remove(nested);
        }
    }

    /** Dates the app sends as MM/dd/yyyy or yyyy-MM-ddT.. are kept as yyyy-MM-ddTHH:mm:ss. */
    private static void dates(JSONObject body, String... keys) {
        for (String k : keys) {
            if (body.has(k)) {
                Date d = Json.parse(Json.str(body, k));
                Json.put(body, k, d == null ? JSONObject.NULL : Json.date(d));
            }
        }
    }

    /** The record by id when it belongs to the logged-in driver; otherwise 404. */
    static JSONObject own(Request r, String table, int id) {
        JSONObject record = r.server.store.find(table, id);
        int driverId = Shell.driverOf(r).optInt("DriverId");
        if (record == null || record.optInt("DriverId") != driverId) {
            throw new StubServer.ApiError(404, "No " + table + " record " + id + ".");
        }
        return record;
    }

    private static List<JSONObject> mine(Request r, String table) {
        int driverId = Shell.driverOf(r).optInt("DriverId");
        return r.server.store.where(table, x -> x.optInt("DriverId") == driverId);
    }

    private static List<JSONObject> of(Store db, Request r, String table) {
        int driverId = db.get("drivers", r.paramInt("id")).optInt("DriverId");
        return db.where(table, x -> x.optInt("DriverId") == driverId);
    }

    private static JSONArray views(Store db, List<JSONObject> records) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject record : records) {
            out.put(view(db, null, record));
        }
        return out;
    }

    /** A record as the app reads it: lookups nested by name, file bytes left out. */
    private static JSONObject view(Store db, String table, JSONObject record) throws JSONException {
        JSONObject v = Json.copy(record);
        v.remove("Data");
        if (record.has("DriverClassId")) {
            JSONObject c = db.find("driverClasses", record.optInt("DriverClassId"));
            v.put("driverClass", c == null ? JSONObject.NULL : c);
        }
        if (record.has("EquipmentTypeId")) {
            JSONObject t = db.find("equipmentTypes", record.optInt("EquipmentTypeId"));
            v.put("equipmentType", t == null ? JSONObject.NULL : t);
        }
        if (record.has("DocumentTypeId")) {
            JSONObject t = db.find("documentTypes", record.optInt("DocumentTypeId"));
            v.put("documentType", t == null ? JSONObject.NULL : t);
        }
        return v;
    }

    private static JSONObject experiences(Request r, String category) throws JSONException {
        Store db = r.server.store;
        JSONArray out = new JSONArray();
        for (JSONObject e : mine(r, "driverExperiences")) {
            JSONObject skill = db.find("equipmentSkills", e.optInt("EquipmentSkillId"));
            if (skill == null || !skill.optString("Category").equals(category)) {
                continue;
            }
            JSONObject v = Json.obj("DriverExperienceId", e.getInt("DriverExperienceId"), "DriverId", e.getInt("DriverId"),
                    "EquipmentSkill", skill);
            JSONObject slot = db.find("experienceSlots", e.optInt("ExperienceSlotId"));
            if (slot != null) {
                v.put("ExperienceSlot", slot);
            }
            out.put(v);
        }
        return Json.obj("DriverExperiences", out);
    }

    private static List<JSONObject> skillsOf(Store db, int driverId, String category) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : db.where("driverExperiences", x -> x.optInt("DriverId") == driverId)) {
            JSONObject skill = db.find("equipmentSkills", e.optInt("EquipmentSkillId"));
            if (skill != null && skill.optString("Category").equals(category)) {
                out.add(skill);
            }
        }
        return out;
    }

    private static String names(List<JSONObject> skills) {
        List<String> names = new ArrayList<>();
        for (JSONObject skill : skills) {
            names.add(skill.optString("EquipmentSkillName"));
        }
        return String.join(", ", names);
    }

    /** The driver's current address with all five keys; "" where there is none. */
    static JSONObject currentAddress(Store db, JSONObject driver) {
        int driverId = driver.optInt("DriverId");
        JSONObject a = db.first("driverAddresses", x -> x.optInt("DriverId") == driverId && x.optBoolean("IsCurrentAddress"));
        JSONObject out = new JSONObject();
        for (String k : new String[]{"Address1", "Address2", "City", "StateCode", "ZipCode"}) {
            Json.put(out, k, a == null ? "" : Json.str(a, k));
        }
        return out;
    }

    /** viewDrivers/{id}: the summary a carrier (or DriverActivity) shows. */
    private static JSONObject summary(Store db, JSONObject driver) throws JSONException {
        int driverId = driver.getInt("DriverId");
        JSONObject type = driver.isNull("DriverTypeId") ? null : db.find("driverTypes", driver.getInt("DriverTypeId"));
        JSONObject dclass = driver.isNull("DriverClassId") ? null : db.find("driverClasses", driver.getInt("DriverClassId"));
        JSONObject address = currentAddress(db, driver);
        return Json.obj("DriverId", driverId, "FirstName", Json.str(driver, "FirstName"),
                "MiddleName", Json.str(driver, "MiddleName"), "LastName", Json.str(driver, "LastName"),
                "Suffix", Json.str(driver, "Suffix"), "MaidenName", Json.str(driver, "MaidenName"),
                "DriverType", Json.obj("DriverTypeName", type == null ? "" : type.getString("DriverTypeName")),
                "DriverClass", Json.obj("DriverClassName", dclass == null ? "" : dclass.getString("DriverClassName")),
                "DotNumber", Json.str(driver, "DotNumber"), "MotorCarrierNumber", Json.str(driver, "MotorCarrierNumber"),
                "IsTeamDriver", driver.optBoolean("IsTeamDriver"),
                "ExperienceSkillSet", names(skillsOf(db, driverId, "Skill")),
                "ExperienceEquipment", names(skillsOf(db, driverId, "Equipment")),
                "ExperienceEndorsement", names(skillsOf(db, driverId, "Endorsement")),
                "CurrentAddress", Json.obj("City", address.getString("City"), "StateCode", address.getString("StateCode"),
                        "ZipCode", address.getString("ZipCode")));
    }

    /** Each profile tab's state from what the driver has stored. */
    static List<String[]> tabStates(Store db, JSONObject driver) {
        int driverId = driver.optInt("DriverId");
        List<String[]> tabs = new ArrayList<>();
        boolean personal = true;
        for (String k : new String[]{"FirstName", "LastName", "DOB", "Email", "PrimaryPhoneNumber", "SSN"}) {
            personal &= !Json.str(driver, k).isEmpty();
        }
        tabs.add(state("Personal", personal));
        tabs.add(state("Addresses", addressesCoverThreeYears(db, driverId)));
        tabs.add(state("Employment History", count(db, "driverEmploymentHistory", driverId) > 0));
        boolean accidents = !driver.isNull("HasAccidentHistory") && !driver.isNull("HasTrafficConvictions")
                && (!driver.optBoolean("HasAccidentHistory") || count(db, "driverAccidents", driverId) > 0)
                && (!driver.optBoolean("HasTrafficConvictions") || count(db, "driverCitations", driverId) > 0);
        tabs.add(state("Accidents/Citations", accidents));
        tabs.add(state("CDL Info", !driver.isNull("DriverTypeId") && !driver.isNull("DriverClassId")
                && count(db, "driverLicenses", driverId) > 0));
        tabs.add(state("Skills/Equipment/Endorsements", count(db, "driverExperiences", driverId) > 0));
        tabs.add(state("Owner Operator Equipment", count(db, "driverEquipments", driverId) > 0));
        tabs.add(state("Document", !db.where("documents", d -> d.optInt("EntityTypeId") == ENTITY_DRIVER
                && d.optInt("EntityId") == driverId && d.has("Data")).isEmpty()));
        tabs.add(state("Financial", !Json.str(driver, "MerchantId").isEmpty()));
        return tabs;
    }

    private static String[] state(String tab, boolean complete) {
        return new String[]{tab, complete ? "Complete" : "Incomplete"};
    }

    private static int count(Store db, String table, int driverId) {
        return db.where(table, x -> x.optInt("DriverId") == driverId).size();
    }

    /** A current address and, among all, one lived at since at least three years ago. */
    private static boolean addressesCoverThreeYears(Store db, int driverId) {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -3);
        int limitMonths = limit.get(Calendar.YEAR) * 12 + limit.get(Calendar.MONTH) + 1;
        boolean current = false;
        boolean covered = false;
        for (JSONObject a : db.where("driverAddresses", x -> x.optInt("DriverId") == driverId)) {
            current |= a.optBoolean("IsCurrentAddress");
            try {
                int from = Integer.parseInt(Json.str(a, "ResideFromYear").trim()) * 12
                        + Integer.parseInt(Json.str(a, "ResideFromMonth").trim());
                covered |= from <= limitMonths;
            } catch (NumberFormatException ignored) {
                // no from date: it covers nothing
            }
        }
        return current && covered;
    }

    /** The gateway's sub-merchant for the driver: kept on the driver with the bank details. */
    private static Object merchant(Store db, JSONObject body, boolean create) throws JSONException {
        JSONObject driver = db.find("drivers", body.optInt("driverId"));
        if (driver == null) {
            return new StubServer.Reply(400, Json.obj("message", "Unknown driver."));
        }
        JSONObject funding = body.optJSONObject("funding");
        String merchantId = create ? "driver_" + driver.getInt("DriverId") + "_" + System.currentTimeMillis()
                : body.optString("merchantAccountId");
        db.update("drivers", driver.getInt("DriverId"), Json.obj("MerchantId", merchantId,
                "AccountNumber", funding == null ? "" : funding.optString("accountNumber"),
                "RoutingNumber", funding == null ? "" : funding.optString("routingNumber")));
        return Json.obj("message", create ? "Sub-merchant created: " + merchantId : "Sub-merchant updated: " + merchantId,
                "merchantAccountId", merchantId);
    }
}
