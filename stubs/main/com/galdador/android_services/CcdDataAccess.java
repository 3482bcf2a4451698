package com.galdador.android_services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's data access service (DAS) behind the daemon's HTTP carrier, for the
 * SDK's DataAccessService: each user's endpoints with their attributes (/das/cloud/v1/endpoints),
 * the time-series sessions of an endpoint with theirs (/das/cloud/v1/tsSessions), the time-series
 * data posted to them and queried by type and time (/das/cloud/v1/tsData), and the system-info
 * event reports (POST /das/cloud/v3/eventReports), which it keeps. The stores
 * (/das/cloud/v1/stores) are {@link CcdCloud}'s. One per cloud ({@link CcdCloud#dataAccess}).
 */
public final class CcdDataAccess {
    private static final String V1 = "/das/cloud/v1/";

    /** Endpoint attributes by "user/endpoint", session attributes by "user/endpoint/session". */
    private final Map<String, JSONObject> mEndpoints = new LinkedHashMap<>();
    private final Map<String, JSONObject> mSessions = new LinkedHashMap<>();
    /** Time-series rows: user, endpointId, tsSessionId, tsType, clock and data. */
    private final List<JSONObject> mRows = new ArrayList<>();
    private final List<JSONObject> mEventReports = new ArrayList<>();

    static boolean serves(String uri) {
        return uri.startsWith(V1 + "endpoints") || uri.startsWith(V1 + "tsSessions/") || uri.startsWith(V1 + "tsData")
                || uri.startsWith("/das/cloud/v3/eventReports");
    }

    synchronized int http(CcdCloud.Session session, String method, String uri, String body, String[] reply) throws JSONException {
        String[] pathAndQuery = uri.split("\\?", 2);
        String[] path = pathAndQuery[0].substring(1).split("/");
        Map<String, String> query = CcdLocalHttp.query(pathAndQuery.length > 1 ? pathAndQuery[1] : null);
        long user = session.user.id;
        reply[0] = "{}";
        try {
            if (path[3].equals("eventReports") && "POST".equals(method)) {
                mEventReports.add(new JSONObject(body).put("reportedBy", user));
                return 200;
            }
            String owner = path.length > 4 ? path[4] : query.containsKey("userId") ? query.get("userId")
                    : "POST".equals(method) ? new JSONObject(body).optString("userId") : "";
            if (!owner.equals(String.valueOf(user))) {
                return error(reply, 401, "not this user's data");
            }
            switch (path[3] + "/" + path.length + "/" + method) {
                case "endpoints/4/GET": {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, JSONObject> endpoint : mEndpoints.entrySet()) {
                        if (endpoint.getKey().startsWith(user + "/")) {
                            list.put(endpoint(endpoint.getKey().substring(owner.length() + 1), endpoint.getValue()));
                        }
                    }
                    reply[0] = new JSONObject().put("endpoints", list).toString();
                    return 200;
                }
                case "endpoints/6/GET":
                case "tsSessions/7/GET": {
                    String key = key(path, 4);
                    JSONObject attributes = (path.length == 6 ? mEndpoints : mSessions).get(key);
                    if (attributes == null) {
                        return error(reply, 404, "no such " + (path.length == 6 ? "endpoint" : "session"));
                    }
                    JSONObject answer = endpoint(path[5], attributes);
                    reply[0] = (path.length == 7 ? answer.put("tsSessionId", path[6]) : answer).toString();
                    return 200;
                }
                case "endpoints/6/PUT":
                    merge(mEndpoints, key(path, 4), new JSONObject(body));
                    return 200;
                case "tsSessions/7/PUT":
                    if (!mEndpoints.containsKey(user + "/" + path[5])) {
                        return error(reply, 404, "no such endpoint");
                    }
                    merge(mSessions, key(path, 4), new JSONObject(body));
                    return 200;
                case "tsData/4/POST":
                    return postData(user, new JSONObject(body), reply);
                case "tsData/4/GET":
                    reply[0] = new JSONObject().put("tsData", data(user, query)).toString();
                    return 200;
                default:
                    return error(reply, 404, "no such operation");
            }
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            return error(reply, 400, "bad request: " + e.getMessage());
        }
    }

    /** The event reports posted to /das/cloud/v3/eventReports, each with the user's id ("reportedBy"). */
    public synchronized List<JSONObject> eventReports() {
        return new ArrayList<>(mEventReports);
    }

    /** A row of time-series data; its endpoint, and its session if it names one, come into being with it. */
    private int postData(long user, JSONObject post, String[] reply) throws JSONException {
        String endpointId = post.getString("endpointId");
        String sessionId = post.optString("tsSessionId");
        if (endpointId.isEmpty() || !post.has("tsType") || !post.has("tsData")) {
            return error(reply, 400, "endpointId, tsType and tsData are required");
        }
        long start = Long.parseLong(post.getString("startClock"));
        merge(mEndpoints, user + "/" + endpointId, new JSONObject());
        if (!sessionId.isEmpty()) {
            merge(mSessions, user + "/" + endpointId + "/" + sessionId, new JSONObject().put("startClock", start));
        }
        mRows.add(new JSONObject().put("user", user).put("endpointId", endpointId).put("tsSessionId", sessionId)
                .put("tsType", post.getString("tsType")).put("data", post.getJSONObject("tsData"))
                .put("clock", post.has("currClock") ? Long.parseLong(post.getString("currClock")) : start));
        return 200;
    }

    /** The rows of an endpoint and event type from startTime for duration, oldest first, up to limit. */
    private JSONArray data(long user, Map<String, String> query) throws JSONException {
        long from = Long.parseLong(query.get("startTime"));
        long until = from + Long.parseLong(query.get("duration"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : mRows) {
            long clock = row.getLong("clock");
            if (row.getLong("user") == user && row.getString("endpointId").equals(query.get("endpointId"))
                    && row.getString("tsType").equals(query.get("event")) && clock >= from && clock < until
                    && (!query.containsKey("tsSessionId") || row.getString("tsSessionId").equals(query.get("tsSessionId")))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(a.optLong("clock"), b.optLong("clock")));
        JSONArray answer = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) {
            answer.put(new JSONObject().put("tsSessionId", row.getString("tsSessionId")).put("tsType", row.getString("tsType"))
                    .put("clock", row.getLong("clock")).put("data", row.getJSONObject("data")));
        }
        return answer;
    }

    private static String key(String[] path, int from) {
        return String.join("/", java.util.Arrays.copyOfRange(path, from, path.length));
    }

    private static void merge(Map<String, JSONObject> map, String key, JSONObject attributes) throws JSONException {
        JSONObject held = map.computeIfAbsent(key, k -> new JSONObject());
        for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
            String name = names.next();
            held.put(name, attributes.get(name));
        }
    }

    private static JSONObject endpoint(String endpointId, JSONObject attributes) throws JSONException {
        return new JSONObject().put("endpointId", endpointId).put("attributes", new JSONObject(attributes.toString()));
    }

    private static int error(String[] reply, int status, String message) {
        reply[0] = CcdLocalHttp.error(message);
        return status;
    }
}
