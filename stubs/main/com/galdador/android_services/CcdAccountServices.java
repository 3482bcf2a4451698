package com.galdador.android_services;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's account and device services, reached over the daemon's HTTP carrier
 * ({@link Ccd}) and over HTTPS on the cloud's API host, api-c&lt;cluster&gt;.&lt;infra domain&gt;
 * (hosts.CloudApiHost), with the ACP credential of the user info (CcdCloudFiles): the device info
 * (PUT /self/v1/deviceinfo/&lt;id&gt;, the push registration token; PUT
 * /cloud/v1/deviceinfo/&lt;id&gt;, a device's new name), the user attributes (POST
 * /cloud/v1/users/&lt;uid&gt;: e-mail address, names, password) and the event reports that the
 * background task posts (POST /cloud/v5/eventReports), which it keeps. It also routes the data
 * access service's requests to {@link CcdDataAccess}. One per cloud ({@link CcdCloud#accounts}).
 */
public final class CcdAccountServices {
    private final CcdCloud mCloud;
    /** Push registration tokens by device id. */
    private final Map<Long, String> mRegistrationTokens = new HashMap<>();
    private final List<JSONObject> mEventReports = new ArrayList<>();
    /** Posts of event reports that fail (503, the service unavailable) before it answers again. */
    private int mEventOutage;

    CcdAccountServices(CcdCloud cloud) {
        mCloud = cloud;
    }

    /** Whether the daemon's request is one of these services'. */
    static boolean serves(String uri) {
        return uri.startsWith("/self/v1/deviceinfo/")
                || uri.startsWith("/cloud/v1/deviceinfo/") || CcdDataAccess.serves(uri);
    }

    /** Answers one request that the daemon carries for the signed-in session; returns the HTTP status. */
    int http(CcdCloud.Session session, String method, String uri, byte[] body, String[] reply) throws JSONException {
        String path = uri.split("\\?")[0];
        if (CcdDataAccess.serves(uri)) {
            return mCloud.dataAccess.http(session, method, uri, body == null ? "" : new String(body, StandardCharsets.UTF_8), reply);
        }
        reply[0] = "{}";
        String[] parts = path.split("/");
        if (!"PUT".equals(method) || parts.length != 5) {
            return error(reply, 404, "no such operation");
        }
        long deviceId;
        JSONObject info;
        try {
            deviceId = Long.parseLong(parts[4]);
            info = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (NumberFormatException | JSONException | NullPointerException e) {
            return error(reply, 400, "bad request");
        }
        if (path.startsWith("/self/")) {
            if (deviceId != session.device.id || !info.has("registrationToken")) {
                return error(reply, deviceId != session.device.id ? 403 : 400, "not this device, or no token");
            }
            synchronized (this) {
                mRegistrationTokens.put(deviceId, info.getString("registrationToken"));
            }
            return 200;
        }
        if (info.optString("deviceName").isEmpty()) {
            return error(reply, 400, "no device name");
        }
        try {
            mCloud.renameDevice(session, deviceId, info.getString("deviceName"));
            return 200;
        } catch (CcdCloud.Refused e) {
            return error(reply, 404, e.getMessage());
        }
    }

    /** The push registration token that a device gave (its CNS token), or null. */
    public synchronized String registrationToken(long deviceId) {
        return mRegistrationTokens.get(deviceId);
    }

    /**
     * POST /cloud/v1/users/&lt;uid&gt; with the ACP credential: sets the fields that the body names;
     * a new password needs the old one. Returns the HTTP status, with the answer in reply[0].
     */
    public int updateUser(String credential, long userId, String body, String[] reply) {
        CcdCloud.Session session = mCloud.session(credential);
        if (session == null || session.user.id != userId) {
            return error(reply, 401, "invalid credential");
        }
        try {
            JSONObject change = new JSONObject(body);
            JSONObject password = change.optJSONObject("password");
            synchronized (mCloud) {
                CcdiRpc.CreateUserAndAccountInput.Builder info = session.user.info.toBuilder();
                if (password != null && password.has("new")) {
                    if (session.user.providerId != null || !password.optString("old").equals(info.getPassword())) {
                        reply[0] = new JSONObject().put("errCode", AopErrorCodes.Account.IAS_ERROR_PASSWORD_MISMATCH)
                                .put("errMsg", "the old password does not match").toString();
                        return 403;
                    }
                    info.setPassword(password.getString("new"));
                }
                if (change.has("email")) info.setPrimaryEmailAddress(change.getString("email"));
                if (change.has("firstname")) info.setFirstName(change.getString("firstname"));
                if (change.has("lastname")) info.setLastName(change.getString("lastname"));
                session.user.info = info.build();
            }
            reply[0] = "{}";
            return 200;
        } catch (JSONException e) {
            return error(reply, 400, "bad request");
        }
    }

    /**
     * POST /cloud/v5/eventReports with the ACP credential and the partner's id and password: keeps
     * the report, with the user who sent it. Returns the HTTP status.
     */
    public synchronized int eventReport(String credential, String partnerId, String partnerPassword, String body) {
        if (mEventOutage > 0) {
            mEventOutage--;
            return 503;
        }
        CcdCloud.Session session = mCloud.session(credential);
        if (session == null || !PartnerAuthenticator.checkPartnerIdValid(partnerId) || partnerPassword == null || partnerPassword.isEmpty()) {
            return 401;
        }
        try {
            mEventReports.add(new JSONObject(body).put("reportedBy", session.user.id));
            return 200;
        } catch (JSONException e) {
            return 400;
        }
    }

    /** The event reports kept, each with the id of the user who posted it ("reportedBy"). */
    public synchronized List<JSONObject> eventReports() {
        return new ArrayList<>(mEventReports);
    }

    /** Makes the event report service unavailable for the next posts. */
    public synchronized void failEventReports(int posts) {
        mEventOutage = posts;
    }

    private static int error(String[] reply, int status, String message) {
        reply[0] = CcdLocalHttp.error(message);
        return status;
    }
}
