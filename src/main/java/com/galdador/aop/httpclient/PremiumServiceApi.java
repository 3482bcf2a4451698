package com.galdador.aop.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.HttpBaseResponse;
import com.galdador.aop.serviceclient.CcdiClient.LocalHttpInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API class for premium service.
 */

public class PremiumServiceApi extends AbstractMediaObjectBuilder{
	private static final String TAG = PremiumServiceApi.class.getSimpleName();
	private static final String PREMIUM_TIN_PROD = "932697";
    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";

	/**
	 * The defaults (status -1, expirationDate 0, empty itemReferenceId) are what a caller sees for
	 * fields that a response does not fill.
	 */
	public static class ApplicationUpgradeStatusDetail {
		public int status = -1;
		public long expirationDate = 0;
		public String itemReferenceId = "";
	}

	public static class PricingInformation {
		public JSONArray licensePricingTypes;
		/**
		 * Item code taken from the attributes of the title contents type.
		 */
        public String productId;
	}
    
    /**
     * Store information
     */
    public static class PurchaseNotificationDetail {
    	public String notifyId;
    	public String notifyTime;
    	public String notifyType;
    	public String sign;
    	public String signType;
    	public String sellerId;
    	public String sellerEmail;
    	public String buyerId;
    	public String buyerEmail;
    	public String tradeStatus;
    	public String outTradeNo;
    	public String tradeNo;
    	public String subject;
    	public String body;
    	public String price;
    	public String totalFee;
    	public String quantity;
    }

	private static final String OPS_API_GET_APPLICATITON_UPGRADE_STATUS = "json/getApplicationUpgradeStatus";
	private static final String OPS_API_GET_PURCHASE_INFO = "json/getPurchaseInfo";
	private static final String OPS_API_REDEEM_STORE_RECEIPT = "json/redeemStoreReceipt";
    private static final String OPS_API_HANDLE_APP_PURCHASE = "json/handleAppPurchase";

    private static final int CCD_SUPPORT_GET_APP_UPGRADE_DETAIL_VERSION = 3220000;

    private CcdiClient mCcdiClient;
	private String mTitleId;

	/**
	 * It will check access permission and init object.
	 * 
	 * @param ccdiClient
	 *            ccdiClient
	 * @param titleId
	 *            title id
	 * @param context
	 *            The context
	 * 
	 * @exception AcerCloudIllegalStateException
     *                Will throw when the access permission check fails.
	 */
	public PremiumServiceApi(CcdiClient ccdiClient, String titleId,
			Context context) throws AcerCloudIllegalStateException {
		// Permission is checked before any field is assigned, so a failed check throws without
		// producing an instance.
		checkAccessPermission(ccdiClient, titleId, context);
		mCcdiClient = ccdiClient;
		mTitleId = titleId;
	}
    
    /**
     * The order sets which exception a caller sees first: initialization, then the title id
     * allow-list, and only then the login check.
     */
    private void ensurePermission() throws AcerCloudException {
        ensureInitCompleted();
        ensureAcerInHouseApps();
        if(!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }
    
    private void ensureAcerInHouseApps() throws AcerCloudException {
        if(!("000000060200000B".equals(mTitleId) || 
             "0000000602000005".equals(mTitleId) ||
             "000000060200000C".equals(mTitleId) ||
             "0000000000000001".equals(mTitleId) ||
             "000000060200000A".equals(mTitleId) ||
             "000000060200000D".equals(mTitleId) ||
             "0000000602000004".equals(mTitleId) ||
             "0000000602000009".equals(mTitleId) ||
             "0000000602000002".equals(mTitleId) ||
             "0000000602000001".equals(mTitleId) ||
             "0000000602000008".equals(mTitleId) ||
             "0000000602000003".equals(mTitleId))) {
            throw new AcerCloudIllegalStateException("Invalid Title ID.");
        }
    }

	/**
	 * To get the application upgrade status.
	 * 
	 * @param serviceTitleId
	 *            used to identify which product to get information.
     *
     * @throws AcerCloudAccountException
     *             AcerID not present in device
     *
     * @throws AcerCloudIllegalStateException
     *             Application initialization state is illegal:
     *             a. Invalid Title ID
     *             b. initialization is not completed
     *
     * @throws AcerCloudIllegalArgumentException
     *             argument is null.
	 * 
	 * @return ArrayList<ApplicationUpgradeStatusDetail> return data if request
	 *         is successful, otherwise return null.
	 */
    public ArrayList<ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(String serviceTitleId) throws AcerCloudException{
        ensurePermission();
		// The null check runs after ensurePermission, so a permission or login failure is reported
		// even when the argument is also null.
		if (serviceTitleId == null) {
			throw new AcerCloudIllegalArgumentException(
					"arguments cannot be null.");
		}

		boolean cacdHasSupportTheAPI = false;
        int cacdVersion = mCcdiClient.getSdkVersionCode();
        L.i(TAG, "aop sdk version code: " + cacdVersion);
        if(cacdVersion >= CCD_SUPPORT_GET_APP_UPGRADE_DETAIL_VERSION )
        {
            cacdHasSupportTheAPI = true;
        }
        // SDK version codes at or above 3220000 take the upgrade status from CcdiClient directly.
        // Older ones fall back to the OPS HTTP request, which returns at most one entry.
        return cacdHasSupportTheAPI ? mCcdiClient.getApplicationUpgradeStatus(serviceTitleId) :
            getApplicationUpgradeStatusOps(serviceTitleId);
    }

	private ArrayList<ApplicationUpgradeStatusDetail> getApplicationUpgradeStatusOps(
			String serviceTitleId) throws AcerCloudException {
		ArrayList<ApplicationUpgradeStatusDetail> upgradeDetailList = new ArrayList<ApplicationUpgradeStatusDetail>();

		String accountId = mCcdiClient.getAccountId();
		String postParam = String.format("serviceIdParam=OPS&accountId=%s&" +
				"titleId=%s", accountId, serviceTitleId);

		HttpBaseResponse httpResponse = mCcdiClient.sendInfraHttpRequest(
				OPS_API_GET_APPLICATITON_UPGRADE_STATUS, postParam, "POST");

		// Any non-zero errCode makes the method return null. The error body is parsed only to log
		// statusCode and errorMessage. If it is not JSON or lacks those keys, the catch logs just
		// the errCode.
		if (httpResponse.errCode != 0) {
			try {
				JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

				L.e(TAG, "send request fail. errCode: " + httpResponse.errCode

				+ ", statusCode: " + jsonObj.getInt("statusCode")

				+ ", errorMesage: " + jsonObj.getString("errorMessage"));
			} catch (Exception e) {
				L.e(TAG, "send request fail. errCode: " + httpResponse.errCode);
			}

			upgradeDetailList = null;
		} else {
			try {
				ApplicationUpgradeStatusDetail detail = new ApplicationUpgradeStatusDetail();

				JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

				detail.status = jsonObj.getInt("subscriptionStatus");
				detail.expirationDate = jsonObj.getLong("expirationDate");

				// The OPS response carries a single subscription, so the list holds exactly one
				// element. itemReferenceId keeps its default empty string on this path.
				upgradeDetailList.add(detail);
			} catch (JSONException e) {
				e.printStackTrace();

				// A missing or non-numeric subscriptionStatus or expirationDate gives null, not an
				// empty list. Callers cannot tell this apart from a request failure.
				upgradeDetailList = null;
			}
		}

		return upgradeDetailList;
	}

	/**
	 * To get pricing information for application upgrade.
	 * 
	 * @param serviceTitleId
	 *            used to identify which product to get information.
	 * @param country 
	 *            used to specific which country's pricing type to get.            
     *
     * @throws AcerCloudAccountException
     *             AcerID not present in device
     *
     * @throws AcerCloudIllegalStateException
     *             Application initialization state is illegal:
     *             a. Invalid Title ID
     *             b. initialization is not completed
     *
     * @throws AcerCloudIllegalArgumentException
     *             argument is null.
	 * 
	 * @return list of PricingInformation if request is successful,
	 *         otherwise return null.
	 */
    public ArrayList<PricingInformation> getPricingInformation(String serviceTitleId, String country) throws AcerCloudException{
        ensurePermission();
		if (serviceTitleId == null) {
			throw new AcerCloudIllegalArgumentException(
					"arguments cannot be null.");
		}
		
		ArrayList<PricingInformation> pricingInfoList = new ArrayList<PricingInformation>();

		String accountId = mCcdiClient.getAccountId();

		StringBuilder postParams = new StringBuilder("");

		postParams.append("applicationId=").append(mTitleId).append("&")
				.append("titleIdentificationNumber=").append(PREMIUM_TIN_PROD)
				.append("&").append("accountId=").append(accountId).append("&")
				.append("titleId=").append(serviceTitleId);
		// A null or empty country is left out of the request entirely rather than sent as an empty
		// CountryCode.
		if (!TextUtils.isEmpty(country)) {
			postParams.append("&").append("CountryCode=").append(country);
		}

		HttpBaseResponse httpResponse = mCcdiClient.sendInfraHttpRequest(
				OPS_API_GET_PURCHASE_INFO, postParams.toString(), "POST");

		if (httpResponse.errCode != 0) {
			try {
				JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

				L.e(TAG, "send request fail. errCode: " + httpResponse.errCode

				+ ", statusCode: " + jsonObj.getInt("statusCode")

				+ ", errorMesage: " + jsonObj.getString("errorMessage"));
			} catch (Exception e) {
				L.e(TAG, "send request fail. errCode: " + httpResponse.errCode);
			}

			pricingInfoList = null;
		} else {
			try {
				JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

				JSONArray jsonArray = jsonObj.getJSONArray("titleContentsTypes");

				// An empty titleContentsTypes array gives an empty list. Only a request failure or
				// a missing array key gives null.
				if (jsonArray != null) {
					int arrayCount = jsonArray.length();

					for (int i = 0; i < arrayCount; i++) {
						JSONObject obj = jsonArray.optJSONObject(i);

						// Array entries that are not JSON objects are skipped, so the result may
						// be shorter than the response array.
						if (obj != null) {
							PricingInformation pricingInformation = new PricingInformation();
							// licensePricingTypes may be null here if the key is absent.
							// handleAppPurchase rejects such an object with an illegal-state
							// exception.
							pricingInformation.licensePricingTypes = obj
									.optJSONArray("licensePricingTypes");

							pricingInformation.productId = obj.optJSONObject(
									"attributes").optString("sys.ItemCode");

							pricingInfoList.add(pricingInformation);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();

				pricingInfoList = null;
			}
		}

		return pricingInfoList;
	}

	/**
	 * To redeem store receipt for application upgrade.
	 * 
	 * @param storeReceipt
	 *            store receipt.
	 * @param signature
	 *            using to sign for store.
	 * @param storeId
	 *            specific for which store.
     *
     * @throws AcerCloudAccountException
     *             AcerID not present in device
     *
     * @throws AcerCloudIllegalStateException
     *             Application initialization state is illegal:
     *             a. Invalid Title ID
     *             b. initialization is not completed
     *
     * @throws AcerCloudIllegalArgumentException
     *             argument is null.
	 * 
	 * @return statusCode
	 */
    
    public int redeemStoreReceipt(String storeReceipt, String signature,
			String storeId) throws AcerCloudException{
        ensurePermission();
		if ((storeReceipt == null) || (signature == null) || (storeId == null)) {
			throw new AcerCloudIllegalArgumentException(
					"arguments cannot be null.");
		}
		
		// The default -1 is returned when the response body is not JSON or has no integer
		// statusCode. errCode is not consulted, so the status comes from the body alone.
		int statusCode = -1;

		String postParams = String.format(
				"storeReceipt=%s&signature=%s&storeId=%s", storeReceipt,
				signature, storeId);

		HttpBaseResponse httpResponse = mCcdiClient.sendInfraHttpRequest(
				OPS_API_REDEEM_STORE_RECEIPT, postParams.toString(), "POST");

		try {
			JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

			statusCode = jsonObj.getInt("statusCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return statusCode;
	}

    /**
     * To get purchase notification url.
     *
     * @param notifyDetail
     *             PurchaseNotificationDetail contains the purchase information
     *
     * @throws AcerCloudAccountException
     *             AcerID not present in device
     *
     * @throws AcerCloudIllegalStateException
     *             Application initialization state is illegal:
     *             a. Invalid Title ID
     *             b. initialization is not completed
     *
     * @throws AcerCloudIllegalArgumentException
     *             argument is null.
     *
     * @return The url to submit purchase information
     */

    public String getPurchaseNotificationUrl(PurchaseNotificationDetail notifyDetail) throws AcerCloudException {
        ensurePermission();
    	String url = null;
    	if (notifyDetail == null || notifyDetail.notifyId == null || notifyDetail.notifyTime == null ||
    		notifyDetail.notifyType == null || notifyDetail.signType == null || notifyDetail.sign == null) {
            throw new AcerCloudIllegalArgumentException("arguments cannot be null.");
        }

    	LocalHttpInfo localHttpInfo = new LocalHttpInfo();
    	mCcdiClient.getLocalHttpInfo(localHttpInfo);

    	// The URL is rooted at the local HTTP service prefix from CcdiClient, not at a remote
    	// host. The path is appended directly after the prefix.
    	StringBuilder urlSb = new StringBuilder(localHttpInfo.urlPrefix);
    	// notify_id, notify_time, notify_type, sign_type and sign are always present, because
    	// their nulls were rejected above. They appear in this fixed order.
    	urlSb.append("/ops/json/handlePurchaseNotification?notify_id=").append(notifyDetail.notifyId)
             .append("&notify_time=").append(notifyDetail.notifyTime)
             .append("&notify_type=").append(notifyDetail.notifyType)
             .append("&sign_type=").append(notifyDetail.signType)
             .append("&sign=").append(notifyDetail.sign);

    	// Each optional field is appended only when non-null, so an absent field produces no key
    	// at all. An empty string still produces "key=".
    	if (notifyDetail.outTradeNo != null) {
    		urlSb.append("&out_trade_no=").append(notifyDetail.outTradeNo);
    	}

    	if (notifyDetail.subject != null) {
    		urlSb.append("&subject=").append(notifyDetail.subject);
    	}
    	if (notifyDetail.tradeNo != null) {
    		urlSb.append("&trade_no=").append(notifyDetail.tradeNo);
    	}
    	if (notifyDetail.tradeStatus != null) {
    		urlSb.append("&trade_status=").append(notifyDetail.tradeStatus);
    	}
    	if (notifyDetail.sellerId != null) {
    		urlSb.append("&seller_id=").append(notifyDetail.sellerId);
    	}
    	if (notifyDetail.sellerEmail != null) {
    		urlSb.append("&seller_email=").append(notifyDetail.sellerEmail);
    	}
    	if (notifyDetail.buyerId != null) {
    		urlSb.append("&buyer_id=").append(notifyDetail.buyerId);
    	}
    	if (notifyDetail.buyerEmail != null) {
    		urlSb.append("&buyer_email=").append(notifyDetail.buyerEmail);
    	}
    	if (notifyDetail.totalFee != null) {
    		urlSb.append("&total_fee=").append(notifyDetail.totalFee);
    	}
    	if (notifyDetail.quantity != null) {
    		urlSb.append("&quantity=").append(notifyDetail.quantity);
    	}
    	if (notifyDetail.price != null) {
    		urlSb.append("&price=").append(notifyDetail.price);
    	}
    	if (notifyDetail.body != null) {
    		urlSb.append("&body=").append(notifyDetail.body);
    	}
    	url = urlSb.toString();
    	return url;
    }

    /**
     * To claim pricing for application upgrade by using given PricingInformation object.
     *
     * @param pricingInformation
     *             PricingInformation contains pricing information which should be get
     *             by {@link PremiumServiceApi#getPricingInformation}.
     * @param serviceTitleId
     *             used to identify which product to get information.
     *
     * @throws AcerCloudAccountException
     *             AcerID not present in device
     *
     * @throws AcerCloudIllegalStateException
     *             Application initialization state is illegal:
     *             a. Invalid Title ID
     *             b. initialization is not completed
     *             c. The pricing information is invalid
     *
     * @throws AcerCloudIllegalArgumentException
     *             argument is null.
     *
     * @param countryCode
     *            used to specific which country's pricing type to get.
     *
     * @return statusCode
     */

    public int handleAppPurchase(PricingInformation pricingInformation, String serviceTitleId, String countryCode) throws AcerCloudException{
        ensurePermission();
        int statusCode = -1;
        // countryCode must be non-null, but an empty string passes and is then left out of the
        // request below.
        if (pricingInformation == null || serviceTitleId == null || countryCode == null) {
			throw new AcerCloudIllegalArgumentException(
					"arguments cannot be null.");
        }
        // Only the first licensePricingTypes entry is used for the purchase. An empty array or a
        // non-object first entry is treated as invalid pricing, not as a bad argument.
        if(pricingInformation.licensePricingTypes == null || pricingInformation.licensePricingTypes.length() <= 0) {
			throw new AcerCloudIllegalStateException(
                    "Pricing information is invalid");
        }
		JSONObject pricingType = pricingInformation.licensePricingTypes.optJSONObject(0);
		if (pricingType == null) {
			throw new AcerCloudIllegalStateException(
                    "Pricing information is invalid");
		}
		String accountId = mCcdiClient.getAccountId();
        // A missing itemId is sent as an empty value rather than failing locally.
        String itemId = pricingType.optString("itemId", "");

        StringBuilder postParams = new StringBuilder("");

        postParams.append("serviceIdParam=OPS")
                .append("&").append("accountId=").append(accountId).append("&")
                .append("itemId=").append(itemId).append("&")
                .append("titleId=").append(serviceTitleId);

        if (!TextUtils.isEmpty(countryCode)) {
            postParams.append("&").append("CountryCode=").append(countryCode);
        }
        // The payment parameter is only added when the pricing type has a price object. Missing
        // amount or currency become empty strings. For example, amount "1.99" and currency "USD"
        // give payment={"price":{"amount":"1.99","currency":"USD"}}.
        JSONObject priceInfo = pricingType.optJSONObject("price");
        if(priceInfo != null) {
            postParams.append("&");
            String amount = priceInfo.optString("amount");
            String currency = priceInfo.optString("currency");
            String jsonPrice = String.format("payment={\"price\":{\"amount\":\"%s\",\"currency\":\"%s\"}}", amount, currency);
            postParams.append(jsonPrice);
        }
        // The limits array is rebuilt as a JSON literal from each entry's limits and limitKind.
        // For example, two entries (30, "TIME") and (1, "DEVICE") give
        // limits=[{"limits":30,"limitKind":"TIME"},{"limits":1,"limitKind":"DEVICE"}]. A missing
        // limits value becomes 0.
        JSONArray jsonArray = pricingType.optJSONArray("limits");
        if (jsonArray != null) {
            int length = jsonArray.length();
            postParams.append("&");
            postParams.append("limits=[");
            for(int index = 0; index < length; index++) {
                JSONObject jsonObj = jsonArray.optJSONObject(index);
                if (jsonObj != null) {
                    long limitValue = jsonObj.optLong("limits");
                    String limitKind = jsonObj.optString("limitKind");
                    String limitString = String.format("{\"limits\":%d,\"limitKind\":\"%s\"}", limitValue, limitKind);
                    postParams.append(limitString);
                    // The separator depends on the index, not on how many objects were written. An
                    // array with no entries yields "limits=[]".
                    if(index < length - 1) {
                        postParams.append(",");
                    }
                }
            }
            postParams.append("]");
        }

        HttpBaseResponse httpResponse = mCcdiClient.sendInfraHttpRequest(
                OPS_API_HANDLE_APP_PURCHASE, postParams.toString(), "POST");

        // As with redeemStoreReceipt, the result is the body's statusCode whatever errCode is. -1
        // means the body could not be read as JSON with an integer statusCode.
        try {
            JSONObject jsonObj = new JSONObject(httpResponse.httpResponse);

            statusCode = jsonObj.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();

            statusCode = -1;
        }

        return statusCode;
    }
}
