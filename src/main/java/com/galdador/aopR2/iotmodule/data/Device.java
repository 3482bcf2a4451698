/*
 * Plain holder for one device, with fields matching the devicelist table columns; operation starts
 * at OPERATION_DEFAULT.
 */
package com.galdador.aopR2.iotmodule.data;

public class Device {

    public static final int OPERATION_DEFAULT = 0;

    public static final int OPERATION_RENAME = 1;

    public static final int OPERATION_UNLINK = 2;

    public static final int DEVICE_STATUS_CHANGE = 3;

    public long id;

    public String name;

    public int status;

    public int lanStatus;

    public int operation = OPERATION_DEFAULT;
}
