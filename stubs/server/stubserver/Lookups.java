/*
 * Part of the backend stand-in (see StubServer): the lookup lists the forms fill their spinners
 * and check lists from, and the zip code lookup.
 */
package stubserver;

import org.json.JSONObject;

final class Lookups {

    private Lookups() {
    }

    static void register(StubServer s) {
        Store db = s.store;
        list(s, "states", "states", "States");
        list(s, "countries", "countries", "Countries");
        list(s, "driverClasses", "driverClasses", "DriverClasses");
        list(s, "driverTypes", "driverTypes", "DriverTypes");
        list(s, "driverTypesForRun", "driverTypes", "DriverTypes");
        list(s, "experienceSlots", "experienceSlots", "ExperienceSlots");
        list(s, "jobTypes", "jobTypes", "JobTypes");
        list(s, "CommunicationMethods", "communicationMethods", "CommunicationMethods");
        list(s, "clientDescriptions", "clientDescriptions", "ClientDescriptions");
        list(s, "searchDaysSlots", "searchDaysSlots", "SearchDaysSlots");
        list(s, "timeCardStatuses", "timeCardStatuses", "TimeCardStatuses");
        list(s, "equipmentTypes", "equipmentTypes", "EquipmentTypes");
        list(s, "locationTypes", "locationTypes", "LocationTypes");
        list(s, "runFrequencies", "runFrequencies", "RunFrequencies");
        list(s, "deliveryScheduleTypes", "deliveryScheduleTypes", "DeliveryScheduleTypes");
        list(s, "loadingTypes", "loadingTypes", "LoadingTypes");
        list(s, "paymentMethods", "paymentMethods", "PaymentMethods");
        list(s, "paymentMethodsForRunAD", "paymentMethods", "PaymentMethods");
        list(s, "distributionLists", "distributionLists", "DistributionLists");
        category(s, "skills", "equipmentSkills", "EquipmentSkills", "Category", "Skill");
        category(s, "equipments", "equipmentSkills", "EquipmentSkills", "Category", "Equipment");
        category(s, "equipmentSkills", "equipmentSkills", "EquipmentSkills", "Category", "Equipment");
        category(s, "endorsements", "equipmentSkills", "EquipmentSkills", "Category", "Endorsement");
        category(s, "documentTypesDocument", "documentTypes", "DocumentTypes", "Use", "Document");
        category(s, "documentTypesOOE", "documentTypes", "DocumentTypes", "Use", "OOE");
        s.api("GET", "zipCodes", r -> {
            JSONObject zip = db.first("zipCodes", z -> z.optString("ZipCode").equals(r.query("zipCode")));
            if (zip == null) {
                throw new StubServer.ApiError(404, "Zip code " + r.query("zipCode") + " not found.");
            }
            return Json.obj("City", zip.optString("City"), "State", zip.optString("State"));
        });
    }

    private static void list(StubServer s, String path, String table, String key) {
        s.api("GET", path, r -> Json.obj(key, s.store.list(table)));
    }

    private static void category(StubServer s, String path, String table, String key, String field, String value) {
        s.api("GET", path, r -> Json.obj(key, Json.array(s.store.where(table, x -> x.optString(field).equals(value)))));
    }
}
