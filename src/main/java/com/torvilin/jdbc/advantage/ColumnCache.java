/*
 * Caches one result-set column's values and the pending value for an update or insert, and
 * converts between the driver's Java types. The static helpers range-check a value against the
 * target type and throw an ADSException with AE_CONVERSION_ERROR when it does not fit; money moves
 * through them as a long scaled by 10000. Subclasses supply storage, getType, getValueLength and
 * writeValue, while this class uses isInsertMode and the two pending flags to decide whether a
 * column has anything to send. writeHeader plus writeTrailer, and writeIfPresent, serialize the
 * pending value, and getHeaderLength and getFieldLength report exactly the byte counts those
 * writes produce.
 */
package com.torvilin.jdbc.advantage;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

abstract class ColumnCache
{
  static final short SHORT_ONE = 1;
  static final int TYPE_FLAG_16 = 16;
  protected static final int FLAG_NONE = 0;
  static final int TYPE_NUMERIC_11 = 11;
  static final short SHORT_TWO = 2;
  static final int TYPE_CHAR_5 = 5;
  static final int TYPE_SIX = 6;
  static final int TYPE_EIGHTEEN = 18;
  protected static final int MONEY_SCALE = 10000;
  static final int TYPE_FOUR = 4;
  static final int TYPE_SEVENTEEN = 17;
  static final int TYPE_NINETEEN = 19;
  static final int TYPE_TWENTY_SIX = 26;
  static final int TYPE_TWENTY_THREE = 23;
  static final int TYPE_FOURTEEN = 14;
  static final int TYPE_TWENTY_SEVEN = 27;
  protected static final int MILLIS_PER_MINUTE = 60000;
  static final int TYPE_ONE = 1;
  static final int SHORT_TYPE_TWO = 2;
  protected static final int FLAG_ONE = 1;
  static final int TYPE_TWELVE = 12;
  protected static final int MILLIS_PER_HOUR = 3600000;
  static final int TYPE_THIRTEEN = 13;
  static final short SHORT_FOUR = 4;
  static final int TYPE_SEVEN = 7;
  static final int TYPE_TEN = 10;
  protected static final int FLAG_FOUR = 4;
  static final int TYPE_THIRTEEN_ALT = 13;
  static final int TYPE_TWENTY_FOUR = 24;
  static final int TYPE_THREE = 3;
  static final int TYPE_TWENTY_EIGHT = 28;
  protected static final int MILLIS_PER_DAY = 86400000;
  static final int TYPE_FIFTEEN = 15;
  static final ColumnContext NULL_MARKER = new ColumnContext();
  /**
   * Set while an update value waits; hasValue reads it only outside insert mode, and cancelUpdate
   * clears it.
   */
  boolean updatePending;
  /**
   * Chooses which pending flag hasValue consults and makes checkRowIndex accept any index;
   * startInsert sets it and clearInsertMode clears it.
   */
  boolean isInsertMode;
  /**
   * Pending flag for the insert row; startInsert resets it to false.
   */
  boolean insertPending;
  boolean nullable;
  /**
   * Number of cached rows; checkRowIndex bounds indexes by it, and advanceRow grows it no further
   * than getCapacity().
   */
  int rowCount;
  private String columnName;
  /**
   * Permission bits: 0x2 allows update and 0x4 allows insert, as read by canUpdate and canInsert.
   */
  private short columnFlags;
  private int position;

  public ColumnCache()
    throws SQLException
  {
    this.updatePending = false;
    this.isInsertMode = false;
    this.insertPending = false;
    this.nullable = true;
    this.rowCount = 0;
    throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
  }

  /**
   * Starts outside insert mode with no pending value, nullable, zero rows and position 0.
   */
  public ColumnCache(String name, short flags)
  {
    this.updatePending = false;
    this.isInsertMode = false;
    this.insertPending = false;
    this.nullable = true;
    this.rowCount = 0;
    this.columnName = name;
    this.columnFlags = flags;
    this.position = 0;
  }

  static byte toByteFromBoolean(boolean value)
  {
    return (byte)((value) ? 1 : 0);
  }

  /**
   * Rejects magnitudes beyond Double.MAX_VALUE first, since doubleValue would otherwise return an
   * infinity instead of failing.
   */
  static double toDoubleFromDecimal(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(new BigDecimal(1.7976931348623157E+308D)) > 0) || (value.compareTo(new BigDecimal(-1.7976931348623157E+308D)) < 0))
      throw new ADSException("Converting from BigDecimal to Double.", null, ADSException.AE_CONVERSION_ERROR);
    return value.doubleValue();
  }

  // Money values are held as longs scaled by 10000.
  static long toMoney(double value)
    throws SQLException
  {
    // The bounds are Long.MAX_VALUE divided by the scale, so the scaled product fits in a long;
    // the result is rounded to the nearest unit, so 12.34 becomes 123400.
    if ((value > 922337203685477.0D) || (value < -922337203685477.0D))
      throw new ADSException("Converting from Double to Money.", null, ADSException.AE_CONVERSION_ERROR);
    return Math.round(value * MONEY_SCALE);
  }

  static BigDecimal parseDecimal(String text)
    throws SQLException
  {
    try
    {
      // Trimming lets padded text parse; a null text fails on trim with a NullPointerException
      // rather than a conversion error.
      return new BigDecimal(text.trim());
    }
    catch (NumberFormatException e)
    {
      throw new ADSException("Malformed numeric string.", null, ADSException.AE_CONVERSION_ERROR);
    }
  }

  static boolean toBooleanFromLong(long value)
  {
    return value != 0L;
  }

  static byte moneyToByte(long money)
    throws SQLException
  {
    // Integer division drops the fraction toward zero before the range test, so -15000 (-1.5)
    // gives -1 and 1279999 (127.9999) still fits as 127.
    long whole = money / MONEY_SCALE;
    if ((whole > 127L) || (whole < -128L))
      throw new ADSException("Converting from Money to Byte.", null, ADSException.AE_CONVERSION_ERROR);
    return (byte)whole;
  }

  static int doubleToInt(double value)
    throws SQLException
  {
    // The bounds are the int range; the cast then truncates toward zero, so 3.9 gives 3, and NaN
    // passes both tests and becomes 0.
    if ((value > 2147483647.0D) || (value < -2147483648.0D))
      throw new ADSException("Converting from Double to Integer.", null, ADSException.AE_CONVERSION_ERROR);
    return (int)value;
  }

  static int decimalToInt(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(BigDecimal.valueOf(2147483647L)) > 0) || (value.compareTo(BigDecimal.valueOf(-2147483648L)) < 0))
      throw new ADSException("Converting from BigDecimal to Integer.", null, ADSException.AE_CONVERSION_ERROR);
    // compareTo ignores scale, and intValue drops any fraction after the range test, so 12.7 gives
    // 12.
    return value.intValue();
  }

  static byte decimalToByte(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(BigDecimal.valueOf(127L)) > 0) || (value.compareTo(BigDecimal.valueOf(-128L)) < 0))
      throw new ADSException("Converting from BigDecimal to Byte.", null, ADSException.AE_CONVERSION_ERROR);
    return (byte)value.intValue();
  }

  static float longToFloat(long value)
    throws SQLException
  {
    double asDouble = value;
    if ((asDouble > 3.4028234663852886E+38D) || (asDouble < -3.4028234663852886E+38D))
      throw new ADSException("Converting from Long to Float.", null, ADSException.AE_CONVERSION_ERROR);
    // The cast rounds to the nearest float, so large longs lose low digits: 16777217 comes back as
    // 16777216.
    return (float)asDouble;
  }

  static float stringToFloat(String text)
    throws SQLException
  {
    // Parsing as a double first means text such as 1e3 or 2.5 is accepted and then range-checked
    // as a float.
    return doubleToFloat(parseDouble(text));
  }

  static double parseDouble(String text)
    throws SQLException
  {
    try
    {
      // Double.parseDouble accepts surrounding whitespace and forms such as NaN or Infinity; its
      // own error message is carried into the ADSException.
      return Double.parseDouble(text);
    }
    catch (NumberFormatException e)
    {
      throw new ADSException(e.getMessage(), null, ADSException.AE_CONVERSION_ERROR);
    }
  }

  static int moneyToInt(long money)
    throws SQLException
  {
    long whole = money / MONEY_SCALE;
    if ((whole > 2147483647L) || (whole < -2147483648L))
      throw new ADSException("Converting from Money to Integer.", null, ADSException.AE_CONVERSION_ERROR);
    return (int)whole;
  }

  static byte stringToByte(String text)
    throws SQLException
  {
    // A fractional string is truncated after the byte range test, so "12.9" yields 12.
    return doubleToByte(parseDouble(text));
  }

  static float decimalToFloat(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(new BigDecimal(3.4028234663852886E+38D)) > 0) || (value.compareTo(new BigDecimal(-3.4028234663852886E+38D)) < 0))
      throw new ADSException("Converting from BigDecimal to Float.", null, ADSException.AE_CONVERSION_ERROR);
    return value.floatValue();
  }

  static int longToInt(long value)
    throws SQLException
  {
    if ((value > 2147483647L) || (value < -2147483648L))
      throw new ADSException("Converting from Long to Integer.", null, ADSException.AE_CONVERSION_ERROR);
    return (int)value;
  }

  static long moneyToLong(long money)
    throws SQLException
  {
    long whole = money / MONEY_SCALE;
    if ((whole > 9223372036854775807L) || (whole < -9223372036854775808L))
      throw new ADSException("Converting from Money to Long.", null, ADSException.AE_CONVERSION_ERROR);
    return whole;
  }

  static long doubleToLong(double value)
    throws SQLException
  {
    if ((value > 9.223372036854776E+018D) || (value < -9.223372036854776E+018D))
      throw new ADSException("Converting from Double to Long.", null, ADSException.AE_CONVERSION_ERROR);
    return (long)value;
  }

  static long decimalToLong(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(BigDecimal.valueOf(9223372036854775807L)) > 0) || (value.compareTo(BigDecimal.valueOf(-9223372036854775808L)) < 0))
      throw new ADSException("Converting from BigDecimal to Long.", null, ADSException.AE_CONVERSION_ERROR);
    return value.longValue();
  }

  static boolean stringToBoolean(String text)
    throws SQLException
  {
    // Any nonzero number is true and zero is false, so "0.0" gives false and "-2" true; words such
    // as true are not numbers and raise a conversion error.
    return doubleToBoolean(parseDouble(text));
  }

  static float moneyToFloat(long money)
    throws SQLException
  {
    // Dividing in floating point keeps the fraction, unlike the truncating integer conversions:
    // 25000 becomes 2.5f.
    double value = money / 10000.0D;
    if ((value > 3.4028234663852886E+38D) || (value < -3.4028234663852886E+38D))
      throw new ADSException("Converting from Money to Float.", null, ADSException.AE_CONVERSION_ERROR);
    return (float)value;
  }

  static byte doubleToByte(double value)
    throws SQLException
  {
    if ((value > 127.0D) || (value < -128.0D))
      throw new ADSException("Converting from Double to Byte.", null, ADSException.AE_CONVERSION_ERROR);
    return (byte)value;
  }

  static byte longToByte(long value)
    throws SQLException
  {
    if ((value > 127L) || (value < -128L))
      throw new ADSException("Converting from Long to Byte.", null, ADSException.AE_CONVERSION_ERROR);
    return (byte)value;
  }

  static long floatToMoney(float value)
  {
    // The float widens to double before scaling, so its binary error shows through: 0.1f times
    // 10000 is about 1000.0000149, which rounds to 1000. No range test is made; Math.round clamps
    // results beyond the long range.
    return Math.round(value * 10000.0D);
  }

  static long decimalToMoney(BigDecimal value)
    throws SQLException
  {
    // The limits are Long.MAX_VALUE shifted four places left, 922337203685477.5807, so the shifted
    // value fits in a long; longValue then drops digits past the fourth decimal, so 1.23456
    // becomes 12345.
    if ((value.compareTo(BigDecimal.valueOf(9223372036854775807L, 4)) > 0) || (value.compareTo(BigDecimal.valueOf(-9223372036854775807L, 4)) < 0))
      throw new ADSException("Converting from BigDecimal to Money.", null, ADSException.AE_CONVERSION_ERROR);
    return value.movePointRight(4).longValue();
  }

  static short stringToShort(String text)
    throws SQLException
  {
    return doubleToShort(parseDouble(text));
  }

  static long longToMoney(long value)
    throws SQLException
  {
    // The limits keep the value times 10000 inside a long; 5 becomes 50000.
    if ((value > 922337203685477L) || (value < -922337203685477L))
      throw new ADSException("Converting from Long to Money.", null, ADSException.AE_CONVERSION_ERROR);
    return value * MONEY_SCALE;
  }

  static long stringToMoneyLong(String text)
    throws SQLException
  {
    // Unlike stringToMoney, the parsed value is not scaled: "12.75" yields 12, with the fraction
    // dropped by longValue.
    return decimalToLong(parseDecimal(text));
  }

  static short doubleToShort(double value)
    throws SQLException
  {
    if ((value > 32767.0D) || (value < -32768.0D))
      throw new ADSException("Converting from Double to Short.", null, ADSException.AE_CONVERSION_ERROR);
    return (short)value;
  }

  static short decimalToShort(BigDecimal value)
    throws SQLException
  {
    if ((value.compareTo(BigDecimal.valueOf(32767L)) > 0) || (value.compareTo(BigDecimal.valueOf(-32768L)) < 0))
      throw new ADSException("Converting from BigDecimal to Short.", null, ADSException.AE_CONVERSION_ERROR);
    return (short)value.intValue();
  }

  static String twoDigitString(int value)
  {
    // Values below 10 get a leading zero: 7 gives "07", 12 gives "12".
    return ((value < 10) ? new StringBuffer().append("0").append(Integer.toString(value)).toString() : Integer.toString(value));
  }

  static long stringToMoney(String text)
    throws SQLException
  {
    // The text is scaled by 10000 through decimalToMoney, so "12.75" yields 127500.
    return decimalToMoney(parseDecimal(text));
  }

  static short longToShort(long value)
    throws SQLException
  {
    if ((value > 32767L) || (value < -32768L))
      throw new ADSException("Converting from Long to Short.", null, ADSException.AE_CONVERSION_ERROR);
    return (short)value;
  }

  static boolean doubleToBoolean(double value)
  {
    // NaN counts as true because it never equals zero.
    return value != 0.0D;
  }

  static long intToMoney(int value)
  {
    // The long literal makes the multiplication happen in long arithmetic, so Integer.MAX_VALUE
    // scales without overflow.
    return value * 10000L;
  }

  static float doubleToFloat(double value)
    throws SQLException
  {
    if ((value > 3.4028234663852886E+38D) || (value < -3.4028234663852886E+38D))
      throw new ADSException("Converting from Double to Float.", null, ADSException.AE_CONVERSION_ERROR);
    return (float)value;
  }

  static int stringToInt(String text)
    throws SQLException
  {
    return doubleToInt(parseDouble(text));
  }

  static short moneyToShort(long money)
    throws SQLException
  {
    long whole = money / MONEY_SCALE;
    if ((whole > 32767L) || (whole < -32768L))
      throw new ADSException("Converting from Money to Short.", null, ADSException.AE_CONVERSION_ERROR);
    return (short)whole;
  }

  static boolean decimalToBoolean(BigDecimal value)
  {
    // compareTo ignores scale, so 0.000 counts as false.
    return value.compareTo(BigDecimal.valueOf(0L)) != 0;
  }

  abstract int getType();

  Date getDate(int row)
    throws SQLException
  {
    // Default for column types with no date form, failing with a conversion error; date-holding
    // subclasses override it, as with the other date and time getters and setters here.
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  Date getDateWithCalendar(int row, Calendar calendar)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  abstract void setByte(byte value)
    throws SQLException;

  abstract void setFloat(float value)
    throws SQLException;

  abstract void readValue(ValueBuffer buffer)
    throws SQLException;

  /**
   * Writes 13 bytes: a 2-byte index, a 1-byte type, a 4-byte length, then a 4-byte and a 2-byte
   * zero; the value follows in writeTrailer. A pending null goes out as type 0 with length 0.
   */
  void writeHeader(ValueBuffer buffer, int index)
    throws SQLException
  {
    buffer.writeShort((short)index);
    if (isPendingNull())
      buffer.writeByte((byte)0);
    else
      buffer.writeByte((byte)getType());
    if (isPendingNull())
      buffer.writeInt(0);
    else
      // Types 4/23 carry one extra trailing byte, types 26/27 two.
      switch (getType())
      {
      case 4:
      case 23:
        buffer.writeInt(getValueLength() + 1);
        break;
      case 26:
      case 27:
        buffer.writeInt(getValueLength() + 2);
        break;
      default:
        buffer.writeInt(getValueLength());
      }
    buffer.writeInt(0);
    buffer.writeShort((short)0);
  }

  void setDate(Date date)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  void setTime(Time time)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  void setTimestamp(Timestamp timestamp)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  abstract void setShort(short value)
    throws SQLException;

  abstract void setBytes(byte[] value)
    throws SQLException;

  /**
   * Writes nothing and returns false when no value is pending; otherwise writes a 2-byte index and
   * a 4-byte length, then the value, or a length of 0 and no value for a pending null.
   * getFieldLength counts these same bytes.
   */
  boolean writeIfPresent(ValueBuffer buffer, short index)
    throws SQLException
  {
    if (!hasValue())
      return false;
    buffer.writeShort(index);
    if (isPendingNull())
      buffer.writeInt(0);
    else
    {
      buffer.writeInt(getValueLength());
      writeValue(buffer);
    }
    return true;
  }

  /**
   * Totals what writeHeader and writeTrailer emit together: 13 header bytes plus the value and its
   * trailing zero bytes, so a 10-byte value of type 4 needs 10 + 13 + 1 = 24.
   */
  int getHeaderLength()
    throws SQLException
  {
    if (isPendingNull())
      return 13;
    switch (getType())
    {
    case 4:
    case 23:
      return getValueLength() + 14;
    case 26:
    case 27:
      return getValueLength() + 15;
    }
    return getValueLength() + 13;
  }

  abstract boolean isNull(int row)
    throws SQLException;

  abstract int getPrecision();

  abstract ColumnValue getDoubleValue(int row)
    throws SQLException;

  abstract void setString(String value)
    throws SQLException;

  abstract ColumnValue getLongValue(int row)
    throws SQLException;

  void startInsert()
  {
    this.isInsertMode = true;
    this.insertPending = false;
  }

  Timestamp getTimestamp(int row)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  protected abstract boolean isPendingNull();

  String getColumnName()
  {
    return this.columnName;
  }

  void checkRowIndex(int row)
    throws SQLException
  {
    // Outside insert mode a row must lie in 0 to rowCount - 1; in insert mode every index is
    // accepted.
    if (((row < 0) || (row >= this.rowCount)) && (!this.isInsertMode))
      throw new ADSException("Invalid row number.", null, ADSException.AE_INTERNAL_ERROR);
  }

  abstract int getScale();

  abstract ColumnValue getBooleanValue(int row)
    throws SQLException;

  abstract void setDouble(double value)
    throws SQLException;

  void writeTrailer(ValueBuffer buffer)
    throws SQLException
  {
    // Must follow writeHeader: it sends the value and then the zero bytes whose size writeHeader
    // already added to the length, and for a pending null it sends nothing, matching the zero
    // length.
    if (isPendingNull())
      return;
    writeValue(buffer);
    switch (getType())
    {
    case 4:
    case 23:
      buffer.writeByte((byte)0);
      break;
    case 26:
    case 27:
      buffer.writeShort((short)0);
      break;
    }
  }

  boolean canInsert()
  {
    return (this.columnFlags & 0x4) != 0;
  }

  abstract byte[] getBytes(int row)
    throws SQLException;

  int getFieldLength()
  {
    // Mirrors writeIfPresent: 0 when it writes nothing, 6 for the index and length alone, or those
    // 6 plus the value length.
    if (!hasValue())
      return 0;
    if (isPendingNull())
      return 6;
    return getValueLength() + 6;
  }

  abstract void commitUpdate(int row)
    throws SQLException;

  abstract String getString(int row)
    throws SQLException;

  void cancelUpdate()
  {
    this.updatePending = false;
  }

  abstract ColumnValue getByteValue(int row)
    throws SQLException;

  boolean canUpdate()
  {
    return (this.columnFlags & 0x2) != 0;
  }

  abstract BigDecimal getBigDecimal(int row)
    throws SQLException;

  void checkWritePermission()
    throws SQLException
  {
    // Only the permission for the current mode is checked: in insert mode the insert bit alone
    // matters, otherwise the update bit.
    if (this.isInsertMode)
    {
      if (!canInsert())
        throw new ADSException(new StringBuffer().append("Insert permission is not granted on this column: ").append(getColumnName()).toString(), null, ADSException.AE_NO_INSERT_PERMISSION);
    }
    else if (!canUpdate())
      throw new ADSException(new StringBuffer().append("Update permission is not granted on this column: ").append(getColumnName()).toString(), null, ADSException.AE_NO_UPDATE_PERMISSION);
  }

  abstract void setLong(long value)
    throws SQLException;

  abstract Object getObject(int row)
    throws SQLException;

  abstract void setNull()
    throws SQLException;

  abstract int getDisplaySize();

  abstract ColumnValue getIntValue(int row)
    throws SQLException;

  abstract void resetRows(int rows);

  abstract void setInt(int value)
    throws SQLException;

  protected abstract void writeValue(ValueBuffer buffer)
    throws SQLException;

  abstract void setBoolean(boolean value)
    throws SQLException;

  boolean hasValue()
  {
    // In insert mode only the insert flag counts, so a pending update does not make the insert row
    // appear to have a value.
    return (this.isInsertMode) ? this.insertPending : this.updatePending;
  }

  abstract int getLength(int row)
    throws SQLException;

  void checkCapacity()
    throws SQLException
  {
    // Throws once rowCount has reached getCapacity(), so a caller can store at index rowCount only
    // after this passes.
    if (this.rowCount >= getCapacity())
      throw new ADSException("Column cache full.", null, ADSException.AE_INTERNAL_ERROR);
  }

  void clearInsertMode()
  {
    this.isInsertMode = false;
  }

  abstract int getCapacity();

  Time getTime(int row)
    throws SQLException
  {
    throw new ADSException("", null, ADSException.AE_CONVERSION_ERROR);
  }

  abstract void setBigDecimal(BigDecimal value)
    throws SQLException;

  boolean isNullable()
  {
    return this.nullable;
  }

  protected abstract int getValueLength();

  abstract ColumnValue getFloatValue(int row)
    throws SQLException;

  abstract ColumnValue getShortValue(int row)
    throws SQLException;

  void advanceRow()
    throws SQLException
  {
    // Checking before incrementing keeps rowCount no higher than getCapacity().
    checkCapacity();
    ++this.rowCount;
  }
}
