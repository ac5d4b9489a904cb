/*
 * JUnit tests that use the driver only through java.sql. The server and its adssys login are
 * started once for the whole class, and its port is read back into url. Each test opens its own
 * connection and checks results, ADSException error codes and metadata. failure runs a block and
 * returns the SQLException it throws, so a test can assert on the code directly.
 */
package com.torvilin.jdbc.advantage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInServer;

/** The driver, through DriverManager against the stand-in server. */
public class DriverTest {

    /**
     * Shared by all tests: set in startServer and stopped in stopServer.
     */
    static StandInServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, Files.createTempDirectory("standin"), "adssys", "secret").start();
        // The catalog path travels in the URL. The port comes from the started server rather than
        // being fixed.
        url = "jdbc:torvilin:advantage://127.0.0.1:" + server.getPort() + ";catalog=C:\\dados\\driver_test.add";
        // Loads ADSDriver so its class initialization has run before DriverManager is asked to
        // connect to url.
        Class.forName("com.torvilin.jdbc.advantage.ADSDriver");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Opens a new connection with the good login. Each caller closes it.
     */
    static Connection open() throws SQLException {
        return DriverManager.getConnection(url, "adssys", "secret");
    }

    /**
     * Any other exception, or none at all, becomes an AssertionError, so a test fails unless r
     * throws exactly an SQLException.
     */
    static SQLException failure(ThrowingRunnable r) {
        try {
            r.run();
        } catch (SQLException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no SQLException");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void runsTheAppsStatementsWithItsUrl() throws Exception {
        // The app's URL has spaces around ';' and '='. The connection must still open, and the
        // scanner table must exist and start empty.
        String appUrl = "jdbc:torvilin:advantage://127.0.0.1:" + server.getPort() + "; catalog = C:\\dados\\scan_farmapro.add";
        try (Connection c = DriverManager.getConnection(appUrl, "adssys", "secret")) {
            assertFalse(c.createStatement().executeQuery(" SELECT * FROM scanner").next());
            PreparedStatement ps = c.prepareStatement("INSERT INTO scanner(chave, binary) VALUES (?, ?)");
            ps.setString(1, "35240112345678000190650010000000011000000019");
            // The bytes 0xFF 0xD8 1 2 must survive the round trip through setBytes and getBytes
            // unchanged.
            ps.setBytes(2, new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = c.createStatement().executeQuery(" SELECT * FROM scanner");
            assertTrue(rs.next());
            assertEquals("35240112345678000190650010000000011000000019", rs.getString("chave"));
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}, rs.getBytes("binary"));
        }
    }

    @Test
    public void connectsWithEveryPropertyAndRefusesBadValuesAndLogins() throws Exception {
        // Sets every connection property at once. QueryTimeout=7 becomes the timeout of new
        // statements, and the other four settings are expected to give connection flags 0x1B.
        try (Connection c = DriverManager.getConnection(url + ";ShowDeleted=true;TableType=adt;LockType=proprietary;"
                + "CharType=oem;QueryTimeout=7", "adssys", "secret")) {
            Statement st = c.createStatement();
            assertEquals(7, st.getQueryTimeout());
            assertEquals(0x1B, ((ADSConnection) c).getConnectionFlags());
            ResultSet rs = st.executeQuery("SELECT 1");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // The explicit close is followed by a second one when the try block ends, and that
            // second close must not throw.
            c.close();
            assertTrue(c.isClosed());
        }
        // A TableType outside the listed choices (adt, cdx, ntx, vfp) is refused with the
        // invalid-connection-string code. The message names the property after its bracketed
        // prefix.
        SQLException badType = failure(() -> DriverManager.getConnection(url + ";TableType=dbf", "adssys", "secret"));
        assertEquals(ADSException.AE_INVALID_CONNECTION_STRING, badType.getErrorCode());
        assertTrue(badType.getMessage().endsWith("]Invalid property value for property <TableType>"));
        Properties p = new Properties();
        p.setProperty("user", "adssys");
        p.setProperty("password", "secret");
        // Properties can come through a Properties object too. LockType shared fails with its own
        // code. LockType is then set to compatible so that only CharType klingon is wrong in the
        // next attempt.
        p.setProperty("LockType", "shared");
        assertEquals(ADSException.AE_INVALID_LOCKTYPE, failure(() -> DriverManager.getConnection(url, p)).getErrorCode());
        p.setProperty("LockType", "compatible");
        p.setProperty("CharType", "klingon");
        assertEquals(ADSException.AE_INVALID_CHARSETTYPE, failure(() -> DriverManager.getConnection(url, p)).getErrorCode());
        assertEquals(ADSException.DBNET_AUTHENT_ERROR,
                failure(() -> DriverManager.getConnection(url, "adssys", "wrong")).getErrorCode());
        // getPropertyInfo must list catalog first and carry the four TableType choices at index 4.
        DriverPropertyInfo[] info = DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
        assertEquals("catalog", info[0].name);
        assertArrayEquals(new String[] {"adt", "cdx", "ntx", "vfp"}, info[4].choices);
    }

    @Test
    public void readsEveryColumnTypeAcrossFetchWindows() throws Exception {
        try (Connection c = open(); Statement st = c.createStatement()) {
            // One column of each SQL type being tested, and id is an identity column, so the
            // inserts below fill it.
            st.execute("CREATE TABLE every_type (id INTEGER GENERATED BY DEFAULT AS IDENTITY, flag BOOLEAN,"
                    + " amount DECIMAL(10,2), born DATE, code CHAR(6), name VARCHAR(20), note CLOB, photo BLOB,"
                    + " ratio DOUBLE, qty INTEGER, small SMALLINT, at TIME, stamp TIMESTAMP, fixed BINARY(3),"
                    + " var VARBINARY(8), big BIGINT)");
            // Sixty rows, with every value derived from X in SYSTEM_RANGE(1, 60). For X = 2: flag
            // is true (even), amount is 2.25, born is 2024-02-28 plus 2 days (2024-03-01, a leap
            // year), note is memomemo, ratio is 0.5, qty is 2000 and big is 20000000000.
            st.execute("INSERT INTO every_type (flag, amount, born, code, name, note, photo, ratio, qty, small, at, stamp,"
                    + " fixed, var, big) SELECT MOD(X, 2) = 0, X + 0.25, DATEADD(DAY, X, DATE '2024-02-28'), 'c' || X, 'name' || X,"
                    + " REPEAT('memo', X), X'CAFE', X / 4.0, X * 1000, X, TIME '10:20:30', TIMESTAMP '2024-01-02 03:04:05',"
                    + " X'010203', X'0A0B', X * 10000000000 FROM SYSTEM_RANGE(1, 60)");
            // Row 61 sets only id, so all its other columns are null.
            st.execute("INSERT INTO every_type (id) VALUES (61)");

            // A fetch size of 7 for 61 rows. Checks at rows 2, 58 and 61 read values near the
            // start and at the end of the result.
            st.setFetchSize(7);
            ResultSet rs = st.executeQuery("SELECT * FROM every_type ORDER BY id");
            int rows = 0;
            while (rs.next()) {
                rows++;
                if (rows == 2) {
                    assertEquals(2, rs.getLong("id"));
                    assertTrue(rs.getBoolean("flag"));
                    assertEquals(new BigDecimal("2.25"), rs.getBigDecimal("amount"));
                    assertEquals("2024-03-01", rs.getDate("born").toString());
                    // code is CHAR(6), a fixed length, so the value is trimmed before it is
                    // compared.
                    assertEquals("c2", rs.getString("code").trim());
                    assertEquals("name2", rs.getString("name"));
                    assertEquals("memomemo", rs.getString("note"));
                    assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, rs.getBytes("photo"));
                    assertEquals(0.5, rs.getDouble("ratio"), 0);
                    assertEquals(2000, rs.getInt("qty"));
                    assertEquals(2, rs.getShort("small"));
                    assertEquals("10:20:30", rs.getTime("at").toString());
                    assertEquals("2024-01-02 03:04:05.0", rs.getTimestamp("stamp").toString());
                    assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("fixed"));
                    // getString on a VARBINARY column gives its bytes in upper-case hex: {10, 11}
                    // reads as 0A0B.
                    assertEquals("0A0B", rs.getString("var"));
                    assertArrayEquals(new byte[] {10, 11}, rs.getBytes("var"));
                    assertArrayEquals(new byte[] {10, 11}, rs.getBinaryStream("var").readAllBytes());
                    assertEquals(20000000000L, rs.getLong("big"));
                    // wasNull refers to the last getter, getLong on big, which was not null.
                    assertFalse(rs.wasNull());
                    // The CLOB and the BLOB can also be read as streams: eight chars give
                    // memomemo, and the first byte is 0xCA.
                    try (Reader r = rs.getCharacterStream("note"); InputStream in = rs.getBinaryStream("photo")) {
                        char[] text = new char[8];
                        assertEquals(8, r.read(text));
                        assertEquals("memomemo", new String(text));
                        assertEquals(0xCA, in.read());
                    }
                }
                if (rows == 58)
                    assertEquals("memo".repeat(58), rs.getString(7));
                if (rows == 61) {
                    assertNull(rs.getString("note"));
                    // A null INTEGER reads as 0, and only wasNull tells it apart from a stored 0.
                    assertEquals(0, rs.getInt("qty"));
                    assertTrue(rs.wasNull());
                }
            }
            assertEquals(61, rows);

            // The metadata is read after the loop has reached the end. It must still describe all
            // 16 columns, with names in upper case, as created unquoted.
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(16, md.getColumnCount());
            assertEquals("NAME", md.getColumnName(6));
            assertEquals(Types.INTEGER, md.getColumnType(10));
            assertEquals(2, md.getScale(3));
            assertEquals(7, rs.findColumn("NOTE"));
            assertEquals(ADSException.AE_INVALID_COLUMN_NAME, failure(() -> rs.findColumn("nothing")).getErrorCode());
            rs.close();

            // setMaxRows(5) caps this query at five of the 61 rows.
            st.setMaxRows(5);
            ResultSet limited = st.executeQuery("SELECT id FROM every_type");
            int count = 0;
            while (limited.next())
                count++;
            assertEquals(5, count);
        }
    }

    @Test
    public void scrollsWhereTheTypeAllows() throws Exception {
        try (Connection c = open()) {
            // Only the scroll-insensitive type allows last, absolute and relative. A default
            // forward-only result set gets AE_ILLEGAL_OPERATION from last.
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setFetchSize(3);
            ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 100)");
            assertTrue(rs.last());
            assertEquals(100, rs.getInt(1));
            // absolute(40) and then previous land on 39. relative(-38) from 39 reaches row 1, so
            // isFirst holds.
            assertTrue(rs.absolute(40));
            assertTrue(rs.previous());
            assertEquals(39, rs.getInt(1));
            assertTrue(rs.relative(-38));
            assertTrue(rs.isFirst());
            rs.afterLast();
            assertFalse(rs.next());
            ResultSet forward = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 2)");
            assertEquals(ADSException.AE_ILLEGAL_OPERATION, failure(forward::last).getErrorCode());
        }
    }

    @Test
    public void countsUpdatesBatchesAndTransactions() throws Exception {
        try (Connection c = open(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE counted (n INTEGER PRIMARY KEY)");
            // Inserts rows 1 to 3. The UPDATE then changes 2 and 3 into 12 and 13, so the update
            // count is 2.
            assertEquals(3, st.executeUpdate("INSERT INTO counted SELECT X FROM SYSTEM_RANGE(1, 3)"));
            assertFalse(st.execute("UPDATE counted SET n = n + 10 WHERE n > 1"));
            assertEquals(2, st.getUpdateCount());
            // Read a second time, getUpdateCount gives -1, because the count is reported once.
            assertEquals(-1, st.getUpdateCount());
            assertTrue(st.execute("SELECT n FROM counted"));
            assertFalse(st.getMoreResults());

            // The second insert of 20 breaks the primary key. The batch goes on and reports -3
            // (Statement.EXECUTE_FAILED) for it, and the DELETE removes 12, 13 and 20, counting 3.
            st.addBatch("INSERT INTO counted VALUES (20)");
            st.addBatch("INSERT INTO counted VALUES (20)");
            st.addBatch("DELETE FROM counted WHERE n > 10");
            try {
                st.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                assertArrayEquals(new int[] {1, -3, 3}, e.getUpdateCounts());
                assertTrue(e.getMessage(), e.getMessage().startsWith("[2] <"));
            }
            // Only this one statement runs, so the failed batch's statements were cleared.
            st.addBatch("UPDATE counted SET n = n WHERE n = 1");
            assertArrayEquals(new int[] {1}, st.executeBatch());

            // With auto-commit off, 30 is rolled back and 31 is committed. Only 1 remains from
            // before, so a second connection must see the sum 1 + 31 = 32.
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO counted VALUES (30)");
            c.rollback();
            st.executeUpdate("INSERT INTO counted VALUES (31)");
            c.commit();
            c.setAutoCommit(true);
            try (Connection other = open()) {
                ResultSet rs = other.createStatement().executeQuery("SELECT SUM(n) FROM counted");
                assertTrue(rs.next());
                assertEquals(1 + 31, rs.getInt(1));
            }
        }
    }

    @Test
    public void bindsParametersAcrossPackets() throws Exception {
        // 70000 bytes, more than a 16-bit length can hold. They follow the pattern i × 31
        // truncated to a byte, so misplaced bytes would show.
        byte[] big = new byte[70000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i * 31);
        try (Connection c = open()) {
            c.createStatement().execute("CREATE TABLE stored (data BLOB, chave VARCHAR(44), n INTEGER)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO stored (data, chave, n) VALUES (?, ?, ?)");
            ps.setBytes(1, big);
            // ç and ã are not ASCII, and the string must come back exactly.
            ps.setString(2, "chave-ção");
            // Executing with parameter 3 unset fails with error 5446 and a message naming the
            // parameter.
            SQLException unset = failure(ps::executeUpdate);
            assertEquals(5446, unset.getErrorCode());
            assertTrue(unset.getMessage().endsWith("]Parameter 3 was not set."));
            ps.setInt(3, 1);
            assertEquals(1, ps.executeUpdate());
            // Binding all three parameters again reuses the same prepared statement for a second
            // row.
            ps.setBytes(1, new byte[] {9});
            ps.setString(2, "second");
            ps.setInt(3, 2);
            assertEquals(1, ps.executeUpdate());

            PreparedStatement query = c.prepareStatement("SELECT data, chave FROM stored WHERE n = ?");
            query.setInt(1, 1);
            ResultSet rs = query.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(big, rs.getBytes(1));
            assertEquals("chave-ção", rs.getString(2));
            query.setInt(1, 2);
            rs = query.executeQuery();
            assertTrue(rs.next());
            assertEquals("second", rs.getString(2));
        }
    }

    @Test
    public void changesRowsThroughAnUpdatableResultSet() throws Exception {
        try (Connection c = open()) {
            // Scrollable and updatable, over a table with a primary key, so its rows can be
            // changed through the result set.
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            st.execute("CREATE TABLE editable (id INTEGER PRIMARY KEY, name VARCHAR(20), qty INTEGER)");
            st.execute("INSERT INTO editable VALUES (1, 'one', 10), (2, 'two', 20), (3, 'three', 30)");
            ResultSet rs = st.executeQuery("SELECT id, name, qty FROM editable ORDER BY id");
            assertTrue(rs.next());
            // updateRow writes the new name, and the result set shows it straight away.
            rs.updateString(2, "uno");
            rs.updateRow();
            assertEquals("uno", rs.getString(2));
            // The insert row sets only id and name, so qty stays null and later reads back as
            // "null".
            rs.moveToInsertRow();
            rs.updateInt(1, 4);
            rs.updateString("name", "four");
            rs.insertRow();
            // Back on row 1, next moves to id 2, which is then deleted. Reading it afterwards
            // fails with AE_ROW_DELETED.
            rs.moveToCurrentRow();
            assertTrue(rs.next());
            rs.deleteRow();
            assertEquals(ADSException.AE_ROW_DELETED, failure(() -> rs.getString(2)).getErrorCode());
            // The inserted row sits at the end of the result set, so last reads "four".
            assertTrue(rs.last());
            assertEquals("four", rs.getString(2));
            ResultSet back = c.createStatement().executeQuery("SELECT id, name, qty FROM editable ORDER BY id");
            StringBuilder rows = new StringBuilder();
            while (back.next())
                rows.append(back.getInt(1)).append(' ').append(back.getString(2)).append(' ').append(back.getString(3)).append(';');
            // Read through a second statement: row 2 is gone, row 1 is renamed, and row 4 is added
            // with a null qty.
            assertEquals("1 uno 10;3 three 30;4 four null;", rows.toString());

            // A computed column gives no row to write back. The query succeeds with a warning, and
            // any update fails with AE_RESULTSET_NOT_UPDATABLE.
            ResultSet fixed = st.executeQuery("SELECT id * 2 FROM editable");
            assertEquals("Resultset is not updatable.", st.getWarnings().getMessage());
            assertTrue(fixed.next());
            assertEquals(ADSException.AE_RESULTSET_NOT_UPDATABLE, failure(() -> fixed.updateInt(1, 5)).getErrorCode());
        }
    }

    @Test
    public void reportsServerErrorsAndControlsStatements() throws Exception {
        try (Connection c = open()) {
            Statement st = c.createStatement();
            SQLException e = failure(() -> st.executeQuery("SELECT * FROM no_such_table"));
            assertTrue(e instanceof ADSException);
            // The server's message names the missing table in upper case.
            assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_TABLE"));
            // The error code comes from the third constructor argument, not from the NativeError
            // number in the message.
            assertEquals(7200, new ADSException("NativeError = 12", null, 7200).getErrorCode());
            // A statement that returns no result set, given to executeQuery, fails with
            // AE_RESULTSET_EXPECTED.
            assertEquals(ADSException.AE_RESULTSET_EXPECTED,
                    failure(() -> st.executeQuery("CREATE TABLE plain (n INTEGER)")).getErrorCode());

            // A cross join of 100000 × 100000 rows, 10^10 pairs, long enough that only a timeout
            // or a cancel stops it in the time allowed.
            String slow = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a, SYSTEM_RANGE(1, 100000) b WHERE a.X * b.X = 7";
            Statement timed = c.createStatement();
            timed.setQueryTimeout(1);
            long start = System.nanoTime();
            failure(() -> timed.executeQuery(slow));
            // The one-second timeout must end the query well within 20 s.
            assertTrue(System.nanoTime() - start < 20_000_000_000L);

            // cancel is called from this thread to stop the query running on the runner thread.
            // The 500 ms sleep gives the query time to start, and join waits up to 20 s.
            Statement cancelled = c.createStatement();
            AtomicReference<SQLException> error = new AtomicReference<>();
            Thread runner = new Thread(() -> error.set(failure(() -> cancelled.executeQuery(slow))));
            runner.start();
            Thread.sleep(500);
            cancelled.cancel();
            runner.join(20000);
            assertFalse(runner.isAlive());
            assertTrue(error.get() instanceof ADSException);

            st.close();
            assertEquals(ADSException.AE_STATEMENT_CLOSED, failure(() -> st.executeQuery("SELECT 1")).getErrorCode());
            // In read-only mode, a DELETE must fail with AE_CONNECTION_IS_READONLY.
            c.setReadOnly(true);
            assertEquals(ADSException.AE_CONNECTION_IS_READONLY,
                    failure(() -> c.createStatement().executeUpdate("DELETE FROM plain")).getErrorCode());
            c.close();
            // After close, createStatement fails with AE_CONNECTION_NOT_OPEN, and the try block's
            // close runs again without error.
            assertEquals(ADSException.AE_CONNECTION_NOT_OPEN, failure(c::createStatement).getErrorCode());
        }
    }
}
