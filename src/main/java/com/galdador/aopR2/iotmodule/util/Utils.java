/*
 * Turns comma-separated two-digit hex text, such as "1A,0f", into a byte array after checking that
 * the string starts with hex digits. It also holds two timeout constants.
 */
package com.galdador.aopR2.iotmodule.util;

public class Utils {

    public static final int CHECK_FIRMWARE_TIMEOUT    = 10;
    public static final int DEVICE_OPERATION_TIMEOUT  = 60;


    private static boolean isValidHexChar(char c) {
        if (c>= '0' && c<= '9')
            return true;

        if (c>= 'a' && c<= 'f')
            return true;

        if (c>= 'A' && c<= 'F')
            return true;
        return false;
    }

    public static boolean isValidHexStringCommand(String str) {

        boolean hasFirstNibble = false;
        boolean hasSecondNibble = true;

        // Only the string's first two characters are checked, so later tokens reach Byte.decode
        // unchecked; an empty string throws StringIndexOutOfBoundsException.
        hasFirstNibble = isValidHexChar(str.charAt(0));
        if (str.length() > 1) hasSecondNibble = isValidHexChar(str.charAt(1));

        return hasFirstNibble && hasSecondNibble;
    }

    public static byte[] hexStringToByteArray(String commandStr) {
        byte[] commandByte;

        if(!isValidHexStringCommand(commandStr)) {
            commandByte = null;
        } else {
            String[] hexStringSplit = commandStr.split(",");
            commandByte = new byte[ hexStringSplit.length ];

            for(int i=0; i < hexStringSplit.length; i++) {
                byte msb = Byte.decode("0x" + hexStringSplit[i].substring(0, 1));
                byte lsb = Byte.decode("0x" + hexStringSplit[i].substring(1));
                // The first digit is the high nibble, so "1A" gives 1<<4 | 10 = 26 (0x1A); a
                // one-digit token throws NumberFormatException.
                commandByte[i] = (byte)((msb << 4) | lsb);
            }
        }

        return commandByte;
    }

}
