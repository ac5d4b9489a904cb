/*
 * Holds numeric column values as longs: longValues caches one entry per fetched row, and scratch
 * keeps one pending value for an insert (index 0) and one for an update (index 1). A null is
 * encoded as nullSentinel in either place, and subclasses set that value. setRawLong and setNull
 * record a value and raise insertPending or updatePending. Reads pick the pending value before the
 * cached row, and commitUpdate copies a pending update into longValues. Conversions to other Java
 * types start from getRawLong after an isNull check.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

abstract class NumericColumn2 extends ColumnCache
{
    /**
     * Null until resetRows allocates it. It is sized to the largest row count requested so far.
     */
    protected long longValues[];
    protected long scratch[];
    // value stored in place of a null entry
    long nullSentinel;
    /**
     * Length in bytes reported for every value, whatever the row.
     */
    int byteSize;

    NumericColumn2(String s, short columnType)
    throws SQLException
    {
        super(s, columnType);
        longValues = null;
        scratch = new long[2];
        byteSize = 8;
    }

    @Override
    protected boolean isPendingNull()
    {
        return !isInsertMode ? scratch[1] == nullSentinel : scratch[0] == 
            nullSentinel;
    }

    void setRawLong(long l)
    throws SQLException
    {
        checkWritePermission();
        
        // The sentinel cannot double as data, or the stored value would read back as null. With
        // Long.MIN_VALUE as sentinel, setRawLong(Long.MIN_VALUE) throws.
        if (l == nullSentinel)
        {
            throw new ADSException("The value is out of range for column: " + 
                getColumnName() + ". ", null, ADSException.AE_INVALID_VALUE);
        }
        else
        {
            if (isInsertMode)
            {
                scratch[0] = l;
                insertPending = true;
            }
            else
            {
                scratch[1] = l;
                updatePending = true;
            }
            
            return;
        }
    } 
        
    @Override
    protected int getValueLength()
    {
        return byteSize;
    }
        
    @Override
    byte[] getBytes(int i)
    throws SQLException
    {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    int getCapacity()
    {
        return longValues != null ? longValues.length : 0;
    }

    @Override
    void setBytes(byte bytes[])
    throws SQLException
    {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setNull()
    throws SQLException
    {
        checkWritePermission();
        
        if (!nullable)
        {
            throw new ADSException("Column: " + getColumnName() + ".", null, ADSException.AE_COLUMN_NOT_NULLABLE);
        }
        
        // Writes the sentinel directly, so the range check in setRawLong does not apply here.
        if (isInsertMode)
        {
            scratch[0] = nullSentinel;
            insertPending = true;
        }
        else
        {
            scratch[1] = nullSentinel;
            updatePending = true;
        }
    }

    @Override
    boolean isNull(int i)
    throws SQLException
    {
        checkRowIndex(i);
        
        if (isInsertMode)
        {
            // In insert mode, a row with no value set yet counts as null.
            return !insertPending ? true : scratch[0] == nullSentinel;
        }
        
        // The pending update is reported for whatever index i is passed. The cached entry is read
        // only when no update is pending.
        if (updatePending)
        {
            return scratch[1] == nullSentinel;
        }
        
        return longValues[i] == nullSentinel;
    }
    
    /**
     * Returns the sentinel unchanged for a null entry, so callers test isNull first.
     */
    long getRawLong(int i)
    throws SQLException
    {
        checkRowIndex(i);
        
        if (isInsertMode)
        {
            return scratch[0];
        }
        
        if (updatePending)
        {
            return scratch[1];
        }
        
        return longValues[i];
    }

    @Override
    ColumnValue getLongValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(getRawLong(i));
    }

    @Override
    ColumnValue getIntValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(ColumnCache.longToInt(getRawLong(i)));
    }

    @Override
    ColumnValue getBooleanValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(ColumnCache.toBooleanFromLong(getRawLong(i)));
    }

    @Override
    ColumnValue getFloatValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(ColumnCache.longToFloat(getRawLong(i)));
    }

    @Override
    ColumnValue getShortValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(ColumnCache.longToShort(getRawLong(i)));
    }

    @Override
    ColumnValue getByteValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        return ColumnValue.valueOf(ColumnCache.longToByte(getRawLong(i)));
    }

    @Override
    ColumnValue getDoubleValue(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        // A long above 2^53 in magnitude may round when widened to double.
        return ColumnValue.valueOf((double) getRawLong(i));
    }

    @Override
    BigDecimal getBigDecimal(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        else
        {
            return BigDecimal.valueOf(getRawLong(i));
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
            return Long.toString(getRawLong(i));
        }
    }

    @Override
    void commitUpdate(int i)
    throws SQLException
    {
        // Does nothing when no update is pending, so a second call after a commit changes nothing.
        if (updatePending)
        {
            checkRowIndex(i);
         
            longValues[i] = scratch[1];
            updatePending = false;
        }
    }

    @Override
    void resetRows(int i)
    {
        rowCount = 0;
        
        // Keeps the existing array when it already holds i entries. Only rowCount is cleared, so
        // old entries stay above it. Example: with capacity 50, resetRows(20) keeps the 50 slots,
        // and resetRows(80) allocates 80.
        if (longValues == null || longValues.length < i)
        {
            longValues = new long[i];
        }
    }

    @Override
    int getScale()
    {
        return 0;
    }

    @Override
    void setBoolean(boolean flag)
    throws SQLException
    {
        setRawLong(ColumnCache.toByteFromBoolean(flag));
    }

    @Override
    int getLength(int i)
    {
        return byteSize;
    }

}
