/*
 * Holds a two-byte integer column whose cached and pending values live in long slots inherited
 * from the parent. Short.MIN_VALUE marks a null row read from the wire. readValue fills the next
 * cache slot from the buffer. Setters narrow their input through the longToShort, doubleToShort,
 * stringToShort or decimalToShort helpers before calling setRawLong, and writeValue sends the
 * pending insert or update value as a short.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

class ShortColumn extends NumericColumn2 {
    ShortColumn( String name, short byteType ) throws SQLException
    {
        super( name, byteType);
        // Short.MIN_VALUE is what readValue stores for a null row, and byteSize 2 is the width of
        // each value.
        this.nullSentinel = Short.MIN_VALUE;
        this.byteSize = 2;
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getType()
	 */
	@Override
	int getType() {
		return 12;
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
		int val = doubleToShort (value);
		setRawLong(val);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#readValue(com.torvilin.jdbc.advantage.ValueBuffer)
	 */
	@Override
	void readValue(ValueBuffer buffer) throws SQLException {
		// checkCapacity runs before the write into longValues at rowCount. rowCount also advances
		// for null rows, which keeps cache positions aligned with the order of rows in the buffer.
		checkCapacity();
		if (buffer.readNullIndicator() != 0) {
			this.longValues[this.rowCount] = this.nullSentinel;
		}
		else {
			// The short read from the buffer is widened into the long cache slot.
			int data = buffer.readShort();
			this.longValues[this.rowCount] = data;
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
		// Five digits cover the short range up to 32767; the display size of 6 leaves room for the
		// sign of -32768.
		return 5;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setString(java.lang.String)
	 */
	@Override
	void setString(String value) throws SQLException {
		int integer = stringToShort (value);
		setRawLong(integer);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setDouble(double)
	 */
	@Override
	void setDouble(double value) throws SQLException {
		int val = doubleToShort (value);
		setRawLong(val);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setLong(long)
	 */
	@Override
	void setLong(long value) throws SQLException {
		int result = longToShort (value);
		setRawLong(result);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getObject(int)
	 */
	@Override
	Object getObject(int row) throws SQLException {
		if (isNull(row)) {
			return null;
		}

		long value = getRawLong(row);
		// The value is returned as an Integer, not a Short.
		int returnValue = longToShort (value);

		Integer val = new Integer (returnValue);
		return val;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getDisplaySize()
	 */
	@Override
	int getDisplaySize() {
		return 6;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setInt(int)
	 */
	@Override
	void setInt(int index) throws SQLException {
		// Unlike the byte and short setters, an int goes through longToShort first, so values
		// outside the short range are dealt with by that helper.
		setRawLong(longToShort( index ));
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#writeValue(com.torvilin.jdbc.advantage.ValueBuffer)
	 */
	@Override
	protected void writeValue(ValueBuffer buffer) throws SQLException {
		// scratch[0] holds the insert value and scratch[1] the update value; the cast to short
		// keeps the low 16 bits.
		long val = (this.isInsertMode ? this.scratch[0] : this.scratch[1]);
		buffer.writeShort ((short)val);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBigDecimal(java.math.BigDecimal)
	 */
	@Override
	void setBigDecimal(BigDecimal value) throws SQLException {
		setRawLong(decimalToShort (value));
	}
}
