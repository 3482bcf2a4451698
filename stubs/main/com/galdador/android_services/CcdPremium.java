package com.galdador.android_services;

import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's billing (premium) service: the application upgrade status
 * (GetApplicationUpgradeStatus, and OPS json/getApplicationUpgradeStatus), the items offered for a
 * service title (json/getPurchaseInfo), a store receipt to redeem (json/redeemStoreReceipt) and an
 * app purchase (json/handleAppPurchase). It answers unpaid: no upgrade is bought, a store receipt
 * is never redeemed (no store's signature can be verified here) and a purchase is left awaiting
 * its payment. Only {@link #recordPurchase}, which nothing but a test calls, marks an upgrade
 * bought. The items come from {@link #offer}. One per cloud ({@link CcdCloud#premium}).
 */
public final class CcdPremium {
    public static final int NOT_UPGRADED = 0;
    public static final int UPGRADED = 1;
    /** The OPS status of a refused receipt or an unpaid purchase. */
    public static final int REFUSED = AopErrorCodes.Account.CCD_ERROR_OPS_DEFAULT_ERROR_CODE;

    /** Offered items (titleContentsTypes) by service title id. */
    private final Map<String, JSONArray> mOffers = new HashMap<>();
    /** Purchases by "userId/serviceTitleId": item id and expiration date. */
    private final Map<String, Object[]> mPurchases = new HashMap<>();
    /** Purchases asked for and not paid: "userId/serviceTitleId/itemId" with the query. */
    private final Map<String, Map<String, String>> mOrders = new LinkedHashMap<>();

    static boolean serves(String urlSuffix) {
        return urlSuffix.equals("json/getApplicationUpgradeStatus") || urlSuffix.equals("json/getPurchaseInfo")
                || urlSuffix.equals("json/redeemStoreReceipt") || urlSuffix.equals("json/handleAppPurchase");
    }

    /** Offers an item for a service title at a price, with its limits (kind and amount pairs). */
    public synchronized void offer(String serviceTitleId, String itemId, String amount, String currency, Object... limits)
            throws JSONException {
        JSONArray limitList = new JSONArray();
        for (int i = 0; i + 1 < limits.length; i += 2) {
            limitList.put(new JSONObject().put("limitKind", limits[i]).put("limits", limits[i + 1]));
        }
        JSONObject pricing = new JSONObject().put("itemId", itemId).put("limits", limitList)
                .put("price", new JSONObject().put("amount", amount).put("currency", currency));
        mOffers.computeIfAbsent(serviceTitleId, k -> new JSONArray()).put(new JSONObject()
                .put("attributes", new JSONObject().put("sys.ItemCode", itemId))
                .put("licensePricingTypes", new JSONArray().put(pricing)));
    }

    /** Marks an upgrade of a service title bought by the user, until expirationDate: for tests only. */
    public synchronized void recordPurchase(long userId, String serviceTitleId, String itemId, long expirationDate) {
        mPurchases.put(userId + "/" + serviceTitleId, new Object[] {itemId, expirationDate});
    }

    /** The purchases asked for and not paid, as "userId/serviceTitleId/itemId". */
    public synchronized List<String> unpaidOrders() {
        return new ArrayList<>(mOrders.keySet());
    }

    /** GetApplicationUpgradeStatus: the signed-in user's upgrade of a service title. */
    synchronized int upgradeStatus(CcdCloud.Session session, CcdiRpc.GetApplicationUpgradeStatusInput in,
            CcdiRpc.GetApplicationUpgradeStatusOutput.Builder out) {
        Object[] purchase = mPurchases.get(session.user.id + "/" + in.getTitleId());
        CcdiRpc.UpgradeStatusDetails.Builder detail = out.addUpgradeStatusBuilder().setUpgradeStatus(NOT_UPGRADED);
        if (purchase != null) {
            detail.setUpgradeStatus(UPGRADED).setItemReferenceId((String) purchase[0]).setExpirationDate((Long) purchase[1]);
        }
        return 0;
    }

    /** One OPS request of the signed-in session; the answer is JSON with the OPS statusCode. */
    synchronized void ops(CcdCloud.Session session, CcdiRpc.InfraHttpRequestInput in, CcdiRpc.InfraHttpRequestOutput.Builder out)
            throws JSONException {
        Map<String, String> form = form(in.getPostData());
        String account = String.valueOf(session.user.id);
        JSONObject answer = new JSONObject().put("statusCode", 0);
        int code = 200;
        if (form.containsKey("accountId") && !account.equals(form.get("accountId"))) {
            code = 403;
            answer.put("statusCode", AopErrorCodes.AOP_ERROR_INVALID_PARAMETER).put("errorMessage", "not the signed-in account");
        } else if (in.getUrlSuffix().equals("json/getApplicationUpgradeStatus")) {
            Object[] purchase = mPurchases.get(account + "/" + form.get("titleId"));
            answer.put("subscriptionStatus", purchase == null ? NOT_UPGRADED : UPGRADED)
                    .put("expirationDate", purchase == null ? 0 : purchase[1]);
        } else if (in.getUrlSuffix().equals("json/getPurchaseInfo")) {
            JSONArray offers = mOffers.get(form.get("titleId"));
            answer.put("titleContentsTypes", offers == null ? new JSONArray() : new JSONArray(offers.toString()));
        } else if (in.getUrlSuffix().equals("json/redeemStoreReceipt")) {
            answer.put("statusCode", REFUSED).put("errorMessage", "the store receipt cannot be verified");
        } else if (!offered(form.get("titleId"), form.get("itemId"))) {
            answer.put("statusCode", AopErrorCodes.AOP_ERROR_NOT_FOUND).put("errorMessage", "no such item");
        } else {
            mOrders.put(account + "/" + form.get("titleId") + "/" + form.get("itemId"), form);
            answer.put("statusCode", REFUSED).put("errorMessage", "the payment has not been received");
        }
        out.setResponseCode(code).setHttpResponse(answer.toString());
    }

    private boolean offered(String serviceTitleId, String itemId) throws JSONException {
        JSONArray offers = mOffers.get(serviceTitleId);
        for (int i = 0; offers != null && i < offers.length(); i++) {
            if (offers.getJSONObject(i).getJSONObject("attributes").getString("sys.ItemCode").equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }
}
