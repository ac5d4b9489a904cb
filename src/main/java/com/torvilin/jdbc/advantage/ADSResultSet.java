/*
 * Presents a server cursor as a JDBC ResultSet. The constructor decides whether edits are allowed
 * and reads the first window straight from the connection's buffer. Every move goes through go,
 * which asks fetch for a new window when the target lies outside the cached one, and every getter
 * goes through col, which checks the position and sets pos and lastNull. Long values in stream and
 * binary columns are read on demand by readValue. Edits are staged in the column objects and sent
 * by change, while deletions are remembered locally.
 */
package com.torvilin.jdbc.advantage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Map;

/**
 * Result set over a server cursor. Rows arrive in windows (the first one with the execute reply,
 * later ones by FETCH) and are cached in the column classes; `row` is the absolute 0-based
 * position (-1 before the first row, totalRows after the last).
 */
class ADSResultSet implements ResultSet {

    private final ADSStmt stmt;
    private final ADSConnection conn;
    private final short cursorId;
    private final ColumnCache[] columns;
    private final boolean readOnly;
    /**
     * 0 means the default of 50 rows per fetch.
     */
    private int fetchSize;
    /**
     * Only stored and reported; fetch does not consult it.
     */
    private int fetchDirection = FETCH_FORWARD;
    /**
     * Row count of the whole cursor, refreshed by every window read and by an insert.
     */
    private int totalRows;
    /**
     * Absolute index of the first cached row; rows windowStart to windowStart + windowCount - 1
     * can be read without a request.
     */
    private int windowStart;
    private int windowCount;
    private int row = -1;
    // Index of the current row inside the window, set by col().
    private int pos;
    /**
     * Null state of the column last passed through col, which wasNull reports.
     */
    private boolean lastNull;
    private boolean closed;
    private SQLWarning warnings;
    /**
     * Set by moveToInsertRow and kept by insertRow; dropEdits clears it, so any move or
     * moveToCurrentRow leaves the insert row.
     */
    private boolean inserting;
    // Rows deleted through this result set: they stay in the cursor as holes.
    private final BitSet deleted = new BitSet();

    ADSResultSet(ADSStmt stmt, ADSConnection conn, int fetchSize, short cursorId, ColumnCache[] columns)
        throws SQLException {
        this.stmt = stmt;
        this.conn = conn;
        this.fetchSize = fetchSize;
        this.cursorId = cursorId;
        this.columns = columns;
        // A static cursor (or a read-only one) grants neither insert nor update on any column.
        boolean editable = false;
        // Example: a CONCUR_UPDATABLE statement whose columns all lack insert and update
        // permission still yields a read-only set, and getConcurrency reports CONCUR_READ_ONLY.
        for (ColumnCache c : columns)
            editable |= c.canInsert() || c.canUpdate();
        readOnly = stmt.concurrency == CONCUR_READ_ONLY || !editable;
        // Must come last: the connection's buffer has to sit at the window data of the execute
        // reply, and the columns must be in place for readWindow to fill.
        readWindow(conn.getBuffer());
    }

    private static ADSException err(int code) {
        return new ADSException("", null, code);
    }

    private void readWindow(ValueBuffer b) throws SQLException {
        // The layout is the total row count, the absolute start and the row count, then the values
        // row by row, each row listing every column in order. Example: 3 columns and 2 rows read
        // a0 b0 c0 a1 b1 c1. Each column's row storage is reset to the new count first, replacing
        // the old window.
        totalRows = b.readInt();
        windowStart = b.readInt();
        windowCount = b.readInt();
        for (ColumnCache c : columns)
            c.resetRows(windowCount);
        for (int r = 0; r < windowCount; r++)
            for (ColumnCache c : columns)
                c.readValue(b);
    }

    // Reads the reply prefix of a FETCH, READ VALUE or ROW CHANGE request.
    private ValueBuffer reply(ValueBuffer b, int expected) throws SQLException {
        b.receive(false);
        // The prefix is a status, a reply type and a handle that is read and dropped. A non-zero
        // status is thrown through the statement, and any type other than the expected one is an
        // internal error. The buffer comes back positioned after the prefix.
        int status = b.readInt();
        byte type = b.readByte();
        b.readInt();
        if (status != 0)
            stmt.throwServerError(status, type);
        if (type != expected)
            throw new ADSException("Unexpected reply type " + type + ".", null, ADSException.AE_INTERNAL_ERROR);
        return b;
    }

    private void fetch(int target) throws SQLException {
        // Example: fetchSize 0 fetches 50 rows. A forward or far jump starts the window at the
        // target. Moving back from windowStart 100 to target 99 with size 50 starts it at 50,
        // covering 50 to 99, and a target of 10 clamps to 0.
        int size = fetchSize == 0 ? 50 : fetchSize;
        // Moving backwards, the window ends at the target so that further previous() calls hit it.
        int start = target < windowStart ? Math.max(0, target - size + 1) : target;
        synchronized (conn) {
            ValueBuffer b = conn.getBuffer();
            // 15 equals the bytes written after it: request byte, handle, cursor id, start and
            // size (1 + 4 + 2 + 4 + 4).
            b.writeOpcode(15);
            b.writeByte((byte)0x10);
            b.writeInt(stmt.getStatementHandle());
            b.writeShort(cursorId);
            b.writeInt(start);
            b.writeInt(size);
            b.endHeader();
            // The reply must have type 1. The window's start and count come from the reply, not
            // from the request, so go checks the target against them again.
            readWindow(reply(b, 1));
        }
    }

    private BinaryCursor readValue(int col) throws SQLException {
        // Asks for one column's full value at the current absolute row, sending the column index
        // 0-based, so column 1 goes as 0. 13 equals the bytes written (1 + 4 + 2 + 4 + 2). The
        // type-1 reply carries the value as variable-length bytes.
        synchronized (conn) {
            ValueBuffer b = conn.getBuffer();
            b.writeOpcode(13);
            b.writeByte((byte)0x11);
            b.writeInt(stmt.getStatementHandle());
            b.writeShort(cursorId);
            b.writeInt(row);
            b.writeShort((short)(col - 1));
            b.endHeader();
            return new BinaryCursor(reply(b, 1).readVarBytes());
        }
    }

    BinaryCursor getCursor(int col, Object rowValue) throws SQLException {
        // Both accessors ignore the row value passed in and read the current row's value from the
        // server through readValue.
        return readValue(col);
    }

    BinaryCursor getBinaryCursor(int col, Object rowValue) throws SQLException {
        return readValue(col);
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw err(ADSException.AE_RESULTSET_CLOSED);
    }

    private void checkScroll() throws SQLException {
        checkOpen();
        // Forward-only sets refuse every move except next, and every position query as well.
        if (stmt.resultSetType == TYPE_FORWARD_ONLY)
            throw err(ADSException.AE_ILLEGAL_OPERATION);
    }

    private boolean go(int target) throws SQLException {
        // Any move first drops staged updates and leaves the insert row. A negative target means
        // before first, and a target in range but outside the window triggers fetch. If the window
        // still does not hold it, or it is past the end, the position becomes totalRows. Example:
        // with totalRows 120 and window 0 to 49, go(75) fetches a window starting at 75 and lands
        // there, while go(200) sends nothing and lands on 120.
        dropEdits();
        if (target < 0) {
            row = -1;
            return false;
        }
        if (target < totalRows && (target < windowStart || target >= windowStart + windowCount))
            fetch(target);
        if (target >= totalRows || target < windowStart || target >= windowStart + windowCount) {
            row = totalRows;
            return false;
        }
        row = target;
        return true;
    }

    private ColumnCache col(int i) throws SQLException {
        // Checks run in order: closed, index, before first, after last, deleted. pos is the row's
        // offset inside the window, so row 75 in a window starting at 50 is entry 25; lastNull is
        // set on every access, before the value is read.
        checkOpen();
        if (i < 1 || i > columns.length)
            throw err(ADSException.AE_INVALID_COLUMN_INDEX);
        if (row < 0)
            throw err(ADSException.AE_BEFORE_FIRST_ROW);
        if (row >= totalRows)
            throw err(ADSException.AE_AFTER_LAST_ROW);
        if (deleted.get(row))
            throw err(ADSException.AE_ROW_DELETED);
        pos = row - windowStart;
        ColumnCache c = columns[i - 1];
        lastNull = c.isNull(pos);
        return c;
    }

    // ---- moves

    public boolean next() throws SQLException {
        checkOpen();
        // The target is capped at totalRows, so calling next past the end keeps returning false
        // without growing row. Example: on an empty set, row -1 goes to 0, which equals totalRows,
        // so next returns false.
        return go(Math.min(row + 1, totalRows));
    }

    public boolean previous() throws SQLException {
        checkScroll();
        // From before first this is go(-2), which stays before first.
        return go(row - 1);
    }

    public boolean first() throws SQLException {
        checkScroll();
        return go(0);
    }

    public boolean last() throws SQLException {
        checkScroll();
        // On an empty set this is go(-1), which stays before first.
        return go(totalRows - 1);
    }

    public boolean absolute(int n) throws SQLException {
        checkScroll();
        // A positive n is 1-based and a negative one counts from the end: absolute(1) goes to 0,
        // absolute(-1) to totalRows - 1, absolute(0) to before first. A value past either end ends
        // before first or after last, without a request.
        return go(n >= 0 ? n - 1 : totalRows + n);
    }

    public boolean relative(int n) throws SQLException {
        checkScroll();
        // The sum is taken in long and clamped to -1..totalRows, so row 5 with n =
        // Integer.MAX_VALUE lands after last instead of wrapping to a negative int.
        return go((int)Math.max(-1, Math.min((long)row + n, totalRows)));
    }

    public void beforeFirst() throws SQLException {
        checkScroll();
        // Set directly, without go: nothing is fetched now, and the next move fetches as needed;
        // afterLast works the same way.
        row = -1;
    }

    public void afterLast() throws SQLException {
        checkScroll();
        row = totalRows;
    }

    public boolean isBeforeFirst() throws SQLException {
        checkScroll();
        // All four position predicates are false on an empty set.
        return row < 0 && totalRows > 0;
    }

    public boolean isAfterLast() throws SQLException {
        checkScroll();
        return row >= totalRows && totalRows > 0;
    }

    public boolean isFirst() throws SQLException {
        checkScroll();
        return row == 0 && totalRows > 0;
    }

    public boolean isLast() throws SQLException {
        checkScroll();
        // row >= 0 matters on an empty set, where row -1 would otherwise equal totalRows - 1.
        return row >= 0 && row == totalRows - 1;
    }

    public int getRow() throws SQLException {
        checkScroll();
        // 1-based row number, and 0 before first or after last.
        return row >= 0 && row < totalRows ? row + 1 : 0;
    }

    // ---- getters

    public boolean wasNull() throws SQLException {
        checkOpen();
        // Reflects the column last passed through col, whichever getter used it.
        return lastNull;
    }

    public String getString(int i) throws SQLException {
        ColumnCache c = col(i);
        // Stream columns read through this result set, which can fetch the whole value by
        // readValue; other columns answer from the window cache.
        return c instanceof StreamColumn ? ((StreamColumn)c).readString(this, pos, i) : c.getString(pos);
    }

    public boolean getBoolean(int i) throws SQLException {
        ColumnValue v = col(i).getBooleanValue(pos);
        // A null column gives false here and 0 in the numeric getters below; only wasNull tells it
        // apart from a stored false or 0.
        return v != null && v.booleanValue();
    }

    public byte getByte(int i) throws SQLException {
        ColumnValue v = col(i).getByteValue(pos);
        return v == null ? 0 : v.byteValue();
    }

    public short getShort(int i) throws SQLException {
        ColumnValue v = col(i).getShortValue(pos);
        return v == null ? 0 : v.shortValue();
    }

    public int getInt(int i) throws SQLException {
        ColumnValue v = col(i).getIntValue(pos);
        return v == null ? 0 : v.intValue();
    }

    public long getLong(int i) throws SQLException {
        ColumnValue v = col(i).getLongValue(pos);
        return v == null ? 0 : v.longValue();
    }

    public float getFloat(int i) throws SQLException {
        ColumnValue v = col(i).getFloatValue(pos);
        return v == null ? 0 : v.floatValue();
    }

    public double getDouble(int i) throws SQLException {
        ColumnValue v = col(i).getDoubleValue(pos);
        return v == null ? 0 : v.doubleValue();
    }

    public BigDecimal getBigDecimal(int i) throws SQLException {
        return col(i).getBigDecimal(pos);
    }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(i);
        // Example: 2.345 at scale 2 rounds HALF_UP to 2.35; a null stays null.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int i) throws SQLException {
        ColumnCache c = col(i);
        // Binary columns are handed this result set and the column number so they can read the
        // full value; the others answer from the cache.
        return c instanceof BinaryColumn ? ((BinaryColumn)c).getBytesFrom(this, pos, i) : c.getBytes(pos);
    }

    public Date getDate(int i) throws SQLException {
        ColumnCache c = col(i);
        // String columns are handed this result set and the column number as well, like the stream
        // and binary cases.
        return c instanceof StringColumn ? ((StringColumn)c).getSqlDate(this, pos, i) : c.getDate(pos);
    }

    public Date getDate(int i, Calendar cal) throws SQLException {
        // A null calendar falls back to the plain form. Among non-string columns only
        // DateColumnCache uses the calendar; the rest ignore it.
        if (cal == null)
            return getDate(i);
        ColumnCache c = col(i);
        if (c instanceof StringColumn)
            return ((StringColumn)c).getDate(this, pos, i, cal);
        return c instanceof DateColumnCache ? c.getDateWithCalendar(pos, cal) : c.getDate(pos);
    }

    public Time getTime(int i) throws SQLException {
        ColumnCache c = col(i);
        return c instanceof StringColumn ? ((StringColumn)c).getTime(this, pos, i) : c.getTime(pos);
    }

    // The column classes have no calendar form for times and timestamps.
    public Time getTime(int i, Calendar cal) throws SQLException {
        return getTime(i);
    }

    public Timestamp getTimestamp(int i) throws SQLException {
        ColumnCache c = col(i);
        return c instanceof StringColumn ? ((StringColumn)c).getTimestamp(this, pos, i) : c.getTimestamp(pos);
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        return getTimestamp(i);
    }

    public Object getObject(int i) throws SQLException {
        ColumnCache c = col(i);
        return c instanceof StreamColumn ? ((StreamColumn)c).readObject(this, pos, i) : c.getObject(pos);
    }

    private static InputStream stream(BinaryCursor b) {
        // A missing cursor or missing data gives null; otherwise the stream covers only the first
        // getLength bytes of the data array.
        return b == null || b.getData() == null ? null : new ByteArrayInputStream(b.getData(), 0, b.getLength());
    }

    public Reader getCharacterStream(int i) throws SQLException {
        ColumnCache c = col(i);
        // Non-stream columns are wrapped as a reader over their string value, with null staying
        // null.
        if (c instanceof StreamColumn)
            return ((StreamColumn)c).openStream(this, pos, i);
        String s = c.getString(pos);
        return s == null ? null : new CharArrayBufferReader(s);
    }

    public InputStream getAsciiStream(int i) throws SQLException {
        ColumnCache c = col(i);
        if (c instanceof StreamColumn)
            return stream(((StreamColumn)c).openCursor(this, pos, i));
        String s = c.getString(pos);
        // Non-stream strings are encoded as ISO-8859-1, where each character outside that set
        // becomes '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public InputStream getBinaryStream(int i) throws SQLException {
        ColumnCache c = col(i);
        if (c instanceof StreamColumn)
            return stream(((StreamColumn)c).openBinary(this, pos, i));
        // Non-stream columns give their cached bytes, and a null value gives a null stream.
        byte[] b = c.getBytes(pos);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public int findColumn(String label) throws SQLException {
        // Case-insensitive linear search, in which the first of duplicate names wins; labels are
        // matched against column names, which is what getColumnLabel returns.
        checkOpen();
        for (int i = 0; i < columns.length; i++)
            if (columns[i].getColumnName().equalsIgnoreCase(label))
                return i + 1;
        throw new ADSException("Column: " + label + ".", null, ADSException.AE_INVALID_COLUMN_NAME);
    }

    /**
     * Each label form looks the column up again before delegating to the index form.
     */
    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }

    // ---- state

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new MetaData over the same column objects on each call.
        return new MetaData(columns);
    }

    public void setFetchSize(int n) throws SQLException {
        checkOpen();
        // 0 is allowed and means the default of 50 at the next fetch; the window already cached is
        // kept.
        if (n < 0)
            throw new ADSException("Fetch size cannot be negative.", null, ADSException.AE_INVALID_OPTION);
        fetchSize = n;
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    public void setFetchDirection(int d) throws SQLException {
        checkOpen();
        if (d != FETCH_FORWARD && d != FETCH_REVERSE && d != FETCH_UNKNOWN)
            throw new ADSException("Invalid fetch direction.", null, ADSException.AE_INVALID_OPTION);
        fetchDirection = d;
    }

    public int getFetchDirection() throws SQLException {
        checkOpen();
        return fetchDirection;
    }

    public int getType() throws SQLException {
        checkOpen();
        return stmt.resultSetType;
    }

    public int getConcurrency() throws SQLException {
        checkOpen();
        // Reports read-only whenever the constructor found the set not editable, whatever
        // concurrency the statement asked for.
        return readOnly ? CONCUR_READ_ONLY : CONCUR_UPDATABLE;
    }

    public int getHoldability() throws SQLException {
        checkOpen();
        return HOLD_CURSORS_OVER_COMMIT;
    }

    public Statement getStatement() throws SQLException {
        checkOpen();
        return stmt;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings = null;
    }

    public void close() throws SQLException {
        // Only marks the set closed and tells the statement; no request is sent from here, and a
        // second close returns at once.
        synchronized (conn) {
            if (closed)
                return;
            closed = true;
            stmt.onResultSetClosed(this);
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw err(ADSException.AE_NOT_SUPPORTED);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    // ---- not supported

    public String getCursorName() throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    /**
     * Unicode streams, typed or mapped getObject forms and large-object getters are all refused.
     */
    public InputStream getUnicodeStream(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public InputStream getUnicodeStream(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public <T> T getObject(int i, Class<T> type) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public <T> T getObject(String l, Class<T> type) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Ref getRef(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Ref getRef(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Blob getBlob(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Blob getBlob(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Clob getClob(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Clob getClob(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Array getArray(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Array getArray(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public URL getURL(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public URL getURL(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public RowId getRowId(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public RowId getRowId(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public NClob getNClob(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public NClob getNClob(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public SQLXML getSQLXML(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public SQLXML getSQLXML(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public String getNString(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public String getNString(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Reader getNCharacterStream(int i) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public Reader getNCharacterStream(String l) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }

    // ---- row changes: staged in the column classes' edit buffers

    private SQLException notUpdatable() throws SQLException {
        // A closed set is rejected first; after that, a read-only set reports not updatable and an
        // editable one not supported.
        checkOpen();
        return err(readOnly ? ADSException.AE_RESULTSET_NOT_UPDATABLE : ADSException.AE_NOT_SUPPORTED);
    }

    private void checkEdit(boolean onInsertRow) throws SQLException {
        // Example: updateRow on the insert row throws AE_ON_INSERT_ROW, and insertRow anywhere
        // else throws AE_NOT_ON_INSERT_ROW.
        checkOpen();
        if (readOnly)
            throw err(ADSException.AE_RESULTSET_NOT_UPDATABLE);
        if (inserting != onInsertRow)
            throw err(inserting ? ADSException.AE_ON_INSERT_ROW : ADSException.AE_NOT_ON_INSERT_ROW);
    }

    // The column whose edit buffer an updateXxx call stages into: the insert row's or the current row's.
    private ColumnCache edit(int i) throws SQLException {
        // Passing inserting makes the row check always pass, so only a closed or read-only set is
        // refused here. On the insert row the index is checked inline, and a bad one falls through
        // to col, which rejects it; off that row, col also requires a valid, undeleted current
        // row.
        checkEdit(inserting);
        return inserting && i >= 1 && i <= columns.length ? columns[i - 1] : col(i);
    }

    // Drops staged updates and leaves the insert row.
    private void dropEdits() {
        inserting = false;
        for (ColumnCache c : columns) {
            c.cancelUpdate();
            c.clearInsertMode();
        }
    }

    // ROW CHANGE with the staged columns; an update reads the changed row back as a one-row window.
    private void change(byte op, int at) throws SQLException {
        // The size starts at 14, the fixed bytes written below (1 + 4 + 2 + 1 + 4 + 2), and adds
        // every column's field length, staged or not; n counts only the columns holding a value.
        // Example: three columns of field length 4, 8 and 10 with two staged give size 36 and n 2.
        int size = 14;
        short n = 0;
        for (ColumnCache c : columns) {
            size += c.getFieldLength();
            n += c.hasValue() ? 1 : 0;
        }
        // An update with nothing staged sends no request.
        if (op == 1 && n == 0)
            return;
        synchronized (conn) {
            ValueBuffer b = conn.getBuffer();
            b.writeOpcode(size);
            b.writeByte((byte)0x13);
            b.writeInt(stmt.getStatementHandle());
            b.writeShort(cursorId);
            b.writeByte(op);
            b.writeInt(at);
            b.writeShort(n);
            b.endHeader();
            // Each column writes itself, with its 0-based index, only when it holds a value.
            for (short i = 0; i < columns.length; i++)
                columns[i].writeIfPresent(b, i);
            // The reply must have type 7. An update (1) reads the changed row back as the new
            // window, an insert (2) reads the new total row count, and a delete (3) reads nothing
            // more.
            reply(b, 7);
            if (op == 1)
                readWindow(b);
            else if (op == 2)
                totalRows = b.readInt();
        }
    }

    public void updateRow() throws SQLException {
        // col(1) is called only to reject a call made before first, after last or on a deleted
        // row. Staged values are dropped only after the request returns, so a failed update keeps
        // them.
        checkEdit(false);
        col(1);
        change((byte)1, row);
        dropEdits();
    }

    // The new row is appended to the cursor (a position after the last row stays after it); the
    // cached window stays as it is.
    public void insertRow() throws SQLException {
        // Sent at position -1. Example: with 10 rows and row 10 (after last), the reply makes
        // totalRows 11, so row equals 11 - 1 and moves to 11, still after last; from row 9 it
        // stays at 9. Each column then restarts insert mode for the next insert, and inserting
        // stays true.
        checkEdit(true);
        change((byte)2, -1);
        if (row == totalRows - 1)
            row++;
        for (ColumnCache c : columns)
            c.startInsert();
    }

    public void deleteRow() throws SQLException {
        checkEdit(false);
        // Edits are dropped before the request, so they are lost even if the delete fails. The row
        // stays in the window and in totalRows, and its bit makes col reject it from then on.
        col(1);
        dropEdits();
        change((byte)3, row);
        deleted.set(row);
    }

    public void cancelRowUpdates() throws SQLException {
        // Refused on the insert row, where moveToCurrentRow discards the staged values instead.
        checkEdit(false);
        dropEdits();
    }

    public void moveToInsertRow() throws SQLException {
        // Allowed whether or not the set is already on the insert row; calling it again restarts
        // insert mode on every column.
        checkEdit(inserting);
        inserting = true;
        for (ColumnCache c : columns)
            c.startInsert();
    }

    public void moveToCurrentRow() throws SQLException {
        // The remembered row is unchanged, and leaving the insert row drops its staged values. Off
        // the insert row this only checks that the set is open and editable.
        checkEdit(inserting);
        if (inserting)
            dropEdits();
    }

    /**
     * Row-status queries and refreshRow are not offered; the error code still tells a read-only
     * set from an editable one.
     */
    public boolean rowUpdated() throws SQLException { throw notUpdatable(); }
    public boolean rowInserted() throws SQLException { throw notUpdatable(); }
    public boolean rowDeleted() throws SQLException { throw notUpdatable(); }
    public void refreshRow() throws SQLException { throw notUpdatable(); }

    /**
     * Each of these stages the value in the chosen column's edit buffer; nothing is sent until
     * updateRow or insertRow.
     */
    public void updateNull(int i) throws SQLException { edit(i).setNull(); }
    public void updateBoolean(int i, boolean x) throws SQLException { edit(i).setBoolean(x); }
    public void updateByte(int i, byte x) throws SQLException { edit(i).setByte(x); }
    public void updateShort(int i, short x) throws SQLException { edit(i).setShort(x); }
    public void updateInt(int i, int x) throws SQLException { edit(i).setInt(x); }
    public void updateLong(int i, long x) throws SQLException { edit(i).setLong(x); }
    public void updateFloat(int i, float x) throws SQLException { edit(i).setFloat(x); }
    public void updateDouble(int i, double x) throws SQLException { edit(i).setDouble(x); }
    public void updateBigDecimal(int i, BigDecimal x) throws SQLException { edit(i).setBigDecimal(x); }
    public void updateString(int i, String x) throws SQLException { edit(i).setString(x); }
    public void updateBytes(int i, byte[] x) throws SQLException { edit(i).setBytes(x); }
    public void updateDate(int i, Date x) throws SQLException { edit(i).setDate(x); }
    public void updateTime(int i, Time x) throws SQLException { edit(i).setTime(x); }
    public void updateTimestamp(int i, Timestamp x) throws SQLException { edit(i).setTimestamp(x); }
    /**
     * Stream and object updates are refused, with the code chosen by notUpdatable.
     */
    public void updateAsciiStream(int i, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(int i, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(int i, Reader x, int n) throws SQLException { throw notUpdatable(); }
    public void updateObject(int i, Object x, int scale) throws SQLException { throw notUpdatable(); }
    public void updateObject(int i, Object x) throws SQLException { throw notUpdatable(); }
    /**
     * The label forms resolve the column with findColumn first, so an unknown label throws
     * AE_INVALID_COLUMN_NAME before any edit check.
     */
    public void updateNull(String l) throws SQLException { updateNull(findColumn(l)); }
    public void updateBoolean(String l, boolean x) throws SQLException { updateBoolean(findColumn(l), x); }
    public void updateByte(String l, byte x) throws SQLException { updateByte(findColumn(l), x); }
    public void updateShort(String l, short x) throws SQLException { updateShort(findColumn(l), x); }
    public void updateInt(String l, int x) throws SQLException { updateInt(findColumn(l), x); }
    public void updateLong(String l, long x) throws SQLException { updateLong(findColumn(l), x); }
    public void updateFloat(String l, float x) throws SQLException { updateFloat(findColumn(l), x); }
    public void updateDouble(String l, double x) throws SQLException { updateDouble(findColumn(l), x); }
    public void updateBigDecimal(String l, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(l), x); }
    public void updateString(String l, String x) throws SQLException { updateString(findColumn(l), x); }
    public void updateBytes(String l, byte[] x) throws SQLException { updateBytes(findColumn(l), x); }
    public void updateDate(String l, Date x) throws SQLException { updateDate(findColumn(l), x); }
    public void updateTime(String l, Time x) throws SQLException { updateTime(findColumn(l), x); }
    public void updateTimestamp(String l, Timestamp x) throws SQLException { updateTimestamp(findColumn(l), x); }
    public void updateAsciiStream(String l, InputStream x, int n) throws SQLException { updateAsciiStream(findColumn(l), x, n); }
    public void updateBinaryStream(String l, InputStream x, int n) throws SQLException { updateBinaryStream(findColumn(l), x, n); }
    public void updateCharacterStream(String l, Reader x, int n) throws SQLException { updateCharacterStream(findColumn(l), x, n); }
    public void updateObject(String l, Object x, int scale) throws SQLException { updateObject(findColumn(l), x, scale); }
    public void updateObject(String l, Object x) throws SQLException { updateObject(findColumn(l), x); }

    /**
     * Large-object, array, row-id, XML, national-character and long-length stream updates are
     * refused with AE_NOT_SUPPORTED, whatever the concurrency.
     */
    public void updateRef(int i, Ref x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateRef(String l, Ref x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(int i, Blob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(String l, Blob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(int i, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(String l, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(int i, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBlob(String l, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(int i, Clob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(String l, Clob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(int i, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(String l, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(int i, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateClob(String l, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(int i, NClob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(String l, NClob x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(int i, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(String l, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(int i, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNClob(String l, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateArray(int i, Array x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateArray(String l, Array x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateRowId(int i, RowId x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateRowId(String l, RowId x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateSQLXML(int i, SQLXML x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateSQLXML(String l, SQLXML x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNString(int i, String x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNString(String l, String x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNCharacterStream(int i, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNCharacterStream(String l, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNCharacterStream(int i, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateNCharacterStream(String l, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateAsciiStream(int i, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateAsciiStream(String l, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateAsciiStream(int i, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateAsciiStream(String l, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBinaryStream(int i, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBinaryStream(String l, InputStream x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBinaryStream(int i, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateBinaryStream(String l, InputStream x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateCharacterStream(int i, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateCharacterStream(String l, Reader x, long n) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateCharacterStream(int i, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }
    public void updateCharacterStream(String l, Reader x) throws SQLException { throw err(ADSException.AE_NOT_SUPPORTED); }

    /**
     * Column metadata from the column classes.
     */
    static class MetaData implements ResultSetMetaData {
        /**
         * Shares the result set's column objects and checks no closed flag, so it keeps answering
         * after the set closes.
         */
        private final ColumnCache[] columns;

        MetaData(ColumnCache[] columns) {
            this.columns = columns;
        }

        private ColumnCache col(int i) throws SQLException {
            // Checks the 1-based index as the result set does, with no open or position check.
            if (i < 1 || i > columns.length)
                throw err(ADSException.AE_INVALID_COLUMN_INDEX);
            return columns[i - 1];
        }

        public int getColumnCount() { return columns.length; }
        public String getColumnName(int i) throws SQLException { return col(i).getColumnName(); }
        /**
         * The label is always the column name.
         */
        public String getColumnLabel(int i) throws SQLException { return col(i).getColumnName(); }
        public int getPrecision(int i) throws SQLException { return col(i).getPrecision(); }
        public int getScale(int i) throws SQLException { return col(i).getScale(); }
        public int getColumnDisplaySize(int i) throws SQLException { return col(i).getDisplaySize(); }
        public int isNullable(int i) throws SQLException { return col(i).isNullable() ? columnNullable : columnNoNulls; }
        /**
         * These two test the column's server type code directly: 15 and 18 are the codes
         * getColumnType maps to INTEGER and DECIMAL.
         */
        public boolean isAutoIncrement(int i) throws SQLException { return col(i).getType() == 15; }
        public boolean isCurrency(int i) throws SQLException { return col(i).getType() == 18; }
        public boolean isReadOnly(int i) throws SQLException { return !isWritable(i); }
        /**
         * Writable means the column grants update; insert permission alone does not count.
         */
        public boolean isWritable(int i) throws SQLException { return col(i).canUpdate(); }
        public boolean isDefinitelyWritable(int i) throws SQLException { return false; }
        /**
         * These call col only to validate the index, then return fixed answers.
         */
        public boolean isCaseSensitive(int i) throws SQLException { col(i); return true; }
        public boolean isSearchable(int i) throws SQLException { col(i); return true; }
        public String getSchemaName(int i) throws SQLException { col(i); return ""; }
        public String getTableName(int i) throws SQLException { col(i); return ""; }
        public String getCatalogName(int i) throws SQLException { col(i); return ""; }
        /**
         * Every value getColumnType returns is a valid JDBCType, so the name comes out as, for
         * example, INTEGER or OTHER.
         */
        public String getColumnTypeName(int i) throws SQLException { return JDBCType.valueOf(getColumnType(i)).getName(); }

        public boolean isSigned(int i) throws SQLException {
            // Example: type code 18 maps to DECIMAL and counts as signed, while code 1 maps to
            // BOOLEAN and does not.
            switch (getColumnType(i)) {
            case Types.NUMERIC: case Types.DECIMAL: case Types.DOUBLE: case Types.INTEGER:
            case Types.SMALLINT: case Types.BIGINT:
                return true;
            }
            return false;
        }

        public int getColumnType(int i) throws SQLException {
            // Several codes share one JDBC type, such as 10 and 17 for DOUBLE, and any code not
            // listed, such as 9, becomes OTHER.
            switch (col(i).getType()) {
            case 1: return Types.BOOLEAN;
            case 2: return Types.NUMERIC;
            case 3: return Types.DATE;
            case 4: case 20: return Types.CHAR;
            case 23: return Types.VARCHAR;
            case 26: return Types.NCHAR;
            case 27: return Types.NVARCHAR;
            case 5: case 8: return Types.LONGVARCHAR;
            case 28: return Types.LONGNVARCHAR;
            case 6: case 7: return Types.LONGVARBINARY;
            case 10: case 17: return Types.DOUBLE;
            case 11: case 15: return Types.INTEGER;
            case 12: return Types.SMALLINT;
            case 13: return Types.TIME;
            case 14: case 22: return Types.TIMESTAMP;
            case 16: return Types.BINARY;
            case 24: return Types.VARBINARY;
            case 18: return Types.DECIMAL;
            case 19: case 21: return Types.BIGINT;
            }
            return Types.OTHER;
        }

        public String getColumnClassName(int i) throws SQLException {
            // SMALLINT is reported as Integer and the binary types as byte[] under its JVM name
            // "[B", while text types, NCHAR and OTHER fall through to String.
            switch (getColumnType(i)) {
            case Types.BOOLEAN: return "java.lang.Boolean";
            case Types.NUMERIC: case Types.DECIMAL: return "java.math.BigDecimal";
            case Types.DATE: return "java.sql.Date";
            case Types.TIME: return "java.sql.Time";
            case Types.TIMESTAMP: return "java.sql.Timestamp";
            case Types.DOUBLE: return "java.lang.Double";
            case Types.INTEGER: case Types.SMALLINT: return "java.lang.Integer";
            case Types.BIGINT: return "java.lang.Long";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
            }
            return "java.lang.String";
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface.isInstance(this))
                return iface.cast(this);
            throw err(ADSException.AE_NOT_SUPPORTED);
        }

        public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    }
}
