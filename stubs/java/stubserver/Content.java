// Stand-in for the district's server: home screen settings, calendars and events, feeds, ads, organization sources.
package stubserver;

import static stubserver.StubServer.on;
import static stubserver.StubServer.store;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Req;

final class Content {
    private Content() {}

    static void routes() {
        on("POST", "/community/app/home", Content::home);
        on("GET", "/community/app/topStories", r -> entries(r.ints("feedIDs"), 10).toString());
        on("GET", "/calendars", Content::calendars);
        on("GET", "/calendars/organizationIDs", r -> orgsWith("calendars", c -> "NATIVE".equals(c.optString("calendarType"))
                && c.optString("category").equals(r.has("category") ? r.str("category") : "DEFAULT")));
        on("GET", "/calendars/events", Content::events);
        on("GET", "/calendars/tracks/(\\d+)/events", Content::trackEvents);
        on("GET", "/feeds", Content::feeds);
        on("GET", "/feeds/organizationIDs", r -> orgsWith("feeds", f -> f.optInt("mashID") == r.num("mashID")));
        on("GET", "/feeds/entries/ids", Content::entryIDs);
        on("POST", "/feeds/entries", Content::feedEntries);
        on("GET", "/ads", r -> new JSONObject().put("ads", store.data.getJSONArray("ads")).put("frequencies", store.data.getJSONObject("adFrequencies")));
        on("PUT", "/ads/(\\d+)", Content::trackAd);
        on("GET", "/accounts/superintendent/bio", r -> new JSONObject().put("html", store.district().optString("superBio")));
        on("GET", "/organizations/(\\d+)/sources", Content::sources);
        on("GET", "/community/media/sources/organizationIDs", r -> new JSONObject().put("organizationIDs", new JSONArray()));
        on("GET", "/cafeteria/menus/organizationIDs", r -> new JSONObject().put("organizationIDs", new JSONArray()));
    }

    interface Test {
        boolean test(JSONObject o);
    }

    private static JSONArray orgsWith(String key, Test test) {
        Set<Integer> orgs = new TreeSet<>();
        for (JSONObject o : store.list(key)) if (test.test(o)) orgs.add(o.optInt("organizationID"));
        return new JSONArray(orgs);
    }

    // region home
    /** Home screen settings; field names are listed in the stub server's report. */
    private static Object home(Req r) throws Exception {
        Integer me = r.me();
        JSONObject d = store.district(), h = d.getJSONObject("home");
        JSONObject nativeCals = new JSONObject(), web = new JSONObject(), webMultiple = new JSONObject();
        for (String category : new String[]{"DEFAULT", "CAFETERIA"}) {
            int natives = 0, webs = 0;
            for (JSONObject c : store.list("calendars")) {
                if (!c.optString("category").equals(category)) continue;
                if ("WEB".equals(c.optString("calendarType"))) webs++;
                else natives++;
            }
            nativeCals.put(category, natives > 0);
            web.put(category, webs > 0);
            webMultiple.put(category, webs > 1);
        }
        JSONArray tracks = new JSONArray();
        for (JSONObject t : store.list("calendarTracks")) {
            tracks.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")).put("eventCount", trackInstances(t.getInt("id")).size()));
        }
        Set<Integer> superFeeds = new TreeSet<>(), businessTypes = new TreeSet<>();
        for (JSONObject f : store.list("feeds")) if (f.optInt("mashID") == 3) superFeeds.add(f.getInt("feedID"));
        for (JSONObject b : store.list("businesses")) businessTypes.add(b.getInt("businessTypeID"));
        JSONObject tipLine = Store.copy(d.getJSONObject("tipLine"));
        if (me != null) {
            JSONObject a = store.account(me);
            tipLine.put("name", a.optString("name")).put("phone", a.optString("phone")).put("email", a.optString("email"));
        }
        JSONObject out = new JSONObject().put("loginOrganization", store.districtID()).put("orgName", store.orgName(store.districtID()))
                .put("timezone", d.getString("timezone")).put("requestDateTime", Store.fmt(store.now()))
                .put("buttons", h.getJSONArray("buttons")).put("protectedSourceTypes", h.getJSONArray("protectedSourceTypes"))
                .put("calendarTracks", tracks).put("nativeCalendars", nativeCals).put("webCalendars", web).put("webCalendarsMultiple", webMultiple)
                .put("myEventsEnabled", h.optBoolean("myEventsEnabled")).put("groupEventsByTime", h.optBoolean("groupEventsByTime"))
                .put("calendarEventLabels", h.getJSONObject("calendarEventLabels"))
                .put("super", entries(superFeeds, 1).length() > 0).put("superBio", !d.optString("superBio").isEmpty()).put("superFeedIDs", new JSONArray(superFeeds))
                .put("tipLine", tipLine).put("tipCategories", d.getJSONArray("tipCategories")).put("validPhoneLengths", d.getJSONArray("validPhoneLengths"))
                .put("singleBusinessTypeID", businessTypes.size() == 1 ? businessTypes.iterator().next() : 0)
                .put("directoryID", d.getInt("directoryID"));
        String viewer = me == null ? "anon" : String.valueOf(me);
        int unread = 0, alerts = 0;
        for (JSONObject m : store.list("messages")) {
            if (Inbox.canSee(m, me, Set.of(store.districtID())) && !Inbox.contains(m.optJSONArray("readBy"), viewer)
                    && !Inbox.contains(m.optJSONArray("deletedBy"), viewer)) unread++;
        }
        if (me != null) {
            for (JSONObject a : store.list("alerts")) {
                if (store.children(me).contains(a.optInt("studentAccountID")) && !a.optBoolean("viewed") && !a.optBoolean("deleted")) alerts++;
            }
            if (r.flag("includeMyOrgStuff")) out.put("myOrganizationIDs", new JSONArray(store.myOrgs(me)));
        }
        return out.put("inboxUnreadCount", unread).put("alertsUnviewedCount", alerts);
    }
    // endregion

    // region calendars
    static JSONObject calJson(JSONObject c) {
        return Store.copy(c);
    }

    private static Object calendars(Req r) {
        String type = r.has("calendarType") ? r.str("calendarType").toUpperCase() : "NATIVE";
        JSONArray out = new JSONArray();
        for (JSONObject c : store.list("calendars")) {
            if (c.optString("calendarType").equals(type) && (!r.has("organizationID") || c.optInt("organizationID") == r.num("organizationID"))) {
                out.put(calJson(c));
            }
        }
        return out;
    }

    private static String rulePart(String rule, String name) {
        Matcher m = Pattern.compile("(?:^|;)" + name + "=([^;]+)").matcher(rule);
        return m.find() ? m.group(1) : null;
    }

    /** The occurrences of an event (expanding its RRULE: DAILY/WEEKLY/MONTHLY/YEARLY, INTERVAL, COUNT, UNTIL) overlapping [from, to). */
    static List<JSONObject> instances(JSONObject e, LocalDateTime from, LocalDateTime to) throws Exception {
        LocalDateTime start = Store.at(e.getString("startDateTime"));
        Duration length = Duration.between(start, Store.at(e.getString("endDateTime")));
        String rule = e.optString("rrule"), freq = rulePart(rule, "FREQ"), until = rulePart(rule, "UNTIL");
        int interval = rulePart(rule, "INTERVAL") == null ? 1 : Integer.parseInt(rulePart(rule, "INTERVAL"));
        int count = freq == null ? 1 : rulePart(rule, "COUNT") == null ? 1000 : Integer.parseInt(rulePart(rule, "COUNT"));
        LocalDateTime last = until == null ? null : LocalDate.parse(until.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE).atTime(23, 59, 59);
        List<JSONObject> out = new ArrayList<>();
        LocalDateTime s = start;
        for (int k = 0; k < count && s.isBefore(to) && (last == null || !s.isAfter(last)); k++) {
            LocalDateTime end = s.plus(length);
            if (end.isAfter(from)) {
                String id = e.getInt("eventID") + (freq == null ? "" : "-" + s.format(DateTimeFormatter.BASIC_ISO_DATE));
                out.add(eventJson(e, id, s, end));
            }
            if (freq == null) break;
            s = switch (freq) {
                case "DAILY" -> s.plusDays(interval);
                case "WEEKLY" -> s.plusWeeks(interval);
                case "MONTHLY" -> s.plusMonths(interval);
                default -> s.plusYears(interval);
            };
        }
        return out;
    }

    private static JSONObject eventJson(JSONObject e, String instanceID, LocalDateTime start, LocalDateTime end) throws Exception {
        JSONArray accounts = new JSONArray();
        for (int id : Store.ints(e.optJSONArray("accounts"))) {
            JSONObject a = store.account(id);
            accounts.put(new JSONObject().put("accountID", id).put("name", a.optString("name")).put("title", a.optString("title")));
        }
        return new JSONObject().put("eventInstanceID", instanceID).put("calendarID", e.getInt("calendarID")).put("summary", e.optString("summary"))
                .put("description", e.optString("description")).put("location", e.optString("location"))
                .put("startDateTime", Store.fmt(start)).put("endDateTime", Store.fmt(end)).put("allDay", e.optBoolean("allDay"))
                .put("rrule", e.optString("rrule")).put("eventUrl", e.optString("eventUrl")).put("accounts", accounts)
                .put("documents", e.optJSONArray("documents") == null ? new JSONArray() : e.getJSONArray("documents"))
                .put("lastModified", e.optString("modified", store.loaded));
    }

    /** Events of new calendars in the range; for modified calendars only those changed since; all valid instance ids per calendar. */
    private static Object events(Req r) throws Exception {
        LocalDateTime from = Store.at(r.str("startDateTime")), to = Store.at(r.str("endDateTime"));
        Set<Integer> fresh = r.ints("newCalendarIDs"), modified = r.ints("modifiedCalendarIDs");
        String since = r.has("modifiedSinceDateTime") ? Store.fmt(Store.at(r.str("modifiedSinceDateTime"))) : null;
        JSONObject events = new JSONObject(), ids = new JSONObject();
        for (JSONObject e : store.list("events")) {
            int cal = e.getInt("calendarID");
            if (!fresh.contains(cal) && !modified.contains(cal)) continue;
            boolean changed = fresh.contains(cal) || since == null || e.optString("modified", store.loaded).compareTo(since) > 0;
            for (JSONObject i : instances(e, from, to)) {
                String key = String.valueOf(cal);
                if (!ids.has(key)) ids.put(key, new JSONArray());
                ids.getJSONArray(key).put(i.getString("eventInstanceID"));
                if (changed) events.put(i.getString("eventInstanceID"), i);
            }
        }
        return new JSONObject().put("events", events).put("eventInstanceIDs", ids);
    }

    private static List<JSONObject> trackInstances(int track) throws Exception {
        LocalDateTime from = store.today().withDayOfMonth(1), to = from.plusMonths(3);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : store.list("events")) if (Store.ints(e.optJSONArray("tracks")).contains(track)) out.addAll(instances(e, from, to));
        out.sort(Comparator.comparing(i -> i.optString("startDateTime")));
        return out;
    }

    private static Object trackEvents(Req r) throws Exception {
        store.require("calendarTracks", "id", r.gi(1));
        List<JSONObject> list = trackInstances(r.gi(1));
        JSONObject calendars = new JSONObject();
        for (JSONObject i : list) {
            calendars.put(String.valueOf(i.getInt("calendarID")), calJson(store.require("calendars", "calendarID", i.getInt("calendarID"))));
        }
        return new JSONObject().put("calendars", calendars).put("calendarEvents", new JSONArray(list));
    }

    /** A staff member's events of the next 60 days; fills the calendars they belong to. */
    static JSONArray staffEvents(int accountID, JSONObject calendars) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : store.list("events")) {
            if (!Store.ints(e.optJSONArray("accounts")).contains(accountID)) continue;
            out.addAll(instances(e, store.now(), store.today().plusDays(60)));
            int cal = e.getInt("calendarID");
            calendars.put(String.valueOf(cal), calJson(store.require("calendars", "calendarID", cal)));
        }
        out.sort(Comparator.comparing(i -> i.optString("startDateTime")));
        return new JSONArray(out);
    }
    // endregion

    // region feeds and ads
    private static Object feeds(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject f : store.list("feeds")) {
            // a feed's type is its source kind (RSS, TWITTER...); the feed types NEWS, SPORTS and SUPER are its mash
            if ((!r.has("feedType") || f.optInt("mashID") == List.of("NEWS", "SPORTS", "SUPER").indexOf(r.str("feedType")) + 1)
                    && (!r.has("organizationID") || f.optInt("organizationID") == r.num("organizationID"))
                    && (!r.has("mashID") || f.optInt("mashID") == r.num("mashID"))) out.put(f);
        }
        return out;
    }

    private static JSONObject entryJson(JSONObject e) throws Exception {
        JSONObject o = Store.copy(e);
        if (!o.has("lastModified")) o.put("lastModified", o.getString("dateTime"));
        return o;
    }

    /** The newest entries of the feeds, within the district's feed age limit. */
    private static JSONArray entries(Set<Integer> feedIDs, int limit) throws Exception {
        String oldest = Store.fmt(store.today().minusDays(store.district().optInt("feedMaxAgeDays", 60)));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : store.list("entries")) {
            if (feedIDs.contains(e.getInt("feedID")) && e.getString("dateTime").compareTo(oldest) >= 0) out.add(entryJson(e));
        }
        out.sort(Comparator.comparing((JSONObject e) -> e.optString("dateTime")).reversed());
        return new JSONArray(out.subList(0, Math.min(limit, out.size())));
    }

    private static Object entryIDs(Req r) throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray list = entries(r.ints("feedIDs"), Integer.MAX_VALUE);
        for (int i = 0; i < list.length(); i++) ids.put(list.getJSONObject(i).getInt("feedEntryID"));
        JSONObject out = new JSONObject().put("feedEntryIDs", ids);
        if (r.flag("includeMaxAge")) out.put("maxAge", store.district().optInt("feedMaxAgeDays", 60));
        return out;
    }

    /** Entries asked for by id, each only when changed after the modification time the app holds ("0": never fetched). */
    private static Object feedEntries(Req r) throws Exception {
        JSONObject asked = new JSONObject(r.str("feedEntryIDs").isEmpty() ? "{}" : r.str("feedEntryIDs"));
        JSONArray out = new JSONArray();
        for (Iterator<String> it = asked.keys(); it.hasNext(); ) {
            String id = it.next(), since = asked.optString(id, "0");
            JSONObject e = store.find("entries", "feedEntryID", Integer.parseInt(id));
            if (e == null) continue;
            JSONObject o = entryJson(e);
            if (since.equals("0") || o.getString("lastModified").compareTo(since) > 0) out.put(o);
        }
        return out;
    }

    private static Object trackAd(Req r) throws Exception {
        JSONObject ad = store.require("ads", "id", r.gi(1));
        for (String event : new String[]{"track_impression", "track_tap", "track_conversion"}) {
            if (r.flag(event)) ad.put(event.substring(6) + "s", ad.optInt(event.substring(6) + "s") + 1);
        }
        return new JSONObject();
    }

    private static Object sources(Req r) throws Exception {
        int org = r.gi(1);
        JSONArray feeds = new JSONArray(), calendars = new JSONArray();
        for (JSONObject f : store.list("feeds")) if (f.optInt("organizationID") == org) feeds.put(f);
        for (JSONObject c : store.list("calendars")) {
            if (c.optInt("organizationID") == org && "NATIVE".equals(c.optString("calendarType"))) calendars.put(calJson(c));
        }
        return new JSONObject().put("feeds", feeds).put("media", new JSONArray()).put("calendars", calendars).put("menus", new JSONArray());
    }
    // endregion
}
