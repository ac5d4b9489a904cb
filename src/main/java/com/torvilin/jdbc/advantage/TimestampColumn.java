package com.torvilin.jdbc.advantage;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Column caching java.sql.Timestamp objects. Server rows arrive as milliseconds since midnight
 * plus a 10-character date. Written values are the 23-character text form of TIMESTAMP_PATTERN.
 */
class TimestampColumn extends BaseValueColumn {
	/**
	 * Used for padding timestamps.
	 */
	private    static final String zeros = "0000";
	/**
	 * Format of a full timestamp value.
	 */
	static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Boolean indicating if the column should be in string mode or not.
	 */
	boolean stringMode = false;

    TimestampColumn(String name, short byteType) throws SQLException
    {
        super (name, byteType);
    }

    TimestampColumn(String name, short byteType, boolean stringMode) throws SQLException
    {
        super (name, byteType);
        this.stringMode = stringMode;
    }

    /**
     * Builds a timestamp string from a date and a time of day.
     *
     * @param time Milliseconds since midnight.
     * @param date The date part of the timestamp.
     * @return The timestamp string.
     * @throws SQLException if the time is outside of one day.
     */
    static String formatTime(int time, String date) throws SQLException {

        String hour;
        String minute;
        String seconds;
        String mills;
        int tempTime;
        // Only 0 up to MILLIS_PER_DAY - 1 is accepted; anything else is a conversion error. For
        // example, 45296789 becomes 12:34:56.789.
        if (time < MILLIS_PER_DAY && time >= 0 ) {
            tempTime = time / MILLIS_PER_HOUR;
            hour = twoDigitString (tempTime);
            time -= MILLIS_PER_HOUR * tempTime;

            tempTime = time / MILLIS_PER_MINUTE;
            minute = twoDigitString(tempTime);
            time -= MILLIS_PER_MINUTE * tempTime;

            tempTime = time / 1000;
            seconds = twoDigitString( tempTime );
            time -= 1000 * tempTime;

            mills = twoDigitString(time);
            // Padded to at least three digits, since a shorter fraction such as ".05" would parse
            // as 50 ms.
            if (mills.length() < 3) {
                mills = '0' + mills;
            }
        }
        else {
            throw new ADSException ("Invalid Time value.", null, ADSException.AE_CONVERSION_ERROR);
        }

        StringBuffer timestamp = new StringBuffer();
        timestamp
        .append(date)
        .append(" ")
        .append(hour)
        .append(':')
        .append(minute)
        .append(':')
        .append(seconds)
        .append('.')
        .append(mills);

        return timestamp.toString();
    }

    /**
     * Used for determining the current time length.
     *
     * @return The length of the time value as a byte array.
     */
    private int getTimeLength() {
        return 8;
    }

    /**
     * Gets the pending or cached timestamp of a row.
     *
     * @param row The row index.
     * @return The stored timestamp.
     * @throws SQLException
     */
    private Timestamp getStoredTimestamp(int row) throws SQLException {
        checkRowIndex (row);
        // In insert mode the insert slot is used even when nothing is pending, so callers check
        // isNull first.
        return (Timestamp)(isInsertMode ? pending[0] : updatePending ? pending[1] : values[row]);
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getType()
     */
    @Override
    int getType() {
        return 14;
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getDate(int)
     */
    @Override
    Date getDate(int row) throws SQLException {
        if(isNull (row)) {
            return null;
        }

        String string = getString(row);
        // Timestamp.toString starts with yyyy-mm-dd, so the first 10 characters are the date.
        String dt = string.substring(0, 10);
        return Date.valueOf(dt);
    }

    /**
     * Reads the next value in from the buffer.
     *
     * @param buffer The buffer the value is read from.
     */
    @Override
    void readValue(ValueBuffer buffer) throws SQLException {
        checkCapacity();
        if (buffer.readNullIndicator() != 0) {
            // Null rows store the marker and still advance rowCount.
            this.values[this.rowCount] = this.nullMarker;
        }
        else {
            int iTime = buffer.readInt();
            String dtVal = buffer.readString (10, "ISO-8859-1");
            try {
                Timestamp val = Timestamp.valueOf (formatTime(iTime, dtVal));
                this.values[this.rowCount] = val;
            }
            catch (java.lang.IllegalArgumentException e) {
                // A value that formats but fails to parse is reported as an internal error, not a
                // conversion error.
                throw new ADSException("Incorrect timestamp format.", null, ADSException.AE_INTERNAL_ERROR);
            }

        }
        this.rowCount++;
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#setDate(java.sql.Date)
     */
    @Override
    void setDate(Date date) throws SQLException {
        Object val = null;
        if(date != null) {
            StringBuffer buf = new StringBuffer();
            // dateFormat uses the JVM default time zone, and the time part is set to midnight.
            buf.append(dateFormat.format(date))
            .append(" 00:00:00.000");
            val = Timestamp.valueOf(buf.toString());
        }

        setValue(val);
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#setTime(java.sql.Time)
     */
    @Override
    void setTime(Time time) throws SQLException {
        Object val = null;
        if (time != null) {
            StringBuffer buf = new StringBuffer();
            // A time alone is stored on the epoch date. Time.toString has no fraction, so the
            // milliseconds are 0.
            buf.append("1970-01-01")
            .append(" ")
            .append(time.toString());
            val = Timestamp.valueOf(buf.toString());
        }

        setValue(val);
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#setTimestamp(java.sql.Timestamp)
     */
    @Override
    void setTimestamp(Timestamp timestamp) throws SQLException {
        Object val = null;
        if (timestamp != null) {
            // Rebuilt from its string form, so the stored object is a new Timestamp. writeValue
            // rounds the stored value in place, and this keeps the caller's object unchanged.
            val = Timestamp.valueOf (timestamp.toString());
        }
        setValue(val);
    }

    /**
     * Gets the precision of this column.
     *
     * @return The precision of the column.
     */
    @Override
    int getPrecision() {
        return 19;
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#setString(java.lang.String)
     */
    @Override
    void setString(String value) throws SQLException {
        Object val = null;
        if (value != null) {
            try {
                val = Timestamp.valueOf (value);
            }
            catch (IllegalArgumentException e) {
                throw new ADSException("Incorrect timestamp format.", null, ADSException.AE_CONVERSION_ERROR);
            }
        }
        setValue(val);
    }

    /**
     * @param row The row index.
     * @return The timestamp of the row, or null.
     * @throws SQLException
     */
    @Override
    Timestamp getTimestamp(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }

        try {
            String string = getString(row);
            // Parsing the string form returns a new object on each call, so callers cannot change
            // the cached value.
            return Timestamp.valueOf (string);
        }
        catch (java.lang.IllegalArgumentException e) {
            throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
        }
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getString(int)
     */
    @Override
    String getString(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }
        Timestamp timestamp = getStoredTimestamp(row);
        return timestamp.toString();
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getObject(int)
     */
    @Override
    Object getObject(int row) throws SQLException {
        return getTimestamp (row);
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getDisplaySize()
     */
    @Override
    int getDisplaySize() {
        return TIMESTAMP_PATTERN.length();
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#writeValue(com.torvilin.jdbc.advantage.ValueBuffer)
     */
    @Override
    protected void writeValue(ValueBuffer buffer) throws SQLException {
        // This rounds the pending Timestamp itself, so after a write the pending value holds the
        // rounded time.
        Timestamp stamp = (Timestamp)(isInsertMode ? pending[0] : pending[1]);

        int nanos = stamp.getNanos();
        int millis = nanos/1000000;
        int remainder = nanos%1000000;

        /* Rounds the value to the nearest millisecond */
        if (remainder >= 500000) {
            ++millis;
            // Rolling over to 1000 ms adds one second. For example, 999,600,000 ns becomes the
            // next second with .000.
            if (millis == 1000) {
                stamp.setTime(stamp.getTime() + 1000);
                millis = 0;
            }
        }

        // This must follow setTime, which replaces the nanos from the millisecond time.
        stamp.setNanos(millis * 1000000);

        String val = stamp.toString();
        byte[] bytes = val.getBytes();
        buffer.writeBytes (bytes, bytes.length);

        /* Pads a shortened fraction up to the full pattern length */
        if (bytes.length < TIMESTAMP_PATTERN.length()) {
            // Timestamp.toString drops trailing zeros. For example, ".0" gives 21 characters, and
            // two '0' bytes bring it to 23.
            buffer.writeBytes (zeros.getBytes(), TIMESTAMP_PATTERN.length() - bytes.length);
        }
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getLength(int)
     */
    @Override
    protected int getLength(int row) {
        // The cached length is getTimeLength() for every row, while getValueLength gives the 23
        // characters actually written.
        return getTimeLength();
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getValueLength()
     */
    @Override
    protected int getValueLength() {
        return TIMESTAMP_PATTERN.length();
    }

    /**
     * Indicates whether the column is in string mode.
     *
     * @return True if the column is in string mode.
     */
    boolean isStringMode() {
        return stringMode;
    }

    /* (non-Javadoc)
     * @see com.torvilin.jdbc.advantage.ColumnCache#getTime(int)
     */
    @Override
    Time getTime(int row) throws SQLException {
        if (isNull(row)) {
            return null;
        }

        String timestr = getString(row);
        // Characters 11 to 18 of Timestamp.toString are hh:mm:ss.
        return Time.valueOf (timestr.substring(11, 19));
    }
}
