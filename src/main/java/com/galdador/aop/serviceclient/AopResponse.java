/*
 * Plain holder that pairs a numeric status code with a response string.
 */
package com.galdador.aop.serviceclient;

public class AopResponse {

    public int statusCode;
    public String response;

    public AopResponse(){}
}
