/*
 * Opens one server session and serves as the JDBC Connection for it. The constructor runs the
 * whole handshake. First a HELLO carries a random seed and token, and its reply yields the session
 * id. Then a LOGIN carries catalog, user and password, and its reply tells whether extended errors
 * are supported; any failure closes the socket. Statements created here are kept in a list so that
 * close can close them, and statements and result sets reach the wire through getBuffer. Options
 * such as table type, lock type and commit mode stay in fields and are packed for statements by
 * getConnectionFlags and getCommitMode.
 */
package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * JDBC Connection over one EncryptedSocket: HELLO (plain, key exchange), then LOGIN and all
 * later traffic RC4-encrypted. All wire use locks this object, as ADSStmt does.
 */
class ADSConnection implements Connection {

    private final EncryptedSocket socket;
    private final ValueBuffer buffer;
    private final String catalog;
    private final boolean showDeleted;
    /**
     * Every statement made by createStatement or prepareStatement, kept so close can close them; a
     * statement leaves it through unregisterStatement.
     */
    private final List<Statement> statements = new ArrayList<Statement>();
    /**
     * tableType and lockType are packed by getConnectionFlags, which uses only the low three bits
     * of tableType and only whether lockType equals 1.
     */
    private int tableType;
    private int lockType;
    /**
     * Starts as "ansi"; setCharType replaces it with the trimmed, lower-cased name it accepted.
     */
    private String charType = "ansi";
    private int queryTimeout;
    /**
     * Starts true; while false, commit and rollback send a TRANSACTION request and getCommitMode
     * reports 1.
     */
    private boolean autoCommit = true;
    private boolean readOnly;
    /**
     * Set by close and never cleared in this class; checkOpen rejects further work once it is set.
     */
    private boolean closed;

    ADSConnection(String host, int port, String catalog, String user, String password,
            boolean showDeleted) throws SQLException {
        this.catalog = catalog;
        this.showDeleted = showDeleted;
        // An IllegalArgumentException from the socket is reported as a bad server name or port,
        // and an I/O failure goes through ValueBuffer.ioError; no socket exists yet, so nothing
        // needs closing on these paths.
        try {
            socket = new EncryptedSocket(host, port);
        } catch (IOException e) {
            throw ValueBuffer.ioError(e);
        } catch (IllegalArgumentException e) {
            throw new ADSException(e.getMessage(), null, ADSException.AE_INVALID_SERVER_NAME_OR_PORT);
        }
        try {
            buffer = new ValueBuffer(socket);
            // HELLO sends request byte 1, then a fresh seed and a random token; the handle in its
            // reply is stored with setSessionId.
            byte[] seed = Rc4Cipher.generateSeedBytes();
            byte[] token = Rc4Cipher.secureRandomBytes();
            buffer.writeOpcode(41);
            buffer.writeByte((byte)1);
            buffer.writeBytes(seed, seed.length);
            buffer.writeBytes(token, token.length);
            buffer.receive(false);
            buffer.setSessionId(readReply());
            // The session key is the byte-wise XOR of seed and token over KEY_LENGTH bytes, so
            // both arrays must be at least that long; it is built only after the HELLO reply has
            // passed readReply.
            byte[] key = new byte[Rc4Cipher.KEY_LENGTH];
            for (int i = 0; i < key.length; i++)
                key[i] = (byte)(seed[i] ^ token[i]);
            // Order matters: the cipher is attached after the HELLO round trip and before LOGIN is
            // written, so LOGIN is the first request to go out through it. The socket's streams
            // are then cast to FlushTrackingStream and SocketInputStream, so they must be of those
            // types.
            socket.attachCipher(key);
            ((FlushTrackingStream)socket.getOutputStream()).startTracking();
            ((SocketInputStream)socket.getInputStream()).startRecording();
            // Each string is sent as UTF-8 bytes preceded by its byte count, not its char count:
            // "café" has 4 chars but 5 bytes.
            byte[] c = catalog.getBytes(StandardCharsets.UTF_8);
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            byte[] p = password.getBytes(StandardCharsets.UTF_8);
            // 14 is the fixed part written below, made of the request byte, three 4-byte lengths
            // and the flag byte (1 + 12 + 1). The three byte arrays are added to it. Example: 2, 3
            // and 4 bytes of catalog, user and password give 23.
            buffer.writeOpcode(14 + c.length + u.length + p.length);
            buffer.writeByte((byte)2);
            buffer.writeInt(c.length);
            buffer.writeBytes(c, c.length);
            buffer.writeInt(u.length);
            buffer.writeBytes(u, u.length);
            buffer.writeInt(p.length);
            buffer.writeBytes(p, p.length);
            buffer.writeByte((byte)(showDeleted ? 1 : 0));
            buffer.receive(false);
            readReply();
            // The LOGIN reply's handle is discarded; one more byte follows the prefix, and any
            // non-zero value turns on extended error support in the buffer.
            buffer.setExtendedErrorSupported(buffer.readByte() != 0);
        } catch (SQLException | IOException e) {
            // On any SQL or I/O failure during the handshake, the socket is closed with close
            // errors ignored. The original exception is rethrown, with I/O ones converted by
            // ValueBuffer.ioError.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e instanceof SQLException ? (SQLException)e : ValueBuffer.ioError((IOException)e);
        }
    }

    /** Reads the reply prefix; raises a server error as ADSStmt.throwServerError does. */
    private int readReply() throws SQLException {
        // The prefix is a 4-byte status, a 1-byte reply type and a 4-byte handle, and a non-zero
        // status always throws. A message string is read only when the unsigned code is
        // ERR_AXS_SQL or the type is 8, and then the next byte is 4; that extra byte is consumed
        // only when the first test passes, otherwise the message stays empty. With status 0, any
        // type other than 7 throws. The handle is returned, and the constructor keeps the one from
        // HELLO.
        int status = buffer.readInt();
        byte type = buffer.readByte();
        int handle = buffer.readInt();
        if (status != 0) {
            String s = "";
            if ((ADSException.toUnsignedCode(status) == ADSException.ERR_AXS_SQL || type == 8) && buffer.readByte() == 4)
                s = buffer.readString("ISO-8859-1");
            throw new ADSException(s, null, status);
        }
        if (type != 7)
            throw new ADSException((new StringBuffer("Unexpected reply type ")).append(type).toString(), null, ADSException.AE_UNKNOWN_RESPONSE_TYPE);
        return handle;
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw new ADSException("", null, ADSException.AE_CONNECTION_NOT_OPEN);
    }

    /** TRANSACTION request, 1 commit / 2 rollback; callers hold the lock. */
    private void sendTransaction(byte op) throws SQLException {
        // A closed connection fails with AE_CONNECTION_NOT_OPEN before anything is written; the
        // reply must then pass readReply, with type 7.
        checkOpen();
        buffer.writeOpcode(6);
        buffer.writeByte((byte)0x12);
        buffer.writeByte(op);
        buffer.receive(false);
        readReply();
    }

    // ---- options set by ADSDriver and read by ADSStmt ----

    void setTableType(int type) {
        tableType = type;
    }

    void setLockType(int type) {
        lockType = type;
    }

    void setCharType(String type) throws SQLException {
        // Both names are compared trimmed and case-insensitively, so " ANSI " is accepted;
        // anything else throws and keeps the previous value.
        if (!type.trim().equalsIgnoreCase("ansi") && !type.trim().equalsIgnoreCase("default_oem"))
            throw new ADSException("", null, ADSException.AE_INVALID_CHARSETTYPE);
        charType = type.trim().toLowerCase();
    }

    void setQueryTimeout(int seconds) throws SQLException {
        // Zero is accepted; a negative value throws and keeps the previous timeout.
        if (seconds < 0)
            throw new ADSException("Query timeout cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
        queryTimeout = seconds;
    }

    int getQueryTimeout() {
        return queryTimeout;
    }

    int getConnectionFlags() {
        // Example: tableType 2, lockType 1 and showDeleted true give 2 | 8 | 16 = 26, while a
        // tableType of 9 contributes only 1.
        return (tableType & 7) | (lockType == 1 ? 8 : 0) | (showDeleted ? 16 : 0);
    }

    int getCommitMode() {
        // 0 in auto-commit mode, 1 when commits are manual.
        return autoCommit ? 0 : 1;
    }

    boolean useLargeHeader() {
        return false;
    }

    ValueBuffer getBuffer() {
        return buffer;
    }

    void unregisterStatement(ADSStmt stmt) {
        // Takes the lock so a removal cannot interleave with createStatement adding to the list or
        // close clearing it.
        synchronized (this) {
            statements.remove(stmt);
        }
    }

    // ---- java.sql.Connection ----

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException {
        synchronized (this) {
            // Checked under the lock, so no statement can be created and registered after close
            // has cleared the list.
            checkOpen();
            ADSStmt stmt = new ADSStmt(this, type, concurrency);
            statements.add(stmt);
            return stmt;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        synchronized (this) {
            checkOpen();
            // The ADSPreparedStatement constructor already sends the prepare request, so if the
            // server rejects the SQL the exception leaves before the statement is registered.
            ADSPreparedStatement stmt = new ADSPreparedStatement(this, sql, type, concurrency);
            statements.add(stmt);
            return stmt;
        }
    }

    public void setAutoCommit(boolean flag) throws SQLException {
        synchronized (this) {
            checkOpen();
            // Only a switch from manual to auto-commit sends a commit first, so pending work is
            // committed; every other change just sets the flag. If that commit throws, the flag
            // stays false.
            if (flag && !autoCommit)
                sendTransaction((byte)1);
            autoCommit = flag;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    public void commit() throws SQLException {
        synchronized (this) {
            // In auto-commit mode commit does nothing, not even the closed check; in manual mode
            // sendTransaction makes that check.
            if (!autoCommit)
                sendTransaction((byte)1);
        }
    }

    public void rollback() throws SQLException {
        synchronized (this) {
            // Same rule as commit, with request byte 2.
            if (!autoCommit)
                sendTransaction((byte)2);
        }
    }

    public void close() throws SQLException {
        synchronized (this) {
            // A second close returns at once.
            if (closed)
                return;
            try {
                // Walks a copy of the list, so a statement whose close calls unregisterStatement
                // cannot disturb the loop; a statement that fails to close does not stop the
                // others.
                for (Statement stmt : statements.toArray(new Statement[0])) {
                    try {
                        stmt.close();
                    } catch (SQLException ignored) {
                    }
                }
                // The closing request goes out with send and nothing is read back; its failure is
                // ignored because the socket is closed in any case.
                buffer.writeOpcode(5);
                buffer.writeByte((byte)3);
                buffer.send();
            } catch (SQLException ignored) {
            } finally {
                // Runs even if sending failed: the connection is marked closed and the list
                // emptied before the socket closes.
                closed = true;
                statements.clear();
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean isValid(int timeout) throws SQLException {
        // The timeout is ignored and no request is sent; only the local closed flag decides.
        return !closed;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean flag) throws SQLException {
        // Only stored and returned by isReadOnly; no request goes to the server.
        readOnly = flag;
    }

    public String getCatalog() throws SQLException {
        return catalog;
    }

    public void setCatalog(String s) throws SQLException {
        // The catalog is fixed at login, so any change is refused.
        throw new ADSException("", null, ADSException.AE_CANNOT_CHANGE_CATALOG);
    }

    public String nativeSQL(String sql) throws SQLException {
        return sql;
    }

    public int getTransactionIsolation() throws SQLException {
        // Read committed is the only level reported and the only one setTransactionIsolation
        // accepts.
        return TRANSACTION_READ_COMMITTED;
    }

    public void setTransactionIsolation(int level) throws SQLException {
        if (level != TRANSACTION_READ_COMMITTED)
            throw new ADSException("", null, ADSException.AE_ISOLATION_LEVEL_NOT_SUPPORTED);
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are collected, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public int getHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void setHoldability(int holdability) throws SQLException {
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT)
            throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        // A new empty map on each call.
        return new HashMap<String, Class<?>>();
    }

    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    public Properties getClientInfo() throws SQLException {
        return new Properties();
    }

    public String getSchema() throws SQLException {
        return null;
    }

    public int getNetworkTimeout() throws SQLException {
        return 0;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only interfaces this connection itself implements can be unwrapped; any other throws.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    // ---- not supported ----

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The interface lets this method throw only SQLClientInfoException, so the message is
        // built with ADSException.buildMessage instead of throwing an ADSException.
        throw new SQLClientInfoException(ADSException.buildMessage("", ADSException.AE_NOT_SUPPORTED), null);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException(ADSException.buildMessage("", ADSException.AE_NOT_SUPPORTED), null);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    /**
     * The holdability forms are refused outright, even when asked for HOLD_CURSORS_OVER_COMMIT.
     */
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Clob createClob() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Blob createBlob() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public NClob createNClob() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void setSchema(String schema) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void abort(Executor executor) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }
}
