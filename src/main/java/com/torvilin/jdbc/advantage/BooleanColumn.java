/*
 * Caches one byte per row for a boolean column and keeps a separate one-byte edit slot each for
 * the insert row and the current row. readValue fills valueBytes from the server buffer. The
 * setters convert their input to a boolean and store it in the slot picked by isInsertMode,
 * raising insertPending or updatePending. Getters check isNull first, then read the pending slot
 * or the cached row. commitUpdate copies the update slot into the cache, and writeValue serializes
 * the active slot.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Column holding boolean values, stored as one byte per row.
 */
class BooleanColumn extends ColumnCache {

    /**
     * 0xff marks null both in the row cache and in the pending slots.
     */
    private final byte NULL_VALUE  = (byte)0xff;
    private final byte FALSE_VALUE = (byte)0;
    private final byte TRUE_VALUE  = (byte)1;

    /**
     * saved changes for the edit buffer. [0] is the insert row, [1] is the current row
     */
    private byte[] pendingFlags = new byte[2];

    /**
     * The values in the table data
     */
    private byte[] valueBytes = null;

    /**
     * Constructor for BooleanColumn
     */
    BooleanColumn (String colName, short colType) throws SQLException {
        super(colName, colType);
        // Both slots start as null, so reading a slot that was never set yields null rather than
        // false.
        pendingFlags[0] = NULL_VALUE;
        pendingFlags[1] = NULL_VALUE;
    }

    /**
     * Store the boolean
     * 
     * @param b
     *            the new value
     * @exception SQLException
     */
    private void storeBoolean(boolean b) throws SQLException {
        checkWritePermission();
        // The mode picks the slot: [0] for the row being inserted, [1] for an edit of the current
        // row.
        if (isInsertMode) {
            pendingFlags[0] = b ? TRUE_VALUE : FALSE_VALUE;
            insertPending = true;
        } else {
            pendingFlags[1] = b ? TRUE_VALUE : FALSE_VALUE;
            updatePending = true;
        }
    }

    /**
     * Get the number of bytes in a boolean.
     * 
     * @return 1
     */
    private int getWidth() {
        return 1;
    }

    /**
     * Get the value of the boolean as a primitive.
     * 
     * @param row
     *            the row to fetch from
     * @return boolean value
     * @exception SQLException
     */
    private boolean getBooleanPrimitive(int row) throws SQLException {
        checkRowIndex(row);

        if (isInsertMode) {
            // Any byte other than FALSE_VALUE reads as true, including the null byte. Callers
            // therefore test isNull before calling this.
            return pendingFlags[0] == FALSE_VALUE ? false : true;
        }

        // A pending update applies to whichever row is asked for, not just the one being edited.
        if (updatePending) {
            return pendingFlags[1] == FALSE_VALUE ? false : true;
        } else {
            return valueBytes[row] == FALSE_VALUE ? false : true;
        }
    }

    @Override
    int getType() {
        return 1;
    }

    @Override
    void setByte(byte theByte) throws SQLException {
        storeBoolean(ColumnCache.toBooleanFromLong(theByte));
    }

    @Override
    void setFloat(float theFloat) throws SQLException {
        storeBoolean(ColumnCache.doubleToBoolean(theFloat));
    }

    @Override
    void readValue(ValueBuffer ev) throws SQLException {
        checkCapacity();
        if (ev.readNullIndicator() != 0) {
            // A null row is stored as 0xff, so isNull can detect it later from the cache alone.
            valueBytes[rowCount] = (byte)0xff;
        } else {
            valueBytes[rowCount] = ev.readByte();
        }

        rowCount++;
    }

    @Override
    void setShort(short theShort) throws SQLException {
        storeBoolean(ColumnCache.toBooleanFromLong(theShort));
    }

    @Override
    void setBytes(byte[] theBytes) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    boolean isNull(int row) throws SQLException {
        checkRowIndex(row);

        if (isInsertMode) {
            // In insert mode nothing set means null, even before the slot is examined.
            if (insertPending == false) {
                return true;
            } else if (pendingFlags[0] == (byte)0xff) {
                return true;
            }
            return false;
        } else if (updatePending) {
            return pendingFlags[1] == (byte)0xff;
        } else {
            return valueBytes[row] == (byte)0xff;
        }
    }

    @Override
    int getPrecision() {
        return 1;
    }

    @Override
    ColumnValue getDoubleValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf((double)ColumnCache.toByteFromBoolean(getBooleanPrimitive(row)));
    }

    @Override
    void setString(String theString) throws SQLException {
        // Boolean(String) is true only for "true" in any letter case. Any other text, including
        // null, stores false.
        storeBoolean(new Boolean(theString).booleanValue());
    }

    @Override
    ColumnValue getLongValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        byte b = ColumnCache.toByteFromBoolean(getBooleanPrimitive(row));
        return ColumnValue.valueOf((long)b);
    }

    @Override
    protected boolean isPendingNull() {
        // Looks only at the active slot and ignores the pending flags, so a slot still holding its
        // initial null byte reports null.
        if (isInsertMode) {
            if (pendingFlags[0] == (byte)0xff) {
                return true;
            }
        } else {
            if (pendingFlags[1] == (byte)0xff) {
                return true;
            }
        }

        return false;
    }

    @Override
    int getScale() {
        return 0;
    }

    @Override
    ColumnValue getBooleanValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf(getBooleanPrimitive(row));
    }

    @Override
    void setDouble(double theDouble) throws SQLException {
        storeBoolean(ColumnCache.doubleToBoolean(theDouble));
    }

    @Override
    byte[] getBytes(int row) throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void commitUpdate(int row) throws SQLException {
        // Does nothing without a pending update. Slot [1] keeps its byte after commit, but reads
        // go back to valueBytes once updatePending is cleared.
        if (updatePending) {
            checkRowIndex(row);
            valueBytes[row] = pendingFlags[1];
            updatePending = false;
        }
    }

    @Override
    String getString(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }

        // Boolean.toString gives "true" or "false", the longest of which fits the display size of
        // 5.
        return new Boolean(getBooleanPrimitive(row)).toString();
    }

    @Override
    ColumnValue getByteValue(int row) throws SQLException {
        return isNull(row) ? null : ColumnValue.valueOf(
                ColumnCache.toByteFromBoolean(getBooleanPrimitive(row)));
    }

    @Override
    BigDecimal getBigDecimal(int row) throws SQLException {
        return isNull(row)
                ? null
                : BigDecimal.valueOf(ColumnCache
                        .toByteFromBoolean(getBooleanPrimitive(row)));
    }

    @Override
    void setLong(long theLong) throws SQLException {
        storeBoolean(ColumnCache.toBooleanFromLong(theLong));
    }

    @Override
    Object getObject(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }

        return new Boolean(getBooleanPrimitive(row));
    }

    @Override
    void setNull() throws SQLException {
        checkWritePermission();
        // The nullability check comes before any slot is touched, so a rejected setNull leaves the
        // pending state unchanged.
        if (!nullable) {
            throw new ADSException("Column: " + getColumnName() + ".", null, ADSException.AE_COLUMN_NOT_NULLABLE);
        }

        if (isInsertMode) {
            pendingFlags[0] = (byte)0xff;
            insertPending = true;
        } else {
            pendingFlags[1] = (byte)0xff;
            updatePending = true;
        }
    }

    @Override
    int getDisplaySize() {
        return 5;
    }

    @Override
    ColumnValue getIntValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf((int)ColumnCache.toByteFromBoolean(getBooleanPrimitive(row)));
    }

    @Override
    void resetRows(int bufferSize) {
        rowCount = 0;
        // The array is reused when it is already large enough. Bytes past rowCount from earlier
        // fetches stay in place until overwritten.
        if (valueBytes == null || valueBytes.length < bufferSize) {
            valueBytes = new byte[bufferSize];
        }
    }

    @Override
    void setInt(int value) throws SQLException {
        storeBoolean(ColumnCache.toBooleanFromLong(value));
    }

    @Override
    protected void writeValue(ValueBuffer buffer) throws SQLException {
        // Writes the active slot's raw byte, so a pending null goes out as 0xff.
        buffer.writeByte(isInsertMode ? pendingFlags[0] : pendingFlags[1]);
    }

    @Override
    void setBoolean(boolean b) throws SQLException {
        storeBoolean(b);
    }

    @Override
    protected int getLength(int row) throws SQLException {
        return getWidth();
    }

    @Override
    int getCapacity() {
        // Reports 0 until resetRows has allocated the cache.
        return valueBytes == null ? 0 : valueBytes.length;
    }

    @Override
    void setBigDecimal(BigDecimal value) throws SQLException {
        storeBoolean(ColumnCache.decimalToBoolean(value));
    }

    @Override
    protected int getValueLength() {
        return getWidth();
    }

    @Override
    ColumnValue getFloatValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf((float)ColumnCache.toByteFromBoolean(getBooleanPrimitive(row)));
    }

    @Override
    ColumnValue getShortValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf((short)ColumnCache.toByteFromBoolean(getBooleanPrimitive(row)));
    }
}
