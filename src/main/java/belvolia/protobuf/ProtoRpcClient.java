package belvolia.protobuf;

import com.google.protobuf.MessageLite;
import com.google.protobuf.UninitializedMessageException;

import belvolia.protobuf.pb.Rpc;

import java.io.IOException;

/**
 * Implements client side RPC marshaling.
 *
 */
public class ProtoRpcClient {
	
	private ProtoChannel _channel;
	private final boolean _throwOnAppError;
	
	/**
	 * @param channel
	 * @param throwOnAppError If true this class will throw an exception for responses
	 * 		with the AppStatus message set to a negative value. If false, then
	 * 		no exceptions will be thrown and the app status can be read from the RpcStatus
	 * 		of the response.
	 */
	public ProtoRpcClient(ProtoChannel channel, boolean throwOnAppError) {
		_channel = channel;
		_throwOnAppError = throwOnAppError;
	}
	
	/**
	 * Sends an RPC to the server channel. The call blocks until a response is sent
	 * from the server.
	 * @return The application level return code. If throwOnAppError was true on
     *      construction, this will always be positive or zero.
	 * @throws ProtoRpcException 
	 */
	protected int sendRpc(String methodName, MessageLite request, MessageLite.Builder responseBuilder)
	throws ProtoRpcException {
		
		// Request and response are paired strictly in order, so a channel must not be shared by
		// concurrent calls.
		sendRpcRequest(methodName, request);
		return recvRpcResponse(responseBuilder);
	}

    protected void sendRpcRequest(String methodName, MessageLite request) throws RpcLayerException {

        try {
            Rpc.RpcRequestHeader reqHdr =
                Rpc.RpcRequestHeader.newBuilder().setMethodName(methodName).build();
    
            // Build the outgoing stream
            _channel.writeMessage(reqHdr);
            // The header must precede the body: the server reads the method name first to know
            // which message type follows.
            _channel.writeMessage(request);

            // Send the outgoing stream
            _channel.flushOutputStream();
        } catch (RpcLayerException e) {
            
            // Rethrow
            throw e;
        } catch (IOException e) {
            // Exception order matters: RpcLayerException is rethrown unchanged before the broader
            // IOException and Exception handlers can rewrap it.
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (UninitializedMessageException e) {
            // build() throws this when required fields are missing, so it marks a bad request
            // rather than an I/O fault.
            throw new RpcLayerException(Rpc.RpcStatus.Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.INTERNAL_ERROR, e);
        }
    }

    protected int recvRpcResponse(MessageLite.Builder responseBuilder) throws ProtoRpcException {

        try {
            Rpc.RpcStatus.Builder statusBuilder = Rpc.RpcStatus.newBuilder();
            
            // Status comes first on the wire; the user message is read only when the RPC layer
            // reports OK.
            _channel.extractMessage(statusBuilder);
            
            Rpc.RpcStatus status = statusBuilder.build();

            if (status.getStatus() != Rpc.RpcStatus.Status.OK) {

                // On an RPC-layer error the response body is not read, leaving it unconsumed on
                // the channel.
                throw new RpcLayerException(status.getStatus(), status.getErrorDetail());
            }

            // OK no error on the RPC layer, parse the user message
            
            _channel.extractMessage(responseBuilder);

            // The status code from the app-layer. If "_throwOnAppError" is true
            // then a negative status is thrown instead of returned.
            if (status.getAppStatus() < 0 && _throwOnAppError) {
                
                // The response message has already been merged into the builder even when this is
                // thrown.
                throw new AppLayerException(status.getAppStatus());

            } else {

                // Have a valid application layer message or an application error
                // and the user doesn't want exceptions
                return status.getAppStatus();
            }
        } catch (ProtoRpcException e) {
            
            // Passes both RpcLayerException and AppLayerException through untouched.
            throw e;
        } catch (IOException e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (UninitializedMessageException e) {
            // A status missing required fields fails in build(), which is reported as a bad
            // response.
            throw new RpcLayerException(Rpc.RpcStatus.Status.BAD_RESPONSE, e.getMessage());
        } catch (Exception e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.INTERNAL_ERROR, e);
        }
    }
}
