package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Four-byte integer column. Values are cached as longs in longValues, and null rows are held as
 * Integer.MIN_VALUE.
 */
class IntegerColumn extends NumericColumn2 {
    IntegerColumn(String name, short byteType) throws SQLException {
        super( name, byteType );
        this.nullSentinel = Integer.MIN_VALUE;
        this.byteSize = 4;
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getType()
	 */
	@Override
	int getType() {
		return 11;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setByte(byte)
	 */
	@Override
	void setByte(byte value) throws SQLException {
		setRawLong(value);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setFloat(float)
	 */
	@Override
	void setFloat(float value) throws SQLException {
		// A float widens to double exactly, so float and double share doubleToInt.
		int val = doubleToInt (value);
		setRawLong(val);
	}

	/**
	 * Reads the next integer of data and loads it to the cache.
	 *
	 * @param buffer The buffer the value is read from.
	 * @throws SQLException
	 */
	@Override
	void readValue(ValueBuffer buffer) throws SQLException {
		// Capacity is ensured before writing at rowCount. Null rows still advance rowCount, so
		// indices stay aligned with rows.
		checkCapacity();
		if (buffer.readNullIndicator() != 0 ) {
			this.longValues[this.rowCount] = this.nullSentinel;
		}
		else {
			this.longValues[this.rowCount] = buffer.readInt ();
		}
		this.rowCount++;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setShort(short)
	 */
	@Override
	void setShort(short value) throws SQLException {
		setRawLong(value);
	}

	/**
	 * Gets the precision of this column.
	 *
	 * @return The precision of the column.
	 */
	@Override
	int getPrecision() {
		// 10 is the digit count of 2147483647.
		return 10;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setString(java.lang.String)
	 */
	@Override
	void setString(String value) throws SQLException {
		int integer = stringToInt (value);
		setRawLong(integer);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setDouble(double)
	 */
	@Override
	void setDouble(double value) throws SQLException {
		int val = doubleToInt (value);
		setRawLong(val);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setLong(long)
	 */
	@Override
	void setLong(long value) throws SQLException {
		int result = longToInt (value);
		setRawLong(result);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getObject(int)
	 */
	@Override
	Object getObject(int row) throws SQLException {
		if (isNull (row)) {
			return null;
		}

		long value = getRawLong (row);
		// The value is narrowed back through longToInt, the same conversion setLong uses.
		int val = longToInt (value);
		Integer number = new Integer (val);
		return number;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getDisplaySize()
	 */
	@Override
	int getDisplaySize() {
		// 11 fits the widest value with its sign, "-2147483648".
		return 11;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setInt(int)
	 */
	@Override
	void setInt(int index) throws SQLException {
		setRawLong(index);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#writeValue(com.torvilin.jdbc.advantage.ValueBuffer)
	 */
	@Override
	protected void writeValue(ValueBuffer buffer) throws SQLException {
		// scratch follows the same index rule as pending: 0 for insert, 1 for update.
		long val = this.isInsertMode ? this.scratch[0] : this.scratch[1];
		buffer.writeInt ((int)val);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBigDecimal(java.math.BigDecimal)
	 */
	@Override
	void setBigDecimal(BigDecimal value) throws SQLException {
		setRawLong(decimalToInt (value));
	}
}
