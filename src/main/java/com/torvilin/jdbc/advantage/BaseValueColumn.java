package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Base for columns that cache each row as an object in values, with a null row held as nullMarker.
 * Every typed getter and setter here fails with a conversion error; subclasses override only the
 * conversions they support.
 */
abstract class BaseValueColumn extends ColumnCache {

    /**
     * Marker stored for a null value.
     */
    protected final Object nullMarker = null;
    /**
     * The byte length of the largest value that can be contained in the column.
     */
    protected int maxLength;
    /**
     * Array containing the cached value of each row.
     */
    protected Object[] values = null;
    /**
     * The buffer used for storing values that are being set before they
     * are committed. Index 0 is for insert mode, while index 1 is used
     * during updates.
     */
    protected Object[] pending = {
        nullMarker, nullMarker
    };

    public BaseValueColumn(String name, short byteType) {
        super(name, byteType);
    }

    @Override
    void setByte(byte value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setFloat(float value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    /**
     * Stores a pending value for the current insert or update.
     *
     * @param value The value to store.
     * @throws ADSException if the value is null.
     */
    void setValue(Object value) throws SQLException {
        // Null is rejected before the permission check, so it fails the same way whether or not
        // the column is writable. A null has to go through setNull, which also checks nullable.
        if (value == nullMarker) {
            throw new ADSException(
                "null is not a valid value. Updating column: " + getColumnName() + '.',
                null, ADSException.AE_INVALID_VALUE);
        }
        // The check runs before pending is touched, so a refused write leaves the pending value
        // and flags unchanged.
        checkWritePermission();
        if (isInsertMode) {
            pending[0] = value;
            insertPending = true;
        }
        else {
            pending[1] = value;
            updatePending = true;
        }
    }

    @Override
    void setShort(short value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setBytes(byte[] bytes) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    /**
     * Checks whether the value for the given row is null.
     * @param index The current index in the array.
     */
    @Override
    boolean isNull(int index) throws SQLException {
        boolean isNull = false;
        checkRowIndex(index);
        // In insert mode the row cache is ignored, and a row with nothing set yet reads as null.
        if (isInsertMode) {
            if (!insertPending) {
                isNull = true;
            }
            else {
                isNull = pending[0] == nullMarker;
            }
        }
        else {
            // A pending update hides the cached value until commitUpdate copies it in.
            if (updatePending) {
                isNull = pending[1] == nullMarker;
            }
            else {
                isNull = values[index] == nullMarker;
            }
        }
        return isNull;
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getDoubleValue(int)
	 */
    @Override
    ColumnValue getDoubleValue(int index) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setString(String value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getLongValue(int)
     */
    @Override
    ColumnValue getLongValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    /**
     * Checks whether the pending value of the current insert or update is null.
     *
     * @return True if no value is pending or the pending value is null.
     */
    @Override
    protected boolean isPendingNull() {
        if (isInsertMode) {
            if (insertPending) {
                return pending[0] == nullMarker;
            }
            return true;
        }
        return !updatePending || pending[1] == nullMarker;
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getScale()
     */
    @Override
    int getScale() {
        return 0;
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getBooleanValue(int)
	 */
    @Override
    ColumnValue getBooleanValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setDouble(double)
	 */
    @Override
    void setDouble(double value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getBytes(int)
	 */
    @Override
    byte[] getBytes(int index) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void commitUpdate(int row) throws SQLException {
        // With nothing pending this does nothing, and the row index is not checked.
        if (updatePending) {
            checkRowIndex(row);
            values[row] = pending[1];
            updatePending = false;
        }
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getString(int)
	 */
    @Override
    String getString(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    ColumnValue getByteValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    BigDecimal getBigDecimal(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setLong(long)
	 */
    @Override
    void setLong(long value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void setNull() throws SQLException {
        checkWritePermission();
        // A non-nullable column throws here and leaves any earlier pending value in place.
        if (nullable) {
            if (isInsertMode) {
                pending[0] = nullMarker;
                insertPending = true;
            }
            else {
                pending[1] = nullMarker;
                updatePending = true;
            }
        }
        else {
            throw new ADSException("Column: " + getColumnName() + '.', null, ADSException.AE_COLUMN_NOT_NULLABLE);
        }
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getIntValue(int)
	 */
    @Override
    ColumnValue getIntValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#resetRows(int)
	 */
    @Override
    void resetRows(int rows) {
        // The array is reused, not cleared, when it is already large enough. For example, with
        // length 100, resetRows(50) keeps the same array, while resetRows(200) allocates a new
        // one.
        rowCount = 0;
        if (values == null || values.length < rows) {
            values = new Object[rows];
        }
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setInt(int)
	 */
    @Override
    void setInt(int value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBoolean(boolean)
	 */
    @Override
    void setBoolean(boolean value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    /**
     * Gets the number of rows that the column can contain before the cache needs
     * to be expanded.
     *
     * @return The number of rows that can be cached.
     */
    @Override
    int getCapacity() {
        // This is zero until the first resetRows allocates the array.
        return values == null ? 0 : values.length;
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBigDecimal(java.math.BigDecimal)
	 */
    @Override
    void setBigDecimal(BigDecimal value) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getFloatValue(int)
	 */
    @Override
    ColumnValue getFloatValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getShortValue(int)
	 */
    @Override
    ColumnValue getShortValue(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }


}
