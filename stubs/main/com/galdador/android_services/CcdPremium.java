package com.galdador.android_services;

import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's billing (premium) service: the application upgrade status
 * (GetApplicationUpgradeStatus, and OPS json/getApplicationUpgradeStatus), the items offered for a
 * service title (json/getPurchaseInfo), a store receipt to redeem (json/redeemStoreReceipt) and an
 * app purchase (json/handleAppPurchase). It answers unpaid: no item is offered, no upgrade is
 * bought, a store receipt is never redeemed (no store's signature can be verified here) and a
 * purchase finds no such item. One per cloud ({@link CcdCloud#premium}).
 */
public final class CcdPremium {
    private static final int NOT_UPGRADED = 0;
    /** The OPS status of a refused receipt. */
    private static final int REFUSED = AopErrorCodes.Account.CCD_ERROR_OPS_DEFAULT_ERROR_CODE;

    static boolean serves(String urlSuffix) {
        return urlSuffix.equals("json/getApplicationUpgradeStatus") || urlSuffix.equals("json/getPurchaseInfo")
                || urlSuffix.equals("json/redeemStoreReceipt") || urlSuffix.equals("json/handleAppPurchase");
    }

    /** GetApplicationUpgradeStatus: the signed-in user's upgrade of a service title. */
    int upgradeStatus(CcdCloud.Session session, CcdiRpc.GetApplicationUpgradeStatusInput in,
            CcdiRpc.GetApplicationUpgradeStatusOutput.Builder out) {
        out.addUpgradeStatusBuilder().setUpgradeStatus(NOT_UPGRADED);
        return 0;
    }

    /** One OPS request of the signed-in session; the answer is JSON with the OPS statusCode. */
    void ops(CcdCloud.Session session, CcdiRpc.InfraHttpRequestInput in, CcdiRpc.InfraHttpRequestOutput.Builder out)
            throws JSONException {
        Map<String, String> form = CcdLocalHttp.query(in.getPostData());
        JSONObject answer = new JSONObject().put("statusCode", 0);
        int code = 200;
        if (form.containsKey("accountId") && !String.valueOf(session.user.id).equals(form.get("accountId"))) {
            code = 403;
            answer.put("statusCode", AopErrorCodes.AOP_ERROR_INVALID_PARAMETER).put("errorMessage", "not the signed-in account");
        } else if (in.getUrlSuffix().equals("json/getApplicationUpgradeStatus")) {
            answer.put("subscriptionStatus", NOT_UPGRADED).put("expirationDate", 0);
        } else if (in.getUrlSuffix().equals("json/getPurchaseInfo")) {
            answer.put("titleContentsTypes", new JSONArray());
        } else if (in.getUrlSuffix().equals("json/redeemStoreReceipt")) {
            answer.put("statusCode", REFUSED).put("errorMessage", "the store receipt cannot be verified");
        } else {
            answer.put("statusCode", AopErrorCodes.AOP_ERROR_NOT_FOUND).put("errorMessage", "no such item");
        }
        out.setResponseCode(code).setHttpResponse(answer.toString());
    }
}
