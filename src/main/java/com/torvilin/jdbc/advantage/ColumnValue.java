/*
 * Carries one primitive as both a long and a double, so any accessor can be called whatever the
 * source type; integral sources fill both exactly, while float and double sources are truncated
 * toward zero for the long.
 */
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

    static ColumnValue valueOf(boolean value) { return new ColumnValue(value ? 1 : 0, value ? 1 : 0); }
    static ColumnValue valueOf(byte value) { return new ColumnValue(value, value); }
    static ColumnValue valueOf(short value) { return new ColumnValue(value, value); }
    static ColumnValue valueOf(int value) { return new ColumnValue(value, value); }
    static ColumnValue valueOf(long value) { return new ColumnValue(value, value); }
    /**
     * Truncation example: valueOf(-2.9) has longValue -2, and valueOf(0.5) has booleanValue false.
     */
    static ColumnValue valueOf(float value) { return new ColumnValue((long)value, value); }
    static ColumnValue valueOf(double value) { return new ColumnValue((long)value, value); }

    boolean booleanValue() { return longValue != 0; }
    /**
     * Narrowing wraps rather than clamps: valueOf(300).byteValue() is 44.
     */
    byte byteValue() { return (byte)longValue; }
    short shortValue() { return (short)longValue; }
    int intValue() { return (int)longValue; }
    long longValue() { return longValue; }
    float floatValue() { return (float)doubleValue; }
    double doubleValue() { return doubleValue; }
}
