/*
 * Caches a binary column's values for a block of rows and holds one pending value for an insert or
 * an update. readValue fills values[] row by row from a ValueBuffer and stores nullMarker for null
 * rows. The setters build a BinaryData and hand it to setValue. The writers then read that value
 * back from pending[0] in insert mode or pending[1] otherwise. Reads go through getBytesAt, which
 * gives a pending value precedence over the cached row, and the variable flag decides whether
 * values keep their own length or are held to fixedLength bytes.
 */
package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

class BinaryColumn2 extends BaseValueColumn
{
    /**
     * When true, a value of up to fixedLength bytes keeps its own length and rows are read with
     * their own length. When false, values are padded or cut to fixedLength.
     */
    boolean variable;
    /**
     * Declared byte length of the column. It is also reported as the precision and is the most
     * bytes setBytes keeps.
     */
    int fixedLength;

    BinaryColumn2(String s, short columnType, int maxLen)
    throws SQLException
    {
        super(s, columnType);
        fixedLength = maxLen;
        variable = false;
    }

    BinaryColumn2(String s, short columnType, int maxLen, boolean flag)
    throws SQLException
    {
        super(s, columnType);
        fixedLength = maxLen;
        variable = flag;
    }

    @Override
    int getType()
    {
        // The type code depends only on whether the column is variable-length.
        return !variable ? 16 : 24;
    }

    @Override
    protected int getValueLength()
    {
        // Length of the pending value about to be written: pending[0] holds an insert and
        // pending[1] an update. The cached rows are not consulted.
        return !isInsertMode ? ((BinaryData)pending[1]).data.length : 
            ((BinaryData)pending[0]).data.length;
    }

    @Override
    void readValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        // Must run before values[rowCount] is written, since rows are appended at rowCount and the
        // counter advances only after the store.
        checkCapacity();
        
        if (valuebuffer.readNullIndicator() == 0)
        {
            if (variable)
            {
                values[rowCount] = new BinaryData(valuebuffer.readVarBytes());
            }
            else
            {
                values[rowCount] = new BinaryData(valuebuffer.readBytes(
                    fixedLength));
            }
        }
        else
        {
            values[rowCount] = nullMarker;
        }
        
        rowCount++;       
    }

    void setStream(InputStream inputstream, int maxLen)
    throws SQLException
    {
        if (inputstream == null)
        {
            throw new ADSException("Invalid null pointer.", null, ADSException.AE_INVALID_VALUE);
        }
        else
        {
            byte bytefield[] = new byte[maxLen];
            int i = 0;
            int maxLen2 = maxLen;
            
            try
            {
                // Keeps reading until exactly maxLen bytes are in hand, since one read may return
                // fewer. A stream that ends early makes the call fail. With maxLen 0 the loop
                // never runs and an empty value is stored.
                for (; i < maxLen; i += maxLen2)
                {
                    maxLen2 = inputstream.read(bytefield, i, maxLen - i);
                
                    if (maxLen2 == -1)
                    {
                        throw new ADSException("Data not available to read " +
                            "from InputStream. ", null, ADSException.AE_STREAM_IO_ERROR);
                    }
                }

                // The value keeps the stream length; the column length stays as declared.
                setValue(new BinaryData(bytefield));
            }
            catch (IOException ioexception)
            {
                throw new ADSException("IO Error reading data from " +
                    "InputStream. " + ioexception.getMessage(), null, ADSException.AE_STREAM_IO_ERROR);
            }
        }
    }

    @Override
    void setBytes(byte bytes[])
    throws SQLException
    {
        BinaryData binarydata;
        
        if (bytes == null)
        {
            // A null array becomes a null value passed to setValue, whereas setBinary rejects
            // null.
            binarydata = null;
        }
        else 
        {
            byte bytefield[];
            // Example with fixedLength 8: a 3-byte input gives a 3-byte value when variable, and
            // an 8-byte value ending in five zeros when fixed. A 10-byte input keeps its first 8
            // bytes in both cases.
            if (variable && (bytes.length <= fixedLength))
                bytefield = new byte[bytes.length];
            else
                bytefield = new byte[fixedLength];
            
            if (bytes.length >= fixedLength)
            {
                System.arraycopy(bytes, 0, bytefield, 0, fixedLength);
            }
            else
            {
                System.arraycopy(bytes, 0, bytefield, 0, bytes.length);
                
                // fixed-length values are padded with zeros
                if (!variable)
                {
                    for (int i = bytes.length; i < fixedLength; i++)
                    {
                        bytefield[i] = 0;
                    }
                }
            }
            
            binarydata = new BinaryData(bytefield);
        }
        
        setValue(binarydata);       
    }

    void setBinary(byte bytes[])
    throws SQLException
    {
        if (bytes == null)
        {
            throw new ADSException("Invalid null pointer.", null, ADSException.AE_INVALID_VALUE);
        }
        else
        {
            // The value keeps the array's own length, so nothing is padded or truncated; the
            // column length stays as declared.
            setValue(new BinaryData(bytes.clone()));
        }
    }

    @Override
    int getPrecision()
    {
        return fixedLength;
    }

    @Override
    protected int getLength(int i)
    throws SQLException
    {
        return getBytesAt(i).length;
    }

    @Override
    void setString(String s)
    throws SQLException
    {
        setValue(s != null ? BinaryData.fromString(s, new byte[getFixedLength()]) : 
            null);
    }

    @Override
    byte[] getBytes(int i)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        
        // The result is a new array, so the caller cannot change the cached or pending bytes. For
        // a fixed column, a shorter value is zero-filled to fixedLength and a longer one is cut.
        byte source[] = getBytesAt(i);
        byte bytefield[] = new byte[variable ? source.length : fixedLength];
        
        // A variable value keeps its own length; a fixed value takes fixedLength bytes.
        System.arraycopy(source, 0, bytefield, 0, Math.min(source.length, bytefield.length));
        
        return bytefield;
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
            return BinaryData.bytesToString(getBytesAt(i));
        }
    }

    @Override
    Object getObject(int i)
    throws SQLException
    {
        return getBytes(i);
    }

    @Override
    int getDisplaySize()
    {
        return fixedLength * 2;
    }

    @Override
    protected void writeValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        // Writes the pending value with its own length, which for setBinary or setStream values
        // need not equal fixedLength.
        byte bytefield[] = !isInsertMode ? ((BinaryData)pending[1]).data : 
            ((BinaryData)pending[0]).data;
        
        valuebuffer.writeBytes(bytefield, bytefield.length);       
    }

    private byte[] getBytesAt(int i)
    throws SQLException
    {
        checkRowIndex(i);
        // Precedence: a pending insert in insert mode, then a pending update, then the cached row.
        // checkRowIndex runs first even when a pending value is returned.
        return !isInsertMode ? !updatePending ? 
            ((BinaryData)values[i]).data : ((BinaryData)pending[1]).data : 
                ((BinaryData)pending[0]).data;       
    }

    private int getFixedLength()
    {
        return fixedLength;       
    }
}
