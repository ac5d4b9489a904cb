/*
 * Caches one double-valued column across fetched rows in a primitive array, and stages one pending
 * value for an insert row and one for an update. Rows enter through readValue, which appends
 * either a reserved null bit pattern or a double decoded from the ValueBuffer. Every numeric,
 * string, boolean and decimal setter converts its argument to double and passes it to setDouble2;
 * setDouble2 and setNull write to the insert slot or the update slot, chosen by isInsertMode, and
 * raise the matching flag. Readers look first at the insert slot, then at a staged update, and
 * only then at the cached row. commitUpdate folds a staged update into the cache.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

class DoubleColumn extends ColumnCache {

    /**
     * The constructor leaves values null, so getCapacity reports 0 until the first resetRows
     * allocates the array.
     */
    DoubleColumn(String s, short type)
        throws SQLException {
        super(s, type);
        nullSentinel = 0x8000000000000020L;
        values = null;
        pending = new double[2];
    }

    private int getByteWidth() {
        return 8;
    }

    @Override
    int getType() {
        return 10;
    }

    @Override
    void setByte(byte value)
        throws SQLException {
        setDouble2(value);
    }

    @Override
    void setFloat(float f)
        throws SQLException {
        setDouble2(f);
    }

    @Override
    void readValue(ValueBuffer valuebuffer)
        throws SQLException {
        // Must run before the write so values has room at rowCount; resetRows sizes the array and
        // resets rowCount.
        checkCapacity();
        if(valuebuffer.readNullIndicator() != 0) {
            values[rowCount] = Double.longBitsToDouble(0x8000000000000020L);
        } else {
            values[rowCount] = valuebuffer.readDouble();
        }
        rowCount++;
    }

    @Override
    void setShort(short value)
        throws SQLException {
        setDouble2(value);
    }

    @Override
    void setBytes(byte bytes[])
        throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    boolean isNull(int i)
        throws SQLException {
        checkRowIndex(i);
        if(isInsertMode) {
            // In insert mode the shown row index is ignored; the insert slot is reported null when
            // it holds the sentinel or when insertPending is false, i.e. no value has been staged
            // yet.
            return !insertPending || Double.doubleToRawLongBits(pending[0]) == 0x8000000000000020L;
        }
        // A staged update (updatePending set) hides the cached row value until commitUpdate copies it
        // into values.
        if(updatePending) {
            return Double.doubleToRawLongBits(pending[1]) == 0x8000000000000020L;
        } else {
            return Double.doubleToRawLongBits(values[i]) == 0x8000000000000020L;
        }
    }

    @Override
    int getPrecision() {
        return 15;
    }

    @Override
    ColumnValue getDoubleValue(int i)
        throws SQLException {
        // Each typed getter calls isNull first, so the null bit pattern never reaches a conversion
        // helper and a null row comes back as Java null.
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(getDouble(i));
        }
    }

    @Override
    void setString(String s)
        throws SQLException {
        setDouble2(ColumnCache.parseDouble(s));
    }

    @Override
    ColumnValue getLongValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToLong(getDouble(i)));
        }
    }

    void setDouble2(double d)
        throws SQLException {
        checkWritePermission();
        // Nulls are stored in-band as this exact bit pattern, so a caller's value with the same
        // raw bits would read back as null. Rejecting it here reserves the pattern for setNull and
        // readValue.
        if(Double.doubleToRawLongBits(d) == 0x8000000000000020L) {
            throw new ADSException(new StringBuffer().append("Invalid value for double column: ").append(getColumnName()).append(". The value is not a valid double value.").toString(), null, ADSException.AE_INVALID_VALUE);
        }
        // In insert mode the value goes to slot 0. Otherwise it goes to slot 1, and the
        // updatePending flag then hides the cached row from isNull and getDouble until
        // commitUpdate.
        if(isInsertMode) {
            pending[0] = d;
            insertPending = true;
        } else {
            pending[1] = d;
            updatePending = true;
        }
    }

    @Override
    protected boolean isPendingNull() {
        // Only the slot's bits are checked here; insertPending and updatePending are not
        // consulted.
        return isInsertMode ? Double.doubleToRawLongBits(pending[0]) == 0x8000000000000020L : Double.doubleToRawLongBits(pending[1]) == 0x8000000000000020L;
    }

    @Override
    int getScale() {
        return 0;
    }

    @Override
    ColumnValue getBooleanValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToBoolean(getDouble(i)));
        }
    }

    @Override
    void setDouble(double d)
        throws SQLException {
        setDouble2(d);
    }

    @Override
    byte[] getBytes(int i)
        throws SQLException {
        throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
    }

    @Override
    void commitUpdate(int i)
        throws SQLException {
        if(updatePending) {
            // The row index is checked only when an update is staged. With nothing staged, any
            // index is accepted and nothing changes.
            checkRowIndex(i);
            values[i] = pending[1];
            updatePending = false;
        }
    }

    @Override
    String getString(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            // Double.toString switches to scientific notation at large magnitudes, so 10000000.0
            // becomes "1.0E7".
            return Double.toString(getDouble(i));
        }
    }

    @Override
    ColumnValue getByteValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToByte(getDouble(i)));
        }
    }

    @Override
    BigDecimal getBigDecimal(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            // The BigDecimal(double) constructor keeps the exact binary value. A stored 0.1
            // becomes 0.1000000000000000055511151231257827021181583404541015625, not 0.1.
            return new BigDecimal(getDouble(i));
        }
    }

    @Override
    void setLong(long l)
        throws SQLException {
        setDouble2(l);
    }

    @Override
    Object getObject(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            // The value is boxed as a Double.
            return new Double(getDouble(i));
        }
    }

    @Override
    void setNull()
        throws SQLException {
        checkWritePermission();
        // A non-nullable column throws before anything is staged, so the pending slots and flags
        // are left unchanged.
        if(!nullable) {
            throw new ADSException(new StringBuffer().append("Column: ").append(getColumnName()).append(".").toString(), null, ADSException.AE_COLUMN_NOT_NULLABLE);
        }
        if(isInsertMode) {
            pending[0] = Double.longBitsToDouble(0x8000000000000020L);
            insertPending = true;
        } else {
            pending[1] = Double.longBitsToDouble(0x8000000000000020L);
            updatePending = true;
        }
    }

    @Override
    int getDisplaySize() {
        return 22;
    }

    @Override
    ColumnValue getIntValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToInt(getDouble(i)));
        }
    }

    @Override
    void resetRows(int i) {
        // rowCount is reset on every call, but the array is reallocated only when it is shorter
        // than requested. For example, after resetRows(100), a later resetRows(50) keeps the
        // 100-element array, and its old entries remain until they are overwritten.
        rowCount = 0;
        if(values == null || values.length < i) {
            values = new double[i];
        }
    }

    @Override
    void setInt(int i)
        throws SQLException {
        setDouble2(i);
    }

    @Override
    protected void writeValue(ValueBuffer valuebuffer)
        throws SQLException {
        // The staged slot's bits are written as they are, so a staged null sends the sentinel
        // pattern itself.
        valuebuffer.writeDouble(isInsertMode ? pending[0] : pending[1]);
    }

    @Override
    void setBoolean(boolean flag)
        throws SQLException {
        // The boolean is turned into a byte by the shared helper and then widened to double.
        setDouble2(ColumnCache.toByteFromBoolean(flag));
    }

    @Override
    protected int getLength(int i)
        throws SQLException {
        // Every row reports the same 8-byte width, whatever i is and even when the row is null.
        return getByteWidth();
    }

    double getDouble(int i)
        throws SQLException {
        checkRowIndex(i);
        // Beyond the bounds check, insert mode ignores i and returns the staged insert value.
        if(isInsertMode) {
            return pending[0];
        }
        if(updatePending) {
            return pending[1];
        } else {
            return values[i];
        }
    }

    @Override
    int getCapacity() {
        // This returns 0 until resetRows first allocates values.
        return values != null ? values.length : 0;
    }

    @Override
    void setBigDecimal(BigDecimal bigdecimal)
        throws SQLException {
        setDouble2(ColumnCache.toDoubleFromDecimal(bigdecimal));
    }

    @Override
    protected int getValueLength() {
        return getByteWidth();
    }

    @Override
    ColumnValue getFloatValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToFloat(getDouble(i)));
        }
    }

    @Override
    ColumnValue getShortValue(int i)
        throws SQLException {
        if(isNull(i)) {
            return null;
        } else {
            return ColumnValue.valueOf(ColumnCache.doubleToShort(getDouble(i)));
        }
    }

    // Raw bit pattern that marks a null double value.
    private final long nullSentinel;
    private double values[];
    // Slot 0 holds the insert-row value, slot 1 the pending update value.
    private double pending[];
}
