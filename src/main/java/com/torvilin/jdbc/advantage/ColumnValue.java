package com.torvilin.jdbc.advantage;

/**
 * One primitive column value; a null ColumnValue stands for SQL NULL. Each accessor is meant for
 * the primitive the value was made from.
 */
final class ColumnValue
{
    private final long longValue;
    private final double doubleValue;

    private ColumnValue(long l, double d)
    {
        longValue = l;
        doubleValue = d;
    }

    static ColumnValue of(boolean value) { return new ColumnValue(value ? 1 : 0, value ? 1 : 0); }
    static ColumnValue of(byte value) { return new ColumnValue(value, value); }
    static ColumnValue of(short value) { return new ColumnValue(value, value); }
    static ColumnValue of(int value) { return new ColumnValue(value, value); }
    static ColumnValue of(long value) { return new ColumnValue(value, value); }
    static ColumnValue of(float value) { return new ColumnValue((long)value, value); }
    static ColumnValue of(double value) { return new ColumnValue((long)value, value); }

    static ColumnValue valueOf(boolean value) { return of(value); }
    static ColumnValue valueOf(byte value) { return of(value); }
    static ColumnValue valueOf(short value) { return of(value); }
    static ColumnValue valueOf(int value) { return of(value); }
    static ColumnValue valueOf(long value) { return of(value); }
    static ColumnValue valueOf(float value) { return of(value); }
    static ColumnValue valueOf(double value) { return of(value); }

    boolean booleanValue() { return longValue != 0; }
    byte byteValue() { return (byte)longValue; }
    short shortValue() { return (short)longValue; }
    int intValue() { return (int)longValue; }
    long longValue() { return longValue; }
    float floatValue() { return (float)doubleValue; }
    double doubleValue() { return doubleValue; }
}
