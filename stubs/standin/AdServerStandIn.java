package standin;

import com.facebook.ssp.internal.AdLogType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad service, on 127.0.0.1 and a free port. It serves placements from a JSON
 * data file: {"adTracking": {EVENT: [url]}, "placements": {id: {"configuration", "trackingUrls",
 * "errorCode", "ads": [{"id", "creativeId", "campaignId", "adapterName", "adapterType",
 * "creativeData", "trackingUrls", "update"}]}}}. In URLs, {server} stands for this server's address
 * and, in adTracking (the tracking of an ad that gives none), {ad} for the ad's id.
 * GET /ad answers a slot request; GET /track/... is a tracking request, kept in order in tracked.
 */
public class AdServerStandIn {
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> tracked = Collections.synchronizedList(new ArrayList<String>());
    private final JSONObject data;
    private final HttpServer server;

    public AdServerStandIn(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad", this::answerSlot);
        server.createContext("/track/", this::answerTracking);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerSlot(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        requests.add(query);
        try {
            respond(exchange, answer(query).toString().replace("{server}", url()));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private JSONObject answer(Map<String, String> query) throws JSONException {
        JSONObject response = new JSONObject().put("responseId", "r" + requests.size());
        JSONObject placement = data.getJSONObject("placements").optJSONObject(query.get("placementId"));
        if (placement == null) {
            return error(response, AdLogType.INVALID_PLACEMENT_ID.getErrorCode(), "unknown placement");
        }
        response.put("placement", new JSONObject().put("configuration", placement.optJSONObject("configuration"))
                .put("trackingUrls", placement.optJSONObject("trackingUrls")));
        if (placement.has("errorCode")) {
            return error(response, placement.getInt("errorCode"), "placement error");
        }
        List<String> played = Arrays.asList(query.getOrDefault("playedAds", "").split(","));
        JSONArray ads = placement.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            if (played.contains(ad.getString("id"))) {
                continue;
            }
            response.putOpt("update", ad.remove("update"));
            ad.put("creativeData", ad.get("creativeData").toString());
            if (!ad.has("trackingUrls")) {
                ad.put("trackingUrls", new JSONObject(data.getJSONObject("adTracking").toString().replace("{ad}", ad.getString("id"))));
            }
            return response.put("status", "OK").put("ad", ad);
        }
        return error(response, AdLogType.NO_FILL.getErrorCode(), "no fill");
    }

    private static JSONObject error(JSONObject response, int code, String message) throws JSONException {
        return response.put("status", "ERROR").put("errorCode", code).put("errorMessage", message);
    }

    private void answerTracking(HttpExchange exchange) throws IOException {
        tracked.add(exchange.getRequestURI().toString().substring("/track/".length()));
        respond(exchange, "");
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
