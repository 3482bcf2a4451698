package com.galdador.aop.serviceclient;

/**
 * Holds response data and its length.
 *
 */
public class RemoteResponse {
    /**
     * The response data.
     */
    public byte[] data;
    /**
     * The length of the {@link RemoteResponse#data}
     */
    public int length;
}
