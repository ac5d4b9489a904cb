/*
 * Holds auto-increment values in a LongColumn: it reads them from the value buffer like other long
 * columns but refuses every write. Each setter throws a no-update-permission error. Its getters
 * are inherited unchanged.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Column holding auto increment values; it cannot be updated.
 */
class AutoIncrementColumn extends LongColumn {
    /**
     * Constructor for AutoIncrementColumn
     * 
     * @param colName
     * @param colType
     * @exception SQLException
     */
    AutoIncrementColumn(String colName, short colType)
            throws SQLException {
        super(colName, colType);
        // Set after super(), so this 4-byte width replaces whatever width the LongColumn
        // constructor gave the column.
        byteSize = 4;
    }

    @Override
    int getType() {
        // Overrides the parent's type code so callers can tell this column apart from a plain
        // LongColumn.
        return 15;
    }

    @Override
    void setByte(byte theByte) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    void setFloat(float theFloat) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    void readValue(ValueBuffer ev) throws SQLException {
        checkCapacity();

        // A non-zero null indicator stores nullSentinel and reads no value bytes for this row.
        // Otherwise a full long is read.
        if (ev.readNullIndicator() != 0) {
            longValues[rowCount] = nullSentinel;
        } else {
            longValues[rowCount] = ev.readLong();
        }
        // Runs in both branches, so each call appends exactly one row.
        ++rowCount;
    }

    @Override
    void setShort(short anInt) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    int getPrecision() {
        return 10;
    }

    @Override
    void setString(String theString) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    void setDouble(double theDouble) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    void setLong(long theLong) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    int getDisplaySize() {
        return 10;
    }

    @Override
    void setInt(int value) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    protected void writeValue(ValueBuffer buffer) throws SQLException {
        // The column never holds a pending value, so any request to serialize one is reported as
        // an internal error rather than a permission error.
        throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
    }

    @Override
    void setBoolean(boolean b) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }

    @Override
    void setBigDecimal(BigDecimal value) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, ADSException.AE_NO_UPDATE_PERMISSION);
    }
}
