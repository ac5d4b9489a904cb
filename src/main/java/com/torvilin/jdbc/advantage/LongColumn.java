/*
 * Stores 64-bit integer column values on top of NumericColumn2's long cache, with Long.MIN_VALUE
 * reserved as the null sentinel. Each typed setter converts its argument to a long and goes
 * through setRawLong. readValue appends one row from the ValueBuffer, and writeValue emits the
 * pending insert or update.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

class LongColumn extends NumericColumn2
{
    boolean unsigned;

    LongColumn(String s, short columnType)
    throws SQLException
    {
      super(s, columnType);
      
      // 0x8000000000000000L is Long.MIN_VALUE, so that value can never be stored: setRawLong
      // rejects it as out of range.
      nullSentinel = 0x8000000000000000L;
      unsigned = false;
    }

    LongColumn(String s, short columnType, boolean flag)
    throws SQLException
    {
        super(s, columnType);

        nullSentinel = 0x8000000000000000L;
        unsigned = flag;
    }

    @Override
    int getType()
    {
        return 19;
    }

    @Override
    void setByte(byte value)
    throws SQLException
    {
        setRawLong(value);
    }

    @Override
    void setShort(short value)
    throws SQLException
    {
        setRawLong(value);
    }

    @Override
    void setLong(long l)
    throws SQLException
    {
        setRawLong(l);
    }

    @Override
    void setFloat(float f)
    throws SQLException
    {
        setRawLong(doubleToLong(f));
    }

    @Override
    void setDouble(double d)
    throws SQLException
    {
        setRawLong(doubleToLong(d));
    }

    @Override
    void readValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        checkCapacity();
        
        // A nonzero null indicator stores the sentinel, so isNull later recognises the row without
        // a separate flag.
        if (valuebuffer.readNullIndicator() != 0)
        {
            longValues[rowCount] = nullSentinel;
        }
        else
        {
            longValues[rowCount] =  valuebuffer.readLong();
        }
        
        rowCount++;
    }

    @Override
    void setBigDecimal(BigDecimal bigdecimal)
    throws SQLException
    {
        setRawLong(decimalToLong(bigdecimal));
    }

    @Override
    void setString(String s)
    throws SQLException
    {
        setRawLong(stringToMoneyLong(s));
    }

    @Override
    void setBoolean(boolean flag)
    throws SQLException
    {
        setRawLong(toByteFromBoolean(flag));
    }

    @Override
    Object getObject(int i)
    throws SQLException
    {
        if (!isNull(i))
        {
            // isNull is checked first because getRawLong returns the sentinel itself for a null
            // row.
            return new Long(getRawLong(i));
        }
        else
        {
            return null;
        }
    }

    @Override
    int getPrecision()
    {
        // 19 is the digit count of Long.MAX_VALUE; the display size of 20 adds one place for a
        // minus sign.
        return 19;
    }

    @Override
    int getDisplaySize()
    {
        return 20;
    }

    boolean isUnsigned()
    {
        return unsigned;
    }

    @Override
    void setInt(int i)
    throws SQLException
    {
        setRawLong(i);
    }

    @Override
    protected void writeValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        // scratch[0] holds the pending insert and scratch[1] the pending update.
        valuebuffer.writeLong(!isInsertMode ? scratch[1] : scratch[0]);
    }
}
