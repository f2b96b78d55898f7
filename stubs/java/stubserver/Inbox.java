// Stand-in for the district's server: inbox messages, student alerts and alert triggers.
package stubserver;

import static stubserver.StubServer.on;
import static stubserver.StubServer.store;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Http;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;

final class Inbox {
    private Inbox() {}

    static void routes() {
        on("GET", "/inbox", Inbox::messages);
        on("GET", "/inbox/(\\d+)", r -> messageJson(visible(r, r.gi(1)), viewer(r)));
        on("GET", "/inbox/(\\d+)/audio", Inbox::audio);
        on("PUT", "/inbox/(\\d+)/markAsRead", r -> mark(r, "readBy"));
        on("DELETE", "/inbox/(\\d+)", r -> mark(r, "deletedBy"));
        on("PUT", "/inbox/([^/]+)/readOrDelete", r -> mark(r, "readBy"));
        on("DELETE", "/inbox/([^/]+)/readOrDelete", r -> mark(r, "deletedBy"));
        on("GET", "/alerts", Inbox::alerts);
        on("PUT", "/alerts/(\\d+)", Inbox::setViewed);
        on("PUT", "/alerts", Inbox::setAllViewed);
        on("DELETE", "/alerts", Inbox::deleteType);
        on("GET", "/alerts/triggers", Inbox::triggers);
        on("PUT", "/alerts/triggers", r -> setTrigger(r, true));
        on("DELETE", "/alerts/triggers", r -> setTrigger(r, false));
    }

    // region messages
    private static String viewer(Req r) {
        Integer me = r.me();
        return me == null ? "anon" : String.valueOf(me);
    }

    static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) if (value.equals(a.optString(i))) return true;
        return false;
    }

    static boolean canSee(JSONObject m, Integer me, Set<Integer> followed) {
        if (m.has("recipients")) return me != null && Store.ints(m.optJSONArray("recipients")).contains(me);
        int org = m.optInt("organizationID");
        return followed.contains(org) || (me != null && store.myOrgs(me).contains(org));
    }

    /** A message the caller may read; 401 when it is personal and nobody is logged in. */
    private static JSONObject visible(Req r, int id) throws Exception {
        JSONObject m = store.require("messages", "messageID", id);
        Integer me = r.me();
        if (m.has("recipients") && me == null) throw new Http(401, "Login required");
        if (m.has("recipients") && !Store.ints(m.optJSONArray("recipients")).contains(me)) throw new Http(404, "Not your message");
        return m;
    }

    static JSONObject messageJson(JSONObject m, String viewer) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"messageID", "subject", "sender", "date", "organizationID", "message", "plaintext", "attachments", "audioLength"}) {
            if (m.has(k)) o.put(k, m.get(k));
        }
        o.put("new", contains(m.optJSONArray("readBy"), viewer) ? 0 : 1).put("deleted", contains(m.optJSONArray("deletedBy"), viewer));
        JSONObject org = store.org(m.optInt("organizationID"));
        if (org != null) o.put("orgName", org.optString("name")).put("orgThumbnailUrl", org.optString("picThumbnailUrl"));
        if (m.has("regardingAccountID")) {
            JSONObject who = store.account(m.getInt("regardingAccountID"));
            StringBuilder initials = new StringBuilder();
            for (String part : who.optString("name").split("\\s+")) if (!part.isEmpty()) initials.append(part.charAt(0));
            o.put("regarding", who.optString("name")).put("regardingInitials", initials.toString()).put("regardingPictureUrl", who.optString("profilePicURL"));
        }
        if (!m.has("recipients")) o.put("anonymous", true);
        return o;
    }

    private static Object messages(Req r) throws Exception {
        Integer me = r.me();
        Set<Integer> followed = r.ints("anonymousMessageOrganizationIDs");
        String viewer = viewer(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : store.list("messages")) {
            if (canSee(m, me, followed) && !contains(m.optJSONArray("deletedBy"), viewer)) out.add(messageJson(m, viewer));
        }
        out.sort(Comparator.comparing((JSONObject m) -> m.optString("date")).reversed());
        return new JSONArray(out);
    }

    private static Object mark(Req r, String list) throws Exception {
        String viewer = viewer(r);
        Matcher ids = Pattern.compile("\\d+").matcher(r.g(1));
        while (ids.find()) {
            int id = Integer.parseInt(ids.group());
            JSONObject m = visible(r, id);
            if (m.optJSONArray(list) == null) m.put(list, new JSONArray());
            if (!contains(m.getJSONArray(list), viewer)) m.getJSONArray(list).put(viewer);
        }
        return new JSONObject();
    }

    /** The message's recording: silent 8 kHz mono WAV of its audioLength. */
    private static Object audio(Req r) throws Exception {
        JSONObject m = visible(r, r.gi(1));
        if (!m.has("audioLength")) throw new Http(404, "No audio");
        int samples = (int) (m.getDouble("audioLength") * 8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) out.write(128);
        return new Resp(out.toByteArray(), "audio/wav");
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i) & 0xff);
    }
    // endregion

    // region alerts
    private static List<JSONObject> myAlerts(int me) throws Exception {
        Set<Integer> children = store.children(me);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : store.list("alerts")) {
            if (children.contains(a.optInt("studentAccountID")) && !a.optBoolean("deleted")) out.add(a);
        }
        return out;
    }

    /** An alert with the fields of its assignment, class or cafeteria account. */
    private static JSONObject alertJson(JSONObject a) throws Exception {
        JSONObject student = store.account(a.getInt("studentAccountID")), o;
        if (a.has("assignmentID")) {
            JSONObject assignment = null;
            for (JSONObject x : Store.list(student.optJSONArray("assignments"))) if (x.getInt("assignmentID") == a.getInt("assignmentID")) assignment = x;
            o = Users.assignmentJson(student, assignment).put("isAssignment", true);
        } else if (a.has("classID")) {
            o = Users.classJson(Users.findClass(student, a.getInt("classID"))).put("isAssignment", false);
        } else {
            String org = String.valueOf(a.getInt("organizationID"));
            o = new JSONObject().put("organizationID", a.getInt("organizationID")).put("orgName", store.orgName(a.getInt("organizationID")))
                    .put("balance", student.getJSONObject("cafeteriaInfo").getJSONObject(org).optString("balance"));
        }
        return o.put("id", a.getInt("id")).put("alertType", a.getString("alertType")).put("dateTime", a.optString("dateTime"))
                .put("viewed", a.optBoolean("viewed")).put("studentAccountID", student.getInt("id")).put("studentPersonID", student.getInt("id"))
                .put("studentName", student.optString("name"));
    }

    /** The caller's alerts of a type, narrowed to one student, section and school when asked. */
    private static List<JSONObject> matching(Req r, int me) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        int student = r.num("studentPersonID"), org = r.num("organizationID");
        String section = r.str("sectionID");
        for (JSONObject a : myAlerts(me)) {
            if (!a.optString("alertType").equals(r.str("alertType"))) continue;
            JSONObject o = alertJson(a);
            if (student != 0 && (o.getInt("studentAccountID") != student || (!section.isEmpty() && !section.equals("null") && o.has("sectionID")
                    && !section.equals(o.optString("sectionID"))) || (org != 0 && o.optInt("organizationID") != org))) continue;
            out.add(o);
        }
        out.sort(Comparator.comparing((JSONObject o) -> o.optString("dateTime")).reversed());
        return out;
    }

    private static Object alerts(Req r) throws Exception {
        int me = r.user();
        if (r.has("unviewedCount")) {
            Map<String, JSONObject> byType = new LinkedHashMap<>();
            int unviewed = 0;
            for (JSONObject a : myAlerts(me)) {
                String type = a.getString("alertType");
                JSONObject t = byType.get(type);
                if (t == null) {
                    JSONObject def = null;
                    for (JSONObject d : store.list("alertTriggerTypes")) if (d.optString("alertType").equals(type)) def = d;
                    t = new JSONObject().put("alertType", type).put("shortDescription", def == null ? type : def.optString("shortDescription"))
                            .put("count", 0).put("unviewedCount", 0).put("latestDateTime", "");
                    byType.put(type, t);
                }
                t.put("count", t.getInt("count") + 1);
                if (!a.optBoolean("viewed")) {
                    t.put("unviewedCount", t.getInt("unviewedCount") + 1);
                    unviewed++;
                }
                if (a.optString("dateTime").compareTo(t.getString("latestDateTime")) > 0) t.put("latestDateTime", a.optString("dateTime"));
            }
            JSONObject out = new JSONObject().put("unviewedCount", unviewed).put("alerts", new JSONArray(byType.values()));
            for (JSONObject t : byType.values()) out.put(t.getString("alertType"), t.getInt("unviewedCount"));
            return out;
        }
        List<JSONObject> list = matching(r, me);
        int unviewed = 0;
        for (JSONObject o : list) if (!o.optBoolean("viewed")) unviewed++;
        return new JSONObject().put("alerts", new JSONObject().put(r.str("alertType"), new JSONArray(list)))
                .put("alertDetail", new JSONArray().put(new JSONObject().put("unviewedCount", unviewed)));
    }

    private static Object setViewed(Req r) throws Exception {
        int me = r.user();
        for (JSONObject a : myAlerts(me)) {
            if (a.getInt("id") == r.gi(1)) {
                a.put("viewed", r.flag("viewed"));
                return new JSONObject();
            }
        }
        throw new Http(404, "No such alert");
    }

    private static Object setAllViewed(Req r) throws Exception {
        int me = r.user();
        for (JSONObject o : matching(r, me)) store.require("alerts", "id", o.getInt("id")).put("viewed", r.flag("viewed"));
        return new JSONObject();
    }

    private static Object deleteType(Req r) throws Exception {
        for (JSONObject a : myAlerts(r.user())) if (a.optString("alertType").equals(r.str("alertType"))) a.put("deleted", true);
        return new JSONObject();
    }
    // endregion

    // region triggers
    private static Object triggers(Req r) throws Exception {
        Integer me = r.me();
        boolean parent = me != null && !store.children(me).isEmpty();
        JSONObject mine = store.triggers.get(me == null ? "anon" : String.valueOf(me));
        JSONArray out = new JSONArray();
        for (JSONObject d : store.list("alertTriggerTypes")) {
            if (!d.optBoolean("anonymous") && !parent) continue;
            JSONObject t = new JSONObject().put("alertType", d.getString("alertType")).put("shortDescription", d.optString("shortDescription"))
                    .put("mobile", d.optBoolean("mobile"));
            if (d.has("threshold")) t.put("threshold", d.getString("threshold"));
            if (d.has("thresholds")) t.put("thresholds", d.getJSONArray("thresholds"));
            JSONObject chosen = mine == null ? null : mine.optJSONObject(d.getString("alertType"));
            if (chosen != null) {
                t.put("mobile", chosen.getBoolean("mobile"));
                if (chosen.has("threshold")) t.put("threshold", chosen.getString("threshold"));
                if (chosen.has("orgIDs")) t.put("orgIDs", chosen.getJSONArray("orgIDs"));
            }
            out.put(t);
        }
        return out;
    }

    private static Object setTrigger(Req r, boolean put) throws Exception {
        Integer me = r.me();
        String owner = me == null ? "anon" : String.valueOf(me), type = r.str("alertType");
        if (type.isEmpty()) throw new Http(400, "alertType missing");
        JSONObject mine = store.triggers.computeIfAbsent(owner, k -> new JSONObject());
        JSONObject t = mine.optJSONObject(type);
        if (t == null) mine.put(type, t = new JSONObject());
        t.put("mobile", put && r.flag("mobile"));
        if (put && r.has("threshold")) t.put("threshold", r.str("threshold"));
        if (put && r.has("orgIDs")) t.put("orgIDs", new JSONArray(r.ints("orgIDs")));
        JSONObject device = store.devices.get(r.str("token"));
        if (device != null) device.getJSONObject("triggers").put(type, new JSONObject(t.toString()));
        return new JSONObject();
    }
    // endregion
}
