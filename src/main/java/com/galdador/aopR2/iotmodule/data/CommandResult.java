/*
 * Carries one send outcome: a result code, the HTTP response and the raw reply bytes, all read by
 * the presenter.
 */
package com.galdador.aopR2.iotmodule.data;

import com.galdador.aop.serviceclient.AopResponse;

public class CommandResult{

    public int result;

    public AopResponse httpResponse;

    public byte[] data;
}
