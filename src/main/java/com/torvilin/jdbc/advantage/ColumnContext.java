package com.torvilin.jdbc.advantage;

/**
 * Column settings shared by the columns of one descriptor reply.
 */
final class ColumnContext
{
    // Charset name of non-Unicode text; null means ISO-8859-1.
    String encoding;

    /**
     * encoding stays null, so text decodes as ISO-8859-1.
     */
    ColumnContext()
    {
    }

    // The int of descriptor structure 5; nothing uses it, so it is not kept.
    ColumnContext(int value)
    {
    }
}
