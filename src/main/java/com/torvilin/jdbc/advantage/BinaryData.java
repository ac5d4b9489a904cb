package com.torvilin.jdbc.advantage;

import java.sql.SQLException;

/**
 * A binary value; its string form is hex, two upper-case characters per byte.
 */
final class BinaryData
{
    private static final String HEX = "0123456789ABCDEF";
    byte[] data;

    BinaryData(byte[] data)
    {
        this.data = data;
    }

    /**
     * The output is half the string's length. An odd length is rejected by the overload below. For
     * example, "0aFF" gives two bytes: 0x0A, then 0xFF.
     */
    static BinaryData fromString(String hex)
        throws SQLException
    {
        return fromString(hex, new byte[hex.length() / 2]);
    }

    /**
     * Decodes into buf; a shorter value leaves the rest of buf as it is (zeros), a longer one is
     * truncated to buf's length.
     */
    static BinaryData fromString(String hex, byte[] buf)
        throws SQLException
    {
        if (hex.length() % 2 != 0)
            throw new ADSException("Invalid hex string.", null, ADSException.AE_CONVERSION_ERROR);
        // The loop stops when either buf or the hex digits run out. Digits of either case are
        // accepted.
        for (int i = 0; i < buf.length && 2 * i < hex.length(); i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new ADSException("Invalid hex string.", null, ADSException.AE_CONVERSION_ERROR);
            buf[i] = (byte)((high << 4) | low);
        }
        return new BinaryData(buf);
    }

    static String bytesToString(byte[] bytes)
    {
        return bytesToString(bytes, bytes.length);
    }

    /**
     * Only the first len bytes are written. The & 0xF masks drop sign extension, so a byte of -1
     * gives "FF" and not a negative index.
     */
    static String bytesToString(byte[] bytes, int len)
    {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
            sb.append(HEX.charAt((bytes[i] >> 4) & 0xF)).append(HEX.charAt(bytes[i] & 0xF));
        return sb.toString();
    }
}
