/*
 * Stand-in for the platform runtime: a plain single-node replacement, see stubs/ in the README.
 */
package com.streambase.sb.util;

/**
 * Small utilities.
 */
public final class Util
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Util()
    {
    }

    /**
     * @param bytes the bytes
     * @return two lower-case hex digits for each byte, in order
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            hex.append(HEX_DIGITS[(b >> 4) & 0xf]);
            hex.append(HEX_DIGITS[b & 0xf]);
        }
        return hex.toString();
    }
}
