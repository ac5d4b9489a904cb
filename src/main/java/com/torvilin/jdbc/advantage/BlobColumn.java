/*
 * Holds one text column of a fetched result and converts its values. readValue appends each wire
 * row to the values array as a decoded String or the null marker. Every getter goes through
 * getRawString, which returns the staged insert or update value instead of the stored row while
 * one is pending. Numeric and boolean getters parse that String and return null for SQL NULL.
 * getValueLength and writeValue send only the staged value, encoded as UTF-16LE for Unicode
 * columns or with the context's charset otherwise.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Fixed or variable length character column (wire types 4, 20, 23, 26, 27); rows and staged
 * values are held as Strings.
 */
class BlobColumn extends BaseValueColumn
{
    /**
     * Wire type code returned by getType: 4 from the basic constructor, otherwise 20, 23, 26 or 27
     * as chosen below.
     */
    int type;
    /**
     * When true, text is UTF-16LE and byteLength counts two bytes per char; only the last
     * constructor sets it.
     */
    boolean unicode;
    ColumnContext props;

    BlobColumn(String name, short flags, int len, ColumnContext columncontext)
    {
        super(name, flags);
        maxLength = len;
        type = 4;
        props = columncontext;
    }

    // The first flag is false only for type 20; its meaning is not known and nothing uses it.
    BlobColumn(String name, short flags, int len, boolean flag, boolean variable,
        ColumnContext columncontext)
    {
        this(name, flags, len, columncontext);
        type = variable ? 23 : 20;
    }

    BlobColumn(String name, short flags, int len, boolean flag, boolean variable, boolean unicode)
    {
        this(name, flags, len, ColumnCache.NULL_MARKER);
        this.unicode = unicode;
        // Unicode fixed is 26, Unicode variable 27, non-Unicode variable 23 and fixed 20; for
        // example unicode=true, variable=false gives 26.
        type = unicode ? (variable ? 27 : 26) : (variable ? 23 : 20);
    }

    /**
     * Byte count on the wire, not char count: "abc" is 6 in a Unicode column and 3 otherwise.
     */
    private int byteLength(String s)
    {
        return unicode ? s.length() * 2 : s.length();
    }

    String getRawString(int row)
        throws SQLException
    {
        checkRowIndex(row);
        // A staged insert in pending[0] takes precedence, then a staged update in pending[1]; the
        // fetched row is returned only when neither is pending, though the row index is checked in
        // every case.
        return (String)(isInsertMode ? pending[0] : !updatePending ? values[row] : pending[1]);
    }

    @Override
    int getType()
    {
        return type;
    }

    @Override
    int getPrecision()
    {
        return maxLength;
    }

    @Override
    int getDisplaySize()
    {
        return maxLength;
    }

    @Override
    int getLength(int row)
        throws SQLException
    {
        return isNull(row) ? 0 : byteLength(getRawString(row));
    }

    @Override
    protected int getValueLength()
    {
        return byteLength((String)(isInsertMode ? pending[0] : pending[1]));
    }

    @Override
    protected void writeValue(ValueBuffer buffer)
        throws SQLException
    {
        buffer.writeString((String)(isInsertMode ? pending[0] : pending[1]), unicode, props.encoding);
    }

    @Override
    void readValue(ValueBuffer buffer)
        throws SQLException
    {
        // Grows values if needed before storing at rowCount; rowCount advances for null rows too,
        // so indexes stay aligned with the rows as read.
        checkCapacity();
        if (buffer.readNullIndicator() != 0)
        {
            values[rowCount] = nullMarker;
        }
        else
        {
            byte[] bytes = buffer.readVarBytes();
            values[rowCount] = ValueBuffer.decodeBytes(bytes, 0, bytes.length, unicode, props.encoding);
        }
        rowCount++;
    }

    @Override
    void setString(String value)
        throws SQLException
    {
        setValue(value);
    }

    @Override
    String getString(int row)
        throws SQLException
    {
        return isNull(row) ? null : getRawString(row);
    }

    @Override
    Object getObject(int row)
        throws SQLException
    {
        return getString(row);
    }

    @Override
    BigDecimal getBigDecimal(int row)
        throws SQLException
    {
        return isNull(row) ? null : parseDecimal(getRawString(row));
    }

    @Override
    ColumnValue getDoubleValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(parseDouble(getRawString(row)));
    }

    @Override
    ColumnValue getLongValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToMoneyLong(getRawString(row)));
    }

    @Override
    ColumnValue getBooleanValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToBoolean(getRawString(row)));
    }

    @Override
    ColumnValue getByteValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToByte(getRawString(row)));
    }

    @Override
    ColumnValue getIntValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToInt(getRawString(row)));
    }

    @Override
    ColumnValue getFloatValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToFloat(getRawString(row)));
    }

    @Override
    ColumnValue getShortValue(int row)
        throws SQLException
    {
        return isNull(row) ? null : ColumnValue.valueOf(stringToShort(getRawString(row)));
    }
}
