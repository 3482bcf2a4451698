package com.galdador.aop.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AopErrorCodes.isError, which an app may ask of any result code. */
public class AopErrorCodesTest {
    /**
     * Success must not count as an error, and a failure code must.
     */
    @Test
    public void onlyFailureCodesAreErrors() {
        assertFalse(AopErrorCodes.isError(AopErrorCodes.AOP_SUCCESS));
        assertTrue(AopErrorCodes.isError(AopErrorCodes.ERROR_DATASET_NOT_SUBSCRIBED));
    }
}
