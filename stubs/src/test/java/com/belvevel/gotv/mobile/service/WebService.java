package com.belvevel.gotv.mobile.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replaces the provider's web service that the app reaches at R.string.ws_root_url
 * (http://localhost:18642/ws/[Method]?...), together with connection_validate_url (/ping),
 * channel_folder_url and every logo, poster and thumbnail URL it hands out (/images/..., one
 * placeholder PNG) and download_sdk_url (/download). Answers are computed from
 * webservice-data.json (test resources) and from what earlier calls did: devices, sign-in
 * sessions, watch sessions, ratings and each account's recordings.
 * <p>
 * The guide is each channel's "Schedule" repeated without end from ANCHOR, so there is always a
 * show on now. An event's EPG id is ChannelId * 1000000 + its slot number since ANCHOR. Guide
 * rows carry Vr = CanWatch and Rc = Status of the event for the signed-in account.
 */
public class WebService {
    public static final int PORT = 18642;
    static final String BASE = "http://localhost:" + PORT;
    static final long ANCHOR = 1735689600000L; // 2025-01-01T00:00Z
    static final long MINUTE = 60000L, DAY = 86400000L;

    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, JSONObject> devices = new HashMap<>();
    private static final List<Session> sessions = new ArrayList<>();
    private static final Map<Integer, Watch> watches = new HashMap<>();
    private static final Map<String, Set<Integer>> recordings = new HashMap<>();
    private static final Set<Integer> ratings = new LinkedHashSet<>();
    private static int seq;

    static class Session {
        int id, slot;
        String token, serial, deviceId;
        JSONObject account;
        boolean open = true;
    }

    static class Watch {
        int id;
        Session session;
        long seen;
    }

    /** Starts the replacement once on port 18642 (a copy of this class in another test sandbox may already serve it). */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(PORT), 0);
            s.createContext("/", WebService::handle);
            load();
            s.start();
            server = s;
        } catch (BindException e) {
            // Already served on this port.
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Forgets every device, session, watch session, rating and recording: back to the data file. */
    public static void reset() {
        control("reset");
    }

    /** Links a user-link device to an account, as registering its RegisterCode would. */
    public static void linkDevice(String serialNumber, String userName) {
        control("link?SerialNumber=" + serialNumber + "&UserName=" + userName);
    }

    private static void control(String pCommand) {
        start();
        try (InputStream in = new URL(BASE + "/control/" + pCommand).openStream()) {
            in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized void load() {
        try (InputStream in = WebService.class.getResourceAsStream("/webservice-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            devices.clear();
            JSONArray xDevices = data.getJSONArray("Devices");
            for (int i = 0; i < xDevices.length(); i++) {
                JSONObject d = new JSONObject(xDevices.getJSONObject(i).toString());
                devices.put(d.getString("SerialNumber"), d);
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        sessions.clear();
        watches.clear();
        recordings.clear();
        ratings.clear();
        seq = 0;
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String type = "text/plain; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/images/")) {
                body = Files.readAllBytes(Paths.get("src/main/res/drawable/no_image.png"));
                type = "image/png";
            } else if (path.equals("/ping")) {
                body = "pong".getBytes();
            } else if (path.equals("/download")) {
                body = "Download the latest version of the app.".getBytes();
            } else if (path.equals("/control/reset")) {
                load();
                body = "Ok".getBytes();
            } else if (path.equals("/control/link")) {
                devices.get(q.get("SerialNumber")).put("UserName", q.get("UserName"));
                body = "Ok".getBytes();
            } else if (path.startsWith("/ws/")) {
                Object answer = answer(path.substring(4), q);
                if (answer instanceof JSONObject) type = "application/json; charset=utf-8";
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "Not found".getBytes();
            }
        } catch (Exception e) {
            code = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                // The app fills values raw; keep one that is not valid URL encoding as it came.
            }
            q.put(k, v);
        }
        return q;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static JSONObject result(String pResult) throws JSONException {
        return new JSONObject().put("Result", pResult);
    }

    private static JSONObject ok(JSONObject pResponse) throws JSONException {
        return result("success").put("Response", pResponse);
    }

    private static JSONObject ok(String key, Object value) throws JSONException {
        return ok(new JSONObject().put(key, value));
    }

    private static String date(long ms) {
        return "/Date(" + ms + "+0000)/";
    }

    private static Object answer(String m, Map<String, String> q) throws JSONException {
        long now = System.currentTimeMillis();
        switch (m) {
            case "SaveDeviceInfo":
                JSONObject d = device(q.get("SerialNumber"));
                return ok("Device", new JSONObject().put("DeviceId", d.get("DeviceId"))
                        .put("DeviceAuthenticationTypeId", d.get("DeviceAuthenticationTypeId")).put("Token", d.get("Token")));
            case "ValidateAppVersion":
                String[] min = data.getString("MinAppVersion").split("\\.");
                int[] have = {num(q.get("Major")), num(q.get("Minor")), num(q.get("Build"))};
                for (int i = 0; i < 3; i++) {
                    if (have[i] != Integer.parseInt(min[i])) return have[i] > Integer.parseInt(min[i]) ? "Ok" : "UpdateRequired";
                }
                return "Ok";
            case "CredentialsLogin":
                return credentialsLogin(q);
            case "UserLinkLogin":
                return userLinkLogin(q);
        }

        Session s = null;
        for (Session o : sessions) if (o.open && o.token.equals(q.get("Token"))) s = o;
        if (s == null) return m.equals("SaveRating") ? "Invalid device" : result("invalidtoken");
        String user = s.account.getString("UserName");
        Iterator<Watch> it = watches.values().iterator();
        while (it.hasNext()) {
            Watch w = it.next();
            if (!w.session.open || now - w.seen > 3000L * data.getInt("WatchSessionUpdateTimeSeconds")) it.remove();
        }
        switch (m) {
            case "UpdateLoginSession":
                return result(s.id == num(q.get("LoginLogId")) ? "success" : "invalidsession");
            case "ServerLogout":
                if (s.id != num(q.get("LoginLogId"))) return "InvalidSession";
                s.open = false;
                return "Ok";
            case "UpdateWatchSession":
                Watch w = watches.get(num(q.get("WatchSessionId")));
                if (w == null || w.session != s) return result("invalidwatchsession");
                w.seen = now;
                return result("success");
            case "SaveRating":
                int r = num(q.get("RatingLogId"));
                if (!ratings.contains(r)) ratings.add(r = ++seq);
                return Integer.toString(r);
        }

        JSONObject plan = data.getJSONObject("Plans").optJSONObject(s.account.getString("Plan"));
        if (plan == null) {
            if (m.equals("ValidateCanWatch")) return ok("CanWatch", result("WithoutPlan"));
            if (m.equals("SaveShowRecord")) return ok("Message", "withoutplan");
            return result("withoutplan");
        }
        String auth = "SerialNumber=" + s.serial + "&Token=" + s.token;
        JSONArray list = new JSONArray();
        JSONObject ch = channel(num(q.get("ChannelId")));
        Event ev = event(num(q.get("EpgId")));
        JSONObject vod = vodTitle(num(q.get("VodEpisodeId")));
        switch (m) {
            case "ValidateCanWatch": {
                Watch w = watches.get(num(q.get("WatchSessionId")));
                if (w == null || w.session != s) {
                    int used = 0;
                    for (Watch o : watches.values()) if (o.session.account == s.account) used++;
                    if (used >= plan.getInt("Screens")) return ok("CanWatch", result("NotSessionAvailable"));
                    w = new Watch();
                    w.id = ++seq;
                    w.session = s;
                    watches.put(w.id, w);
                }
                w.seen = now;
                return ok("CanWatch", result("CanWatch").put("WatchSessionId", w.id)
                        .put("WatchSessionUpdateTimeSeconds", data.getInt("WatchSessionUpdateTimeSeconds")));
            }
            case "GetChannelCategories": {
                JSONArray cats = data.getJSONArray("ChannelCategories");
                for (int i = 0; i < cats.length(); i++) {
                    list.put(new JSONObject().put("Title", cats.getJSONObject(i).getString("Title"))
                            .put("ChannelsWsUrl", BASE + "/ws/GetCategoryChannels?CategoryId=" + i + "&" + auth));
                }
                return ok("ChannelCategories", list);
            }
            case "GetCategoryChannels": {
                JSONArray ids = data.getJSONArray("ChannelCategories").getJSONObject(num(q.get("CategoryId"))).getJSONArray("Channels");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject c = channel(ids.getInt(i));
                    list.put(channelRow(c).put("EpgId", at(c, now).id));
                }
                return ok("Channels", list);
            }
            case "CatchupGetChannels":
                for (JSONObject c : channels()) if (c.getBoolean("CatchUp")) list.put(channelRow(c));
                return ok("Channels", list);
            case "CatchupGetShowNames":
            case "CatchupGetShows": {
                Set<String> names = new LinkedHashSet<>();
                for (Event e = at(ch, now).previous(); e.end > now - data.getInt("CatchupDays") * DAY; e = e.previous()) {
                    if (m.equals("CatchupGetShowNames")) names.add(e.name());
                    else if (e.name().equals(q.get("ShowName"))) list.put(e.row(user));
                }
                for (String n : names) list.put(new JSONObject().put("ShowName", n));
                return ok("Shows", list);
            }
            case "GetRecordingShows":
                for (int id : recordings(user)) list.put(event(id).row(user));
                return ok("Shows", list);
            case "GetShowInfo":
                return ev == null ? result("notfound") : ok("Show", ev.info(user));
            case "GetShowsToGuide": {
                long from = now - num(q.get("BeforeDaysCount")) * DAY, to = now + num(q.get("AfterDaysCount")) * DAY;
                for (JSONObject c : channels()) {
                    for (Event e = at(c, from); e.start < to; e = e.next()) {
                        list.put(new JSONObject().put("St", e.start).put("En", e.end).put("Nm", e.name()).put("Vr", e.canWatch(user))
                                .put("Id", e.id).put("Ch", c.getInt("ChannelId")).put("Rc", e.status(user))
                                .put("Cn", c.getString("Title")).put("Im", c.getInt("ChannelId") + ".png"));
                    }
                }
                return ok("GuideItems", list);
            }
            case "SaveShowRecord": {
                if (ev == null) return ok("Message", "notfound");
                Set<Integer> rec = recordings(user);
                if (rec.remove(ev.id)) return ok("Message", "deleted");
                if (ev.end <= now) return ok("Message", "ended");
                if (rec.size() >= plan.getInt("MaxRecordings")) return ok("Message", "maxrecordcount");
                rec.add(ev.id);
                return ok("Message", "added");
            }
            case "GetLiveUrl":
                if (ch == null) return result("notfound");
                return ok("Url", new JSONObject().put("Url", ch.getString("StreamUrl"))
                        .put("StreamFormat", ch.getString("StreamFormat")).put("VideoStretching", ch.getString("VideoStretching")));
            case "GetRecordedUrl":
                if (ev == null || ev.canWatch(user) != 1) return result("notavailable");
                return ok("Url", new JSONObject().put("Url", ev.channel.getString("StreamUrl") + "?start=" + ev.start / 1000 + "&end=" + ev.end / 1000)
                        .put("StreamFormat", ev.channel.getString("StreamFormat")).put("VideoStretching", ev.channel.getString("VideoStretching")));
            case "CarouselGetLiveInfo":
                return ch == null ? result("notfound") : result("success").put("CarouselResponse", new JSONObject().put("Item", at(ch, now).carousel()));
            case "CarouselGetShowInfo":
                if (ev != null) return result("success").put("CarouselResponse", new JSONObject().put("Item", ev.carousel()));
                vod = vodTitle(num(q.get("EpgId")));
                if (vod == null) return result("notfound");
                return result("success").put("CarouselResponse", new JSONObject().put("Item", new JSONObject().put("Title", vod.getString("Name"))
                        .put("SeasonNumber", vod.getInt("SeasonNumber")).put("EpisodeNumber", vod.getInt("EpisodeNumber"))
                        .put("DateYear", vod.getInt("Year")).put("Duration", vod.getInt("DurationInMinutes"))
                        .put("RatingValue", vod.getString("RatingValue")).put("Genre", vod.getString("Genre"))
                        .put("Synopsis", vod.getString("Synopsis")).put("ImageUrl", vod.getString("ThumbnailFilePath"))));
            case "VodGetCategories": {
                JSONArray cats = data.getJSONArray("VodCategories");
                for (int i = 0; i < cats.length(); i++) {
                    list.put(new JSONObject().put("VodCategoryId", cats.getJSONObject(i).getInt("VodCategoryId")).put("Title", cats.getJSONObject(i).getString("Title")));
                }
                return ok("VodCategories", list);
            }
            case "VodGetTitles": {
                JSONArray cats = data.getJSONArray("VodCategories");
                for (int i = 0; i < cats.length(); i++) {
                    if (cats.getJSONObject(i).getInt("VodCategoryId") != num(q.get("VodCategoryId"))) continue;
                    JSONArray titles = cats.getJSONObject(i).getJSONArray("Titles");
                    for (int k = 0; k < titles.length(); k++) {
                        JSONObject t = vodTitle(titles.getJSONObject(k).getInt("VodEpisodeId"));
                        list.put(new JSONObject().put("VodEpisodeId", t.getInt("VodEpisodeId")).put("Name", t.getString("Name"))
                                .put("ThumbnailFilePath", t.getString("ThumbnailFilePath")).put("Synopsis", t.getString("Synopsis"))
                                .put("YearInfo", t.getInt("Year")).put("SeasonCountOrDuration", t.getInt("SeasonNumber") > 0
                                        ? "Season " + t.getInt("SeasonNumber") + ", episode " + t.getInt("EpisodeNumber")
                                        : t.getInt("DurationInMinutes") + " min"));
                    }
                }
                return ok("VodTitles", list);
            }
            case "VodGetTitleInfo":
                if (vod == null) return result("notfound");
                vod.remove("Url");
                return ok("VodTitle", vod);
            case "VodGetVideoUrl":
                return vod == null ? result("notfound") : ok("Value", vod.getString("Url"));
        }
        return result("unknownmethod");
    }

    private static JSONObject credentialsLogin(Map<String, String> q) throws JSONException {
        JSONObject account = account(q.get("UserName"));
        if (account == null || !account.getString("Password").equals(q.get("Password"))) {
            return ok("LoginResult", result("InvalidUser"));
        }
        Session s = open(account, device(q.get("SerialNumber")));
        if (s == null) return ok("LoginResult", result("ConcurrentSessions"));
        return ok(new JSONObject().put("LoginResult", result("LoginSuccess")).put("User", user(s)));
    }

    private static JSONObject userLinkLogin(Map<String, String> q) throws JSONException {
        JSONObject d = devices.get(q.get("SerialNumber"));
        JSONObject answer = new JSONObject();
        if (d == null || !d.getString("DeviceId").equals(q.get("DeviceId"))) {
            answer.put("Result", "InvalidDevice");
        } else if (d.getInt("DeviceAuthenticationTypeId") != 2) {
            answer.put("Result", "InvalidDeviceType");
        } else if (account(d.optString("UserName")) == null) {
            answer.put("Result", "DeviceNotRegistered").put("RegisterCode", d.getString("RegisterCode"));
        } else {
            Session s = open(account(d.getString("UserName")), d);
            if (s == null) {
                answer.put("Result", "UnavailableDevice");
            } else {
                return ok(new JSONObject().put("UserLinkResult", result("LoginSuccess")).put("User", user(s)));
            }
        }
        return ok("UserLinkResult", answer);
    }

    /** The device with this serial, registered on first sight for sign-in by user name and password. */
    private static JSONObject device(String serial) throws JSONException {
        JSONObject d = devices.get(serial);
        if (d == null) {
            int id = 600 + devices.size();
            d = new JSONObject().put("SerialNumber", serial).put("DeviceId", id).put("DeviceAuthenticationTypeId", 1)
                    .put("Token", "dev-" + id + "-" + UUID.randomUUID().toString().substring(0, 8));
            devices.put(serial, d);
        }
        return d;
    }

    /**
     * Opens a session of the account on the device, closing the one the device had; null when
     * every session the account may have open at once is in use on other devices.
     */
    private static Session open(JSONObject account, JSONObject device) throws JSONException {
        boolean[] used = new boolean[account.getInt("Sessions") + 1];
        int free = 0;
        for (Session o : sessions) {
            if (o.open && o.serial.equals(device.getString("SerialNumber"))) o.open = false;
            if (o.open && o.account == account) used[o.slot] = true;
        }
        for (int i = used.length - 1; i > 0; i--) if (!used[i]) free = i;
        if (free == 0) return null;
        Session s = new Session();
        s.id = ++seq;
        s.slot = free;
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.serial = device.getString("SerialNumber");
        s.deviceId = device.getString("DeviceId");
        s.account = account;
        device.put("Token", s.token);
        sessions.add(s);
        return s;
    }

    private static JSONObject user(Session s) throws JSONException {
        JSONObject a = s.account;
        return new JSONObject().put("ContactId", a.getString("ContactId")).put("FirstName", a.getString("FirstName"))
                .put("LastName", a.getString("LastName")).put("Token", s.token).put("LoginLogId", Integer.toString(s.id))
                .put("CurrentSessionId", Integer.toString(s.slot)).put("DeviceId", s.deviceId).put("SerialNumber", s.serial)
                .put("OrgDescription", a.getString("Organization")).put("OrgImage", BASE + "/images/org.png");
    }

    private static JSONObject account(String userName) throws JSONException {
        JSONArray a = data.getJSONArray("Accounts");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("UserName").equals(userName)) return a.getJSONObject(i);
        return null;
    }

    private static Set<Integer> recordings(String user) {
        return recordings.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    private static List<JSONObject> channels() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.getJSONArray("Channels");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static JSONObject channel(int id) throws JSONException {
        for (JSONObject c : channels()) if (c.getInt("ChannelId") == id) return c;
        return null;
    }

    private static JSONObject channelRow(JSONObject c) throws JSONException {
        return new JSONObject().put("ChannelId", c.getInt("ChannelId")).put("Title", c.getString("Title"))
                .put("LogoUrl", BASE + "/images/channels/" + c.getInt("ChannelId") + ".png");
    }

    /** A copy of the VOD episode with its ThumbnailFilePath, or null. */
    private static JSONObject vodTitle(int id) throws JSONException {
        JSONArray cats = data.getJSONArray("VodCategories");
        for (int i = 0; i < cats.length(); i++) {
            JSONArray titles = cats.getJSONObject(i).getJSONArray("Titles");
            for (int k = 0; k < titles.length(); k++) {
                if (titles.getJSONObject(k).getInt("VodEpisodeId") == id) {
                    return new JSONObject(titles.getJSONObject(k).toString()).put("ThumbnailFilePath", BASE + "/images/vod/" + id + ".png");
                }
            }
        }
        return null;
    }

    /** The event with this EPG id, or null. */
    private static Event event(int id) throws JSONException {
        JSONObject c = channel(id / 1000000);
        return c == null || id < 0 ? null : new Event(c, id % 1000000);
    }

    /** The event on the channel at the time. */
    private static Event at(JSONObject c, long t) throws JSONException {
        Event e = new Event(c, 0);
        e = new Event(c, (int) ((t - ANCHOR) / e.cycle) * e.schedule.length());
        while (e.end <= t) e = e.next();
        return e;
    }

    /** The slot-th show of the channel's schedule repeated from ANCHOR. */
    static class Event {
        final JSONObject channel, show;
        final JSONArray schedule;
        final int slot, id;
        final long start, end, cycle;

        Event(JSONObject c, int pSlot) throws JSONException {
            channel = c;
            slot = pSlot;
            id = c.getInt("ChannelId") * 1000000 + slot;
            schedule = c.getJSONArray("Schedule");
            long xCycle = 0, offset = 0;
            for (int i = 0; i < schedule.length(); i++) {
                if (i == slot % schedule.length()) offset = xCycle;
                xCycle += schedule.getJSONObject(i).getInt("Minutes") * MINUTE;
            }
            cycle = xCycle;
            show = schedule.getJSONObject(slot % schedule.length());
            start = ANCHOR + (slot / schedule.length()) * cycle + offset;
            end = start + show.getInt("Minutes") * MINUTE;
        }

        Event next() throws JSONException {
            return new Event(channel, slot + 1);
        }

        Event previous() throws JSONException {
            return new Event(channel, slot - 1);
        }

        String name() throws JSONException {
            return show.getString("Name");
        }

        /** 0 not recorded, 1 recorded, 2 being recorded, 3 to be recorded. */
        int status(String user) {
            long now = System.currentTimeMillis();
            return !recordings(user).contains(id) ? 0 : end <= now ? 1 : start <= now ? 2 : 3;
        }

        /** 2 on now (live), 1 past and recorded or within the channel's catch-up days, 0 not watchable. */
        int canWatch(String user) throws JSONException {
            long now = System.currentTimeMillis();
            if (start <= now && now < end) return 2;
            boolean catchUp = channel.getBoolean("CatchUp") && end > now - data.getInt("CatchupDays") * DAY;
            return end <= now && (catchUp || status(user) == 1) ? 1 : 0;
        }

        JSONObject row(String user) throws JSONException {
            return new JSONObject().put("EpgId", id).put("ShowName", name()).put("Subtitle", show.getString("Subtitle"))
                    .put("ShowSynopsis", show.getString("Synopsis")).put("StartTime", date(start)).put("Status", status(user))
                    .put("ShowImageUrl", BASE + "/images/shows/" + id + ".png").put("ChannelName", channel.getString("Title"));
        }

        JSONObject info(String user) throws JSONException {
            long now = System.currentTimeMillis();
            return row(user).put("ChannelId", channel.getInt("ChannelId")).put("Duration", show.getInt("Minutes"))
                    .put("Remainder", start <= now && now < end ? (int) ((end - now + MINUTE - 1) / MINUTE) : 0)
                    .put("CanWatch", canWatch(user)).put("CanRecord", end > now ? 1 : 0).put("RatingValue", show.getString("Rating"))
                    .put("CategoryName", show.getString("Category")).put("Credits", show.getString("Credits"));
        }

        JSONObject carousel() throws JSONException {
            JSONObject o = new JSONObject().put("Title", name()).put("StartTime", date(start)).put("Duration", show.getInt("Minutes"))
                    .put("RatingValue", show.getString("Rating")).put("Genre", show.getString("Category"))
                    .put("Synopsis", show.getString("Synopsis")).put("ImageUrl", BASE + "/images/shows/" + id + ".png");
            return show.getString("Subtitle").isEmpty() ? o : o.put("Subtitle", show.getString("Subtitle"));
        }
    }
}
