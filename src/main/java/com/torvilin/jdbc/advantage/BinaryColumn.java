/*
 * Holds a binary column's value for one insert or update, and reads stored values back either from
 * that pending value or from a result-set cursor. Setters read exactly the requested number of
 * bytes or characters from a stream or reader, or copy an array, and store the result as
 * BinaryData through setValue. Readers first check the row index and return null for a null row.
 * They then use the pending bytes when hasValue reports one, and otherwise fetch a BinaryCursor
 * for the column using the length cached for that row.
 */
package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

class BinaryColumn extends StreamColumn
{
	BinaryColumn( String a_colName, short a_byteType )
		throws SQLException
	{
		super(a_colName, a_byteType);
    }

	private void setBinaryStreamData(InputStream x, int length)
			throws SQLException {
		// A null stream stores a null value and nothing is read.
		if (x == null) {
			setValue ((Object) null);
		} else {
			byte[] bytes = new byte[length];
			int len = 0;
	
			try {
				// read may return fewer bytes than asked, so the loop repeats until length bytes
				// are in. For length 10, reads of 6 and then 4 end with len 10. A length of 0
				// stores an empty array without reading.
				while (len < length) {
					int l = x.read(bytes, len, length- len);
					// Reaching the end of the stream before length bytes have arrived is reported
					// as a stream I/O error; no short value is stored.
					if (l == -1)
						throw new ADSException ("Data not available to read from InputStream. ",null, ADSException.AE_STREAM_IO_ERROR);
					len += l;
				}
	
				setValue (new BinaryData(bytes));
			} catch (IOException ex) {
				// I/O failures are rethrown as an SQLException carrying the stream I/O error code.
				throw new ADSException ("IO Error reading data from InputStream. " + ex.getMessage(), null, ADSException.AE_STREAM_IO_ERROR);
			}
		}
	}

	private BinaryCursor getBlobFromSet(ADSResultSet a_rs, int a_row, int a_colNumber) throws SQLException
	{
		checkRowIndex (a_row);
		BinaryCursor cursor = null;

		// The order matters: a null row yields no cursor, a pending value is wrapped directly, and
		// only otherwise is server data fetched with the row's cached length.
		if (isNull(a_row))
			cursor = null;
		else if (hasValue())
			cursor = new BinaryCursor(getBytesValue());
		else
			cursor = a_rs.getBinaryCursor(a_colNumber, this.lengths[a_row]);

		return cursor;
	}

	private byte[] getBytesValue ()
	{
		// Slot 0 holds the insert value and slot 1 the update value. The returned array is the
		// stored one, not a copy.
		BinaryData value =
			(BinaryData)(this.isInsertMode ? this.pending[0] : this.pending[1]);
		return value.data;
	}

	@Override
	int getType()
	{
		return 6;
	}

	@Override
	CharArrayBufferReader openStream(ADSResultSet rs, int row, int colNum)
		throws SQLException
	{
		checkRowIndex (row);

		if (isNull(row))
		{
			return null;
		}

		if (hasValue())
		{
			// The bytes are decoded with the platform default charset.
			String str = new String (this.getBytesValue());
            return new CharArrayBufferReader (str );
		}
		else
		{
			BinaryCursor cursor = rs.getBinaryCursor(colNum, this.lengths[row]);
			// A missing cursor, missing data or a zero length all give a null reader, not an empty
			// one.
			if (cursor != null && cursor.getData() != null && cursor.getLength() != 0 ) {
                String str2 = new String ( cursor.getData(), 0, cursor.getLength() );
				return new CharArrayBufferReader (str2);
			}
		}
		return null;
	}

	@Override
	void setReader(Reader x, int length)
			throws SQLException {
		if (x == null) {
			setValue ((Object) null);
		} else {
			char[] chars = new char[length];
			int len = 0;
	
			try {
				while (len < length) {
					// This is the same fill loop as for byte streams, counted in characters. The
					// text is then encoded by ValueBuffer.encodeString and stored as binary data.
					int l = x.read(chars, len, length- len);
					if (l == -1)
						throw new ADSException ("Data not available to read from InputStream. ",null, ADSException.AE_STREAM_IO_ERROR);
					len += l;
				}
	
				String str = new String (chars);
                byte b[] = ValueBuffer.encodeString (str, true, null);
				setValue (new BinaryData(b));
			} catch (IOException ex) {
				throw new ADSException ("IO Error reading data from InputStream. " + ex.getMessage(), null, ADSException.AE_STREAM_IO_ERROR);
			}
		}
	}

	@Override
	void setBytes(byte[] x)
			throws SQLException {
		BinaryData value = null;
		if(x == null) {
			value = null;
		}
		else {
			// The array is copied, so later changes to the caller's array do not alter the pending
			// value.
			int len = x.length;
			byte[] data = new byte[len];
			System.arraycopy(x, 0, data, 0, len);
			value = new BinaryData(data);
		}
		setValue(value);
	}

	@Override
	int getPrecision()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	void setString(String x)
			throws SQLException
	{
		BinaryData value = null;
		if (x != null)
		{
			// A null string stores a null value; any other text is converted by
			// BinaryData.fromString.
			value = BinaryData.fromString(x);
		}
		setValue(value);
	}

	@Override
	String readString(ADSResultSet rs, int row, int colNum)
		throws SQLException
	{
		String result = null;
		checkRowIndex (row);

		if (isNull(row))
		{
			result = null;
		}
		else if (hasValue())
		{
			result = BinaryData.bytesToString (getBytesValue());
		}
		else
		{
			BinaryCursor cursor = rs.getBinaryCursor(colNum, this.lengths[row]);
			if (cursor != null && cursor.getData() != null)
			{
				// Only the first getLength bytes of the cursor data are converted.
				result = BinaryData.bytesToString (cursor.getData (), cursor.getLength());
			}
		}
		return result;
	}

	@Override
	void setStream(InputStream is, int length)
			throws SQLException {
		setBinaryStreamData(is, length);
	}

	@Override
	BinaryCursor openCursor(ADSResultSet rs, int row, int colNum)
		throws SQLException
	{
		return getBlobFromSet(rs, row, colNum);
	}

	/**
	 * Default display size of the column.
	 *
	 * @return The display size of the column.
	 */
	@Override
	int getDisplaySize() {
		return 2147483647;
	}

	@Override
	Object readObject(ADSResultSet rs, int row, int colNum)
		throws SQLException                                                           {
		return getBytesFrom(rs, row, colNum);
	}

	@Override
	protected void writeValue(ValueBuffer buffer) throws SQLException {
		// Writes the whole pending array for the current mode, the same count that getValueLength
		// reports.
		byte[] bytes = this.getBytesValue();
		buffer.writeBytes (bytes, bytes.length);
	}

	@Override
	void setBinaryStream(InputStream x, int length)
		throws SQLException
	{
		setBinaryStreamData(x, length);
	}

	@Override
	BinaryCursor openBinary(ADSResultSet rs, int row, int colNum)
		throws SQLException
	{
		return getBlobFromSet(rs, row, colNum);
	}

	@Override
	protected int getValueLength() {
		int length = 0;
		byte[] value = this.getBytesValue();
		length = value.length;
		return length;
	}

	byte[] getBytesFrom(ADSResultSet rs, int row, int colNum)
			throws SQLException {
		byte[] result = null;
		checkRowIndex (row);
	
		if (isNull(row)) {
			return null;
		} else if (hasValue()) {
			// The pending bytes are copied so the caller cannot change the value waiting to be
			// written. Cursor data in the other branch is returned as it is.
			int len = getBytesValue().length;
			byte[] newArray = new byte[len];
			System.arraycopy(getBytesValue(), 0, newArray, 0, len);
	
			result = newArray;
		} else {
			BinaryCursor cursor = rs.getBinaryCursor(colNum, this.lengths[row]);
			if (cursor == null) {
				result = null;
			} else {
				result = (byte[]) cursor.getData ();
			}
		}
	
		return result;
	}
}
