/*
 * Stores currency in the inherited long cache as a count of ten-thousandths, so every setter
 * scales its input with the ColumnCache money helpers and every getter scales back. For example, a
 * raw value of 123450 reads as 12.345 from getDoubleValue and as "12.3450" from getString. Reads
 * go through getRawLong and writes through setRawLong, so null handling and pending edits stay
 * with LongColumn.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Column holding currency values stored as longs with four decimal places.
 */
class CurrencyColumn extends LongColumn {
    /**
     * Constructor for CurrencyColumn
     * 
     * @param colName
     * @param colType
     * @exception SQLException
     */
    CurrencyColumn(String colName, short colType)
            throws SQLException {
        super(colName, colType);
    }

    @Override
    int getType() {
        return 18;
    }

    @Override
    void setByte(byte theByte) throws SQLException {
        setRawLong(ColumnCache.intToMoney(theByte));
    }

    @Override
    void setFloat(float theFloat) throws SQLException {
        setRawLong(toMoney(theFloat));
    }

    @Override
    void setShort(short theInteger) throws SQLException {
        setRawLong(ColumnCache.intToMoney(theInteger));
    }

    @Override
    int getPrecision() {
        return 19;
    }

    @Override
    ColumnValue getDoubleValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        // Dividing by 10000.0 undoes the four-place scaling, so raw 25000 gives 2.5.
        return ColumnValue.valueOf((double)getRawLong(row) / 10000.0);
    }

    @Override
    void setString(String theString) throws SQLException {
        // The text is parsed to a BigDecimal first and then scaled, so it follows the same path as
        // setBigDecimal.
        setRawLong(ColumnCache.decimalToMoney(ColumnCache.parseDecimal(theString)));
    }

    @Override
    ColumnValue getLongValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        long value = ColumnCache.moneyToLong(getRawLong(row));
        return ColumnValue.valueOf(value);
    }

    @Override
    void setDouble(double theDouble) throws SQLException {
        setRawLong(ColumnCache.toMoney(theDouble));
    }

    @Override
    String getString(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        // valueOf(raw, 4) treats the long as the unscaled value with scale 4. Raw 50000 prints as
        // "5.0000", always with four decimals.
        BigDecimal n = BigDecimal.valueOf(getRawLong(row), 4);
        return n.toString();
    }

    @Override
    ColumnValue getByteValue(int row) throws SQLException {
        return isNull(row) ? null : ColumnValue.valueOf(ColumnCache.moneyToByte(getRawLong(row)));
    }

    @Override
    BigDecimal getBigDecimal(int row) throws SQLException {
        return isNull(row) ? null : BigDecimal.valueOf(getRawLong(row), 4);
    }

    @Override
    void setLong(long theLong) throws SQLException {
        setRawLong(longToMoney(theLong));
    }

    @Override
    Object getObject(int row) throws SQLException {
        // Objects come back as BigDecimal with scale 4, matching getBigDecimal, including null for
        // a null row.
        return getBigDecimal(row);
    }

    @Override
    int getDisplaySize() {
        return 21;
    }

    @Override
    ColumnValue getIntValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf(ColumnCache.moneyToInt(getRawLong(row)));
    }

    @Override
    void setInt(int value) throws SQLException {
        setRawLong(ColumnCache.intToMoney(value));
    }

    @Override
    void setBoolean(boolean b) throws SQLException {
        // A boolean is stored as the money value 1 or 0, so true reads back as 1.0000.
        setRawLong(ColumnCache.intToMoney(b ? 1 : 0));
    }

    @Override
    void setBigDecimal(BigDecimal bigDecimal) throws SQLException {
        setRawLong(ColumnCache.decimalToMoney(bigDecimal));
    }

    @Override
    ColumnValue getFloatValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf(moneyToFloat(getRawLong(row)));
    }

    @Override
    ColumnValue getShortValue(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        return ColumnValue.valueOf(ColumnCache.moneyToShort(getRawLong(row)));
    }
}
