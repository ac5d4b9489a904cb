/*
 * Caches time-of-day column values as java.sql.Time objects, one per fetched row, plus a pending
 * value for an insert or an update. On read, the buffer's int of milliseconds since midnight goes
 * through formatTime to an hh:mm:ss string and then through Time.valueOf. On write, writeValue
 * parses the pending Time's string back into whole seconds times 1000. Setters normalise their
 * input to a Time and hand it to setValue, and getters read through getTimeAt, which prefers the
 * pending value.
 */
package com.torvilin.jdbc.advantage;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

class TimeColumn extends BaseValueColumn
{

    private Time getTimeAt(int i)
    throws SQLException
    {
        checkRowIndex(i);
        // Precedence: pending[0] in insert mode, else pending[1] when an update is pending, else
        // the cached row.
        return (Time)(isInsertMode ? pending[0] : !updatePending ? 
            values[i] : pending[1]);
    }

    private int formatDateAndTime()
    {
        return 4;
    }

    static String formatTime(int i)
    throws SQLException
    {
        // Accepts only milliseconds within one day, from 0 up to MILLIS_PER_DAY minus one.
        if (i < 0 || i >= MILLIS_PER_DAY)
        {
            throw new ADSException("Invalid Time value.", null, ADSException.AE_CONVERSION_ERROR);
        }
        
        // Example: 45296700 ms gives j = 700 and k = 45296 s. Rounding makes k 45297, so l = 12,
        // remainder 2097, minutes 34 and seconds 57, and the result is "12:34:57".
        int j = i % 1000;
        int k = i / 1000;
        
        // round to the nearest second, but not past 23:59:59
        if (j >= 500 && k < 86399)
        {
            k++;
        }
        
        int l = k / 3600;
        int remainder = k - l * 3600;
        int minutes = remainder / 60;
        int seconds = remainder - minutes * 60;
        
        return (new StringBuffer()).append(twoDigitString(l)).append(":").
            append(twoDigitString(minutes)).append(":").append(
            twoDigitString(seconds)).toString();
    }

    TimeColumn(String s, short columnType) 
    throws SQLException
    {
        super(s, columnType);
    }

    @Override
    int getType()
    {
        return 13;
    }

    @Override
    protected int getValueLength()
    {
        return 4;
    }

    @Override
    void readValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        checkCapacity();
        
        if (valuebuffer.readNullIndicator() == 0)
        {
            try
            {
                // formatTime may throw ADSException for an out-of-range int. Only the
                // IllegalArgumentException from Time.valueOf is turned into an internal error.
                values[rowCount] = Time.valueOf(formatTime(valuebuffer.readInt()));
            }
            catch (IllegalArgumentException exception)
            {
                throw new ADSException("Incorrect time format.", null, ADSException.AE_INTERNAL_ERROR);
            }
        }
        else
        {
            values[rowCount] = nullMarker;
        }
        
        rowCount++;
    }

    @Override
    void setTime(Time time)
    throws SQLException
    {
        // Rebuilding from toString() keeps only hh:mm:ss, dropping any date and milliseconds the
        // Time carried.
        setValue(time != null ? Time.valueOf(time.toString()) : null);
    }

    @Override
    void setTimestamp(Timestamp timestamp)
    throws SQLException
    {
        // Characters 11 to 18 of Timestamp.toString() are hh:mm:ss, so the date and fractional
        // seconds are dropped.
        setValue(timestamp != null ? Time.valueOf(timestamp.toString().substring(11, 19)) : 
            null);
    }
    
    @Override
    int getPrecision()
    {
        return 10;
    }

    @Override
    Time getTime(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        else
        {
            return Time.valueOf(getTimeAt(i).toString());
        }
    }

    @Override
    Timestamp getTimestamp(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        try
        {
            // The time is placed on 1970-01-01, which Timestamp.valueOf reads as local time.
            return Timestamp.valueOf((new StringBuffer()).append("1970-01-01 ").
                append(getTimeAt(i).toString()).toString());
        }
        catch (IllegalArgumentException exception)
        {
            throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
        }
    }

    @Override
    void setString(String s)
    throws SQLException
    {
        try
        {
            setValue(s != null ? Time.valueOf(s) : null);
        }
        catch (IllegalArgumentException exception)
        {
            throw new ADSException("Incorrect time format.", null, ADSException.AE_CONVERSION_ERROR);
        }
    }

    @Override
    String getString(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        else
        {
            return getTimeAt(i).toString();
        }
    }

    @Override
    Object getObject(int i)
    throws SQLException
    {
        return getTime(i);
    }

    @Override
    int getDisplaySize()
    {
        return 8;
    }

    @Override
    protected int getLength(int i)
    throws SQLException
    {
        // The same fixed 4 bytes that getValueLength reports for the stored int.
        return formatDateAndTime();
    }

    @Override
    protected void writeValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        // Example: "12:34:57" parses to j = 12, k = 34 and l = 57. l then becomes 57 + 43200 +
        // 2040 = 45297 seconds, written as 45297000 ms, the form readValue decodes.
        String s = ((Time)(isInsertMode ? pending[0] : pending[1])).toString();
        
        try
        {
            int i = s.indexOf(':');
            int j = Integer.parseInt(s.substring(0, i));
            i++;
            int k = Integer.parseInt(s.substring(i, s.indexOf(':', 
                i)));
            int l = Integer.parseInt(s.substring(s.indexOf(':', i) + 
                1));
            l += j * 3600 + k * 60;
            l *= 1000;           
            valuebuffer.writeInt(l);
        }
        catch (NumberFormatException exception)
        {
            throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
        }
    }
}
