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
        byteSize = 4;
    }

    @Override
    int getType() {
        return 15;
    }

    @Override
    void setByte(byte theByte) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    void setFloat(float theFloat) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    void readValue(ValueBuffer ev) throws SQLException {
        checkCapacity();

        if (ev.readNullIndicator() != 0) {
            longValues[rowCount] = nullSentinel;
        } else {
            longValues[rowCount] = ev.readLong();
        }
        ++rowCount;
    }

    @Override
    void setShort(short anInt) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    int getPrecision() {
        return 10;
    }

    @Override
    void setString(String theString) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    void setDouble(double theDouble) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    void setLong(long theLong) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    int getDisplaySize() {
        return 10;
    }

    @Override
    void setInt(int value) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    protected void writeValue(ValueBuffer buffer) throws SQLException {
        throw new ADSException("", null, 5400);
    }

    @Override
    void setBoolean(boolean b) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }

    @Override
    void setBigDecimal(BigDecimal value) throws SQLException {
        throw new ADSException("Auto increment column is not updatable.", null, 5438);
    }
}
