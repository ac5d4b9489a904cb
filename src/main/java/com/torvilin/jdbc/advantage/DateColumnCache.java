/*
 * Holds a date column as java.sql.Date values, reporting type 3, precision 10 and a ten-character
 * yyyy-MM-dd text form. Rows arrive through readValue as ten ISO-8859-1 characters and are stored
 * in values; setters turn their input into a Date and hand it to setValue. Reads go through
 * getDateRaw, which picks the insert value, a pending update or the stored row, and writeValue
 * sends the same pending choice as ten bytes.
 */
package com.torvilin.jdbc.advantage;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateColumnCache
  extends BaseValueColumn
{
  static final String DATE_PATTERN = "yyyy-MM-dd";
  final SimpleDateFormat dateFormat;

  DateColumnCache(String name, short flags)
    throws SQLException
  {
    super(name, flags);
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  }

  private int typeCode()
  {
    return 4;
  }

  @Override
  int getType()
  {
    return 3;
  }

  @Override
  Date getDate(int row)
    throws SQLException
  {
    if (isNull(row))
      return null;
    return Date.valueOf(getString(row));
  }

  @Override
  Date getDateWithCalendar(int row, Calendar calendar)
    throws SQLException
  {
    if (isNull(row))
      return null;
    DateParts parts = DateParts.parse(getString(row));
    // Calendar.set with six fields leaves milliseconds untouched, hence the separate reset; the
    // date is fixed at midnight in the calendar's own time zone.
    calendar.set(parts.year, parts.month, parts.day, 0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return new Date(calendar.getTime().getTime());
  }

  @Override
  void readValue(ValueBuffer buffer)
    throws SQLException
  {
    // Checked first so the store at values[rowCount] stays within capacity.
    checkCapacity();
    Object value;
    if (buffer.readNullIndicator() != 0)
    {
      value = nullMarker;
    }
    else
    {
      try
      {
        // Date.valueOf rejects text not in yyyy-[m]m-[d]d form with IllegalArgumentException,
        // reported here as an internal error.
        value = Date.valueOf(buffer.readString(10, "ISO-8859-1"));
      }
      catch (IllegalArgumentException e)
      {
        throw new ADSException("Incorrect date format.", null, ADSException.AE_INTERNAL_ERROR);
      }
    }
    this.values[this.rowCount] = value;
    ++this.rowCount;
  }

  @Override
  void setDate(Date date)
    throws SQLException
  {
    Date value;
    if (date == null)
      value = null;
    else
      value = Date.valueOf(this.dateFormat.format(date));
    setValue(value);
  }

  @Override
  void setTimestamp(Timestamp timestamp)
    throws SQLException
  {
    Date value;
    if (timestamp == null)
      value = null;
    else
      value = Date.valueOf(timestamp.toString().substring(0, 10));
    setValue(value);
  }

  @Override
  int getPrecision()
  {
    return 10;
  }

  @Override
  void setString(String text)
    throws SQLException
  {
    Date value;
    if (text == null)
      value = null;
    else
      try
      {
        value = Date.valueOf(text);
      }
      catch (IllegalArgumentException e)
      {
        throw new ADSException("Incorrect date format.", null, ADSException.AE_CONVERSION_ERROR);
      }
    setValue(value);
  }

  @Override
  Timestamp getTimestamp(int row)
    throws SQLException
  {
    if (isNull(row))
      return null;
    try
    {
      return Timestamp.valueOf(new StringBuffer().append(getString(row)).append(" 00:00:00.000").toString());
    }
    catch (IllegalArgumentException e)
    {
      throw new ADSException(e.getMessage(), null, ADSException.AE_INTERNAL_ERROR);
    }
  }

  @Override
  String getString(int row)
    throws SQLException
  {
    if (isNull(row))
      return null;
    return this.dateFormat.format(getDateRaw(row));
  }

  @Override
  Object getObject(int row)
    throws SQLException
  {
    return getDate(row);
  }

  @Override
  int getDisplaySize()
  {
    return "yyyy-MM-dd".length();
  }

  @Override
  protected void writeValue(ValueBuffer buffer)
    throws SQLException
  {
    byte[] bytes = this.dateFormat.format((Date)((this.isInsertMode) ? this.pending[0] : this.pending[1])).getBytes();
    // The header already announced getValueLength() bytes, so a formatted date of any other
    // length, such as one with a five-digit year, is refused rather than sent.
    if (bytes.length != getValueLength())
      throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
    buffer.writeBytes(bytes, bytes.length);
  }

  @Override
  int getLength(int row)
    throws SQLException
  {
    return typeCode();
  }

  Date getDateRaw(int row)
    throws SQLException
  {
    checkRowIndex(row);
    // Insert mode reads pending[0] whatever the row; otherwise a pending update returns pending[1]
    // for any row, and only then is the stored row used.
    return (Date)((this.isInsertMode) ? this.pending[0] : (this.updatePending) ? this.pending[1] : this.values[row]);
  }

  @Override
  protected int getValueLength()
  {
    return "yyyy-MM-dd".length();
  }
}
