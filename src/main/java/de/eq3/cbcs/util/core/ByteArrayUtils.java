/*
 * Converts between byte arrays, hex strings and big-endian integers, and checks parameter lengths;
 * every method is static and keeps no state.
 */
package de.eq3.cbcs.util.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Helpers for byte arrays; numbers are big endian.
 */
public class ByteArrayUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteArrayUtils() {
    }

    /**
     * @return the bytes of the buffer from its start up to its position
     */
    public static byte[] getUsedData(ByteBuffer buffer) {
        // Copies from index 0 of the backing array up to the position, whatever the limit; with
        // position 5 the first 5 bytes come back.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public static String getHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first, so byte 0xA3 gives "A3"; the masks drop the sign extension of
            // negative bytes.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static byte[] getBytes(String hex) {
        // An odd-length string gets a leading zero, so "ABC" is read as "0ABC" and yields {0x0A,
        // 0xBC}.
        String digits = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static byte[] getBytes(int value, int length) {
        byte[] data = new byte[length];
        // Fills from the last byte backwards and keeps only the low bytes: value 0x012345 with
        // length 2 gives {0x23, 0x45}.
        for (int i = length - 1; i >= 0; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Reads {0x01, 0x02} as 258; at length 4 a first byte of 0x80 or more gives a negative
            // int.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    public static void validateParameterLength(byte[] parameter, int length, String name)
            throws InvalidParameterLengthException {
        if (parameter == null || parameter.length != length) {
            throw new InvalidParameterLengthException(String.format("%s must have %d bytes but has %d", name, length,
                    parameter == null ? 0 : parameter.length));
        }
    }
}
