/*
 * Implements the JDBC Statement on top of a connection's shared ValueBuffer. Each execute method
 * validates its input and locks the connection. It then writes the request through sendStatement
 * and parses the reply in readExecuteReply, which yields either counts or an ADSResultSet built
 * from descriptors read by readColumnDescriptors. Each reply replaces statementHandle, and
 * closeStatement releases that handle on the server when it is non-zero. Batches collect SQL in a
 * growing array and run each entry through execute, while closeOnComplete ties closing the result
 * set to closing this statement through onResultSetClosed.
 */
package com.torvilin.jdbc.advantage;

import java.io.UnsupportedEncodingException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

class ADSStmt implements Statement {

    static final int COLUMN_TYPE_21 = 21;
    static final int REPLY_TYPE_21 = 21;
    static final int COLUMN_TYPE_5 = 5;
    static final int COLUMN_TYPE_2 = 2;
    static final int COLUMN_TYPE_18 = 18;
    static final int NO_ERROR = 0;
    static final int COLUMN_TYPE_3 = 3;
    static final int COLUMN_TYPE_9 = 9;
    static final int REPLY_TYPE_5 = 5;
    static final int REPLY_TYPE_3 = 3;
    static final int REPLY_TYPE_2 = 2;
    static final int COLUMN_TYPE_8 = 8;
    static final int COLUMN_TYPE_22 = 22;
    static final int COLUMN_TYPE_11 = 11;
    static final int COLUMN_TYPE_10 = 10;
    static final int COLUMN_TYPE_6 = 6;
    static final int COLUMN_TYPE_1 = 1;
    static final int COLUMN_TYPE_17 = 17;
    static final int REPLY_TYPE_6 = 6;
    static final int COLUMN_TYPE_15 = 15;
    static final int STRUCT_TYPE_3 = 3;
    static final int REPLY_TYPE_10 = 10;
    static final int COLUMN_TYPE_27 = 27;
    static final int NO_UPDATE_COUNT = -1;
    static final int COLUMN_TYPE_13 = 13;
    static final int REQUEST_TYPE_3 = 3;
    static final int REPLY_TYPE_20 = 20;
    static final int COLUMN_TYPE_26 = 26;
    static final int COLUMN_TYPE_4 = 4;
    /**
     * Handle value meaning no server-side statement is held; close and closeStatement skip the
     * release request when statementHandle equals it.
     */
    static final int NO_STATEMENT_HANDLE = 0;
    static final int REPLY_TYPE_11 = 11;
    static final int COLUMN_TYPE_7 = 7;
    static final int COLUMN_TYPE_14 = 14;
    static final int REPLY_TYPE_8 = 8;
    static final int COLUMN_TYPE_20 = 20;
    static final int COLUMN_TYPE_23 = 23;
    static final int COLUMN_TYPE_16 = 16;
    /**
     * Starting length of batchSql; addBatch doubles a full array, so capacity goes 10, 20, 40 as
     * entries are added.
     */
    static final int INITIAL_BATCH_CAPACITY = 10;
    static final int REPLY_TYPE_1 = 1;
    static final int STRUCT_TYPE_2 = 2;
    static final int REPLY_TYPE_9 = 9;
    static final int REPLY_TYPE_16 = 16;
    static final int STRUCT_TYPE_4 = 4;
    static final int NO_LIMIT = 0;
    static final int STRUCT_TYPE_1 = 1;
    static final int REQUEST_TYPE_2 = 2;
    static final int COLUMN_TYPE_28 = 28;
    /**
     * ORed into the first options byte by sendStatement when the connection reports large headers.
     */
    static final int LARGE_HEADER_FLAG = 4;
    static final int REPLY_TYPE_14 = 14;
    static final int COLUMN_TYPE_12 = 12;
    static final int REQUEST_TYPE_1 = 1;
    static final int REPLY_TYPE_15 = 15;
    static final int STRUCT_TYPE_5 = 5;
    static final int COLUMN_TYPE_24 = 24;
    static final int REPLY_TYPE_7 = 7;
    static final int REPLY_TYPE_13 = 13;
    static final int COLUMN_TYPE_19 = 19;
    static final int REPLY_TYPE_12 = 12;

    /**
     * Set by readColumnDescriptors from each descriptor reply and handed to every ADSResultSet
     * created by readExecuteReply.
     */
    short cursorId;
    ADSConnection connection;
    /**
     * Both are checked against the JDBC constants in the constructor; sendStatement turns them
     * into request options, and readExecuteReply adds warnings when a reply of type 2 cannot
     * honour them.
     */
    int resultSetType;
    int concurrency;
    /**
     * Head of the warning chain; addWarning appends at the tail so warnings keep their order, and
     * clearWarnings drops the whole chain.
     */
    SQLWarning warnings;
    /**
     * Both are written into every request by sendStatement; setFetchSize checks its argument
     * against maxRows only when maxRows is positive.
     */
    int maxFieldSize;
    int maxRows;
    /**
     * In seconds; sendStatement multiplies it by 1000 before passing it to writeHeader, so 30
     * becomes 30000.
     */
    int queryTimeout;
    int fetchDirection;
    int fetchSize;
    /**
     * A value of -1 means no count is available; getUpdateCount and executeUpdate set it back to
     * -1 after reading it, so each count is reported once.
     */
    int updateCount;
    /**
     * Second integer of a count reply; cleared before every send and by closeStatement.
     */
    int lastRowCount;
    /**
     * Descriptor cache for the current result; readExecuteReply reads new descriptors only while
     * this is null, which is why every execute method nulls it before sending.
     */
    ColumnCache columns[];
    /**
     * Current open result set; sendStatement and closeStatement close it before any new request,
     * so at most one is open per statement.
     */
    ADSResultSet resultSet;
    /**
     * Replaced by the handle in every reply read by readExecuteReply or readSimpleReply, and
     * zeroed by closeStatement.
     */
    int statementHandle;
    private int unusedFlag;
    /**
     * Set by closeOnCompletion; onResultSetClosed closes the statement when this is true.
     */
    private boolean closeOnComplete;
    /**
     * Once true, every method that calls checkNotClosed throws; close sets it in a finally block,
     * so it is set even when releasing the handle fails.
     */
    private boolean closed;
    private String batchSql[];
    /**
     * Number of filled slots in batchSql, which may be longer.
     */
    private int batchSize;

    /**
     * Both arguments are validated before anything is stored, so an invalid type or concurrency
     * throws while connection is still null. The query timeout is copied from the connection only
     * when that value is non-zero; otherwise it stays 0.
     */
    ADSStmt(ADSConnection conn, int type, int resultSetConcurrency) throws SQLException {
        connection = null;
        resultSetType = 0;
        concurrency = 0;
        warnings = null;
        maxFieldSize = 0;
        maxRows = 0;
        queryTimeout = 0;
        fetchDirection = ResultSet.FETCH_UNKNOWN;
        fetchSize = 0;
        updateCount = -1;
        lastRowCount = 0;
        resultSet = null;
        statementHandle = 0;
        columns = null;
        closeOnComplete = false;
        closed = false;
        batchSql = null;
        batchSize = 0;
        if(type != ResultSet.TYPE_FORWARD_ONLY && type != ResultSet.TYPE_SCROLL_INSENSITIVE && type != ResultSet.TYPE_SCROLL_SENSITIVE)
            throw new ADSException("Invalid resultSetType.", null, ADSException.AE_INVALID_RESULT_SET_TYPE);
        if(resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && resultSetConcurrency != ResultSet.CONCUR_UPDATABLE)
        {
            throw new ADSException("Invalid resultSetConcurrency.", null, ADSException.AE_INVALID_CONCUR_TYPE);
        } else
        {
            connection = conn;
            resultSetType = type;
            concurrency = resultSetConcurrency;
            if(conn.getQueryTimeout() != 0)
                queryTimeout = conn.getQueryTimeout();
            return;
        }
    }

    /**
     * Walks to the last warning in the chain and links the new one there, so each add costs time
     * proportional to the chain length.
     */
    private void addWarning(SQLWarning warning) throws SQLException {
        if(warnings != null)
        {
            SQLWarning last;
            for(last = warnings; last.getNextWarning() != null; last = last.getNextWarning());
            last.setNextWarning(warning);
        } else
        {
            warnings = warning;
        }
    }

    /**
     * Releases the server-side statement. It closes any open result set, clears the counts, writes
     * a fixed request carrying the handle, and reads a reply that has no result. Without a handle
     * it returns at once and sends nothing.
     */
    private void closeStatement() throws SQLException {
        synchronized(connection)
        {
            if(statementHandle == NO_STATEMENT_HANDLE)
                return;
            if(resultSet != null)
            {
                resultSet.close();
                resultSet = null;
            }
            updateCount = -1;
            lastRowCount = 0;
            try
            {
                // The request fields are written in a fixed order, with the handle in the middle;
                // endHeader finishes the header before the reply is read.
                ValueBuffer valuebuffer = connection.getBuffer();
                valuebuffer.writeOpcode(18);
                valuebuffer.writeByte((byte)80);
                valuebuffer.writeShort((short)0);
                valuebuffer.writeByte((byte)2);
                valuebuffer.writeInt(statementHandle);
                valuebuffer.writeByte((byte)0);
                valuebuffer.writeShort((short)0);
                valuebuffer.writeShort((short)0);
                valuebuffer.writeByte((byte)16);
                valuebuffer.endHeader();
                // readExecuteReply(false) checks only status and handle, so a failing status
                // throws here through throwServerError.
                readExecuteReply(false);
            }
            finally
            {
                // Runs even when sending or reading fails, so a later close never sends the
                // release a second time; it also overrides the handle just stored by
                // readExecuteReply.
                statementHandle = 0;
            }
        }
    }

    int getStatementHandle() {
        return statementHandle;
    }

    /**
     * Always throws. Server text is read only when the status is the SQL error code or the reply
     * type is 8, the buffer supports extended errors, and the next byte is 4. Otherwise the
     * response is reset and the exception carries an empty message.
     */
    void throwServerError(int status, byte replyType) throws SQLException {
        String text;
        // Order matters because readByte consumes a byte: thanks to short-circuiting it runs only
        // after the two cheaper checks have passed.
        if((ADSException.toUnsignedCode(status) != ADSException.ERR_AXS_SQL && replyType != 8 ) ||
            !connection.getBuffer().isExtendedErrorSupported() ||
            connection.getBuffer().readByte() != 4)
        {
            connection.getBuffer().resetResponse();
            text = "";
        } else
        {
            text = connection.getBuffer().readString("ISO-8859-1");
        }
        throw new ADSException(text, null, status);
    }

    /**
     * Callback when the result set closes; dropping the reference first keeps close from closing
     * that result set again.
     */
    void onResultSetClosed(ADSResultSet adsresultset) throws SQLException {
        resultSet = null;
        if(closeOnComplete)
            close();
    }

    /**
     * Writes an execute request. Execute methods pass SQL text with null params, which goes as
     * UTF-8 in one packet. With null SQL, the parameters are split over as many packets as their
     * header sizes need.
     */
    void sendStatement(String sql, ColumnCache params[], byte request) throws SQLException {
        if(resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        lastRowCount = 0;
        int paramCount;
        if(params == null)
            paramCount = 0;
        else
            paramCount = params.length;
        ValueBuffer valuebuffer = connection.getBuffer();
        boolean lastPacket = false;
        int start = 0;
        // Parameters are sent in several packets when they do not fit into one
        while(!lastPacket)
        {
            // 31 is the fixed part of every packet; the SQL bytes or the parameter header lengths
            // are added to it.
            int size = 31;
            lastPacket = true;
            byte sqlBytes[];
            int end;
            if(sql != null)
            {
                try
                {
                    sqlBytes = sql.getBytes("UTF-8");
                }
                catch(UnsupportedEncodingException ex)
                {
                    throw new ADSException(ex.getMessage(), null, ADSException.AE_CONVERSION_ERROR);
                }
                size = 31 + sqlBytes.length;
                end = 0;
            } else
            {
                // Stops once the running size exceeds 0xfffe, but the parameter that crossed the
                // limit is still included. For example, with headers of 20000 bytes the size goes
                // 20031, 40031, 60031, 80031, so the packet holds 4 parameters.
                for(end = start; end < paramCount && size <= 0xfffe; end++)
                {
                    ColumnCache param = params[end];
                    // Unset slots are reported with a 1-based index, so params[2] being null gives
                    // "Parameter 3 was not set."
                    if(param == null)
                        throw new ADSException((new StringBuffer("Parameter ")).append(String.valueOf(end + 1)).append(" was not set.").toString(), null, ADSException.AE_PARAMETER_NOT_SET);
                    size += param.getHeaderLength();
                }
                sqlBytes = null;
            }
            // When parameters remain, size drops by 4 because the -1 integer written after the
            // header is sent only on the last packet.
            if(end != paramCount)
            {
                size -= 4;
                lastPacket = false;
            }
            // A timeout of 0 seconds stays 0 here.
            valuebuffer.writeHeader(size, queryTimeout * 1000);
            valuebuffer.writeByte((byte)80);
            valuebuffer.writeShort((short)0);
            // Intermediate packets carry request code 0; only the last packet carries the caller's
            // request code.
            if(!lastPacket)
                valuebuffer.writeByte((byte)0);
            else
                valuebuffer.writeByte(request);
            valuebuffer.writeInt(statementHandle);
            valuebuffer.writeByte((byte)connection.getConnectionFlags());
            valuebuffer.writeShort((short)0);
            valuebuffer.writeShort((short)(end - start));
            int options;
            // The two values differ only in the lowest bit, chosen by the commit mode.
            if(connection.getCommitMode() == 0)
                options = 145;
            else
                options = 144;
            if(connection.useLargeHeader())
                options |= LARGE_HEADER_FLAG;
            // Set only on the first packet of a parameter execution when a handle is already held
            // from an earlier reply.
            if(start == 0 && params != null && statementHandle != NO_STATEMENT_HANDLE)
                options |= 0x20;
            valuebuffer.writeByte((byte)options);
            // A read-only connection or read-only concurrency gives 5, otherwise 4; forward-only
            // adds 2, so a read-only forward-only statement sends 7.
            if(connection.isReadOnly() || concurrency == ResultSet.CONCUR_READ_ONLY)
                options = 5;
            else
                options = 4;
            if(resultSetType == ResultSet.TYPE_FORWARD_ONLY)
                options |= 2;
            valuebuffer.writeShort((short)options);
            valuebuffer.endHeader();
            if(lastPacket)
                valuebuffer.writeInt(-1);
            valuebuffer.writeInt(maxFieldSize);
            valuebuffer.writeInt(maxRows);
            if(sqlBytes != null)
            {
                valuebuffer.writeBytes(sqlBytes, sqlBytes.length);
                valuebuffer.writeByte((byte)0);
            } else
            {
                // Parameter headers are written first and their trailers after them; the numbers
                // passed are global and 1-based, so the second packet continues where the first
                // ended.
                valuebuffer.writeByte((byte)0);
                for(int n = start; n < end; n++)
                    params[n].writeHeader(valuebuffer, n + 1);

                for(int n = start; n < end; n++)
                    params[n].writeTrailer(valuebuffer);

                // Each intermediate packet must be acknowledged before the next is built; the last
                // packet's reply is left for the caller to read through readExecuteReply.
                if(!lastPacket)
                    readSimpleReply();
                start = end;
            }
        }

    }

    /**
     * Without withResult only the status and handle are read, as when closing. With it the
     * reply type decides between a row count, a new result set, or an early return. Receive mode
     * is always restored in the finally block, even when an error is thrown.
     */
    void readExecuteReply(boolean withResult) throws SQLException {
        // Counts start at 0 rather than -1, and resultSet is dropped without closing because
        // sendStatement has already closed it.
        updateCount = 0;
        lastRowCount = 0;
        resultSet = null;
        ValueBuffer valuebuffer = connection.getBuffer();
        try
        {
            if(withResult)
                valuebuffer.setReceiveMode(true);
            valuebuffer.receive(false);
            int status = valuebuffer.readInt();
            byte replyType = valuebuffer.readByte();
            // The handle is stored before the status is checked, so even an error reply replaces
            // it.
            statementHandle = valuebuffer.readInt();
            // Truncation is not an error here; on the count path it becomes a warning, and on the
            // result-set path it passes silently.
            if(status != 0 && status != ADSException.ERR_DATA_TRUNCATED)
                throwServerError(status, replyType);
            if(withResult)
            {
                // Replies 20 and 21 carry new column descriptors
                if(replyType == 20)
                {
                    columns = null;
                    replyType = 1;
                } else
                if(replyType == 21)
                {
                    columns = null;
                    replyType = 2;
                }
                // Reply types 6 and 15 fall through to the count structure. Types 7, 12, 13, 14
                // and 16 return with both counts at 0 and no result set, and any other type
                // throws.
                if(replyType != 1 && replyType != 2)
                {
                    if(replyType != 6)
                    {
                        if(replyType == 7)
                            return;
                        switch(replyType)
                        {
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                            return;

                        case 15:
                            break;

                        default:
                            throw new ADSException((new StringBuffer("Unexpected reply type ")).append(replyType).append(" from SQL execution.").toString(), null, ADSException.AE_INTERNAL_ERROR);
                        }
                    }
                    // The count structure must begin with byte 2 and is followed by the update
                    // count and then the row count.
                    if(valuebuffer.readByte() != 2)
                        throw new ADSException("Unexpected reply structure from SQL execution.", null, ADSException.AE_INTERNAL_ERROR);
                    updateCount = valuebuffer.readInt();
                    lastRowCount = valuebuffer.readInt();
                    if(status == ADSException.ERR_DATA_TRUNCATED)
                        addWarning(new SQLWarning("Data truncated."));
                    return;
                }
                // A type 2 reply still gives a result set, but one that is read-only and not
                // scroll sensitive; the requested settings raise warnings instead of errors.
                if(replyType == 2)
                {
                    if(concurrency == ResultSet.CONCUR_UPDATABLE)
                        addWarning(new SQLWarning("Resultset is not updatable.", null, ADSException.AE_RESULTSET_NOT_UPDATABLE));
                    if(resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
                        addWarning(new SQLWarning("Resultset is not scroll sensitive."));
                }
                if(columns == null)
                    readColumnDescriptors();
                // The result set gets the statement's fetch size, the cursor id and the shared
                // descriptor array.
                resultSet = new ADSResultSet(this, connection, fetchSize, cursorId, columns);
            }
        }
        finally
        {
            valuebuffer.setReceiveMode(false);
        }
    }

    /**
     * When the array is full its entries are copied into one twice as long; for example, the 11th
     * add moves 10 entries into a 20-slot array.
     */
    public void addBatch(String sql) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(batchSql == null)
                batchSql = new String[INITIAL_BATCH_CAPACITY];
            else
            if(batchSql.length <= batchSize)
            {
                String full[] = batchSql;
                batchSql = new String[full.length * 2];
                for(int i = 0; i < full.length; i++)
                    batchSql[i] = full[i];

            }
            batchSql[batchSize] = new String(sql);
            batchSize++;
        }
    }

    /**
     * Takes no lock, so another thread can call it while an execute on this connection holds the
     * lock and waits for a reply.
     */
    public void cancel() throws SQLException {
        connection.getBuffer().cancelRequest();
    }

    /**
     * Drops the array as well as the count, so the next addBatch starts again at capacity 10.
     */
    public void clearBatch() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            batchSql = null;
            batchSize = 0;
        }
    }

    public void clearWarnings() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            warnings = null;
        }
    }

    /**
     * Repeated calls do nothing. The result set is closed before the handle is released, and the
     * finally block marks the statement closed and unregisters it even if the release throws.
     */
    public void close() throws SQLException {
        synchronized(connection)
        {
            if(!closed)
            {
                try
                {
                    if(resultSet != null)
                    {
                        resultSet.close();
                        resultSet = null;
                    }
                    if(statementHandle != NO_STATEMENT_HANDLE)
                        closeStatement();
                }
                finally
                {
                    closed = true;
                    connection.unregisterStatement(this);
                }
            }
        }
    }

    /**
     * Reads the acknowledgement of an intermediate parameter packet. Unlike readExecuteReply, any
     * non-zero status throws, including truncation, and a reply type other than 5 throws an
     * internal error with an empty message.
     */
    void readSimpleReply() throws SQLException {
        ValueBuffer valuebuffer = connection.getBuffer();
        valuebuffer.receive(false);
        int status = valuebuffer.readInt();
        byte replyType = valuebuffer.readByte();
        statementHandle = valuebuffer.readInt();
        if(status != 0)
            throwServerError(status, replyType);
        if(replyType != 5)
            throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
        else
            return;
    }

    /**
     * An empty or null SQL string is rejected before the lock is taken. The method returns true
     * only when the reply built a result set; updateCount is then -1, so getUpdateCount reports no
     * count.
     */
    public boolean execute(String sql) throws SQLException {
        if(sql == null || sql.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            columns = null;
            sendStatement(sql, null, (byte)1);
            readExecuteReply(true);
            if(resultSet != null)
            {
                updateCount = -1;
                resultSet.setFetchSize(fetchSize);
                return true;
            }
            return false;
        }
    }

    /**
     * Every entry runs even after a failure. Entries that fail or return a result set get EXECUTE_FAILED, and
     * then a BatchUpdateException carries all counts. Its message names only the last failing
     * entry, in the form "[n] <message>".
     */
    public int[] executeBatch() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            boolean failed = false;
            String message = "";
            // Sized from batchSize, so an empty batch runs nothing and returns an empty array.
            int counts[] = new int[batchSize];
            for(int i = 0; i < batchSize; i++)
                try
                {
                    if(execute(batchSql[i]))
                    {
                        // The result set is closed at once, so nothing is left open between
                        // entries.
                        resultSet.close();
                        counts[i] = EXECUTE_FAILED;
                        failed = true;
                    } else
                    {
                        counts[i] = updateCount;
                    }
                }
                catch(ADSException e)
                {
                    // Entry 3 failing with "Bad table" produces "[3] <Bad table>"; a null message
                    // produces "[3] <Failed.>".
                    String prefix = (new StringBuffer("[")).append(Integer.toString(i + 1)).append("] <").toString();
                    String text = e.getMessage();
                    String entry;
                    if(text == null || text == "")
                        entry = (new StringBuffer(String.valueOf(prefix))).append("Failed.").toString();
                    else
                        entry = (new StringBuffer(String.valueOf(prefix))).append(text).toString();
                    message = (new StringBuffer(String.valueOf(entry))).append(">").toString();
                    counts[i] = EXECUTE_FAILED;
                    failed = true;
                }

            // Runs before the exception is thrown, so retrying a failed batch requires adding the
            // entries again.
            clearBatch();
            if(failed)
            {
                // If the only failures were entries that returned result sets, message is still
                // empty and the exception is built without one.
                if(message != "")
                    throw new BatchUpdateException(message, counts);
                else
                    throw new BatchUpdateException(counts);
            } else
            {
                return counts;
            }
        }
    }

    /**
     * The statement runs on the server before the missing result set is detected, so a statement
     * that changes data still takes effect even when this throws.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        if(sql == null || sql.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            columns = null;
            sendStatement(sql, null, (byte)1);
            readExecuteReply(true);
            if(resultSet == null)
                throw new ADSException("The query did not return a result set.  Use execute or executeUpdate.", null, ADSException.AE_RESULTSET_EXPECTED);
            updateCount = -1;
            resultSet.setFetchSize(fetchSize);
            return resultSet;
        }
    }

    /**
     * The read-only check happens before sending. If the statement nonetheless returns a result
     * set, that result set is closed and an error is thrown after the server has already run it.
     */
    public int executeUpdate(String sql) throws SQLException {
        if(sql == null || sql.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            if(connection.isReadOnly())
                throw new ADSException("The connection is read/only.", null, ADSException.AE_CONNECTION_IS_READONLY);
            columns = null;
            sendStatement(sql, null, (byte)1);
            readExecuteReply(true);
            if(resultSet != null)
            {
                resultSet.close();
                resultSet = null;
                throw new ADSException("The update query returned a result set.", null, ADSException.AE_RESULTSET_NOTEXPECTED);
            } else
            {
                int count = updateCount;
                updateCount = -1;
                return count;
            }
        }
    }

    /**
     * Closes a statement that was never closed and ignores any SQLException from that; the
     * connection reference is nulled even if close fails.
     */
    protected void finalize() {
        try
        {
            synchronized(connection)
            {
                try
                {
                    if(!closed)
                        close();
                }
                catch(SQLException ex) { }
            }
        }
        finally
        {
            connection = null;
        }
    }

    public Connection getConnection() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return connection;
        }
    }

    public int getFetchDirection() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return fetchDirection;
        }
    }

    public int getFetchSize() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return fetchSize;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return maxFieldSize;
        }
    }

    public int getMaxRows() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return maxRows;
        }
    }

    /**
     * Each execution yields at most one result, so this only closes the current result set and
     * always returns false.
     */
    public boolean getMoreResults() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(resultSet != null)
            {
                resultSet.close();
                resultSet = null;
            }
        }
        return false;
    }

    /**
     * Reads the buffer's progress count without the lock or a closed check, so it can be polled
     * while another thread executes.
     */
    public int getProgressInfo() throws SQLException {
        return connection.getBuffer().getProgressCount();
    }

    public int getQueryTimeout() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return queryTimeout;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return resultSet;
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return concurrency;
        }
    }

    public int getResultSetType() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return resultSetType;
        }
    }

    /**
     * A one-time read: the second call after an update returns -1.
     */
    public int getUpdateCount() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            int count = updateCount;
            updateCount = -1;
            return count;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return warnings;
        }
    }

    void checkNotClosed() throws SQLException {
        if(closed)
            throw new ADSException("", null, ADSException.AE_STATEMENT_CLOSED);
        else
            return;
    }

    /**
     * Parses the descriptor block that follows a result reply. The structure byte must be 1 or 5,
     * and only 5 carries the extra integer passed to ColumnContext. Then comes the cursor id,
     * which is read before the count check, and a column count that must be positive.
     */
    void readColumnDescriptors() throws SQLException {
        ValueBuffer valuebuffer = connection.getBuffer();
        byte structure = valuebuffer.readByte();
        if(structure != 1 && structure != 5)
            throw new ADSException("Unexpected reply structure from SQL execution. Expected structure type is PR_RCV_TC_STRUCT_TYPE_CURSOR_WCP! ", null, ADSException.AE_INTERNAL_ERROR);
        cursorId = valuebuffer.readShort();
        short columnCount = valuebuffer.readShort();
        int contextValue = 0;
        if(structure == 5)
            contextValue = valuebuffer.readInt();
        if(columnCount <= 0)
            throw new ADSException("Unexpected reply structure from SQL execution.", null, ADSException.AE_INTERNAL_ERROR);
        ColumnContext context = new ColumnContext(contextValue);
        // A new array replaces the old cache, one entry per descriptor, in server order.
        columns = new ColumnCache[columnCount];
        for(short col = 0; col < columnCount; col++)
        {
            // Each descriptor holds type, length, scale, a flags byte and a name length, followed
            // by that many bytes of name decoded as ISO-8859-1; length and scale are passed only
            // to the column classes that take them.
            short type = valuebuffer.readShort();
            short length = valuebuffer.readShort();
            short scale = valuebuffer.readShort();
            short flags = valuebuffer.readByte();
            // the byte is unsigned on the wire
            if(flags < 0)
                flags = (short)(256 + flags);
            short nameLength = valuebuffer.readShort();
            // Types 5 and 8 both give StringColumn, while types 4, 20, 23, 26 and 27 give
            // BlobColumn with different flags; types 9, 19, 25 and any other unlisted value throw.
            switch(type)
            {
            case 1:
                columns[col] = new BooleanColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 2:
                columns[col] = new NumericColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, scale);
                break;

            case 3:
                columns[col] = new DateColumnCache(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 4:
                columns[col] = new BlobColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, context);
                break;

            case 5:
                columns[col] = new StringColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, context);
                break;

            case 6:
                columns[col] = new BinaryColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 7:
                columns[col] = new RealColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 8:
                columns[col] = new StringColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, context);
                break;

            case 10:
                columns[col] = new DoubleColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 11:
                columns[col] = new IntegerColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 12:
                columns[col] = new ShortColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 13:
                columns[col] = new TimeColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 14:
                columns[col] = new TimestampColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 15:
                columns[col] = new AutoIncrementColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 16:
                columns[col] = new BinaryColumn2(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length);
                break;

            case 17:
                columns[col] = new ObjectColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 18:
                columns[col] = new CurrencyColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags);
                break;

            case 20:
                columns[col] = new BlobColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, false, false, context);
                break;

            case 21:
                columns[col] = new LongColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, true);
                break;

            case 22:
                columns[col] = new TimestampColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, true);
                break;

            case 23:
                columns[col] = new BlobColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, true, true, context);
                break;

            case 24:
                columns[col] = new BinaryColumn2(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, true);
                break;

            case 26:
                columns[col] = new BlobColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, true, false, true);
                break;

            case 27:
                columns[col] = new BlobColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, length, true, true, true);
                break;

            case 28:
                columns[col] = new StringColumn(valuebuffer.readString(nameLength, "ISO-8859-1"), flags, true, context);
                break;

            default:
                throw new ADSException((new StringBuffer("Unsupported column type: ")).append(type).toString(), null, ADSException.AE_INTERNAL_ERROR);
            }
        }
    }

    void markCloseOnComplete() {
        closeOnComplete = true;
    }

    /**
     * Accepted and ignored: the name is not stored and sendStatement sends the SQL text unchanged.
     */
    public void setCursorName(String s) throws SQLException {
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    /**
     * The direction is validated before the lock is taken. It is only stored and returned by
     * getFetchDirection; sendStatement does not send it.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if(direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN)
        {
            throw new ADSException("Invalid fetch direction.", null, ADSException.AE_INVALID_OPTION);
        } else
        {
            synchronized(connection)
            {
                checkNotClosed();
                fetchDirection = direction;
            }
            return;
        }
    }

    /**
     * Zero is allowed. With maxRows 100, a fetch size of 200 throws, while with maxRows 0 any
     * non-negative size is accepted; the new size also reaches an already open result set.
     */
    public void setFetchSize(int rows) throws SQLException {
        if(rows < 0)
            throw new ADSException("Fetch size cannot be negative.", null, ADSException.AE_INVALID_OPTION);
        if(maxRows > 0 && rows > maxRows)
        {
            throw new ADSException("Fetch size cannot exceed maximum rows.", null, ADSException.AE_INVALID_OPTION);
        } else
        {
            synchronized(connection)
            {
                checkNotClosed();
                fetchSize = rows;
                if(resultSet != null)
                    resultSet.setFetchSize(rows);
            }
            return;
        }
    }

    /**
     * The limit takes effect on the next request, because sendStatement writes it into every
     * packet.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(max < 0)
            {
                throw new ADSException("Maximum field size cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                maxFieldSize = max;
                return;
            }
        }
    }

    public void setMaxRows(int max) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(max < 0)
            {
                throw new ADSException("Maximum rows cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                maxRows = max;
                return;
            }
        }
    }

    /**
     * Stored in seconds and converted to milliseconds only when a request is sent.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(seconds < 0)
            {
                throw new ADSException("Query timeout cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                queryTimeout = seconds;
                return;
            }
        }
    }

    /**
     * Affects only closes that come later: onResultSetClosed checks the flag when the result set
     * closes.
     */
    public void closeOnCompletion() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            markCloseOnComplete();
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            return closeOnComplete;
        }
    }

    /**
     * Deliberately skips checkNotClosed, so it can still be called after close.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * The argument is ignored; the method behaves like getMoreResults() and closes the current
     * result set.
     */
    public boolean getMoreResults(int current) throws SQLException {
        return getMoreResults();
    }

    // Cursors stay open across commits: in auto-commit mode a query commits before its rows are fetched.
    public int getResultSetHoldability() throws SQLException {
        checkNotClosed();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    // Statements are not pooled; the hint is accepted and ignored.
    public void setPoolable(boolean poolable) throws SQLException {
        checkNotClosed();
    }

    public boolean isPoolable() throws SQLException {
        checkNotClosed();
        return false;
    }

    /**
     * Returns this statement when it implements the requested interface; otherwise throws not
     * supported rather than returning null.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if(iface.isInstance(this))
            return iface.cast(this);
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    /**
     * The generated-key and column-list variants of executeUpdate and execute all throw without
     * sending anything to the server.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public int executeUpdate(String sql, int columnIndexes[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public int executeUpdate(String sql, String columnNames[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String sql, int columnIndexes[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String sql, String columnNames[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }
}
