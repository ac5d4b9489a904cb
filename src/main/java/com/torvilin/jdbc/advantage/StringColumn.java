/*
 * Serves character column values that stay in the result set's row buffer and are decoded on
 * demand, plus one pending string for an insert or an update. Reads take a row index i and a
 * position j, ask the result set for a BinaryCursor over lengths[i] bytes, and decode it with the
 * unicode flag and the encoding from props. When hasValue() is true, the pending string is used
 * instead. Setters go through storeString, which puts the string in pending[0] in insert mode or
 * pending[1] otherwise and raises the matching flag. The date and time getters parse the string
 * from readString.
 */
package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

class StringColumn extends StreamColumn
{
    /**
     * Selects two-byte characters, which affects the type code, decoding, encoding and
     * getValueLength.
     */
    boolean unicode;
    ColumnContext props;
    
    private String decodeString(BinaryCursor binaryCursor)
    throws SQLException
    {
        // Decodes only the first getLength() bytes of the cursor's data.
        return ValueBuffer.decodeBytes(binaryCursor.getData(), 0, binaryCursor.getLength(), unicode, 
            props.encoding);
    }
    
    private void storeString(String string)
    throws SQLException
    {
        // Runs before either pending slot changes, so a rejected write leaves the pending state as
        // it was.
        checkWritePermission();
        
        if (isInsertMode)
        {
            pending[0] = string;
            insertPending = true;
        }
        else
        {
            pending[1] = string;
            updatePending = true;
        }
    }

    private String currentString()
    {
        return (String)(isInsertMode ? pending[0] : pending[1]);
    }

    StringColumn(String s, short columnType, ColumnContext columncontext)
    throws SQLException
    {
        super(s, columnType);
        unicode = false;
        props = columncontext;
    }

    StringColumn(String s, short columnType, boolean flag, ColumnContext 
        columncontext)
    throws SQLException
    {
        super(s, columnType);
        unicode = flag;
        props = columncontext;
    }

    @Override
    int getType()
    {
        return !unicode ? 5 : 28;
    }

    @Override
    CharArrayBufferReader openStream(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        if (hasValue())
        {
            return new CharArrayBufferReader(currentString());
        }
        BinaryCursor binarycursor = resultset.getCursor(j, lengths[i]);
        
        // An empty cursor gives a null reader here, whereas readString still decodes non-null data
        // of length zero.
        if ((binarycursor == null) || (binarycursor.getData() == null) || 
            (binarycursor.getLength() == 0))
        {
            return null;
        }
        return new CharArrayBufferReader(decodeString(binarycursor));
    }

    Date getDate(ADSResultSet resultset, int i, int j, Calendar calendar)
    throws SQLException
    {
        String s = readString(resultset, i, j);
        
        if (s == null)
        {
            return null;
        }
        
        // Only year, month and day from the parsed string are used. Time fields and milliseconds
        // are zeroed, so the result is midnight in the given calendar's time zone.
        DateParts ds = DateParts.parse(s);
        
        calendar.set(ds.year, ds.month, ds.day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return new Date(calendar.getTime().getTime());
    }

    void setStream(InputStream inputstream, int maxLen, boolean flag)
    throws SQLException
    {
        if (inputstream == null)
        {
            storeString(null);
        }
        else
        {
            try
            {
                int readLen = 0;
                int totalLen = 0;
                byte bytefield[] = new byte[maxLen];
                
                // Keeps reading until exactly maxLen bytes are in hand, since a single read may
                // return fewer, and a stream that ends early makes the call fail. The bytes are
                // then decoded with the flag passed in, not the column's unicode setting.
                for (; 
                    totalLen < maxLen; totalLen += readLen)
                {
                    readLen = inputstream.read(bytefield, totalLen, maxLen - 
                        totalLen);
                    
                    if (readLen == -1)
                    {
                        throw new ADSException("Data not available to read " +
                            "from InputStream. ", null, ADSException.AE_STREAM_IO_ERROR);
                    }
                }

                storeString(ValueBuffer.decodeBytes(bytefield, 0, totalLen, flag, 
                    props.encoding));
            }
            catch (IOException ioexception)
            {
                throw new ADSException("IO Error reading data from " + 
                    "InputStream. " + ioexception.getMessage(), null, ADSException.AE_STREAM_IO_ERROR);
            }
        }
    }

    @Override
    void setReader(Reader reader, int i)
    throws SQLException
    {
        if (reader == null)
        {
            storeString(null);
        }
        else
        {
            try
            {
                int j = 0;
                int k = 0;
                char chars[] = new char[i];
                
                // Exactly i chars must arrive; a reader that ends sooner makes the call fail.
                while (k < i) 
                {
                    j = reader.read(chars, k, i - k);
                    
                    if (j == -1)
                    {
                        throw new ADSException("Data not available to read from " 
                            + "InputStream. ", null, ADSException.AE_STREAM_IO_ERROR);
                    }
                    k += j;
                }

                storeString(new String(chars));
            }
            catch (IOException ioexception)
            {
                throw new ADSException("IO Error reading data from InputStream. "
                    + ioexception.getMessage(), null, ADSException.AE_STREAM_IO_ERROR);
            }
        }
    }

    @Override
    void setStream(InputStream inputstream, int i)
    throws SQLException
    {
        // Plain streams are always decoded as single-byte text, while setBinaryStream uses the
        // column's unicode setting.
        setStream(inputstream, i, false);
    }

    @Override
    void setBinaryStream(InputStream inputstream, int i)
    throws SQLException
    {
        setStream(inputstream, i, unicode);
    }

    @Override
    void setString(String s)
    throws SQLException
    {
        storeString(new String(s));
    }

    @Override
    int getPrecision()
    {
        // Reports Integer.MAX_VALUE rather than a per-column width; getDisplaySize does the same.
        return 0x7fffffff;
    }

    Timestamp getTimestamp(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        String s = readString(resultset, i, j);
        
        if (s == null)
        {
            return null;
        }
        // Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
        // IllegalArgumentException otherwise. That exception is not caught here, and the same
        // holds for Date.valueOf and Time.valueOf below.
        return Timestamp.valueOf(s);
    }

    Date getSqlDate(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        String s = readString(resultset, i, j);
        
        if (s == null)
        {
            return null;
        }
        return Date.valueOf(s);
    }

    Time getTime(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        String s = readString(resultset, i, j);
        
        if (s == null)
        {
            return null;
        }
        return Time.valueOf(s);
    }

    @Override
    BinaryCursor openBinary(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        // A unicode value or a pending string is re-encoded with the column's settings. Otherwise
        // the stored bytes are returned undecoded, as they are.
        if (unicode || hasValue())
        {
            String s = readString(resultset, i, j);
            
            if (s == null)
            {
                return null;
            }
            // Encoded with the column settings, as openCursor does.
            return new BinaryCursor(ValueBuffer.encodeString(s, unicode, props.encoding));
        }
        else
        {
            return resultset.getCursor(j, lengths[i]);
        }
    }

    @Override
    BinaryCursor openCursor(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        if (unicode || hasValue())
        {
            String s = readString(resultset, i, j);
            
            if (s == null)
            {
                return null;
            }
            return new BinaryCursor(ValueBuffer.encodeString(s, unicode, props.encoding));
        }
        else
        {
            return resultset.getCursor(j, lengths[i]);
        }
    }

    @Override
    String readString(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        if (isNull(i))
        {
            return null;
        }
        if (hasValue())
        {
            return currentString();
        }
        BinaryCursor binarycursor = resultset.getCursor(j, lengths[i]);
        
        if ((binarycursor != null) && (binarycursor.getData() != null))
        {
            return decodeString(binarycursor);
        }
        else
        {
            return null;
        }
    }

    @Override
    Object readObject(ADSResultSet resultset, int i, int j)
    throws SQLException
    {
        return readString(resultset, i, j);
    }

    @Override
    int getDisplaySize()
    {
        return 0x7fffffff;
    }

    boolean isUnicode()
    {
        return unicode;
    }

    @Override
    protected int getValueLength()
    {
        // Byte length of the pending string: one byte per char, or two when unicode, counting
        // UTF-16 chars rather than code points. Example: "abc" gives 3, or 6 when unicode.
        return !unicode ? currentString().length() : currentString().length() *
            2;
    }

    @Override
    protected void writeValue(ValueBuffer valuebuffer)
    throws SQLException
    {
        // Encodes with the same unicode flag and encoding that the read path decodes with.
        valuebuffer.writeString((String)(isInsertMode ? pending[0] : pending[1]), 
            unicode, props.encoding);
    }
}
