package belvolia.protobuf;

/**
 * belvolia.protobuf RPC related exceptions come in two types. Those
 * that were caused by boundaries on the RPC layer (RpcLayerException) and
 * those that were caused by boundaries on the application layer (AppLayerException).
 * 
 */
public abstract class ProtoRpcException extends Exception {

    private static final long serialVersionUID = -6825865530551323727L;

    /**
     * Abstract so callers catch one base type while only the RPC-layer or app-layer subclasses are
     * raised.
     */
    public ProtoRpcException(String string) {
        super(string);
    }

    public ProtoRpcException(String string, Throwable t) {
        super(string, t);
    }
}
