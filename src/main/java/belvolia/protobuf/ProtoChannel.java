package belvolia.protobuf;

import com.google.protobuf.MessageLite;

/**
 * The abstract communication layer for all protobuf messages.
 *
 */
public interface ProtoChannel {
	
    /**
     * Before this is called, either there has been a successful
     * ProtoRpcClient.recvRpcResponse call or flushOutputStream must
     * have been called on the channel once after the last writeMessage
     * from the client.
     */
	public void extractMessage(MessageLite.Builder messageBuilder) throws Exception;
	
	/**
	 * Write a serialized protobuf message out to the connecting stream.
	 */
	public void writeMessage(MessageLite message) throws Exception;

	/**
	 * Sends the outgoing channel and makes the incoming channel available
	 * for reading.
	 * This MUST be called after successive calls to writeMessage in order for
	 * the output to be ready for retrieval.
	 */
	public boolean flushOutputStream() throws Exception;
}
