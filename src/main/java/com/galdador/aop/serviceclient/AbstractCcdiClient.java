package com.galdador.aop.serviceclient;

import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.ProtoRpcException;

/**
 * @brief base abstract class of CCDI client
 */
public abstract class AbstractCcdiClient {

    /**
     * Subclasses supply the RPC stub that calls go through; creating it may fail with
     * ProtoRpcException.
     */
    protected abstract CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException;

    /**
     * @brief get the readiness of the client
     * @return true means ready to work. false means not ready to work.
     * @throws ProtoRpcException
     */
    public abstract boolean isReady() throws ProtoRpcException;

    /**
     * @brief block the thread until the client is ready to work
     * @throws ProtoRpcException
     */
    public void waitUntilReady() throws ProtoRpcException {
        // Polls with no timeout, so this returns only once isReady() is true; a ProtoRpcException
        // from isReady() ends the wait and reaches the caller.
        while(!isReady()){
            try {
                // Checks readiness about every 25 ms. An interrupt is caught and the loop keeps
                // waiting.
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
