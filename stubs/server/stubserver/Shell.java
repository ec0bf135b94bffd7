/*
 * Part of the backend stand-in (see StubServer): log in, sign up, passwords, the user record,
 * approval requests, notifications and e-mails, reviews, configuration values.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Registers the server's account routes, each answering from the JSON records in the shared store,
 * and all but login, driver count, forgotten password and sign-up act for the caller's user id.
 * Login decodes the Basic header, checks the name and password against the users table, and
 * returns a TokenReply whose body names the user, role and linked driver or client id. Sign-up
 * adds a user and then a driver or client record tied to it by UserId, and the driver and client
 * routes later find that record through the same UserId. Passwords arrive base64-encoded and are
 * compared and stored in decoded form.
 */
final class Shell {

    static final int ROLE_CLIENT = 3;
    static final int ROLE_DRIVER = 5;
    /** The seed's "Owner Operator W/ Authority", the one type with the equipment tab. */
    static final int DRIVER_TYPE_OWNER_OPERATOR = 2;

    private Shell() {
    }

    static void register(StubServer s) {
        Store db = s.store;

        s.publicApi("POST", "login", r -> login(s, r));
        s.publicApi("GET", "users/driverCount", r -> Json.obj("DriverCount", String.format("%06d", db.all("drivers").size())));
        s.publicApi("PUT", "users/forgetPassword", r -> {
            JSONObject user = userByName(db, r.json().optString("UserName"));
            if (user == null) {
                throw new StubServer.ApiError(404, "This email is not registered.");
            }
            String password = UUID.randomUUID().toString().substring(0, 10);
            user.put("Password", password).put("IsPasswordReset", true);
            db.insert("outbox", Json.obj("To", user.getString("UserName"), "Subject", "New Password",
                    "Body", "Your new password is " + password, "CreatedDate", Json.now()));
            return null;
        });
        s.publicApi("POST", "users/SignUpUser", r -> signUp(db, r.json()));

        s.api("PUT", "users/UpdateUser", r -> {
            JSONObject changes = r.json();
            changes.remove("Password");
            changes.remove("UserName");
            db.update("users", r.userId(), changes);
            return null;
        });
        s.api("PUT", "users/{id}/changePassword", r -> {
            JSONObject body = r.json();
            JSONObject user = db.get("users", r.paramInt("id"));
            if (user.getInt("UserId") != r.userId()) {
                throw new StubServer.ApiError(404, "User not found.");
            }
            if (!user.getString("Password").equals(base64(body.optString("Password")))) {
                throw new StubServer.ApiError(404, "Old Password is not correct.");
            }
            user.put("Password", base64(body.optString("NewPassword")));
            return null;
        });
        s.api("GET", "users/communicationLogs", r -> Json.obj("CommunicationLogs",
                Json.array(db.where("communicationLogs", l -> l.optInt("UserId") == r.userId()))));
        s.api("GET", "users/emailNotifications", r -> {
            JSONArray emails = new JSONArray();
            for (JSONObject e : db.where("emails", m -> m.optInt("EmailSendToUserId") == r.userId())) {
                JSONObject sender = db.find("users", e.getInt("EmailSendByUserId"));
                emails.put(Json.copy(e).put("EmailSendByUser", Json.obj(
                        "FirstName", sender == null ? "" : sender.optString("FirstName"),
                        "LastName", sender == null ? "" : sender.optString("LastName"))));
            }
            return Json.obj("Emails", emails);
        });
        // after the users/<name> routes, which it would otherwise catch
        s.api("GET", "users/{id}", r -> {
            JSONObject user = Json.copy(db.get("users", r.paramInt("id")));
            user.remove("Password");
            return user;
        });
        s.api("POST", "runRelease/{id}/sendEmailToClient", r -> sendEmail(db, r, true));
        s.api("POST", "runRelease/{id}/sendEmailToDriver", r -> sendEmail(db, r, false));

        s.api("GET", "ApplicationConfiguration", r -> {
            JSONObject value = db.first("applicationConfiguration",
                    c -> c.optString("ApplicationConfigurationKey").equals(r.query("key")));
            if (value == null) {
                throw new StubServer.ApiError(404, "No configuration value " + r.query("key") + ".");
            }
            return Json.obj("ApplicationConfigurationValue", value.opt("ApplicationConfigurationValue"));
        });
        s.api("POST", "reviews", r -> {
            JSONObject review = r.json();
            review.put("UserId", r.userId()).put("CreatedDate", Json.now());
            db.insert("reviews", review);
            return null;
        });

        s.api("GET", "drivers/personalDetails", r -> driverView(db, driverOf(r)));
        s.api("GET", "drivers/suspendedMessage", r -> Json.obj("Message", configValue(db, "SuspendedMessage")));
        s.api("PUT", "drivers/validateSendForApproval", r -> {
            List<String> missing = incompleteTabs(db, driverOf(r));
            return Json.obj("Message", missing.isEmpty()
                    ? "Your profile is complete. Send it for approval?"
                    : "These sections are not complete: " + String.join(", ", missing) + ". Send it for approval anyway?");
        });
        s.api("PUT", "drivers/sendForApproval", r -> {
            driverOf(r).put("SubmittedForApprovalDate", Json.now());
            return Json.obj("Message", "Your profile has been sent for approval.");
        });
        s.api("PUT", "drivers/submittedForReview", r -> {
            driverOf(r).put("IsSubmittedForReview", true);
            return Json.obj("Message", "Your profile has been submitted for review.");
        });
        s.api("GET", "clients/generalDetails", r -> clientView(db, clientOf(r)));
        s.api("PUT", "clients/sendForApproval", r -> {
            clientOf(r).put("SubmittedForApprovalDate", Json.now());
            return Json.obj("Message", "Your profile has been sent for approval.");
        });
    }

    private static Object login(StubServer s, Request r) throws JSONException {
        String header = r.header("Authorization");
        String pair = header != null && header.startsWith("Basic ") ? base64(header.substring(6)) : "";
        int colon = pair.indexOf(':');
        JSONObject user = colon < 0 ? null : userByName(s.store, pair.substring(0, colon));
        if (user == null || !user.getString("Password").equals(pair.substring(colon + 1))) {
            throw new StubServer.ApiError(401, "Wrong Credentials");
        }
        boolean driver = user.getInt("RoleId") == ROLE_DRIVER;
        JSONObject body = Json.obj("UserId", String.valueOf(user.getInt("UserId")),
                "UserName", user.getString("UserName"),
                "FirstName", user.optString("FirstName"), "LastName", user.optString("LastName"),
                "Role", Json.obj("RoleId", user.getInt("RoleId"),
                        "RoleType", Json.obj("RoleTypeName", driver ? "Driver" : "Client")),
                "IsPasswordReset", user.optBoolean("IsPasswordReset"));
        int userId = user.getInt("UserId");
        JSONObject entity = s.store.first(driver ? "drivers" : "clients", e -> e.optInt("UserId") == userId);
        if (entity != null) {
            body.put(driver ? "DriverId" : "ClientId", entity.getInt(driver ? "DriverId" : "ClientId"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        return new TokenReply(s.newToken(user.getInt("UserId")), bytes);
    }

    /** The login answer: the body plus the Token header. */
    static final class TokenReply extends StubServer.Reply {
        final String token;

        TokenReply(String token, byte[] body) {
            super(200, body, "application/json; charset=utf-8");
            this.token = token;
        }
    }

    private static Object signUp(Store db, JSONObject body) throws JSONException {
        String email = body.optString("EmailId").trim();
        if (email.isEmpty() || body.optString("Password").isEmpty()) {
            throw new StubServer.ApiError(400, "Email and Password are required.");
        }
        if (userByName(db, email) != null) {
            throw new StubServer.ApiError(400, "This email is already registered.");
        }
        int role = body.optInt("RoleId");
        if (role != ROLE_CLIENT && role != ROLE_DRIVER) {
            throw new StubServer.ApiError(400, "Unknown role.");
        }
        JSONObject user = db.insert("users", Json.obj("UserName", email, "Password", base64(body.getString("Password")),
                "FirstName", body.optString("FirstName"), "LastName", body.optString("LastName"),
                "RoleId", role, "IsPasswordReset", false, "CommunicationMethodId", null, "GCMDeviceToken", ""));
        if (role == ROLE_DRIVER) {
            db.insert("drivers", Json.obj("UserId", user.getInt("UserId"), "FirstName", body.optString("FirstName"),
                    "LastName", body.optString("LastName"), "Email", email, "ZipCode", body.optString("ZipCode"),
                    "ApprovedDate", null, "SubmittedForApprovalDate", null, "IsSuspended", false,
                    "IsSuspendedByJob", false, "IsSubmittedForReview", false, "DriverTypeId", null,
                    "HasAccidentHistory", null, "HasTrafficConvictions", null, "MerchantId", null));
        } else {
            db.insert("clients", Json.obj("UserId", user.getInt("UserId"),
                    "ClientName", body.optString("FirstName") + " " + body.optString("LastName"),
                    "Email", email, "ContactPersonFirstName", body.optString("FirstName"),
                    "ContactPersonLastName", body.optString("LastName"), "Discount", 0,
                    "ApprovedDate", null, "SubmittedForApprovalDate", null, "IsSuspended", false,
                    "EscrowClientToken", null, "EscrowBillingAddressId", null,
                    "BillingAddress", Json.obj("Address1", "", "Address2", "", "City", "", "StateCode", "",
                            "ZipCode", body.optString("ZipCode"))));
        }
        return null;
    }

    private static Object sendEmail(Store db, Request r, boolean toClient) throws JSONException {
        String content = r.json().optString("EmailContent").trim();
        if (content.isEmpty()) {
            throw new StubServer.ApiError(400, "EmailContent is required.");
        }
        // a release of a run, or a run ad's release to a driver (the responder list's ids)
        JSONObject release = db.find("runReleases", r.paramInt("id"));
        JSONObject entity;
        if (release == null) {
            release = db.get("runAdResponses", r.paramInt("id"));
            entity = db.find("runAds", release.optInt("RunADId"));
        } else {
            entity = db.find("runs", release.optInt("RunId"));
        }
        int clientId = release.optInt("ClientId");
        if (clientId == 0 && entity != null) {
            clientId = entity.optInt("ClientId");
        }
        JSONObject to = toClient ? db.find("clients", clientId) : db.find("drivers", release.optInt("DriverId"));
        if (to == null) {
            throw new StubServer.ApiError(404, "No recipient for this release.");
        }
        db.insert("emails", Json.obj("EntityId", release.getInt("RunReleaseId"), "EmailContent", content,
                "EmailSendByUserId", r.userId(), "EmailSendToUserId", to.getInt("UserId"), "CreatedDate", Json.now()));
        return Json.obj("Message", "Success");
    }

    static JSONObject userByName(Store db, String name) {
        return db.first("users", u -> u.optString("UserName").equalsIgnoreCase(name.trim()));
    }

    /** The app base64-encodes passwords with line breaks every 76 characters. */
    static String base64(String s) {
        return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    static String configValue(Store db, String key) {
        JSONObject c = db.first("applicationConfiguration", v -> v.optString("ApplicationConfigurationKey").equals(key));
        return c == null ? "" : c.optString("ApplicationConfigurationValue");
    }

    static JSONObject driverOf(Request r) {
        JSONObject d = r.server.store.first("drivers", x -> x.optInt("UserId") == r.userId());
        if (d == null) {
            throw new StubServer.ApiError(404, "This user is not a driver.");
        }
        return d;
    }

    static JSONObject clientOf(Request r) {
        JSONObject c = r.server.store.first("clients", x -> x.optInt("UserId") == r.userId());
        if (c == null) {
            throw new StubServer.ApiError(404, "This user is not a carrier.");
        }
        return c;
    }

    /**
     * The driver as drivers/personalDetails answers: the stored record plus its nested parts
     * (driverType, driverClass and the current address, which the profile screens read).
     */
    static JSONObject driverView(Store db, JSONObject driver) throws JSONException {
        JSONObject v = Json.copy(driver);
        JSONObject type = driver.isNull("DriverTypeId") ? null : db.find("driverTypes", driver.getInt("DriverTypeId"));
        v.put("driverType", type == null ? JSONObject.NULL : type);
        JSONObject driverClass = driver.isNull("DriverClassId") ? null : db.find("driverClasses", driver.getInt("DriverClassId"));
        v.put("driverClass", driverClass == null ? JSONObject.NULL : driverClass);
        v.put("currentDriverAddress", Drivers.currentAddress(db, driver));
        return v;
    }

    /** The carrier as clients/generalDetails answers: the stored record plus its description. */
    static JSONObject clientView(Store db, JSONObject client) throws JSONException {
        JSONObject v = Json.copy(client);
        JSONObject description = client.isNull("ClientDescriptionId") ? null
                : db.find("clientDescriptions", client.getInt("ClientDescriptionId"));
        v.put("ClientDescription", description == null ? JSONObject.NULL : description);
        return v;
    }

    /**
     * The profile sections (the tab titles) a driver has not completed, as drivers/driverValidateTabs
     * tells them, less the tabs an unapproved driver doesn't have: Financial, and the
     * owner-operator equipment of other driver types.
     */
    static List<String> incompleteTabs(Store db, JSONObject driver) {
        List<String> missing = new java.util.ArrayList<>();
        for (String[] tab : Drivers.tabStates(db, driver)) {
            boolean hasTab = !tab[0].equals("Financial")
                    && (!tab[0].equals("Owner Operator Equipment") || driver.optInt("DriverTypeId") == DRIVER_TYPE_OWNER_OPERATOR);
            if (hasTab && !tab[1].equals("Complete")) {
                missing.add(tab[0]);
            }
        }
        return missing;
    }
}
