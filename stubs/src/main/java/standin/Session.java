/*
 * STAND-IN database server (see StandInServer): one client connection of the driver's wire format,
 * with its H2 connection, statement handles and materialized cursors.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Session extends Thread {

    private static final Charset ISO = StandardCharsets.ISO_8859_1;

    final int id;
    private final StandInServer server;
    private final Socket socket;
    private final Map<Integer, Handle> handles = new HashMap<>();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private final DataOutputStream rp = new DataOutputStream(reply);
    private DataInputStream in;
    private OutputStream out;
    private StandInServer.Rc4 rc4;
    private Connection db;
    private volatile Statement running;
    private int timeoutMs;
    private int nextHandle;
    private short nextCursor;
    private int cur;

    /** A statement handle: prepared SQL, parameters collected so far, the open cursor. */
    private static final class Handle {
        final int id;
        PreparedStatement ps;
        Statement st;
        final Map<Integer, Object> params = new TreeMap<>();
        Cursor cursor;

        Handle(int id) {
            this.id = id;
        }

        void close() throws SQLException {
            cursor = null;
            if (st != null)
                st.close();
            if (ps != null)
                ps.close();
        }
    }

    /**
     * A cursor: the query's rows held in memory; table is the one table all columns come from, if any.
     * It is live (updatable) when key holds the result columns of that table's primary key.
     */
    private static final class Cursor {
        short id;
        int[] types;
        short[] lengths;
        short[] scales;
        String[] names;
        String[] cols;
        String table;
        int[] key;
        final List<Object[]> rows = new ArrayList<>();
    }

    Session(StandInServer server, Socket socket, int id) {
        super("standin-session-" + id);
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        this.id = id;
    }

    void shut() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void cancel() {
        Statement s = running;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException e) {
                // nothing running any more
            }
        }
    }

    @Override
    public void run() {
        try (socket) {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            ByteBuffer r = readFrame();
            byte op = r.get();
            if (op == 0x04) {
                Session s = server.session(r.getInt());
                if (s != null)
                    s.cancel();
                return;
            }
            if (op != 0x01)
                return;
            byte[] key = new byte[20];
            byte[] token = new byte[20];
            r.get(key).get(token);
            for (int i = 0; i < key.length; i++)
                key[i] ^= token[i];
            prefix(0, 7, id);
            send();
            rc4 = new StandInServer.Rc4(key);
            while (true) {
                r = readFrame();
                op = r.get();
                if (op == 0x03)
                    return;
                cur = 0;
                try {
                    if (!dispatch(op, r))
                        return;
                } catch (Exception e) {
                    reply.reset();
                    prefix(7200, 8, cur);
                    rp.writeByte(4);
                    var(("NativeError = 2121; " + (e instanceof SQLException ? e.getMessage() : e.toString())).getBytes(ISO));
                }
                send();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                if (db != null)
                    db.close();
            } catch (SQLException e) {
                // closing anyway
            }
            server.ended(this);
        }
    }

    /** Handles one request and writes its reply; false ends the session after the reply. */
    private boolean dispatch(byte op, ByteBuffer r) throws Exception {
        if (op == 0x02) {
            String catalog = str(r);
            String user = str(r);
            String password = str(r);
            if (!server.user.equals(user) || !server.password.equals(password)) {
                prefix(6423, 8, 0);
                rp.writeByte(4);
                var("Login failed: invalid user name or password.".getBytes(ISO));
                send();
                return false;
            }
            db = server.openDatabase(catalog);
            prefix(0, 7, id);
            rp.writeByte(1);
            return true;
        }
        if (db == null)
            throw new SQLException("Not logged in.");
        switch (op) {
        case 0x50:
            statement(r);
            break;
        case 0x10: {
            Handle h = handle(r.getInt());
            Cursor c = cursor(h, r.getShort());
            int start = r.getInt();
            prefix(0, 1, h.id);
            window(c, start, r.getInt());
            break;
        }
        case 0x11: {
            Handle h = handle(r.getInt());
            Cursor c = cursor(h, r.getShort());
            Object v = c.rows.get(r.getInt())[r.getShort()];
            prefix(0, 1, h.id);
            var(v instanceof byte[] ? (byte[]) v : v == null ? new byte[0] : v.toString().getBytes(ISO));
            break;
        }
        case 0x13:
            change(handle(r.getInt()), r);
            break;
        case 0x12:
            if (r.get() == 1)
                db.commit();
            else
                db.rollback();
            prefix(0, 7, 0);
            break;
        default:
            throw new SQLException("Unknown request " + op);
        }
        return true;
    }

    private void statement(ByteBuffer r) throws Exception {
        r.getShort();
        byte request = r.get();
        int h = r.getInt();
        cur = h;
        r.get();
        r.getShort();
        int nParams = r.getShort();
        int options = r.get();
        if (request == 2) {
            Handle hd = handles.remove(h);
            if (hd != null)
                hd.close();
            prefix(0, 7, h);
            return;
        }
        int cursorOptions = r.getShort();
        if (request != 0)
            r.getInt();
        r.getInt();
        int maxRows = r.getInt();
        if (r.get(r.position()) != 0) {
            int end = r.position();
            while (r.get(end) != 0)
                end++;
            String sql = new String(r.array(), r.position(), end - r.position(), StandardCharsets.UTF_8);
            Handle hd = h == 0 ? newHandle() : handle(h);
            cur = hd.id;
            if (request == 3) {
                hd.close();
                hd.ps = db.prepareStatement(sql);
                prefix(0, 7, hd.id);
                return;
            }
            if (hd.st != null)
                hd.st.close();
            hd.st = db.createStatement();
            execute(hd, hd.st, sql, options, cursorOptions, maxRows);
            return;
        }
        Handle hd = handle(h);
        r.get();
        int[] index = new int[nParams];
        int[] type = new int[nParams];
        int[] length = new int[nParams];
        for (int i = 0; i < nParams; i++) {
            index[i] = r.getShort();
            type[i] = r.get();
            length[i] = r.getInt();
            r.getInt();
            r.getShort();
        }
        for (int i = 0; i < nParams; i++) {
            byte[] b = new byte[type[i] == 0 ? 0 : length[i]];
            r.get(b);
            hd.params.put(index[i], param(type[i], b));
        }
        if (request == 0) {
            prefix(0, 5, h);
            return;
        }
        if (hd.ps == null)
            throw new SQLException("Statement handle " + h + " has no prepared SQL.");
        try {
            hd.ps.clearParameters();
            for (Map.Entry<Integer, Object> e : hd.params.entrySet())
                hd.ps.setObject(e.getKey(), e.getValue());
        } finally {
            hd.params.clear();
        }
        execute(hd, hd.ps, null, options, cursorOptions, maxRows);
    }

    private void execute(Handle hd, Statement st, String sql, int options, int cursorOptions, int maxRows)
            throws SQLException, IOException {
        hd.cursor = null;
        boolean autoCommit = (options & 0x01) != 0;
        if (db.getAutoCommit() != autoCommit)
            db.setAutoCommit(autoCommit);
        st.setMaxRows(Math.max(maxRows, 0));
        st.setQueryTimeout(timeoutMs > 0 ? (timeoutMs + 999) / 1000 : 0);
        boolean query;
        running = st;
        try {
            query = sql != null ? st.execute(sql) : ((PreparedStatement) st).execute();
        } finally {
            running = null;
        }
        if (!query) {
            prefix(0, 6, hd.id);
            rp.writeByte(2);
            rp.writeInt(st.getUpdateCount());
            rp.writeInt(0);
            return;
        }
        Cursor c = new Cursor();
        try (ResultSet rs = st.getResultSet()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            c.id = ++nextCursor;
            c.types = new int[n];
            c.lengths = new short[n];
            c.scales = new short[n];
            c.names = new String[n];
            c.cols = new String[n];
            c.table = md.getTableName(1);
            for (int i = 0; i < n; i++) {
                c.types[i] = wireType(md, i + 1);
                c.lengths[i] = (short) Math.min(md.getPrecision(i + 1), Short.MAX_VALUE);
                c.scales[i] = (short) Math.min(md.getScale(i + 1), Short.MAX_VALUE);
                c.names[i] = md.getColumnLabel(i + 1);
                c.cols[i] = md.getColumnName(i + 1);
                if (!md.getTableName(i + 1).equals(c.table))
                    c.table = null;
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++)
                    row[i] = read(rs, i + 1, c.types[i]);
                c.rows.add(row);
            }
            if ((cursorOptions & 0x01) == 0 && c.table != null && !c.table.isEmpty())
                c.key = key(md.getSchemaName(1), c);
        }
        hd.cursor = c;
        // An updatable cursor asked for (cursor option bit 0x01 clear) that cannot be live gets type 2.
        prefix(0, (cursorOptions & 0x01) == 0 && c.key == null ? 2 : 1, hd.id);
        rp.writeByte(1);
        rp.writeShort(c.id);
        rp.writeShort(c.types.length);
        for (int i = 0; i < c.types.length; i++) {
            rp.writeShort(c.types[i]);
            rp.writeShort(c.lengths[i]);
            rp.writeShort(c.scales[i]);
            rp.writeByte(c.key == null ? 0 : 0x06);
            byte[] name = c.names[i].getBytes(ISO);
            rp.writeShort(name.length);
            rp.write(name);
        }
        window(c, 0, 50);
    }

    /** The result columns of the table's primary key, or null if the table has none or one is missing. */
    private int[] key(String schema, Cursor c) throws SQLException {
        List<Integer> key = new ArrayList<>();
        try (ResultSet pk = db.getMetaData().getPrimaryKeys(null, schema, c.table)) {
            while (pk.next())
                key.add(Arrays.asList(c.cols).indexOf(pk.getString("COLUMN_NAME")));
        }
        c.table = q(schema) + "." + q(c.table);
        return key.isEmpty() || key.contains(-1) ? null : key.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * ROW CHANGE on a live cursor: the row's key values pick the table row. A deleted row stays in
     * the cursor (the client refuses to read it); update and insert reply with the row as stored.
     */
    private void change(Handle h, ByteBuffer r) throws Exception {
        Cursor c = cursor(h, r.getShort());
        byte op = r.get();
        int row = r.getInt();
        if (c.key == null)
            throw new SQLException("Cursor " + c.id + " is not updatable.");
        StringBuilder set = new StringBuilder(), marks = new StringBuilder(), where = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (int n = r.getShort(); n > 0; n--) {
            int i = r.getShort(), len = r.getInt(), t = c.types[i];
            byte[] b = new byte[len + (t == 4 || t == 23 ? 1 : 0)];
            r.get(b, 0, len);
            args.add(len == 0 ? null : param(t, b));
            set.append(set.length() == 0 ? "" : ", ").append(q(c.cols[i])).append(op == 1 ? " = ?" : "");
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        for (int k : c.key) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(q(c.cols[k])).append(" = ?");
            if (op != 2)
                args.add(c.rows.get(row)[k]);
        }
        String sql = op == 1 ? "UPDATE " + c.table + " SET " + set + where
                : op == 2 ? "INSERT INTO " + c.table + " (" + set + ") VALUES (" + marks + ")"
                : "DELETE FROM " + c.table + where;
        if (op != 3)
            sql = "SELECT " + String.join(", ", Arrays.stream(c.cols).map(Session::q).toArray(String[]::new))
                    + " FROM FINAL TABLE (" + sql + ")";
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++)
                ps.setObject(i + 1, args.get(i));
            if (op == 3) {
                ps.executeUpdate();
                prefix(0, 7, h.id);
                return;
            }
            Object[] v = new Object[c.types.length];
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                for (int i = 0; i < v.length; i++)
                    v[i] = read(rs, i + 1, c.types[i]);
            }
            if (op == 2)
                c.rows.add(v);
            else
                c.rows.set(row, v);
            prefix(0, 7, h.id);
            window(c, op == 2 ? c.rows.size() - 1 : row, 1);
        }
    }

    private static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static int wireType(ResultSetMetaData md, int col) throws SQLException {
        switch (md.getColumnType(col)) {
        case Types.BOOLEAN:
        case Types.BIT:
            return 1;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 2;
        case Types.DATE:
            return 3;
        case Types.CHAR:
            return 4;
        case Types.CLOB:
        case Types.LONGVARCHAR:
            return 5;
        case Types.BLOB:
        case Types.LONGVARBINARY:
            return 6;
        case Types.DOUBLE:
        case Types.REAL:
        case Types.FLOAT:
            return 10;
        case Types.INTEGER:
            return md.isAutoIncrement(col) ? 15 : 11;
        case Types.SMALLINT:
        case Types.TINYINT:
            return 12;
        case Types.TIME:
            return 13;
        case Types.TIMESTAMP:
            return 14;
        case Types.BINARY:
            return 16;
        case Types.VARBINARY:
            return 24;
        case Types.BIGINT:
            return 21;
        default:
            return 23;
        }
    }

    private static Object read(ResultSet rs, int col, int type) throws SQLException {
        Object v;
        switch (type) {
        case 1: v = rs.getBoolean(col); break;
        case 2: v = rs.getBigDecimal(col); break;
        case 3: v = rs.getObject(col, LocalDate.class); break;
        case 5: {
            String s = rs.getString(col);
            v = s == null ? null : s.getBytes(ISO);
            break;
        }
        case 6: case 16: case 24: v = rs.getBytes(col); break;
        case 10: v = rs.getDouble(col); break;
        case 11: v = rs.getInt(col); break;
        case 12: v = rs.getShort(col); break;
        case 13: v = rs.getObject(col, LocalTime.class); break;
        case 14: v = rs.getObject(col, LocalDateTime.class); break;
        case 15: case 21: v = rs.getLong(col); break;
        default: v = rs.getString(col);
        }
        return rs.wasNull() ? null : v;
    }

    /** ROW WINDOW: total, start, count, then each value as the driver's column classes read it. */
    private void window(Cursor c, int start, int count) throws IOException {
        int total = c.rows.size();
        start = Math.max(0, Math.min(start, total));
        int n = Math.max(0, Math.min(count, total - start));
        rp.writeInt(total);
        rp.writeInt(start);
        rp.writeInt(n);
        for (int row = start; row < start + n; row++) {
            for (int i = 0; i < c.types.length; i++) {
                Object v = c.rows.get(row)[i];
                rp.writeByte(v == null ? 1 : 0);
                if (v != null)
                    value(c.types[i], c.lengths[i], v);
            }
        }
    }

    private void value(int type, int length, Object v) throws IOException {
        switch (type) {
        case 1: rp.writeByte((Boolean) v ? 1 : 0); break;
        case 2: var(((BigDecimal) v).toPlainString().getBytes(ISO)); break;
        case 3: rp.write(v.toString().getBytes(ISO)); break;
        case 5: case 6: rp.writeInt(((byte[]) v).length); break;
        case 10: rp.writeDouble((Double) v); break;
        case 11: rp.writeInt((Integer) v); break;
        case 12: rp.writeShort((Short) v); break;
        case 13: rp.writeInt((int) (((LocalTime) v).toNanoOfDay() / 1000000)); break;
        case 14: {
            LocalDateTime t = (LocalDateTime) v;
            rp.writeInt((int) (t.toLocalTime().toNanoOfDay() / 1000000));
            rp.write(t.toLocalDate().toString().getBytes(ISO));
            break;
        }
        case 15: case 21: rp.writeLong((Long) v); break;
        case 16: rp.write(Arrays.copyOf((byte[]) v, length)); break;
        case 24: var((byte[]) v); break;
        default: var(((String) v).getBytes(ISO));
        }
    }

    /** A parameter value as the driver's column classes write it (ColumnCache.writeTrailer). */
    private static Object param(int type, byte[] b) throws SQLException {
        ByteBuffer w = ByteBuffer.wrap(b);
        switch (type) {
        case 0: return null;
        case 1: return b[0] != 0;
        case 2: return new BigDecimal(new String(b, ISO).trim());
        case 3: return java.sql.Date.valueOf(new String(b, ISO));
        case 4: case 23: return new String(b, 0, b.length - 1, ISO);
        case 5: case 20: return new String(b, ISO);
        case 26: case 27: return new String(b, 0, b.length - 2, StandardCharsets.UTF_16LE);
        case 28: return new String(b, StandardCharsets.UTF_16LE);
        case 6: case 7: case 16: case 24: return b;
        case 10: case 17: return w.getDouble();
        case 11: return w.getInt();
        case 12: return w.getShort();
        case 13: return LocalTime.ofNanoOfDay(w.getInt() * 1000000L);
        case 14: case 22: return Timestamp.valueOf(new String(b, ISO).trim());
        case 18: return BigDecimal.valueOf(w.getLong(), 4);
        case 15: case 19: case 21: return w.getLong();
        default: throw new SQLException("Unsupported parameter type " + type + ".");
        }
    }

    private Handle newHandle() {
        Handle hd = new Handle(++nextHandle);
        handles.put(hd.id, hd);
        return hd;
    }

    private Handle handle(int h) throws SQLException {
        cur = h;
        Handle hd = handles.get(h);
        if (hd == null)
            throw new SQLException("Invalid statement handle " + h + ".");
        return hd;
    }

    private static Cursor cursor(Handle hd, short id) throws SQLException {
        if (hd.cursor == null || hd.cursor.id != id)
            throw new SQLException("Invalid cursor " + id + ".");
        return hd.cursor;
    }

    private void prefix(int status, int type, int handle) throws IOException {
        rp.writeInt(status);
        rp.writeByte(type);
        rp.writeInt(handle);
    }

    private void var(byte[] b) throws IOException {
        rp.writeInt(b.length);
        rp.write(b);
    }

    private static String str(ByteBuffer r) {
        byte[] b = new byte[r.getInt()];
        r.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private ByteBuffer readFrame() throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        if (rc4 != null)
            rc4.process(len, 0, 4);
        byte[] b = new byte[ByteBuffer.wrap(len).getInt()];
        in.readFully(b);
        if (rc4 != null)
            rc4.process(b, 0, b.length);
        ByteBuffer r = ByteBuffer.wrap(b);
        timeoutMs = r.getInt();
        return r;
    }

    private void send() throws IOException {
        byte[] f = ByteBuffer.allocate(4 + reply.size()).putInt(reply.size()).put(reply.toByteArray()).array();
        reply.reset();
        if (rc4 != null)
            rc4.process(f, 0, f.length);
        out.write(f);
        out.flush();
    }
}
