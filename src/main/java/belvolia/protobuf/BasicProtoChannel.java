/*
 * Adapts two caller-supplied streams to the ProtoChannel contract: writeMessage appends
 * length-prefixed messages to the output stream, flushOutputStream pushes buffered bytes out, and
 * extractMessage reads the next length-prefixed message from the input stream. The streams are
 * used as given and never closed here.
 */
package belvolia.protobuf;

import com.google.protobuf.MessageLite;

import belvolia.protobuf.pb.Rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic implementation of a {@link ProtoChannel} for I/O
 * streams like TCP.
 *
 */
public class BasicProtoChannel implements ProtoChannel {

	private InputStream inStream;
	private OutputStream outStream;
	
	/**
	 * BasicProtoChannel relies on existing streams for
	 * IO.
	 */
	public BasicProtoChannel(InputStream inStream, OutputStream outStream) {
		this.inStream = inStream;
		this.outStream = outStream;
	}
	
	public void writeMessage(MessageLite message)
	throws RpcLayerException {
		
	    try {
	        message.writeDelimitedTo(outStream);
	    } catch (IOException e) {
	        throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
	    }
	}

	public void extractMessage(MessageLite.Builder messageBuilder)
	throws RpcLayerException {

        try {
            // Merges the next length-prefixed message into the builder's existing fields.
            messageBuilder.mergeDelimitedFrom(inStream);
        } catch (IOException e) {
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
	}

	public boolean flushOutputStream() {
	    
	    // An IOException from flush is swallowed, so callers learn of failure only through a false
	    // return.
	    boolean success = false;

	    try {
	        outStream.flush();
	        success = true;
	    } catch (IOException e) {
	    }
	    return success;
	}
}
