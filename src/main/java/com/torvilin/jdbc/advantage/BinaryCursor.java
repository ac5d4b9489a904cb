package com.torvilin.jdbc.advantage;

/**
 * The raw bytes of a memo or blob value as fetched by the result set.
 */
final class BinaryCursor
{
    private final byte[] data;

    BinaryCursor(byte[] data)
    {
        this.data = data;
    }

    byte[] getData()
    {
        return data;
    }

    /**
     * A null array counts as empty, so callers get 0 rather than an exception.
     */
    int getLength()
    {
        return (data == null) ? 0 : data.length;
    }
}
