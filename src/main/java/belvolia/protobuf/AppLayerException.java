package belvolia.protobuf;

/**
 * Encapsulates application level errors that users
 * of the RPC service would like to handle on their own.
 */
public class AppLayerException extends ProtoRpcException {

    private static final long serialVersionUID = -3264267950883345984L;
    private final int appStatus;

    /**
     * The message text carries the code, so the status shows up in logs without calling
     * getAppStatus.
     */
    public AppLayerException(int appStatus) {
        super("AppStatus = " + appStatus);
        this.appStatus = appStatus;
    }

    /**
     * The server's error code to the request.
     * Will be negative.
     */
    public int getAppStatus() {
        // Only thrown by ProtoRpcClient when the status is below zero, so the value seen here is
        // negative.
        return appStatus;
    }
}
