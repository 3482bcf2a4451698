package belvolia.protobuf;

import com.google.protobuf.MessageLite;

import belvolia.protobuf.pb.Rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Convenience class to implement most common type of
 * {@link belvolia.protobuf.ProtoChannel}: The one with
 * request/response semantics of a byte array as the core-
 * communication protocol.
 */
public abstract class AbstractByteArrayProtoChannel implements ProtoChannel {

	/**
	 * Holds the request message stream.
	 */
	protected ByteArrayOutputStream mRequest = new ByteArrayOutputStream(512); 

	/**
	 * Holds the response message stream.
	 */
	protected ByteArrayInputStream mResponse = null;

    /**
     * Each message is length-prefixed, so several messages (header then body) can be appended to
     * one request buffer and split apart again on the other side.
     */
    public void writeMessage(MessageLite message)
    throws RpcLayerException {
        
        try {
            message.writeDelimitedTo(mRequest);
        } catch (IOException e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public void extractMessage(MessageLite.Builder messageBuilder)
    throws RpcLayerException {

    	// The response stream only exists after flushOutputStream has run perform(); reading
    	// before that has nothing to parse.
    	if (mResponse == null) {
			throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR,
					"No response received, make sure to call flushOutputStream()");
		}
    	
        try {
            messageBuilder.mergeDelimitedFrom(mResponse);
        } catch (IOException e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public boolean flushOutputStream() throws Exception {
    	
    	// Perform the query
    	byte[] requestBuf = mRequest.toByteArray();
    	// Reset before perform so the next call starts with an empty buffer even if perform
    	// throws.
    	mRequest.reset();
        // Replaces any earlier response, so unread messages from the previous exchange are
        // dropped.
        mResponse = new ByteArrayInputStream(perform(requestBuf));
    	
    	return true;
    }

    /**
     * A single method remains to be implemented in order for this
     * to be a complete application.
     */
    protected abstract byte[] perform(byte[] request) throws Exception;

}
