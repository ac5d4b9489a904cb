/*
 * Stores a fixed-scale numeric column's pending value as a decimal string. The byte, short, int
 * and boolean setters pass through setLong, while the float, double and string setters pass
 * through setBigDecimal. Both check the text length against maxLength before handing the string to
 * setValue. Byte arrays are refused for both reading and writing, and getObject returns a
 * BigDecimal.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.SQLException;

class NumericColumn extends BlobColumn {
	private int scale;

    NumericColumn(String name, short byteType, int maxSize, int scale) throws SQLException {
		// Passes maxSize and the shared null marker constant to the superclass. The scale is kept
		// for the rounding in setBigDecimal and the length check in setLong.
		super(name, byteType, maxSize, ColumnCache.NULL_MARKER );
		this.scale = scale;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getType()
	 */
	@Override
	int getType() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setByte(byte)
	 */
	@Override
	void setByte(byte value) throws SQLException {
		setLong(value);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setFloat(float)
	 */
	@Override
	void setFloat(float value) throws SQLException {
		// new BigDecimal(float) keeps the float's exact binary value: 0.1f becomes
		// 0.100000001490116..., which setBigDecimal then rounds to the column scale.
		BigDecimal decimal = new BigDecimal (value);
		setBigDecimal (decimal);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setShort(short)
	 */
	@Override
	void setShort(short value) throws SQLException {
		setLong(value);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBytes(byte[])
	 */
	@Override
	void setBytes(byte[] bytes) throws SQLException {
		throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setString(java.lang.String)
	 */
	@Override
	void setString(String value) throws SQLException {
		// A null string is refused with an invalid-value error before any parsing.
		if (value == nullMarker ) {
			throw new ADSException("Invalid value for numeric column: " + getColumnName() + '.', null, ADSException.AE_INVALID_VALUE);
		}

		BigDecimal decimal = parseDecimal(value);
		setBigDecimal(decimal);
	}

	/**
	 * Gets the scale of the numeric column.
	 *
	 * @return The number of decimal points stored for the column.
	 */
	@Override
	int getScale() {
		return this.scale;
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getBooleanValue(int)
	 */
	@Override
	ColumnValue getBooleanValue(int row) throws SQLException {

		if (this.isNull (row)) {
		    return null;
		}

		// The stored string is parsed as a double first and then mapped to a boolean by
		// doubleToBoolean.
		double value = parseDouble (getRawString(row));
    	return ColumnValue.valueOf(doubleToBoolean (value));
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setDouble(double)
	 */
	@Override
	void setDouble(double value) throws SQLException {
		BigDecimal decimal = new BigDecimal (value);
		setBigDecimal (decimal);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getBytes(int)
	 */
	@Override
	byte[] getBytes(int row) throws SQLException {
		throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setLong(long)
	 */
	@Override
	void setLong(long value) throws SQLException {
		String string = String.valueOf (value);
		int length = string.length();

		// The check reserves room for the decimal point and the scale digits. For example, 12345
		// at scale 2 gives 5 + 3 = 8 characters, so a maxLength of 7 fails. A minus sign counts as
		// one character.
		if (this.scale  != 0) {
			length += this.scale + 1;
		}

		if ( length > this.maxLength ) {
			throw new ADSException("The numeric data is too long.", null, ADSException.AE_CONVERSION_ERROR);
		}
		// The string is stored without any fractional digits, unlike the text built in
		// setBigDecimal.
		setValue(string);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getObject(int)
	 */
	@Override
	Object getObject(int row ) throws SQLException {
		return this.getBigDecimal(row);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setInt(int)
	 */
	@Override
	void setInt(int value) throws SQLException {
		this.setLong(value);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBoolean(boolean)
	 */
	@Override
	void setBoolean(boolean value) throws SQLException {
		// true and false are stored as 1 and 0 and go through the same length check.
		this.setLong(value ? 1 : 0);
	}

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#setBigDecimal(java.math.BigDecimal)
	 */
	@Override
    void setBigDecimal(BigDecimal value) throws SQLException {
		// Sets the scale correctly
		String string;

		try {
			// Rounds half up to the column scale, so a BigDecimal of 2.345 at scale 2 becomes
			// "2.35". A null value raises a runtime exception, which is rethrown as an internal
			// error.
			string = value.setScale(this.scale, BigDecimal.ROUND_HALF_UP).toString();
		}
		catch (RuntimeException e) {
		    throw new ADSException (e.getMessage(), null, ADSException.AE_INTERNAL_ERROR);
		}

		// Here the length checked is that of the scaled text itself, including any sign and the
		// decimal point.
		if (string.length() > this.maxLength) {
			throw new ADSException("The numeric data is too long.", null, ADSException.AE_CONVERSION_ERROR);
		}
		setValue(string);
	}
}
