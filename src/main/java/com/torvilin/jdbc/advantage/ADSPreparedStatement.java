/*
 * Sends a SQL text with '?' markers to the server once, at construction, and then runs it
 * repeatedly with values bound per marker. Each setter builds a new column object, opens its
 * insert buffer, stages the value and stores the object in the slot for that marker. The
 * no-argument execute methods reuse ADSStmt's execute logic through runBound, whose flag makes the
 * overridden sendStatement send the params array instead of the SQL text. Binding, clearing and
 * executing all hold the connection's lock.
 */
package com.torvilin.jdbc.advantage;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Prepared statement: the SQL is prepared once on the server (request 3) and every execution sends
 * only the parameters, each staged in the insert buffer of a column object of the setter's type.
 */
class ADSPreparedStatement extends ADSStmt implements PreparedStatement {

    /**
     * Column name given to every parameter object.
     */
    private static final String PARAM = "parameter";
    // Insert permission, so that the column classes accept a staged value.
    private static final short FLAGS = 4;

    /**
     * A deferred setter, applied by bind after the column's insert buffer has been opened.
     */
    private interface Stage {
        void to(ColumnCache c) throws SQLException;
    }

    private final String sql;
    /**
     * One slot per counted '?', indexed from 0 while JDBC indexes start at 1; a slot is null until
     * set and again after clearParameters.
     */
    private final ColumnCache[] params;
    // Set while runBound runs an execute method.
    private boolean bound;

    ADSPreparedStatement(ADSConnection conn, String sql, int type, int concurrency) throws SQLException {
        super(conn, type, concurrency);
        // Null or empty SQL is refused before any request is sent.
        if (sql == null || sql.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        this.sql = sql;
        // Sized once from the SQL; the count never changes, since the SQL is final.
        params = new ColumnCache[countParameters(sql)];
        // bound is still false here, so the overridden sendStatement passes the SQL text; the
        // request and its reply are handled under the connection lock, so no other request can
        // come between them.
        synchronized (conn) {
            sendStatement(sql, null, (byte)3);
            readExecuteReply(true);
        }
    }

    // Counts the '?' markers outside quoted text.
    private static int countParameters(String sql) {
        // Only ' and " are tracked, and a quote is closed by the same character, so a doubled
        // quote inside text closes and reopens it and the scan stays inside. Example: SELECT *
        // FROM t WHERE a = ? AND b = 'x?''y' counts 1. An unclosed quote hides every marker after
        // it.
        int n = 0;
        char quote = 0;
        for (char ch : sql.toCharArray()) {
            if (quote != 0) {
                if (ch == quote)
                    quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '?') {
                n++;
            }
        }
        return n;
    }

    @Override
    void sendStatement(String s, ColumnCache[] columncache, byte request) throws SQLException {
        // While bound, both arguments are replaced: ADSStmt receives null text and the params
        // array. Outside runBound the call passes through unchanged, as it does for the
        // constructor's prepare.
        if (bound)
            super.sendStatement(null, params, request);
        else
            super.sendStatement(s, columncache, request);
    }

    // ---- execution: ADSStmt's own methods, with the parameters in place of the SQL text

    private interface Run<T> {
        /**
         * Lets runBound take lambdas that throw SQLException, which the java.util.function types
         * cannot.
         */
        T run() throws SQLException;
    }

    // Runs an ADSStmt execute method with bound set, so that sendStatement sends the parameters.
    private <T> T runBound(Run<T> run) throws SQLException {
        synchronized (connection) {
            // The lock is held for the whole run, so setters on other threads wait and cannot
            // change params mid-send. The finally block clears the flag even when execution
            // throws, so any later send takes the plain path.
            bound = true;
            try {
                return run.run();
            } finally {
                bound = false;
            }
        }
    }

    public ResultSet executeQuery() throws SQLException {
        // super reaches ADSStmt's execute methods, because this class's own one-argument forms
        // always throw; sql is passed along, but sendStatement replaces it with the parameters.
        return runBound(() -> super.executeQuery(sql));
    }

    public int executeUpdate() throws SQLException {
        return runBound(() -> super.executeUpdate(sql));
    }

    public boolean execute() throws SQLException {
        return runBound(() -> super.execute(sql));
    }

    /**
     * The forms taking SQL text are refused, since the statement stays tied to the SQL prepared in
     * the constructor.
     */
    public ResultSet executeQuery(String s) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public int executeUpdate(String s) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public boolean execute(String s) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void addBatch(String s) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void addBatch() throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public ResultSetMetaData getMetaData() throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }

    // ---- parameters

    private void bind(int i, ColumnCache c, Stage stage) throws SQLException {
        // Steps run in order: reject a closed statement, check the 1-based index, open the insert
        // buffer, stage the value, and only then store the column. A setter that throws therefore
        // leaves the previous binding in its slot. Example: with two markers, index 0 or 3 throws
        // AE_INVALID_PARAMETER_INDEX.
        synchronized (connection) {
            checkNotClosed();
            if (i < 1 || i > params.length)
                throw new ADSException("", null, ADSException.AE_INVALID_PARAMETER_INDEX);
            c.startInsert();
            stage.to(c);
            params[i - 1] = c;
        }
    }

    public void clearParameters() throws SQLException {
        synchronized (connection) {
            checkNotClosed();
            // Empties every slot; no request goes to the server.
            Arrays.fill(params, null);
        }
    }

    public void setNull(int i, int sqlType) throws SQLException {
        // The SQL type is ignored: every null is staged in a binary column.
        bind(i, new BinaryColumn(PARAM, FLAGS), ColumnCache::setNull);
    }

    public void setNull(int i, int sqlType, String typeName) throws SQLException {
        // typeName is ignored as well.
        setNull(i, sqlType);
    }

    public void setBoolean(int i, boolean x) throws SQLException {
        bind(i, new BooleanColumn(PARAM, FLAGS), c -> c.setBoolean(x));
    }

    public void setByte(int i, byte x) throws SQLException {
        // A byte goes into a short column, the narrowest integer column used by these setters.
        bind(i, new ShortColumn(PARAM, FLAGS), c -> c.setByte(x));
    }

    public void setShort(int i, short x) throws SQLException {
        bind(i, new ShortColumn(PARAM, FLAGS), c -> c.setShort(x));
    }

    public void setInt(int i, int x) throws SQLException {
        bind(i, new IntegerColumn(PARAM, FLAGS), c -> c.setInt(x));
    }

    public void setLong(int i, long x) throws SQLException {
        bind(i, new LongColumn(PARAM, FLAGS), c -> c.setLong(x));
    }

    public void setFloat(int i, float x) throws SQLException {
        // A float goes into the same double column class that setDouble uses.
        bind(i, new DoubleColumn(PARAM, FLAGS), c -> c.setFloat(x));
    }

    public void setDouble(int i, double x) throws SQLException {
        bind(i, new DoubleColumn(PARAM, FLAGS), c -> c.setDouble(x));
    }

    public void setBigDecimal(int i, BigDecimal x) throws SQLException {
        // A null BigDecimal becomes a NUMERIC null, which setNull stages in a binary column.
        if (x == null) {
            setNull(i, java.sql.Types.NUMERIC);
            return;
        }
        // A negative scale is raised to 0. The precision passed on is the length of the plain
        // string at that scale, with sign and point counted. Example: -12.345 gives scale 3 and
        // precision 7, and 1E+3 gives scale 0 with "1000", precision 4.
        int scale = Math.max(0, x.scale());
        bind(i, new NumericColumn(PARAM, FLAGS, x.setScale(scale).toString().length(), scale), c -> c.setBigDecimal(x));
    }

    // Unicode memo (type 28): UTF-16LE, two bytes per char, so the header length always matches.
    public void setString(int i, String x) throws SQLException {
        // A null string stages a null instead of calling setString.
        bind(i, new StringColumn(PARAM, FLAGS, true, ColumnCache.NULL_MARKER), x == null ? ColumnCache::setNull : c -> c.setString(x));
    }

    public void setBytes(int i, byte[] x) throws SQLException {
        // Null bytes, dates, times and timestamps are likewise staged as nulls in a column of the
        // setter's own type.
        bind(i, new BinaryColumn(PARAM, FLAGS), x == null ? ColumnCache::setNull : c -> c.setBytes(x));
    }

    public void setDate(int i, Date x) throws SQLException {
        bind(i, new DateColumnCache(PARAM, FLAGS), x == null ? ColumnCache::setNull : c -> c.setDate(x));
    }

    public void setTime(int i, Time x) throws SQLException {
        bind(i, new TimeColumn(PARAM, FLAGS), x == null ? ColumnCache::setNull : c -> c.setTime(x));
    }

    public void setTimestamp(int i, Timestamp x) throws SQLException {
        bind(i, new TimestampColumn(PARAM, FLAGS), x == null ? ColumnCache::setNull : c -> c.setTimestamp(x));
    }

    // The column classes have no calendar forms.
    public void setDate(int i, Date x, Calendar cal) throws SQLException {
        setDate(i, x);
    }

    public void setTime(int i, Time x, Calendar cal) throws SQLException {
        setTime(i, x);
    }

    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(i, x);
    }

    public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
        // The column is cast to StreamColumn to reach its stream setter, and the given length is
        // passed on as is.
        bind(i, new StringColumn(PARAM, FLAGS, ColumnCache.NULL_MARKER), c -> ((StreamColumn)c).setStream(x, length));
    }

    public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
        bind(i, new BinaryColumn(PARAM, FLAGS), x == null ? ColumnCache::setNull : c -> ((StreamColumn)c).setBinaryStream(x, length));
    }

    public void setCharacterStream(int i, Reader x, int length) throws SQLException {
        // Characters go into a Unicode string column, as in setString, and the reader is handed to
        // the column's setReader together with its length.
        bind(i, new StringColumn(PARAM, FLAGS, true, ColumnCache.NULL_MARKER), c -> ((StreamColumn)c).setReader(x, length));
    }

    public void setObject(int i, Object x) throws SQLException {
        // Dispatches on the runtime class. java.sql.Date, Time and Timestamp are sibling
        // subclasses of java.util.Date, so the order of those three tests does not matter. A plain
        // java.util.Date matches none of them and throws AE_UNSUPPORTED_PARAMETER_TYPE, as do
        // Character and any other unlisted class.
        if (x == null)
            setNull(i, java.sql.Types.NULL);
        else if (x instanceof String)
            setString(i, (String)x);
        else if (x instanceof BigDecimal)
            setBigDecimal(i, (BigDecimal)x);
        else if (x instanceof Boolean)
            setBoolean(i, (Boolean)x);
        else if (x instanceof Byte)
            setByte(i, (Byte)x);
        else if (x instanceof Short)
            setShort(i, (Short)x);
        else if (x instanceof Integer)
            setInt(i, (Integer)x);
        else if (x instanceof Long)
            setLong(i, (Long)x);
        else if (x instanceof Float)
            setFloat(i, (Float)x);
        else if (x instanceof Double)
            setDouble(i, (Double)x);
        else if (x instanceof byte[])
            setBytes(i, (byte[])x);
        else if (x instanceof Date)
            setDate(i, (Date)x);
        else if (x instanceof Time)
            setTime(i, (Time)x);
        else if (x instanceof Timestamp)
            setTimestamp(i, (Timestamp)x);
        else
            throw new ADSException("", null, ADSException.AE_UNSUPPORTED_PARAMETER_TYPE);
    }

    public void setObject(int i, Object x, int targetSqlType) throws SQLException {
        // The target SQL type is ignored; the value's class alone picks the setter.
        setObject(i, x);
    }

    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
        // Type and scale are both ignored, so a BigDecimal keeps its own scale.
        setObject(i, x);
    }

    // ---- not supported

    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setRef(int i, Ref x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setBlob(int i, Blob x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setClob(int i, Clob x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setArray(int i, Array x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setURL(int i, URL x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setRowId(int i, RowId x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNString(int i, String x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNClob(int i, NClob x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setClob(int i, Reader x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setBlob(int i, InputStream x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNClob(int i, Reader x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setAsciiStream(int i, InputStream x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setCharacterStream(int i, Reader x, long length) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setCharacterStream(int i, Reader x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setClob(int i, Reader x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setBlob(int i, InputStream x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
    public void setNClob(int i, Reader x) throws SQLException { throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED); }
}
