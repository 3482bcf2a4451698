package com.galdador.aop.util.internal;

public class Version {
    // The internal version name and code.
    public final static String AOP_SDK_VERSION_NAME = "3.10.4.2001";
    /**
     * The version code is the version name with its dots removed, 3.10.4.2001 becomes 31042001, so
     * update both together.
     */
    public final static String AOP_SDK_VERSION_CODE = "31042001";
    public final static String AOP_SDK_BUILD_TIMESTAMP = "20170710191900";
}
