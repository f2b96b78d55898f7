// Stand-in for the district's server: district search, organizations, directory, businesses, links, tip line, files,
// and the other hosts the app calls (district search, geocoding, Reach).
package stubserver;

import static stubserver.StubServer.on;
import static stubserver.StubServer.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Http;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

final class Orgs {
    private static final int BUSINESS_PAGE = 5;

    private Orgs() {}

    static void routes() {
        on(StubServer.SEARCH, "GET", "/schools/search", Orgs::searchDistricts);
        on(StubServer.MAPS, "GET", "/maps/api/geocode/json", Orgs::geocode);
        on(StubServer.REACH, "GET", "/api/unreadcount", Orgs::reachUnread);
        on("GET", "/apiDeprecated", r -> String.valueOf(r.num("build") < store.district().optInt("minimumBuild")));
        on("GET", "/organizations", Orgs::organizations);
        on("GET", "/organizations/info", r -> store.district().getJSONObject("info"));
        on("GET", "/organizations/search/map", Orgs::schoolsAt);
        on("GET", "/directories/(\\d+)", Orgs::directory);
        on("POST", "/accounts/search", Orgs::searchAccounts);
        on("GET", "/accounts", Orgs::accounts);
        on("GET", "/business/type", Orgs::businessTypes);
        on("GET", "/business", r -> new JSONObject().put("businesses", new JSONArray(businesses(r.num("businessTypeID")))));
        on("GET", "/business/tag", Orgs::businessTags);
        on("GET", "/business/search", Orgs::searchBusinesses);
        on("GET", "/business/(\\d+)", r -> businessJson(store.require("businesses", "businessID", r.gi(1))));
        on("GET", "/customLinks/organizationIDs", Orgs::linkOrgs);
        on("GET", "/customLinks", Orgs::links);
        on("POST", "/tipline/entries", Orgs::submitTip);
        on("GET", "/translation/languages", r -> store.data.getJSONArray("translationLanguages"));
        on("GET", "/files/(.+)", Orgs::file);
        on("GET", "/pages/(.+)", Orgs::page);
        on("GET", "/images/(.+)", r -> new Resp(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="), "image/png"));
    }

    // region other hosts
    private static JSONObject searchEntry(JSONObject e) throws Exception {
        JSONObject o = new JSONObject().put("name", e.getString("name")).put("city", e.optString("city")).put("state", e.optString("state"));
        if (e.has("virtualHost")) o.put("virtualHost", e.getString("virtualHost"));
        if (e.has("children")) {
            JSONArray children = new JSONArray();
            for (JSONObject c : Store.list(e.getJSONArray("children"))) children.put(searchEntry(c));
            o.put("children", children);
        }
        return o;
    }

    /** Districts by name (substring, any case) or the nearest to a position. */
    private static Object searchDistricts(Req r) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        if (r.has("latitude")) {
            double lat = r.dbl("latitude"), lng = r.dbl("longitude");
            for (JSONObject e : store.list("searchDirectory")) {
                if (Store.km(lat, lng, e.getDouble("latitude"), e.getDouble("longitude")) <= 100) found.add(e);
            }
            found.sort(Comparator.comparingDouble(e -> Store.km(lat, lng, e.optDouble("latitude"), e.optDouble("longitude"))));
        } else {
            String q = r.str("searchString").trim().toLowerCase();
            for (JSONObject e : store.list("searchDirectory")) if (!q.isEmpty() && e.getString("name").toLowerCase().contains(q)) found.add(e);
        }
        JSONArray out = new JSONArray();
        for (JSONObject e : found.subList(0, Math.min(10, found.size()))) out.put(searchEntry(e));
        if (found.size() > 10) out.put(new JSONObject().put("moreRow", true));
        return out;
    }

    private static String normal(String address) {
        return address.toLowerCase().replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /** Geocoding answered from the addresses the seed knows: bus stops and organizations. */
    private static Object geocode(Req r) throws Exception {
        // Unlike Google's Geocoding API, nothing beyond these stored addresses is found: after
        // lowercasing and turning punctuation into spaces, the query and a stored address must be
        // prefixes of one another, so a query of just the street line matches the full stored
        // address, and an empty query matches nothing.
        String q = normal(r.str("address"));
        Map<String, double[]> known = new LinkedHashMap<>();
        for (JSONObject a : store.list("accounts")) {
            for (JSONObject b : Store.list(a.optJSONArray("busRoutes"))) {
                if (b.optDouble("latitude", 0) != 0) known.put(b.getString("address"), new double[]{b.getDouble("latitude"), b.getDouble("longitude")});
            }
        }
        for (JSONObject o : store.list("organizations")) {
            String address = o.optString("addressLine1") + ", " + o.optString("city") + ", " + o.optString("state") + " " + o.optString("postCode");
            known.put(address, new double[]{o.getDouble("latitude"), o.getDouble("longitude")});
        }
        JSONArray results = new JSONArray();
        for (Map.Entry<String, double[]> k : known.entrySet()) {
            String n = normal(k.getKey());
            if (!q.isEmpty() && (n.startsWith(q) || q.startsWith(n))) {
                // Each result holds only formatted_address and geometry.location, without the
                // address_components, place_id and types that Google's results also carry.
                results.put(new JSONObject().put("formatted_address", k.getKey()).put("geometry",
                        new JSONObject().put("location", new JSONObject().put("lat", k.getValue()[0]).put("lng", k.getValue()[1]))));
            }
        }
        // Only OK and ZERO_RESULTS are produced; none of the API's error statuses, such as
        // INVALID_REQUEST, ever occur here.
        return new JSONObject().put("results", results).put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK");
    }

    private static Object reachUnread(Req r) throws Exception {
        Integer me = r.cookie() == null ? null : store.tokens.get(r.cookie());
        if (me == null) throw new Http(401, "Login required");
        int person = r.num("personid");
        JSONObject a = store.find("accounts", "id", person);
        return new JSONObject().put("unreadCount", (a == null ? store.account(me) : a).optInt("reachUnread"));
    }
    // endregion

    // region organizations and directory
    static JSONObject orgJson(JSONObject o) throws Exception {
        JSONObject out = Store.copy(o);
        out.remove("boundary");
        boolean staff = false;
        for (JSONObject a : store.list("accounts")) {
            staff |= Store.hasRole(a, "STAFF") && Store.ints(a.optJSONArray("organizationIDs")).contains(o.getInt("id"));
        }
        return out.put("hasStaff", staff);
    }

    private static Object organizations(Req r) throws Exception {
        if (r.flag("loginOrg")) return orgJson(store.org(store.districtID()));
        JSONArray out = new JSONArray();
        for (JSONObject o : store.list("organizations")) out.put(orgJson(o));
        return out;
    }

    /** Schools whose attendance boundary holds the point, by level. */
    private static Object schoolsAt(Req r) throws Exception {
        double lat = r.dbl("latitude"), lng = r.dbl("longitude");
        JSONObject byType = new JSONObject();
        for (JSONObject o : store.list("organizations")) {
            if (o.has("boundary") && Store.inside(o.getJSONArray("boundary"), lat, lng)) {
                if (!byType.has(o.getString("type"))) byType.put(o.getString("type"), new JSONArray());
                byType.getJSONArray(o.getString("type")).put(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")));
            }
        }
        return new JSONObject().put("organizations", byType);
    }

    static JSONObject staffSummary(JSONObject a) throws Exception {
        int org = Store.ints(a.optJSONArray("organizationIDs")).iterator().next();
        return new JSONObject().put("accountID", a.getInt("id")).put("id", a.getInt("id")).put("name", a.optString("name"))
                .put("sortName", a.optString("sortName", a.optString("name"))).put("title", a.optString("title"))
                .put("thumbnail", a.optString("profilePicURL")).put("organizationID", org).put("orgName", store.orgName(org));
    }

    private static List<JSONObject> staff() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : store.list("accounts")) if (Store.hasRole(a, "STAFF")) out.add(a);
        out.sort(Comparator.comparing(a -> a.optString("sortName", a.optString("name"))));
        return out;
    }

    private static boolean inOrgs(JSONObject a, Set<Integer> orgs) {
        if (orgs.isEmpty()) return true;
        for (int o : Store.ints(a.optJSONArray("organizationIDs"))) if (orgs.contains(o)) return true;
        return false;
    }

    private static Set<Integer> groupIDs(JSONArray groups, String key) {
        Set<Integer> out = new TreeSet<>();
        for (JSONObject g : Store.list(groups)) out.addAll(Store.ints(g.optJSONArray(key)));
        return out;
    }

    private static Object directory(Req r) throws Exception {
        JSONObject d = store.require("directories", "id", r.gi(1));
        JSONArray roleGroups = d.getJSONArray("roleGroups");
        Set<Integer> orgIDs = groupIDs(d.getJSONArray("orgGroups"), "organizationIDs");
        JSONObject orgDetails = new JSONObject(), vipDetails = new JSONObject();
        for (int org : orgIDs) {
            JSONArray has = new JSONArray();
            for (JSONObject g : Store.list(roleGroups)) {
                boolean any = false;
                for (JSONObject a : staff()) any |= inOrgs(a, Set.of(org)) && Store.ints(g.optJSONArray("roleIDs")).contains(a.optInt("roleID"));
                has.put(any);
            }
            orgDetails.put(String.valueOf(org), new JSONObject().put("roleGroupHasAccounts", has));
        }
        JSONObject vips = d.optJSONObject("vips") == null ? new JSONObject() : d.getJSONObject("vips");
        for (java.util.Iterator<String> it = vips.keys(); it.hasNext(); ) {
            for (int id : Store.ints(vips.getJSONArray(it.next()))) vipDetails.put(String.valueOf(id), staffSummary(store.account(id)));
        }
        return Store.copy(d).put("organizationIDs", new JSONArray(orgIDs)).put("roleIDs", new JSONArray(groupIDs(roleGroups, "roleIDs")))
                .put("orgDetails", orgDetails).put("vips", vips).put("vipDetails", vipDetails);
    }

    /** Staff filtered by organizations, role ids, role types, directory and a name substring. */
    private static List<JSONObject> findStaff(Set<Integer> orgs, Set<Integer> roleIDs, List<String> roleTypes, String q) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : staff()) {
            boolean typeOk = roleTypes.isEmpty();
            for (String t : roleTypes) typeOk |= Store.hasRole(a, t.toUpperCase());
            if (typeOk && inOrgs(a, orgs) && (roleIDs.isEmpty() || roleIDs.contains(a.optInt("roleID")))
                    && a.optString("name").toLowerCase().contains(q.trim().toLowerCase())) {
                out.add(staffSummary(a));
            }
        }
        return out;
    }

    private static Set<Integer> directoryOrgs(Req r) throws Exception {
        Set<Integer> orgs = new LinkedHashSet<>(r.ints("orgIDs"));
        orgs.addAll(r.ints("organizationID"));
        if (r.num("directoryID") != 0 && orgs.isEmpty()) {
            orgs.addAll(groupIDs(store.require("directories", "id", r.num("directoryID")).getJSONArray("orgGroups"), "organizationIDs"));
        }
        return orgs;
    }

    private static Object searchAccounts(Req r) throws Exception {
        List<JSONObject> found = findStaff(directoryOrgs(r), r.ints("roleIDs"), r.strings("roleTypes"), r.str("q"));
        if (r.num("limit") > 0 && found.size() > r.num("limit")) found = found.subList(0, r.num("limit"));
        JSONObject out = new JSONObject().put("accounts", new JSONArray(found));
        if (r.flag("orgGroups")) {
            Map<String, JSONArray> byOrg = new LinkedHashMap<>();
            for (JSONObject a : found) byOrg.computeIfAbsent(a.optString("orgName"), k -> new JSONArray()).put(a);
            out.put("organizationNames", new JSONArray(byOrg.keySet()));
            for (Map.Entry<String, JSONArray> e : byOrg.entrySet()) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private static Object accounts(Req r) throws Exception {
        if (r.has("roleType")) {
            return new JSONObject().put("accounts", new JSONArray(findStaff(Set.of(), Set.of(), List.of(r.str("roleType")), r.str("searchString"))));
        }
        return new JSONArray(findStaff(directoryOrgs(r), r.ints("roleIDs"), List.of(), r.str("searchString")));
    }
    // endregion

    // region businesses
    private static String typeName(int id) {
        JSONObject t = store.find("businessTypes", "id", id);
        return t == null ? "" : t.optString("name");
    }

    static JSONObject businessJson(JSONObject b) throws Exception {
        return Store.copy(b).put("id", b.getInt("businessID")).put("type", "BUSINESS").put("businessTypeName", typeName(b.getInt("businessTypeID")));
    }

    private static List<JSONObject> businesses(int type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : store.list("businesses")) if (type == 0 || b.getInt("businessTypeID") == type) out.add(businessJson(b));
        out.sort(Comparator.comparing(b -> b.optString("name")));
        return out;
    }

    private static Object businessTypes(Req r) throws Exception {
        JSONObject dict = new JSONObject();
        List<JSONObject> types = store.list("businessTypes");
        types.sort(Comparator.comparing(t -> t.optString("name")));
        JSONArray order = new JSONArray();
        for (JSONObject t : types) {
            if (r.flag("checkForBusiness") && businesses(t.getInt("id")).isEmpty()) continue;
            dict.put(String.valueOf(t.getInt("id")), t.getString("name"));
            order.put(t.getInt("id"));
        }
        return new JSONObject().put("businessTypeDict", dict).put("businessTypeOrder", order);
    }

    private static Set<String> tags(JSONObject b) {
        Set<String> out = new TreeSet<>();
        JSONArray a = b.optJSONArray("tags");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static Object businessTags(Req r) throws Exception {
        Set<String> all = new TreeSet<>();
        for (JSONObject b : businesses(r.num("businessTypeID"))) all.addAll(tags(b));
        JSONArray out = new JSONArray();
        for (String t : all) out.put(new JSONObject().put("name", t));
        return out;
    }

    /** Businesses whose name or a tag holds the words, a page at a time; on page 0 also the matching categories (type + tag). */
    private static Object searchBusinesses(Req r) throws Exception {
        String q = r.str("searchString").trim().toLowerCase();
        int page = r.num("page");
        List<JSONObject> found = new ArrayList<>();
        Map<String, JSONObject> categories = new LinkedHashMap<>();
        for (JSONObject b : businesses(0)) {
            boolean hit = b.optString("name").toLowerCase().contains(q);
            for (String t : tags(b)) {
                if (t.toLowerCase().contains(q)) {
                    hit = true;
                    categories.putIfAbsent(b.getInt("businessTypeID") + "/" + t, new JSONObject().put("businessTypeID", b.getInt("businessTypeID"))
                            .put("businessTypeName", b.getString("businessTypeName")).put("name", t));
                }
            }
            if (hit) found.add(b);
        }
        int from = Math.min(page * BUSINESS_PAGE, found.size()), to = Math.min(from + BUSINESS_PAGE, found.size());
        return new JSONObject().put("categories", page == 0 ? new JSONArray(categories.values()) : new JSONArray())
                .put("businesses", new JSONArray(found.subList(from, to))).put("hasMoreMatches", to < found.size());
    }
    // endregion

    // region links, tips, files
    private static Object linkOrgs(Req r) {
        Set<Integer> orgs = new TreeSet<>();
        for (JSONObject l : store.list("customLinks")) if (l.optString("category").equals(r.str("type"))) orgs.add(l.optInt("orgID"));
        return new JSONArray(orgs);
    }

    private static Object links(Req r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : store.list("customLinks")) {
            if (!l.optString("category").equals(r.str("type"))) continue;
            if (r.has("organizationID") && (l.optInt("orgID") != r.num("organizationID") || l.optInt("parentID") != r.num("parentID"))) continue;
            out.add(Store.copy(l).put("orgName", store.orgName(l.optInt("orgID"))));
        }
        out.sort(Comparator.comparingInt(l -> l.optInt("order")));
        return new JSONArray(out);
    }

    private static Object submitTip(Req r) throws Exception {
        int org = r.num("organizationID");
        if (r.str("text").isBlank()) throw new Http(400, "text missing");
        if (!store.district().getJSONArray("tipCategories").toString().contains("\"" + r.str("category") + "\"")) throw new Http(400, "Unknown category");
        if (store.org(org) == null) throw new Http(400, "Unknown organization");
        int id = store.nextId();
        boolean anonymous = r.flag("anonymous");
        JSONObject tip = new JSONObject().put("id", id).put("text", r.str("text")).put("category", r.str("category"))
                .put("organizationID", org).put("anonymous", anonymous).put("received", Store.fmt(store.now()));
        if (!anonymous) {
            for (String k : new String[]{"name", "phoneNumber", "emailAddress"}) tip.put(k, r.str(k));
            Integer me = r.me();
            if (me != null) tip.put("accountID", me);
        }
        if (r.has("latitude")) tip.put("latitude", r.str("latitude")).put("longitude", r.str("longitude"));
        byte[] photo = r.files.get("photo");
        if (photo != null) {
            store.uploads.put("tips/" + id + ".jpg", photo);
            tip.put("photo", "tips/" + id + ".jpg").put("photoBytes", photo.length);
        }
        store.tips.put(tip);
        StubServer.tipsChanged();
        return new JSONObject().put("receiptMessage", "Thank you. Tip #" + id + " was sent to " + store.orgName(org) + ".");
    }

    private static Object file(Req r) throws Exception {
        String path = r.g(1);
        byte[] uploaded = store.uploads.get(path);
        if (uploaded != null) return new Resp(uploaded, "image/jpeg");
        JSONObject f = store.data.getJSONObject("files").optJSONObject(path);
        if (f == null) throw new Http(404, "No file " + path);
        return new Resp(pdf(f.getString("title"), f.optInt("pages", 1)), "application/pdf");
    }

    private static Object page(Req r) throws Exception {
        JSONObject p = store.data.getJSONObject("pages").optJSONObject(r.g(1));
        if (p == null) throw new Http(404, "No page " + r.g(1));
        String html = "<html><head><title>" + p.getString("title") + "</title></head><body><h1>" + p.getString("title") + "</h1><p>"
                + p.optString("body") + "</p></body></html>";
        return new Resp(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** A small valid PDF: one line of text on each page. */
    static byte[] pdf(String title, int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        String safe = title.replaceAll("[()\\\\]", "");
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 18 Tf 72 720 Td (" + safe + " - page " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
    // endregion
}
