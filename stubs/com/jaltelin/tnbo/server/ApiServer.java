package com.jaltelin.tnbo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's web API server (the real one cannot be had here): an HTTP server on
 * 127.0.0.1 (a free port), all state in memory, every reply computed from what it was sent and
 * from its data. Protocol as ApiClient speaks it: POST {@code /ci/api/<action>}, form field
 * {@code api_data} = a JSON object; reply {@code {"code": 1|0, "desc": "…", "list": …}}.
 * <p>
 * Cartridges and devices' activation codes come from the JSON data file given (the host passes the
 * system property {@code api.data}), e.g. {@code stubs/api-data.json}:
 * {@code {"cartridges": [{cnumber, staste, start, allow_defile_cusage, cusage, use_seconds}],
 * "devices": [{cnumber, activation_code}]}}.
 */
public class ApiServer {
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();          // suid → user
    private final Map<String, Map<String, JSONObject>> records = new HashMap<>(); // suid → rnumber → record
    private final Map<String, JSONObject> cartridges = new LinkedHashMap<>();     // cnumber → cartridge
    private final Map<String, String> activationCodes = new HashMap<>();          // device cnumber → code
    private final Map<String, Map<String, JSONObject>> bindings = new HashMap<>(); // device cnumber → uid → binding
    private int nextSuid = 1;

    private ApiServer(String dataFile) throws IOException {
        load(dataFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ci/api/", this::handle);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1 with the data of dataFile. */
    public static ApiServer start(String dataFile) throws IOException {
        return new ApiServer(dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/ci/api/" — the value for the system property api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/ci/api/";
    }

    private void load(String dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            JSONArray list = data.optJSONArray("cartridges");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                JSONObject cartridge = new JSONObject();
                for (String key : new String[]{"cnumber", "staste", "start", "allow_defile_cusage", "cusage", "use_seconds"}) {
                    cartridge.put(key, c.optString(key, "0")); // ApiClient reads every field as a string
                }
                cartridges.put(cartridge.getString("cnumber"), cartridge);
            }
            list = data.optJSONArray("devices");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                activationCodes.put(d.getString("cnumber"), d.getString("activation_code"));
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String action = ex.getRequestURI().getPath().substring("/ci/api/".length());
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject reply;
            try {
                JSONObject data = new JSONObject(formField(form, "api_data"));
                synchronized (this) {
                    reply = dispatch(action, data);
                }
            } catch (JSONException e) {
                reply = reply(0, "bad api_data: " + e.getMessage(), "");
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static JSONObject reply(int code, String desc, Object list) {
        JSONObject r = new JSONObject();
        try {
            r.put("code", code).put("desc", desc).put("list", list);
        } catch (JSONException ignored) {
        }
        return r;
    }

    /** The reply to one request; null for an unknown action. */
    private JSONObject dispatch(String action, JSONObject d) throws JSONException {
        if (action.equals("token")) {
            if (d.optString("id").isEmpty() || d.optString("password").isEmpty()) return reply(0, "id and password required", "");
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            tokens.add(token.toString());
            return reply(1, "success", token.toString());
        }
        boolean known = List.of("adduser", "login", "getuser", "putpass", "addrecord", "getrecord",
                "sbomb", "putsbomb", "putsbomb_cusage", "mac", "putmac").contains(action);
        if (!known) return null;
        if (!tokens.contains(d.optString("token"))) return reply(0, "token error", "");
        switch (action) {
            case "adduser": {
                for (String key : new String[]{"email", "password", "phone"}) {
                    if (d.optString(key).isEmpty()) return reply(0, key + " required", "");
                }
                for (JSONObject u : users.values()) {
                    if (u.getString("phone").equals(d.getString("phone"))) return reply(0, "phone repeat", "");
                    if (u.getString("email").equals(d.getString("email"))) return reply(0, "email repeat", "");
                }
                JSONObject user = new JSONObject();
                String suid = String.valueOf(nextSuid++);
                user.put("suid", suid);
                for (String key : new String[]{"name", "sex", "birthday", "phone", "country", "email", "password", "img_name", "img_type"}) {
                    user.put(key, d.optString(key));
                }
                users.put(suid, user);
                return reply(1, "success", suid);
            }
            case "login": {
                JSONObject u = userByEmail(d.optString("email"));
                if (u == null || !u.getString("password").equals(d.optString("password"))) {
                    return reply(0, "email or password error", "");
                }
                return reply(1, "success", u.getString("suid"));
            }
            case "getuser": {
                JSONObject u = userByEmail(d.optString("email"));
                if (u == null) return reply(0, "no such user", "");
                JSONObject fields = new JSONObject(u.toString());
                fields.remove("password");
                return reply(1, "success", fields);
            }
            case "putpass": {
                JSONObject u = users.get(d.optString("suid"));
                if (u == null) return reply(0, "no such user", "");
                if (!u.getString("password").equals(d.optString("password"))) return reply(0, "password error", "");
                String npassword = d.optString("npassword");
                if (npassword.isEmpty() || !npassword.equals(d.optString("cnpassword"))) {
                    return reply(0, "new passwords do not match", "");
                }
                u.put("password", npassword);
                return reply(1, "success", "");
            }
            case "addrecord": {
                String suid = d.optString("suid");
                if (!users.containsKey(suid)) return reply(0, "no such user", "");
                JSONArray list = array(d, "list");
                Map<String, JSONObject> mine = records.computeIfAbsent(suid, k -> new LinkedHashMap<>());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    if (r.optString("rnumber").isEmpty()) return reply(0, "rnumber required", "");
                    JSONObject stored = new JSONObject();
                    for (String key : new String[]{"cnumber", "ctype", "staste", "umode", "firepower", "cusage", "cb_time", "uc_total", "cduate", "rnumber"}) {
                        stored.put(key, r.optString(key));
                    }
                    mine.put(stored.getString("rnumber"), stored);
                }
                return reply(1, "success", "");
            }
            case "getrecord": {
                String suid = d.optString("suid");
                if (!users.containsKey(suid)) return reply(0, "no such user", new JSONArray());
                String min = d.optString("min_cduate"), max = d.optString("max_cduate");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject r : records.getOrDefault(suid, Map.of()).values()) {
                    String date = r.getString("cduate");
                    if ((min.isEmpty() || date.compareTo(min) >= 0) && (max.isEmpty() || date.compareTo(max) <= 0)) found.add(r);
                }
                found.sort((a, b) -> a.optString("cduate").compareTo(b.optString("cduate")));
                return reply(1, "success", new JSONArray(found));
            }
            case "sbomb": {
                JSONObject c = cartridges.get(d.optString("cnumber"));
                if (c == null) return reply(0, "no such cartridge", new JSONArray());
                return reply(1, "success", new JSONArray().put(new JSONObject(c.toString())));
            }
            case "putsbomb": {
                JSONObject c = cartridges.get(d.optString("cnumber"));
                if (c == null) return reply(0, "no such cartridge", "");
                c.put("start", d.optString("start"));
                return reply(1, "success", "");
            }
            case "putsbomb_cusage": {
                // Usage only grows: the stored value is the larger of the stored and the received one.
                JSONArray list = array(d, "list"), echo = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    JSONObject c = cartridges.get(r.optString("cnumber"));
                    if (c == null) continue;
                    long cusage = Math.max(r.optLong("cusage"), c.optLong("cusage"));
                    long seconds = Math.max(r.optLong("use_seconds"), c.optLong("use_seconds"));
                    c.put("cusage", String.valueOf(cusage)).put("use_seconds", String.valueOf(seconds));
                    echo.put(new JSONObject().put("cnumber", c.getString("cnumber"))
                            .put("cusage", c.getString("cusage")).put("use_seconds", c.getString("use_seconds"))
                            .put("receive_cusage", r.optString("cusage")).put("receive_use_seconds", r.optString("use_seconds")));
                }
                if (echo.length() == 0) return reply(0, "no such cartridge", echo);
                return reply(1, "success", echo);
            }
            case "mac": {
                String cnumber = d.optString("cnumber");
                if (!activationCodes.containsKey(cnumber)) return reply(0, "no such device", new JSONArray());
                return reply(1, "success", new JSONArray(new ArrayList<>(bindings.getOrDefault(cnumber, Map.of()).values())));
            }
            default: { // putmac
                String cnumber = d.optString("cnumber");
                String code = activationCodes.get(cnumber);
                if (code == null) return reply(0, "no such device", "");
                if (!code.equals(d.optString("mcode"))) return reply(0, "activation code error", "");
                JSONObject binding = new JSONObject().put("cnumber", cnumber).put("mcode", d.optString("mcode"))
                        .put("uid", d.optString("uid")).put("start", d.optString("start"));
                bindings.computeIfAbsent(cnumber, k -> new LinkedHashMap<>()).put(d.optString("uid"), binding);
                return reply(1, "success", "");
            }
        }
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("email").equals(email)) return u;
        }
        return null;
    }

    /** A JSON array field, sent either as an array or as a string holding one. */
    private static JSONArray array(JSONObject d, String key) throws JSONException {
        Object v = d.opt(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        return v == null || v.toString().isEmpty() ? new JSONArray() : new JSONArray(v.toString());
    }
}
