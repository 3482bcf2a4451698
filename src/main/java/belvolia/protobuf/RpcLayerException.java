package belvolia.protobuf;

import belvolia.protobuf.pb.Rpc;

/**
 * Encapsulates errors on the RPC layer: the request or response could not be
 * sent, read or understood. The message text names the status.
 */
public class RpcLayerException extends ProtoRpcException {

    /**
     * Fixed, so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 4712405236093510762L;

    public RpcLayerException(Rpc.RpcStatus.Status status, Throwable cause) {
        super("RpcStatus = " + status, cause);
    }

    public RpcLayerException(Rpc.RpcStatus.Status status, String detail) {
        super("RpcStatus = " + status + ": " + detail);
    }
}
