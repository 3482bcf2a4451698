/*
 * These tests drive the Login call of CcdiRpcClient.CCDIServiceClient against a fake daemon
 * channel. The fake decodes the delimited request header and LoginInput from the request bytes,
 * then answers with a delimited RpcStatus followed by an optional response message. One test
 * checks that a nonzero app status is thrown as AppLayerException when the client's flag is true,
 * after the output builder is filled, and is returned as an int when the flag is false. The other
 * checks that refused, status-less or unanswered calls surface as RpcLayerException.
 */
package belvolia.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.MessageLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.pb.Rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The RPC framing between CcdiRpcClient and the daemon, through the byte-array channel. */
@RunWith(RobolectricTestRunner.class)
public class ProtoRpcClientTest {

    /** Plays the daemon's side of one exchange: reads header and request, answers status, body. */
    private static class Daemon extends AbstractByteArrayProtoChannel {
        /**
         * Written first in the reply; null leaves it out, so the client meets a reply with no
         * status.
         */
        private final Rpc.RpcStatus status;
        private final MessageLite response;
        /**
         * False makes perform return null, which stands for a service that gives no reply.
         */
        private final boolean bound;
        /**
         * Captured by the last perform call for the tests to inspect afterwards; null until a call
         * reaches a bound daemon.
         */
        Rpc.RpcRequestHeader header;
        CcdiRpc.LoginInput request;

        Daemon(Rpc.RpcStatus status, MessageLite response, boolean bound) {
            this.status = status;
            this.response = response;
            this.bound = bound;
        }

        @Override
        protected byte[] perform(byte[] bytes) throws Exception {
            if (!bound) {
                return null;
            }
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            header = Rpc.RpcRequestHeader.parseDelimitedFrom(in);
            request = CcdiRpc.LoginInput.parseDelimitedFrom(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (status != null) {
                status.writeDelimitedTo(out);
            }
            if (response != null) {
                response.writeDelimitedTo(out);
            }
            return out.toByteArray();
        }
    }

    private static final CcdiRpc.LoginInput LOGIN =
            CcdiRpc.LoginInput.newBuilder().setUserName("ann").setPassword("secret").build();

    private static Rpc.RpcStatus status(Rpc.RpcStatus.Status status, int appStatus, String detail) {
        return Rpc.RpcStatus.newBuilder().setStatus(status).setAppStatus(appStatus)
                .setErrorDetail(detail).build();
    }

    @Test
    public void appErrorIsThrownAfterTheResponseIsMergedOrReturned() throws Exception {
        // The transport-level status is OK but the app status is nonzero, so only the app layer
        // reports failure.
        Rpc.RpcStatus failed = status(Rpc.RpcStatus.Status.OK, -14105, "");
        CcdiRpc.LoginOutput answer =
                CcdiRpc.LoginOutput.newBuilder().setErrorMessage("wrong password").build();
        Daemon daemon = new Daemon(failed, answer, true);
        CcdiRpc.LoginOutput.Builder out = CcdiRpc.LoginOutput.newBuilder();
        try {
            // The second argument true makes the client throw app errors instead of returning
            // them.
            new CcdiRpcClient.CCDIServiceClient(daemon, true).Login(LOGIN, out);
            fail();
        } catch (AppLayerException e) {
            assertEquals(-14105, e.getAppStatus());
        }
        assertEquals("Login", daemon.header.getMethodName());
        assertEquals("ann", daemon.request.getUserName());
        assertEquals("secret", daemon.request.getPassword());
        // The builder holds the daemon's answer even though Login threw, so the response is merged
        // before the exception.
        assertEquals("wrong password", out.getErrorMessage());

        // With the flag false, the same reply comes back as the return value -14105 and nothing is
        // thrown.
        CcdiRpcClient.CCDIServiceClient client =
                new CcdiRpcClient.CCDIServiceClient(new Daemon(failed, answer, true), false);
        assertEquals(-14105, client.Login(LOGIN, CcdiRpc.LoginOutput.newBuilder()));
    }

    @Test
    public void rpcLayerFailuresAreRpcLayerExceptions() {
        Rpc.RpcStatus refused = status(Rpc.RpcStatus.Status.BAD_REQUEST, 0, "no such method");
        // The expected text joins the status name and the error detail with ": ".
        assertRpcLayerError(new Daemon(refused, null, true), "BAD_REQUEST: no such method");
        // A reply without a status fails the required field.
        assertRpcLayerError(new Daemon(null, null, true), "BAD_RESPONSE");
        // An unbound service gives no reply at all.
        assertRpcLayerError(new Daemon(null, null, false), "INTERNAL_ERROR");
    }

    /**
     * Any other ProtoRpcException fails the test with its own text instead of passing, so an
     * app-layer error cannot be mistaken for an RPC-layer one.
     */
    private static void assertRpcLayerError(Daemon daemon, String expected) {
        try {
            new CcdiRpcClient.CCDIServiceClient(daemon, true)
                    .Login(LOGIN, CcdiRpc.LoginOutput.newBuilder());
            fail();
        } catch (RpcLayerException e) {
            // The exception text is the assertion message, so a mismatch shows what actually came
            // back.
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        } catch (ProtoRpcException e) {
            fail(e.toString());
        }
    }
}
