/*
 * Splits text at its first two dashes and parses the numbers around them, reporting any failure,
 * such as a missing dash or a non-digit, as one ADSException.
 */
package com.torvilin.jdbc.advantage;

import java.sql.SQLException;

/**
 * The fields of a "yyyy-MM-dd" date; month is 0-based, as Calendar.set takes it.
 */
final class DateParts
{
    int year;
    int month;
    int day;

    static DateParts parse(String text)
        throws SQLException
    {
        DateParts parts = new DateParts();
        try
        {
            int first = text.indexOf('-');
            int second = text.indexOf('-', first + 1);
            int end = second + 1;
            // The day stops at the first non-digit, so trailing text is ignored: " 12-3-4x" gives
            // year 12, month 2, day 4.
            while (end < text.length() && Character.isDigit(text.charAt(end)))
                end++;
            parts.year = Integer.parseInt(text.substring(0, first).trim());
            parts.month = Integer.parseInt(text.substring(first + 1, second)) - 1;
            parts.day = Integer.parseInt(text.substring(second + 1, end));
        }
        catch (RuntimeException e)
        {
            throw new ADSException("Incorrect date format.", null, ADSException.AE_INTERNAL_ERROR);
        }
        return parts;
    }
}
