// Stand-in for the district's server: its data, loaded from the seed file and changed by requests.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DAYS = Pattern.compile("@([+-]?\\d+)(?: (\\d{1,2}):(\\d{2}))?"),
            MONTH_DAY = Pattern.compile("@M([+-]?\\d+)-(\\d{1,2})(?: (\\d{1,2}):(\\d{2}))?");

    public final JSONObject data;
    public final Map<String, Integer> tokens = new HashMap<>();
    /** Pending passcodes by person id: code, attempts, expires. */
    public final Map<Integer, JSONObject> passcodes = new HashMap<>();
    /** Device tokens: token, deviceType, accountID, alert flags, triggers. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Alert trigger choices by owner ("anon" or account id): alertType -> {mobile, threshold, orgIDs}. */
    public final Map<String, JSONObject> triggers = new HashMap<>();
    /** Delivery preferences by account: messageCategoryID -> {pushNotification, sms, phone, email}. */
    public final Map<Integer, JSONObject> deliveryPreferences = new HashMap<>();
    /** Uploaded files (profile pictures, tip photos) by path under /files/. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final JSONArray tips = new JSONArray();
    final ZoneId zone;
    /** When the seed was loaded: the modification time of seed items that give none. */
    final String loaded;
    final SecureRandom random = new SecureRandom();
    private int nextId = 100000;

    private Store(JSONObject data) throws Exception {
        this.data = data;
        zone = ZoneId.of(data.getJSONObject("district").getString("timezone"));
        loaded = fmt(now());
        resolveDates(data);
    }

    static Store load(Path seed) throws Exception {
        return new Store(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    // region dates
    LocalDateTime now() {
        return LocalDateTime.now(zone);
    }

    LocalDateTime today() {
        return LocalDate.now(zone).atStartOfDay();
    }

    static String fmt(LocalDateTime t) {
        return t.format(FMT);
    }

    static LocalDateTime at(String s) {
        s = s.trim();
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, FMT);
    }

    private Object resolveDates(Object v) throws Exception {
        if (v instanceof JSONObject o) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) o.put(k, resolveDates(o.get(k)));
        } else if (v instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) a.put(i, resolveDates(a.get(i)));
        } else if (v instanceof String s && s.startsWith("@")) {
            LocalDate today = LocalDate.now(zone);
            Matcher m = DAYS.matcher(s), mm = MONTH_DAY.matcher(s);
            if (m.matches()) return fmt(today.plusDays(Integer.parseInt(m.group(1))).atTime(time(m.group(2), m.group(3))));
            if (mm.matches()) {
                LocalDate month = today.withDayOfMonth(1).plusMonths(Integer.parseInt(mm.group(1)));
                int day = Math.min(Integer.parseInt(mm.group(2)), month.lengthOfMonth());
                return fmt(month.withDayOfMonth(day).atTime(time(mm.group(3), mm.group(4))));
            }
        }
        return v;
    }

    private static LocalTime time(String h, String m) {
        return h == null ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(h), Integer.parseInt(m));
    }
    // endregion

    // region lookups
    int nextId() {
        return nextId++;
    }

    JSONObject district() {
        return data.optJSONObject("district");
    }

    int districtID() {
        return district().optInt("orgID");
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    List<JSONObject> list(String key) {
        return list(data.optJSONArray(key));
    }

    JSONObject find(String key, String idField, int id) {
        for (JSONObject o : list(key)) if (o.optInt(idField) == id) return o;
        return null;
    }

    JSONObject require(String key, String idField, int id) {
        JSONObject o = find(key, idField, id);
        if (o == null) throw new StubServer.Http(404, key + " " + id + " not found");
        return o;
    }

    JSONObject account(int id) {
        return require("accounts", "id", id);
    }

    JSONObject org(int id) {
        return find("organizations", "id", id);
    }

    String orgName(int id) {
        JSONObject o = org(id);
        return o == null ? "" : o.optString("name");
    }

    static boolean hasRole(JSONObject account, String role) {
        JSONArray roles = account.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) if (role.equals(roles.optString(i))) return true;
        return false;
    }

    static Set<Integer> ints(JSONArray a) {
        Set<Integer> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.opt(i) instanceof Number) out.add(a.optInt(i));
        return out;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The students of a parent. */
    Set<Integer> children(int parentID) {
        return ints(account(parentID).optJSONArray("studentIDs"));
    }

    /** The organizations an account belongs to, with its children's. */
    Set<Integer> myOrgs(int accountID) {
        Set<Integer> out = ints(account(accountID).optJSONArray("organizationIDs"));
        for (int child : children(accountID)) out.addAll(ints(account(child).optJSONArray("organizationIDs")));
        return out;
    }

    String issueToken(int accountID) {
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        tokens.put(token, accountID);
        return token;
    }
    // endregion

    // region geometry
    /** Ray casting over a polygon of [lat, lng] points. */
    static boolean inside(JSONArray polygon, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = polygon.length() - 1; i < polygon.length(); j = i++) {
            double yi = polygon.optJSONArray(i).optDouble(0), xi = polygon.optJSONArray(i).optDouble(1);
            double yj = polygon.optJSONArray(j).optDouble(0), xj = polygon.optJSONArray(j).optDouble(1);
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
    // endregion
}
