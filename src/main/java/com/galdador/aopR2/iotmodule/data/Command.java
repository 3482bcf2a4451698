/*
 * Holds one saved command, remote or sensor-data, with fields following the CommandsTable columns.
 * When isSeparate is true it serves only as a group header in the command list.
 */
package com.galdador.aopR2.iotmodule.data;

public class Command{

    public static final String KEY_COMMAND_TITLE = "cmd.TITLE";

    public static final String KEY_COMMAND_DATA = "cmd.DATA";

    public static final String KEY_COMMAND_NEED_RESPONSE = "cmd.NEED_RESPONSE";

    public static final String KEY_COMMAND_TYPE = "cmd.TYPE";

    public static final int TYPE_REMOTE = 0;

    public static final int TYPE_SENSOR_DATA = 1;

    public int id = -1;

    public long deviceId;

    public String title;

    public String data;

    public boolean isAck;

    public boolean isHex;

    public long createDate = -1;

    public boolean isSeparate = false;

    public int type;

    /**
     * Joins deviceId, title and data into one string and hashes it. For example, 5, "On" and "1"
     * hash "5On1", so equal inputs always give the same id.
     */
    public int generateId(){
        return (deviceId + title + data).hashCode();
    }
}
