// Stand-in for the district's server: logins, accounts, a student's school records, profile and delivery settings.
package stubserver;

import static stubserver.StubServer.on;
import static stubserver.StubServer.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Http;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

final class Users {
    private Users() {}

    static void routes() {
        on("GET", "/user", Users::login);
        on("POST", "/user/passcodelogin", Users::passcodeLogin);
        on("POST", "/verifyOtp", Users::verifyOtp);
        on("GET", "/main/login/saml", Users::saml);
        on("GET", "/accounts/(\\d+)", Users::account);
        on("PUT", "/accounts/(\\d+)", Users::changePassword);
        on("POST", "/accounts/(\\d+)/deliveryAddresses", r -> saveAddress(r, null));
        on("PUT", "/accounts/(\\d+)/deliveryAddresses/(\\d+)", r -> saveAddress(r, r.gi(2)));
        on("DELETE", "/accounts/(\\d+)/deliveryAddresses/(\\d+)", Users::deleteAddress);
        on("PUT", "/accounts/(\\d+)/profilePicture", Users::setPicture);
        on("DELETE", "/accounts/(\\d+)/profilePicture", Users::deletePicture);
        on("GET", "/accounts/(\\d+)/classes", Users::classes);
        on("GET", "/accounts/(\\d+)/classes/(\\d+)", Users::oneClass);
        on("GET", "/accounts/(\\d+)/assignments", Users::assignments);
        on("GET", "/accounts/(\\d+)/attendance", Users::attendance);
        on("GET", "/accounts/(\\d+)/library", Users::library);
        on("GET", "/config/grades/ratings", r -> new JSONObject().put("groups", store.data.getJSONArray("gradeRatings")).put("default_language_id", "en-US"));
        on("GET", "/deliveryPreferences", Users::preferences);
        on("PUT", "/deliveryPreferences", Users::savePreferences);
        on("POST", "/deviceToken", Users::registerDevice);
        on("PUT", "/deviceToken", Users::logoutDevice);
        on("DELETE", "/deviceToken", r -> new JSONObject().put("removed", store.devices.remove(r.str("token")) != null));
    }

    // region login
    static JSONObject loginInfo(JSONObject a, String token) throws Exception {
        JSONArray roles = a.optJSONArray("roles");
        return new JSONObject().put("accountID", a.getInt("id")).put("personId", a.getInt("id")).put("name", a.optString("name"))
                .put("token", token).put("roleTypes", roles).put("permissions", store.district().getJSONObject("permissions"))
                .put("reachUrl", a.has("reachUnread") ? store.district().optString("reachUrl") : "") // only Reach users have a Reach inbox
                .put("canLoginToCommunityApp", Store.hasRole(a, "PARENT") || Store.hasRole(a, "STAFF") || Store.hasRole(a, "STUDENT"));
    }

    private static Object login(Req r) throws Exception {
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            for (JSONObject a : matching(up[0], true)) {
                if (up.length == 2 && up[1].equals(a.optString("password", null))) return loginInfo(a, store.issueToken(a.getInt("id")));
            }
            throw new Http(401, "Invalid login");
        }
        int me = r.user();
        return loginInfo(store.account(me), r.token());
    }

    private static String digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    /** Accounts whose email, phone or (when allowed) user name is the given login id. */
    private static List<JSONObject> matching(String id, boolean byUsername) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String d = digits(id);
        for (JSONObject a : store.list("accounts")) {
            boolean hit = (byUsername && id.equalsIgnoreCase(a.optString("username", "\u0000")))
                    || id.equalsIgnoreCase(a.optString("email", "\u0000"))
                    || (d.length() >= 7 && d.equals(digits(a.optString("phone"))));
            if (hit) out.add(a);
        }
        return out;
    }

    private static void sendPasscode(int personID) throws Exception {
        String code = String.format("%06d", store.random.nextInt(1_000_000));
        store.passcodes.put(personID, new JSONObject().put("code", code).put("attempts", 0)
                .put("expires", Store.fmt(store.now().plusMinutes(store.district().optInt("passcodeMinutes", 10)))));
        StubServer.passcodeSent(code);
    }

    private static Object passcodeLogin(Req r) throws Exception {
        String id = r.str("loginid").trim();
        if (r.flag("resend")) {
            int person = r.num("personId");
            store.account(person);
            sendPasscode(person);
            return new JSONObject().put("validated_response", new JSONObject().put("logintype", r.str("logintype"))
                    .put("numberOfAccounts", 1).put("personId", person).put("resent", true));
        }
        for (JSONObject a : store.list("accounts")) {
            if (id.equalsIgnoreCase(a.optString("username", "\u0000"))) return new JSONObject().put("showpassword", true).put("logintype", "username");
        }
        List<JSONObject> found = matching(id, false);
        JSONObject v = new JSONObject().put("logintype", id.contains("@") ? "email" : "phone").put("numberOfAccounts", found.size());
        if (found.size() == 1) {
            int person = found.get(0).getInt("id");
            v.put("personId", person).put("name", found.get(0).optString("name"));
            sendPasscode(person);
        }
        return new JSONObject().put("validated_response", v);
    }

    private static Object verifyOtp(Req r) throws Exception {
        int person = r.num("personId");
        JSONObject pending = store.passcodes.get(person);
        if (r.flag("reset")) {
            store.passcodes.remove(person);
            return new JSONObject().put("reset", true);
        }
        if (pending == null || store.now().isAfter(Store.at(pending.getString("expires")))) {
            store.passcodes.remove(person);
            return new JSONObject().put("status_code", 410);
        }
        int total = store.district().optInt("passcodeAttempts", 3);
        if (!pending.getString("code").equals(r.str("otp").trim())) {
            int attempted = pending.getInt("attempts") + 1;
            pending.put("attempts", attempted);
            if (attempted >= total) store.passcodes.remove(person);
            return new JSONObject().put("status_code", 401).put("attempted", attempted).put("total_attempt_count", total);
        }
        store.passcodes.remove(person);
        return loginInfo(store.account(person), store.issueToken(person)).put("status_code", 200);
    }

    /** The single sign-on page: reports the signed-in account's token through its title, as the app expects. */
    private static Object saml(Req r) throws Exception {
        String token = store.issueToken(store.district().getInt("samlAccountID"));
        String html = "<html><head><title>authtoken=" + token + "</title></head><body>Signed in.</body></html>";
        return new Resp(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
    // endregion

    // region accounts
    static String picture(JSONObject a) {
        return a.optString("profilePicURL");
    }

    private static JSONObject summary(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getInt("id")).put("name", a.optString("name")).put("thumbnail", picture(a)).put("canViewAccount", true);
    }

    private static JSONArray orgList(JSONObject a) throws Exception {
        JSONArray out = new JSONArray();
        for (int id : Store.ints(a.optJSONArray("organizationIDs"))) {
            JSONObject o = store.org(id);
            if (o != null) out.put(new JSONObject().put("id", id).put("name", o.optString("name"))
                    .put("phoneNumber", o.optString("phoneNumber")).put("emailAddress", o.optString("emailAddress")));
        }
        return out;
    }

    static JSONObject staffAccount(JSONObject a) throws Exception {
        int id = a.getInt("id");
        int org = Store.ints(a.optJSONArray("organizationIDs")).iterator().next();
        JSONObject calendars = new JSONObject();
        JSONArray events = Content.staffEvents(id, calendars);
        return new JSONObject().put("id", id).put("accountID", id).put("name", a.optString("name")).put("title", a.optString("title"))
                .put("organizations", orgList(a)).put("organizationID", org).put("orgName", store.orgName(org))
                .put("directoryEmail", a.optString("directoryEmail")).put("directoryPhone", a.optString("directoryPhone"))
                .put("bio", a.optString("bio")).put("profilePicURL", picture(a))
                .put("sections", a.optJSONArray("sections") == null ? new JSONArray() : a.getJSONArray("sections"))
                .put("calendars", calendars).put("calendarEvents", events);
    }

    static JSONObject addressJson(JSONObject d) throws Exception {
        JSONObject o = Store.copy(d).put("enable", d.optBoolean("enable", true))
                .put("permissions", new JSONObject().put("enable", true).put("remove", true));
        if ("Address".equals(d.optString("addressType"))) {
            o.put("address", d.optString("addressLine1") + ", " + d.optString("city") + ", " + d.optString("state") + " " + d.optString("postCode"));
        }
        return o;
    }

    private static Object account(Req r) throws Exception {
        int id = r.gi(1);
        JSONObject a = store.account(id);
        if (Store.hasRole(a, "STAFF")) return staffAccount(a);
        int me = r.user();
        if (me != id && !store.children(me).contains(id)) throw new Http(404, "Not your account");
        JSONObject o = new JSONObject().put("id", id).put("name", a.optString("name")).put("title", a.optString("title"))
                .put("profilePicURL", picture(a)).put("organizations", orgList(a)).put("canEditProfilePicture", me == id);
        JSONObject relations = new JSONObject();
        if (Store.hasRole(a, "STUDENT")) {
            JSONObject library = Store.copy(a.optJSONObject("libraryInfo") == null ? new JSONObject() : a.getJSONObject("libraryInfo"));
            for (String org : names(library)) {
                int books = 0;
                for (JSONObject b : Store.list(a.optJSONArray("books"))) if (String.valueOf(b.optInt("organizationID")).equals(org)) books++;
                library.getJSONObject(org).put("bookCount", String.valueOf(books));
            }
            o.put("gradeLevel", a.optString("gradeLevel")).put("studentIDs", a.optJSONArray("studentNumbers"))
                    .put("canConfigureAlerts", true)
                    .put("cafeteriaInfo", a.optJSONObject("cafeteriaInfo")).put("libraryInfo", library).put("busRoutes", a.optJSONArray("busRoutes"));
            for (String flag : new String[]{"canViewClasses", "canViewAssignments", "canViewAttendance", "upcomingAssignmentsEnabled", "missingAssignmentsEnabled"}) {
                o.put(flag, a.optBoolean(flag, true));
            }
            JSONArray parents = new JSONArray();
            for (JSONObject p : store.list("accounts")) if (Store.ints(p.optJSONArray("studentIDs")).contains(id)) parents.put(summary(p));
            relations.put("Parents/Guardians", parents);
        } else {
            JSONArray students = new JSONArray();
            for (int child : store.children(id)) students.put(summary(store.account(child)));
            relations.put("Students", students);
        }
        o.put("relationships", relations);
        if (me == id) {
            JSONObject byOrg = new JSONObject();
            for (JSONObject d : Store.list(a.optJSONArray("deliveryAddresses"))) {
                String org = String.valueOf(d.optInt("orgID", store.districtID()));
                if (!byOrg.has(org)) byOrg.put(org, new JSONArray());
                byOrg.getJSONArray(org).put(addressJson(d));
            }
            o.put("deliveryAddresses", byOrg)
                    .put("validPhoneNumberLocations", new JSONArray(List.of("Home", "Mobile", "Work")))
                    .put("validEmailAddressLocations", new JSONArray(List.of("Home", "Work")))
                    .put("validAddressLocations", new JSONArray(List.of("Home", "Mailing")));
        }
        return o;
    }

    private static List<String> names(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static JSONObject self(Req r) throws Exception {
        int me = r.user();
        if (me != r.gi(1)) throw new Http(404, "Not your account");
        return store.account(me);
    }

    private static Object changePassword(Req r) throws Exception {
        JSONObject a = self(r);
        JSONArray errors = new JSONArray();
        if (!r.str("currentPassword").equals(a.optString("password"))) errors.put(new JSONObject().put("msg", "The current password is incorrect."));
        if (r.str("password").length() < 6) errors.put(new JSONObject().put("msg", "The new password must have at least 6 characters."));
        if (errors.length() > 0) return new JSONObject().put("error", errors);
        a.put("password", r.str("password"));
        return new JSONObject().put("id", a.getInt("id"));
    }

    private static Object saveAddress(Req r, Integer addressID) throws Exception {
        JSONObject a = self(r);
        if (a.optJSONArray("deliveryAddresses") == null) a.put("deliveryAddresses", new JSONArray());
        JSONArray list = a.getJSONArray("deliveryAddresses");
        JSONObject d = null;
        for (JSONObject x : Store.list(list)) if (addressID != null && x.getInt("id") == addressID) d = x;
        if (addressID != null && d == null) throw new Http(404, "No such address");
        String type = r.str("addressType");
        List<String> errors = new ArrayList<>();
        JSONObject fields = new JSONObject().put("addressType", type);
        switch (type) {
            case "PhoneNumber", "SMSPhoneNumber" -> {
                if (digits(r.str("phoneNumber")).length() != 10) errors.add("Phone numbers need 10 digits.");
                fields.put("phoneNumber", digits(r.str("phoneNumber")));
            }
            case "EmailAddress" -> {
                if (!r.str("emailAddress").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("That email address is not valid.");
                fields.put("emailAddress", r.str("emailAddress").trim());
            }
            case "Address" -> {
                for (String k : new String[]{"addressLine1", "addressLine2", "city", "state", "postCode"}) fields.put(k, r.str(k).trim());
                if (r.str("addressLine1").isBlank() || r.str("city").isBlank() || r.str("state").isBlank() || r.str("postCode").isBlank()) {
                    errors.add("Street, city, state and postal code are required.");
                }
            }
            default -> errors.add("Unknown address type " + type + ".");
        }
        if (!errors.isEmpty()) return new JSONObject().put("errors", new JSONArray(errors));
        if (d == null) {
            d = new JSONObject().put("id", store.nextId()).put("orgID", store.districtID())
                    .put("location", type.equals("EmailAddress") || type.equals("Address") ? "Home" : "Mobile");
            list.put(d);
        }
        for (String k : names(fields)) d.put(k, fields.get(k));
        return addressJson(d).put("deliveryAddressID", d.getInt("id"));
    }

    private static Object deleteAddress(Req r) throws Exception {
        JSONArray list = self(r).optJSONArray("deliveryAddresses");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == r.gi(2)) {
                list.remove(i);
                return new JSONObject();
            }
        }
        throw new Http(404, "No such address");
    }

    private static Object setPicture(Req r) throws Exception {
        JSONObject a = self(r);
        byte[] picture = r.files.get("profilePicture");
        if (picture == null || picture.length == 0) throw new Http(400, "profilePicture missing");
        String path = "profile/" + a.getInt("id") + "-" + store.nextId() + ".jpg";
        store.uploads.put(path, picture);
        a.put("profilePicURL", StubServer.BASE + "/files/" + path);
        return new JSONObject().put("profilePicURL", a.getString("profilePicURL"));
    }

    private static Object deletePicture(Req r) throws Exception {
        JSONObject a = self(r);
        String url = a.optString("profilePicURL");
        store.uploads.remove(url.replace(StubServer.BASE + "/files/", ""));
        a.put("profilePicURL", "");
        return new JSONObject();
    }
    // endregion

    // region school records
    private static JSONObject student(Req r) throws Exception {
        int me = r.user(), id = r.gi(1);
        if (me != id && !store.children(me).contains(id)) throw new Http(404, "Not your student");
        return store.account(id);
    }

    static JSONObject classJson(JSONObject c) throws Exception {
        JSONObject o = Store.copy(c);
        JSONObject teacher = store.find("accounts", "id", c.optInt("teacherAccountID"));
        if (teacher != null) o.put("teacherName", teacher.optString("name")).put("teacherContactEmail", teacher.optString("directoryEmail"));
        if (c.has("grade")) o.put("gradeDisplay", c.getString("grade") + (c.has("percent") ? " (" + c.getString("percent") + ")" : ""));
        return o.put("orgName", store.orgName(c.optInt("organizationID")));
    }

    static JSONObject findClass(JSONObject student, int classID) throws Exception {
        for (JSONObject c : Store.list(student.optJSONArray("classes"))) if (c.getInt("classID") == classID) return c;
        return null;
    }

    /** An assignment with its class's course, teacher and section. */
    static JSONObject assignmentJson(JSONObject student, JSONObject a) throws Exception {
        JSONObject c = classJson(findClass(student, a.getInt("classID"))), o = Store.copy(a);
        for (String k : new String[]{"courseName", "teacherName", "teacherContactEmail", "sectionID", "organizationID", "termID", "masteryLevelGrades", "orgName"}) {
            if (c.has(k)) o.put(k, c.get(k));
        }
        return o;
    }

    private static boolean upcoming(JSONObject a) {
        return !a.has("score") && !a.has("grade") && !Store.at(a.optString("dueDate")).isBefore(store.today());
    }

    private static Object classes(Req r) throws Exception {
        JSONObject s = student(r), byTerm = new JSONObject();
        for (JSONObject t : Store.list(s.optJSONArray("terms"))) byTerm.put(String.valueOf(t.getInt("id")), new JSONArray());
        for (JSONObject c : Store.list(s.optJSONArray("classes"))) byTerm.getJSONArray(String.valueOf(c.getInt("termID"))).put(classJson(c));
        return new JSONObject().put("terms", s.getJSONArray("terms")).put("classes", byTerm);
    }

    private static Object oneClass(Req r) throws Exception {
        JSONObject c = findClass(student(r), r.gi(2));
        if (c == null || (r.num("termID") != 0 && c.getInt("termID") != r.num("termID"))) return new JSONObject().put("RecordNotFound", true);
        return classJson(c);
    }

    private static Object assignments(Req r) throws Exception {
        JSONObject s = student(r);
        int classID = r.num("classID"), termID = r.num("termID");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject a : Store.list(s.optJSONArray("assignments"))) {
            JSONObject o = assignmentJson(s, a);
            if ((classID == 0 || o.getInt("classID") == classID) && (termID == 0 || o.optInt("termID") == termID)) all.add(o);
        }
        Comparator<JSONObject> byDue = Comparator.comparing(a -> a.optString("dueDate"));
        all.sort(byDue.reversed());
        if (classID != 0) {
            return new JSONObject().put("all", new JSONArray(all))
                    .put("upcoming", new JSONArray(all.stream().filter(Users::upcoming).sorted(byDue).toList()))
                    .put("missing", new JSONArray(all.stream().filter(a -> a.optBoolean("missing")).toList()));
        }
        List<JSONObject> chosen = r.flag("upcoming") ? all.stream().filter(Users::upcoming).sorted(byDue).toList()
                : r.flag("missing") ? all.stream().filter(a -> a.optBoolean("missing")).toList() : all;
        Map<String, JSONArray> byDay = new LinkedHashMap<>();
        for (JSONObject a : chosen) {
            byDay.computeIfAbsent(Store.fmt(Store.at(a.getString("dueDate")).toLocalDate().atStartOfDay()), k -> new JSONArray()).put(a);
        }
        return new JSONObject().put("order", new JSONArray(byDay.keySet())).put("assignments", new JSONObject(byDay));
    }

    private static Object attendance(Req r) throws Exception {
        JSONObject s = student(r);
        int classID = r.num("classID");
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject a : Store.list(s.optJSONArray("attendance"))) {
            if (classID != 0 && a.optInt("classID") != classID) continue;
            JSONObject c = a.has("classID") ? findClass(s, a.getInt("classID")) : null;
            records.add(Store.copy(a).put("courseName", c == null ? "" : c.optString("courseName")));
        }
        records.sort(Comparator.comparing((JSONObject a) -> a.optString("date")).reversed());
        Map<String, JSONArray> byDay = new LinkedHashMap<>();
        Map<String, JSONObject> summary = new LinkedHashMap<>();
        for (JSONObject a : records) {
            byDay.computeIfAbsent(a.getString("date"), k -> new JSONArray()).put(a);
            JSONObject sum = summary.get(a.getString("code"));
            if (sum == null) summary.put(a.getString("code"), sum = new JSONObject().put("code", a.getString("code")).put("description", a.optString("description")));
            sum.put("count", sum.optInt("count") + 1);
        }
        return new JSONObject().put("summary", new JSONArray(summary.values())).put("details", new JSONArray(byDay.values()));
    }

    private static Object library(Req r) throws Exception {
        JSONArray books = new JSONArray();
        for (JSONObject b : Store.list(student(r).optJSONArray("books"))) {
            if (r.num("organizationID") == 0 || b.optInt("organizationID") == r.num("organizationID")) books.put(b);
        }
        return new JSONObject().put("books", books);
    }
    // endregion

    // region delivery preferences and devices
    private static final Map<String, String> METHOD_TYPES = Map.of("sms", "SMSPhoneNumber", "phone", "PhoneNumber", "email", "EmailAddress");

    private static JSONObject choices(int me) throws Exception {
        JSONObject saved = store.deliveryPreferences.get(me);
        if (saved != null) return saved;
        JSONObject out = new JSONObject();
        for (JSONObject c : store.list("deliveryCategories")) {
            JSONObject choice = new JSONObject().put("pushNotification", c.optBoolean("pushNotification"));
            for (Map.Entry<String, String> m : METHOD_TYPES.entrySet()) {
                JSONArray ids = new JSONArray();
                if (c.optBoolean(m.getKey())) {
                    for (JSONObject d : Store.list(store.account(me).optJSONArray("deliveryAddresses"))) {
                        if (m.getValue().equals(d.optString("addressType"))) ids.put(d.getInt("id"));
                    }
                }
                choice.put(m.getKey(), ids);
            }
            out.put(String.valueOf(c.getInt("messageCategoryID")), choice);
        }
        return out;
    }

    private static Object preferences(Req r) throws Exception {
        int me = r.user();
        JSONObject choices = choices(me), addresses = new JSONObject();
        List<JSONObject> mine = Store.list(store.account(me).optJSONArray("deliveryAddresses"));
        for (JSONObject d : mine) {
            String text = d.has("emailAddress") ? d.getString("emailAddress") : d.optString("phoneNumber");
            if (!"Address".equals(d.optString("addressType"))) addresses.put(String.valueOf(d.getInt("id")), text);
        }
        JSONArray prefs = new JSONArray();
        for (JSONObject c : store.list("deliveryCategories")) {
            JSONObject choice = choices.optJSONObject(String.valueOf(c.getInt("messageCategoryID")));
            JSONObject p = new JSONObject().put("messageCategoryID", c.getInt("messageCategoryID")).put("displayName", c.optString("displayName"))
                    .put("required", c.optJSONArray("required")).put("pushNotification", choice != null && choice.optBoolean("pushNotification"));
            for (Map.Entry<String, String> m : METHOD_TYPES.entrySet()) {
                Set<Integer> on = choice == null ? Set.of() : Store.ints(choice.optJSONArray(m.getKey()));
                JSONArray list = new JSONArray();
                for (JSONObject d : mine) {
                    if (m.getValue().equals(d.optString("addressType"))) list.put(new JSONObject().put("id", d.getInt("id")).put("enabled", on.contains(d.getInt("id"))));
                }
                p.put(m.getKey(), list);
            }
            prefs.put(p);
        }
        return new JSONObject().put("addresses", addresses).put("preferences", prefs);
    }

    private static Object savePreferences(Req r) throws Exception {
        int me = r.user();
        if (r.json == null) throw new Http(400, "JSON body expected");
        JSONObject choices = choices(me);
        for (JSONObject p : Store.list(r.json.optJSONArray("preferences"))) {
            JSONObject choice = new JSONObject().put("pushNotification", p.optBoolean("pushNotification"));
            for (String m : METHOD_TYPES.keySet()) choice.put(m, p.optJSONArray(m) == null ? new JSONArray() : p.getJSONArray(m));
            choices.put(String.valueOf(p.getInt("messageCategoryID")), choice);
        }
        store.deliveryPreferences.put(me, choices);
        return new JSONObject();
    }

    private static Object registerDevice(Req r) throws Exception {
        JSONObject d = store.devices.get(r.str("token"));
        if (d == null) store.devices.put(r.str("token"), d = new JSONObject().put("token", r.str("token")).put("triggers", new JSONObject()));
        d.put("deviceType", r.str("deviceType")).put("disableNewMessageAlert", r.flag("disableNewMessageAlert"))
                .put("disableOrgStatusChangeAlert", r.flag("disableOrgStatusChangeAlert")).put("registered", Store.fmt(store.now()));
        Integer me = r.me();
        if (me != null) d.put("accountID", me);
        else d.remove("accountID");
        return new JSONObject();
    }

    private static Object logoutDevice(Req r) throws Exception {
        JSONObject d = store.devices.get(r.str("token"));
        if (d == null) throw new Http(404, "Unknown device token");
        if (r.flag("userLogout")) d.remove("accountID");
        return new JSONObject();
    }
    // endregion
}
