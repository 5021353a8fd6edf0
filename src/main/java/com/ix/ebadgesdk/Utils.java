package com.ix.ebadgesdk;

/**
 * Hex conversions for commands and log lines.
 */
public class Utils {

    /**
     * Two hex digits per byte, in either case; "0500000021" gives {0x05, 0x00, 0x00, 0x00, 0x21}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length drops the last digit. A character that is not a hex digit throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values above 7F wrap to negative bytes; "FF" gives -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits per byte.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a Byte as 8 bits, so -1 prints as "FF", not as eight digits.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
