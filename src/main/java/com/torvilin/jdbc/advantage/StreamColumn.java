/*
 * Base for columns whose contents are fetched as streams. The row cache keeps only each value's
 * length, with 0 standing for null, and subclasses read the data through the result set, row and
 * column offset. Edits go into pending slots, [0] for insert and [1] for update. commitUpdate
 * turns a pending update into a cached length, and getLength prefers a pending value's length over
 * the cache. Scalar getters and setters throw a conversion error, and getString and getObject
 * throw an internal error, so values are read through the abstract reader and cursor methods
 * instead.
 */
package com.torvilin.jdbc.advantage;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Column whose values are read as streams; only the value lengths are cached.
 */
abstract class StreamColumn extends BaseValueColumn {
    /**
     * Lengths of each value
     */
    int[] lengths = null;

    /**
     * Constructor for StreamColumn
     * 
     * @param colName
     * @param colType
     * @exception SQLException
     */
    StreamColumn(String colName, short colType) throws SQLException {
        super(colName, colType);
        // Both pending slots start at nullMarker, so an untouched insert or update reads as null.
        pending = new Object[2];
        pending[0] = nullMarker;
        pending[1] = nullMarker;
    }

    abstract CharArrayBufferReader openStream(ADSResultSet rs, int row,
            int colOffset) throws SQLException;

    @Override
    void setByte(byte theByte) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setFloat(float theFloat) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void readValue(ValueBuffer ev) throws SQLException {
        checkCapacity();

        // Only the length is cached, with 0 for null. A value whose length is 0 therefore also
        // reads as null.
        if (ev.readNullIndicator() != 0) {
            lengths[rowCount] = 0;
        } else {
            lengths[rowCount] = ev.readInt();
        }
        ++rowCount;
    }

    abstract void setReader(Reader r, int length) throws SQLException;

    @Override
    void setShort(short theShort) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setBytes(byte[] theBytes) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    boolean isNull(int row) throws SQLException {
        // Insert mode reports null until something is pending and while the pending value is still
        // nullMarker.
        if (isInsertMode) {

            if (insertPending == false) {
                return true;
            } else if (pending[0] == nullMarker) {
                return true;
            }
            return false;
        } else if (updatePending) {
            return pending[1] == nullMarker;
        } else {
            return lengths[row] == 0;
        }
    }

    @Override
    ColumnValue getDoubleValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    ColumnValue getLongValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    ColumnValue getBooleanValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    abstract String readString(ADSResultSet rs, int row, int colOffset)
            throws SQLException;

    @Override
    void setDouble(double theDouble) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    abstract void setStream(InputStream is, int length) throws SQLException;

    @Override
    byte[] getBytes(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void commitUpdate(int row) throws SQLException {
        if (updatePending) {
            checkRowIndex(row);
            // The committed length comes from the pending value, or 0 for a null value, so the
            // cached row stays consistent with isNull.
            if (isPendingNull()) {
                lengths[row] = 0;
            } else {
                lengths[row] = getValueLength();
            }
            // The slot is cleared to null rather than nullMarker. Reads go back to lengths once
            // updatePending is false.
            pending[1] = null;
            updatePending = false;
        }
    }

    @Override
    String getString(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
    }

    @Override
    ColumnValue getByteValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    abstract BinaryCursor openCursor(ADSResultSet rs, int row, int colOffset)
            throws SQLException;

    @Override
    BigDecimal getBigDecimal(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setLong(long theLong) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    Object getObject(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
    }

    @Override
    ColumnValue getIntValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void resetRows(int bufferSize) {
        rowCount = 0;
        // The lengths array is reused when large enough, so lengths past rowCount can remain from
        // an earlier fetch.
        if (lengths == null || lengths.length < bufferSize) {
            lengths = new int[bufferSize];
        }
    }

    abstract Object readObject(ADSResultSet rs, int row, int colOffset)
            throws SQLException;

    @Override
    void setInt(int value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    abstract void setBinaryStream(InputStream is, int length)
            throws SQLException;

    @Override
    void setBoolean(boolean b) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    int getLength(int row) throws SQLException {
        // When hasValue() holds, the pending value's length is returned without any row check.
        // Otherwise the row is bounds-checked and its cached length returned.
        if (this.hasValue()) {
            return getValueLength();
        } else {
            checkRowIndex(row);
            return lengths[row];
        }
    }

    abstract BinaryCursor openBinary(ADSResultSet rs, int row, int colOffset)
            throws SQLException;

    @Override
    int getCapacity() {
        // Stays at 0 until resetRows first allocates the lengths array.
        return lengths == null ? 0 : lengths.length;
    }

    @Override
    void setBigDecimal(BigDecimal value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    ColumnValue getFloatValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    ColumnValue getShortValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }
}
