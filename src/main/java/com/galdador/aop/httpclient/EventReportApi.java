package com.galdador.aop.httpclient;

import android.content.Context;
import android.content.Intent;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import java.util.HashMap;

/**
 * Queues usage events for upload through a background task; nothing is sent on the calling thread,
 * and no delivery result is returned.
 */
public class EventReportApi
{
    private static final String TAG = EventReportApi.class.getSimpleName();
    private static final String NOT_INIT_EXCEPTION = "This method must be called after initSDK";
    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";

    private CcdiClient mCcdiClient;
    private Context mContext = null;

    /** Constructor
     * @param ccdiClient : A bound CcdiClient.
     * @param context : The context used to launch the background task.
     * @throws AcerCloudIllegalStateException if the context is null or the client is not bound.
     */	
    public EventReportApi(CcdiClient ccdiClient, Context context) throws AcerCloudIllegalStateException
    {
        if (context == null)
        {
            L.e(TAG, "invalid null context");
            throw new AcerCloudIllegalStateException("invalid parameter");
        }

        // Construction requires a client that is already bound; the same instance is checked again
        // on each report, because it may later log out or unbind.
        if (ccdiClient != null && ccdiClient.isBound())
        {
            mCcdiClient = ccdiClient;
            mContext = context;
        }
        else
        {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }
    }

    /** Sends an FUB(First Usage Boot) event to Cloud.
     * <p>Collect the specific information of the IoT(Internet of Things) device as first usage boot event's information, 
     * then send it to cloud server.</p>
     * @param modelNumber : The device's model number.
     * @param serialNumber : The device's serial number
     * @param macAddress : The device's MAC address
     * @param timeStamp : You can get current time-stamp by java.lang.System.currentTimeMillis().
     * @param deviceClass :  e.g., "TV", "Beacon", "Bike", "Kobe", "Sunglasses", and etc. 
     * @param imageVersion : The device's image version.
     * @param manufacturer :  e.g., "Acer", "HTC", "LG", and etc. 
     * @param platform :  e.g., "Android", "Linux", and etc.
     * @param remark : You may assign for description this field.
     * @throws AcerCloudException. 
     */ 
    public void reportIotFub(String modelNumber, String serialNumber, String macAddress, long timeStamp, 
            String deviceClass, String imageVersion, String manufacturer, String platform, String remark) throws AcerCloudException
    {
        ensureCcdiClient();

        HashMap<String, String> eventInfo = collectBaseEventInfo("iotDeviceFirstBoot", timeStamp);
        eventInfo.put("modelNum", modelNumber);
        eventInfo.put("serialNum", serialNumber);
        eventInfo.put("macAddress", macAddress);
        eventInfo.put("deviceClass", deviceClass);
        eventInfo.put("imageVersion", imageVersion);
        eventInfo.put("manufacturer", manufacturer);
        eventInfo.put("platform", platform);
        eventInfo.put("remark", remark);
        startCcdiService(eventInfo);
    }

    /** Sends an user own behavior data event to Cloud.
     * <p>Collect your own event's information, 
     * then send it to cloud server.</p>
     * @param eventType : The event type to report.
     * @param timeStamp : You can get current time-stamp by java.lang.System.currentTimeMillis().
     * @param userBehaviorData : User's own behavior data.
     * @throws AcerCloudException. 
     */ 
    public void reportUserBehaviorData(String eventType, long timeStamp, HashMap<String, String> userBehaviorData)  throws AcerCloudException
    {
        ensureCcdiClient();

        HashMap<String, String> eventInfo = collectBaseEventInfo(eventType, timeStamp);
        // putAll runs after the base fields, so caller keys such as "userId" or "eventType"
        // overwrite the values collected here. A null map throws NullPointerException.
        eventInfo.putAll(userBehaviorData);
        startCcdiService(eventInfo);
    }

    /**
     * The map goes out as a Serializable extra under the event-info key. The process type number
     * 165 must match the value the background service expects for event reports.
     */
    private void startCcdiService(HashMap<String, String> eventInfo){
        boolean usePortal = Utils.isUsePortal(mContext);
        Intent intent = new Intent();
        intent.putExtra("bundle_process_type", 165);
        intent.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO", eventInfo);
        Utils.launchBackgroundTask(mContext, usePortal, intent);
    }

    /**
     * The login check comes first, so a client that is both logged out and unbound reports the
     * account error rather than the init error.
     */
    private void ensureCcdiClient() throws AcerCloudException{
        if (!mCcdiClient.isLoggedIn()){
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }else if (!mCcdiClient.isBound()){
            throw new AcerCloudIllegalStateException(EventReportApi.NOT_INIT_EXCEPTION);
        } 
    }

    private HashMap<String, String> collectBaseEventInfo (String eventType, long timeStamp) throws AcerCloudException{
        HashMap<String, String> eventInfo = new HashMap<String, String>(); 
        eventInfo.put("eventType", eventType);
        // The timestamp is sent as decimal text, so 1700000000000L becomes "1700000000000"; the
        // user id and device id are converted the same way.
        eventInfo.put("eventTime", String.valueOf(timeStamp));
        eventInfo.put("partnerId", PartnerAuthenticator.getPartnerId(mContext));
        eventInfo.put("appId", PartnerAuthenticator.getTitleId(mContext));
        eventInfo.put("userId", String.valueOf(mCcdiClient.getUserId()));
        eventInfo.put("deviceId", String.valueOf(mCcdiClient.getDeviceId()));
        return eventInfo;
    }
}
