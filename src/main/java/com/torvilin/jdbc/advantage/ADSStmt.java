package com.torvilin.jdbc.advantage;

import java.io.UnsupportedEncodingException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * JDBC Statement over a single connection buffer; every method that touches shared state or the
 * wire locks the connection, so one request and its reply are never interleaved with another
 * statement's traffic on the same connection.
 */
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
    static final int NO_STATEMENT_HANDLE = 0;
    static final int REPLY_TYPE_11 = 11;
    static final int COLUMN_TYPE_7 = 7;
    static final int COLUMN_TYPE_14 = 14;
    static final int REPLY_TYPE_8 = 8;
    static final int COLUMN_TYPE_20 = 20;
    static final int COLUMN_TYPE_23 = 23;
    static final int COLUMN_TYPE_16 = 16;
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

    short cursorId;
    ADSConnection connection;
    int resultSetType;
    int concurrency;
    SQLWarning warnings;
    int maxFieldSize;
    int maxRows;
    int queryTimeout;
    int fetchDirection;
    int fetchSize;
    int updateCount;
    int lastRowCount;
    ColumnCache columns[];
    ADSResultSet resultSet;
    int statementHandle;
    private int unusedFlag;
    private boolean closeOnComplete;
    private boolean closed;
    private String batchSql[];
    private int batchSize;

    ADSStmt(ADSConnection adsconnection, int i, int j) throws SQLException {
        connection = null;
        resultSetType = 0;
        concurrency = 0;
        warnings = null;
        maxFieldSize = 0;
        maxRows = 0;
        queryTimeout = 0;
        fetchDirection = 1002;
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
        if(i != 1003 && i != 1004 && i != 1005)
            throw new ADSException("Invalid resultSetType.", null, ADSException.AE_INVALID_RESULT_SET_TYPE);
        if(j != 1007 && j != 1008)
        {
            throw new ADSException("Invalid resultSetConcurrency.", null, ADSException.AE_INVALID_CONCUR_TYPE);
        } else
        {
            connection = adsconnection;
            resultSetType = i;
            concurrency = j;
            if(adsconnection.getQueryTimeout() != 0)
                queryTimeout = adsconnection.getQueryTimeout();
            return;
        }
    }

    private void addWarning(SQLWarning sqlwarning) throws SQLException {
        if(warnings != null)
        {
            SQLWarning sqlwarning1;
            // Walks to the end of the chain so warnings keep the order they were added in.
            for(sqlwarning1 = warnings; sqlwarning1.getNextWarning() != null; sqlwarning1 = sqlwarning1.getNextWarning());
            sqlwarning1.setNextWarning(sqlwarning);
        } else
        {
            warnings = sqlwarning;
        }
    }

    private void closeStatement() throws SQLException {
        synchronized(connection)
        {
            if(statementHandle == 0)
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
                readExecuteReply(false);
            }
            finally
            {
                // The handle is cleared even if the close request fails, so a later close never
                // sends it again.
                statementHandle = 0;
            }
        }
    }

    int getStatementHandle() {
        return statementHandle;
    }

    /**
     * The extended message text is read only for code 7200 or reply byte 8, when the buffer
     * supports extended errors and the next byte is 4. Otherwise the rest of the response is
     * discarded and the exception has an empty message.
     */
    void throwServerError(int i, byte byte0) throws SQLException {
        String s;
        if((ADSException.toUnsignedCode(i) != ADSException.ERR_AXS_SQL && byte0 != 8 ) ||
            !connection.getBuffer().isExtendedErrorSupported() ||
            connection.getBuffer().readByte() != 4)
        {
            connection.getBuffer().resetResponse();
            s = "";
        } else
        {
            s = connection.getBuffer().readString("ISO-8859-1");
        }
        throw new ADSException(s, null, i);
    }

    void onResultSetClosed(ADSResultSet adsresultset) throws SQLException {
        resultSet = null;
        // Lets a statement close itself once its result set is done with.
        if(closeOnComplete)
            close();
    }

    void sendStatement(String s, ColumnCache columncache[], byte byte0) throws SQLException {
        if(resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        lastRowCount = 0;
        int i;
        if(columncache == null)
            i = 0;
        else
            i = columncache.length;
        ValueBuffer valuebuffer = connection.getBuffer();
        boolean flag = false;
        int l = 0;
        // Parameters are sent in several packets when they do not fit into one
        while(!flag)
        {
            int k = 31;
            flag = true;
            byte abyte0[];
            int j;
            if(s != null)
            {
                try
                {
                    abyte0 = s.getBytes("UTF-8");
                }
                catch(UnsupportedEncodingException ex)
                {
                    throw new ADSException(ex.getMessage(), null, ADSException.AE_CONVERSION_ERROR);
                }
                // The 31 bytes are the fixed request header and option fields; the SQL text adds
                // its UTF-8 length, and one more byte follows as a terminator. For "SELECT 1" the
                // size is 31 + 8 = 39.
                k = 31 + abyte0.length;
                j = 0;
            } else
            {
                // Parameter headers are added until the running size passes 0xfffe, so a packet
                // stays within what a 16-bit size field can hold; the parameter that crosses the
                // limit is still counted and is taken back out below.
                for(j = l; j < i && k <= 0xfffe; j++)
                {
                    ColumnCache columncache1 = columncache[j];
                    if(columncache1 == null)
                        throw new ADSException((new StringBuffer("Parameter ")).append(String.valueOf(j + 1)).append(" was not set.").toString(), null, ADSException.AE_PARAMETER_NOT_SET);
                    k += columncache1.getHeaderLength();
                }
                abyte0 = null;
            }
            // Fewer parameters fit than were given, so this packet is an intermediate one. The 4
            // bytes removed match the -1 int that only the final packet writes after the header.
            if(j != i)
            {
                k -= 4;
                flag = false;
            }
            valuebuffer.writeHeader(k, queryTimeout * 1000);
            valuebuffer.writeByte((byte)80);
            valuebuffer.writeShort((short)0);
            // Intermediate packets carry 0 in place of the caller's request byte; only the last
            // packet asks the server to act on the statement.
            if(!flag)
                valuebuffer.writeByte((byte)0);
            else
                valuebuffer.writeByte(byte0);
            valuebuffer.writeInt(statementHandle);
            valuebuffer.writeByte((byte)connection.getConnectionFlags());
            valuebuffer.writeShort((short)0);
            valuebuffer.writeShort((short)(j - l));
            int i1;
            if(connection.getCommitMode() == 0)
                i1 = 145;
            else
                i1 = 144;
            if(connection.useLargeHeader())
                i1 |= 4;
            // This bit is set only on the first packet of a parameterized request against an
            // existing statement handle; later packets of the same request leave it clear.
            if(l == 0 && columncache != null && statementHandle != 0)
                i1 |= 0x20;
            valuebuffer.writeByte((byte)i1);
            // A read-only connection or read-only concurrency (1007) selects 5, otherwise 4;
            // forward-only results (1003) add 2, giving 7 or 6.
            if(connection.isReadOnly() || concurrency == 1007)
                i1 = 5;
            else
                i1 = 4;
            if(resultSetType == 1003)
                i1 |= 2;
            valuebuffer.writeShort((short)i1);
            valuebuffer.endHeader();
            if(flag)
                valuebuffer.writeInt(-1);
            valuebuffer.writeInt(maxFieldSize);
            valuebuffer.writeInt(maxRows);
            if(abyte0 != null)
            {
                valuebuffer.writeBytes(abyte0, abyte0.length);
                valuebuffer.writeByte((byte)0);
            } else
            {
                valuebuffer.writeByte((byte)0);
                for(int j1 = l; j1 < j; j1++)
                    columncache[j1].writeHeader(valuebuffer, j1 + 1);

                for(int k1 = l; k1 < j; k1++)
                    columncache[k1].writeTrailer(valuebuffer);

                // Each intermediate packet must be acknowledged before the next is sent; the final
                // packet's reply is left for the caller to read with readExecuteReply.
                if(!flag)
                    readSimpleReply();
                // The next packet resumes at the first parameter not yet sent.
                l = j;
            }
        }

    }

    /**
     * With flag false only the status and handle are read, as when closing. With flag true the
     * reply type decides between a row count, a new result set, or an early return. Receive mode
     * is always restored in the finally block, even when an error is thrown.
     */
    void readExecuteReply(boolean flag) throws SQLException {
        updateCount = 0;
        lastRowCount = 0;
        resultSet = null;
        ValueBuffer valuebuffer = connection.getBuffer();
        try
        {
            if(flag)
                valuebuffer.setReceiveMode(true);
            valuebuffer.receive(false);
            int i = valuebuffer.readInt();
            byte byte0 = valuebuffer.readByte();
            statementHandle = valuebuffer.readInt();
            // 7212 is accepted as success and is turned into a "Data truncated." warning below, so
            // it is not thrown.
            if(i != 0 && i != ADSException.ERR_DATA_TRUNCATED)
                throwServerError(i, byte0);
            if(flag)
            {
                // Replies 20 and 21 carry new column descriptors
                if(byte0 == 20)
                {
                    columns = null;
                    byte0 = 1;
                } else
                if(byte0 == 21)
                {
                    columns = null;
                    byte0 = 2;
                }
                if(byte0 != 1 && byte0 != 2)
                {
                    if(byte0 != 6)
                    {
                        if(byte0 == 7)
                            return;
                        switch(byte0)
                        {
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                            return;

                        case 15:
                            break;

                        default:
                            throw new ADSException((new StringBuffer("Unexpected reply type ")).append(byte0).append(" from SQL execution.").toString(), null, ADSException.AE_INTERNAL_ERROR);
                        }
                    }
                    // Count replies must be followed by structure type 2 holding the update count
                    // and last row count; any other structure is rejected.
                    if(valuebuffer.readByte() != 2)
                        throw new ADSException("Unexpected reply structure from SQL execution.", null, ADSException.AE_INTERNAL_ERROR);
                    updateCount = valuebuffer.readInt();
                    lastRowCount = valuebuffer.readInt();
                    if(i == ADSException.ERR_DATA_TRUNCATED)
                        addWarning(new SQLWarning("Data truncated."));
                    return;
                }
                // Type 2 means the server gave a result other than the one requested, so only
                // warnings are added and the statement still goes on.
                if(byte0 == 2)
                {
                    if(concurrency == 1008)
                        addWarning(new SQLWarning("Resultset is not updatable.", null, ADSException.AE_RESULTSET_NOT_UPDATABLE));
                    if(resultSetType == 1005)
                        addWarning(new SQLWarning("Resultset is not scroll sensitive."));
                }
                // Descriptors cached from an earlier reply are reused when the reply does not
                // replace them.
                if(columns == null)
                    readColumnDescriptors();
                resultSet = new ADSResultSet(this, connection, fetchSize, cursorId, columns);
            }
        }
        finally
        {
            valuebuffer.setReceiveMode(false);
        }
    }

    public void addBatch(String s) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            // The batch starts with 10 entries and doubles when full: 10, 20, 40 and so on.
            if(batchSql == null)
                batchSql = new String[10];
            else
            if(batchSql.length <= batchSize)
            {
                String as[] = batchSql;
                batchSql = new String[as.length * 2];
                for(int i = 0; i < as.length; i++)
                    batchSql[i] = as[i];

            }
            // Each entry is stored as a copy of the caller's string.
            batchSql[batchSize] = new String(s);
            batchSize++;
        }
    }

    public void cancel() throws SQLException {
        // cancel does not lock the connection, because the thread running the statement holds that
        // lock while it waits for the reply.
        connection.getBuffer().cancelRequest();
    }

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
                    if(statementHandle != 0)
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

    void readSimpleReply() throws SQLException {
        ValueBuffer valuebuffer = connection.getBuffer();
        valuebuffer.receive(false);
        int i = valuebuffer.readInt();
        byte byte0 = valuebuffer.readByte();
        statementHandle = valuebuffer.readInt();
        if(i != 0)
            throwServerError(i, byte0);
        if(byte0 != 5)
            throw new ADSException("", null, ADSException.AE_INTERNAL_ERROR);
        else
            return;
    }

    public boolean execute(String s) throws SQLException {
        if(s == null || s.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            columns = null;
            sendStatement(s, null, (byte)1);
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
     * Every entry runs even after a failure. Entries that fail or return a result set get -3, and
     * then a BatchUpdateException carries all counts. Its message names only the last failing
     * entry, in the form "[n] <message>".
     */
    public int[] executeBatch() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            boolean flag = false;
            String s = "";
            int ai[] = new int[batchSize];
            for(int i = 0; i < batchSize; i++)
                try
                {
                    // Statements that return a result set are counted as failures; the result set
                    // is closed so it does not stay open.
                    if(execute(batchSql[i]))
                    {
                        resultSet.close();
                        ai[i] = -3;
                        flag = true;
                    } else
                    {
                        ai[i] = updateCount;
                    }
                }
                catch(ADSException adsexception)
                {
                    String s1 = (new StringBuffer("[")).append(Integer.toString(i + 1)).append("] <").toString();
                    String s2 = adsexception.getMessage();
                    String s3;
                    // Reference comparison with "" matches only the literal itself; any other
                    // empty string gets its own text appended after the index.
                    if(s2 == null || s2 == "")
                        s3 = (new StringBuffer(String.valueOf(s1))).append("Failed.").toString();
                    else
                        s3 = (new StringBuffer(String.valueOf(s1))).append(s2).toString();
                    s = (new StringBuffer(String.valueOf(s3))).append(">").toString();
                    ai[i] = -3;
                    flag = true;
                }

            clearBatch();
            if(flag)
            {
                if(s != "")
                    throw new BatchUpdateException(s, ai);
                else
                    throw new BatchUpdateException(ai);
            } else
            {
                return ai;
            }
        }
    }

    public ResultSet executeQuery(String s) throws SQLException {
        if(s == null || s.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            columns = null;
            sendStatement(s, null, (byte)1);
            readExecuteReply(true);
            if(resultSet == null)
                throw new ADSException("The query did not return a result set.  Use execute or executeUpdate.", null, ADSException.AE_RESULTSET_EXPECTED);
            updateCount = -1;
            resultSet.setFetchSize(fetchSize);
            return resultSet;
        }
    }

    public int executeUpdate(String s) throws SQLException {
        if(s == null || s.length() == 0)
            throw new ADSException("There is no SQL statement.", null, ADSException.AE_UNSUPPORTED_STATEMENT);
        synchronized(connection)
        {
            checkNotClosed();
            if(connection.isReadOnly())
                throw new ADSException("The connection is read/only.", null, ADSException.AE_CONNECTION_IS_READONLY);
            columns = null;
            sendStatement(s, null, (byte)1);
            readExecuteReply(true);
            if(resultSet != null)
            {
                resultSet.close();
                resultSet = null;
                throw new ADSException("The update query returned a result set.", null, ADSException.AE_RESULTSET_NOTEXPECTED);
            } else
            {
                // The count is returned once and then reset to -1, as getUpdateCount does.
                int i = updateCount;
                updateCount = -1;
                return i;
            }
        }
    }

    /**
     * Closes a statement that was left open, under the connection lock, and ignores any errors.
     * The connection reference is dropped in every case.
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
     * Only one result per execution is supported: the current result set is closed and false is
     * always returned. updateCount is left as it was.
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
     * Reading the count resets it to -1, so a second call returns -1, which JDBC treats as no more
     * results.
     */
    public int getUpdateCount() throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            int i = updateCount;
            updateCount = -1;
            return i;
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
     * Structure 1 or 5 gives the cursor id and the column count; type 5 also has an int that is
     * passed to ColumnContext. A count of zero or less is rejected before the array is created.
     */
    void readColumnDescriptors() throws SQLException {
        ValueBuffer valuebuffer = connection.getBuffer();
        byte byte0 = valuebuffer.readByte();
        if(byte0 != 1 && byte0 != 5)
            throw new ADSException("Unexpected reply structure from SQL execution. Expected structure type is PR_RCV_TC_STRUCT_TYPE_CURSOR_WCP! ", null, ADSException.AE_INTERNAL_ERROR);
        cursorId = valuebuffer.readShort();
        short word0 = valuebuffer.readShort();
        int i = 0;
        if(byte0 == 5)
            i = valuebuffer.readInt();
        if(word0 <= 0)
            throw new ADSException("Unexpected reply structure from SQL execution.", null, ADSException.AE_INTERNAL_ERROR);
        ColumnContext columncontext = new ColumnContext(i);
        columns = new ColumnCache[word0];
        for(short word1 = 0; word1 < word0; word1++)
        {
            short word2 = valuebuffer.readShort();
            short word3 = valuebuffer.readShort();
            short word4 = valuebuffer.readShort();
            // The type, two size fields, a flag byte and the name length are read in this fixed
            // order before each column name.
            short word5 = (short)valuebuffer.readByte();
            // the byte is unsigned on the wire
            if(word5 < 0)
                word5 = (short)(256 + word5);
            short word6 = valuebuffer.readShort();
            switch(word2)
            {
            case 1:
                columns[word1] = new BooleanColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 2:
                columns[word1] = new NumericColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, word4);
                break;

            case 3:
                columns[word1] = new DateColumnCache(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 4:
                columns[word1] = new BlobColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, columncontext);
                break;

            case 5:
                columns[word1] = new StringColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, columncontext);
                break;

            case 6:
                columns[word1] = new BinaryColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 7:
                columns[word1] = new RealColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 8:
                columns[word1] = new StringColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, columncontext);
                break;

            case 10:
                columns[word1] = new DoubleColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 11:
                columns[word1] = new IntegerColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 12:
                columns[word1] = new ShortColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 13:
                columns[word1] = new TimeColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 14:
                columns[word1] = new TimestampColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 15:
                columns[word1] = new AutoIncrementColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 16:
                columns[word1] = new BinaryColumn2(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3);
                break;

            case 17:
                columns[word1] = new ObjectColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 18:
                columns[word1] = new CurrencyColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5);
                break;

            case 20:
                columns[word1] = new BlobColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, false, false, columncontext);
                break;

            case 21:
                columns[word1] = new LongColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, true);
                break;

            case 22:
                columns[word1] = new TimestampColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, true);
                break;

            case 23:
                columns[word1] = new BlobColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, true, true, columncontext);
                break;

            case 24:
                columns[word1] = new BinaryColumn2(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, true);
                break;

            case 26:
                columns[word1] = new BlobColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, true, false, true);
                break;

            case 27:
                columns[word1] = new BlobColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, word3, true, true, true);
                break;

            case 28:
                columns[word1] = new StringColumn(valuebuffer.readString(word6, "ISO-8859-1"), word5, true, columncontext);
                break;

            default:
                throw new ADSException((new StringBuffer("Unsupported column type: ")).append(word2).toString(), null, ADSException.AE_INTERNAL_ERROR);
            }
        }
    }

    void markCloseOnComplete() {
        closeOnComplete = true;
    }

    /**
     * Cursor names and escape processing are accepted and ignored.
     */
    public void setCursorName(String s) throws SQLException {
    }

    public void setEscapeProcessing(boolean flag) throws SQLException {
    }

    public void setFetchDirection(int i) throws SQLException {
        if(i != 1000 && i != 1001 && i != 1002)
        {
            throw new ADSException("Invalid fetch direction.", null, ADSException.AE_INVALID_OPTION);
        } else
        {
            synchronized(connection)
            {
                checkNotClosed();
                fetchDirection = i;
            }
            return;
        }
    }

    public void setFetchSize(int i) throws SQLException {
        if(i < 0)
            throw new ADSException("Fetch size cannot be negative.", null, ADSException.AE_INVALID_OPTION);
        // This check uses the maxRows value read before the connection lock is taken; 0 means no
        // limit.
        if(maxRows > 0 && i > maxRows)
        {
            throw new ADSException("Fetch size cannot exceed maximum rows.", null, ADSException.AE_INVALID_OPTION);
        } else
        {
            synchronized(connection)
            {
                checkNotClosed();
                fetchSize = i;
                if(resultSet != null)
                    resultSet.setFetchSize(i);
            }
            return;
        }
    }

    public void setMaxFieldSize(int i) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(i < 0)
            {
                throw new ADSException("Maximum field size cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                maxFieldSize = i;
                return;
            }
        }
    }

    public void setMaxRows(int i) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(i < 0)
            {
                throw new ADSException("Maximum rows cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                maxRows = i;
                return;
            }
        }
    }

    public void setQueryTimeout(int i) throws SQLException {
        synchronized(connection)
        {
            checkNotClosed();
            if(i < 0)
            {
                throw new ADSException("Query timeout cannot be less than 0.", null, ADSException.AE_INVALID_OPTION);
            } else
            {
                queryTimeout = i;
                return;
            }
        }
    }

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

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean getMoreResults(int i) throws SQLException {
        return getMoreResults();
    }

    // Cursors stay open across commits: in auto-commit mode a query commits before its rows are fetched.
    public int getResultSetHoldability() throws SQLException {
        checkNotClosed();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    // Statements are not pooled; the hint is accepted and ignored.
    public void setPoolable(boolean flag) throws SQLException {
        checkNotClosed();
    }

    public boolean isPoolable() throws SQLException {
        checkNotClosed();
        return false;
    }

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

    public int executeUpdate(String s, int i) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public int executeUpdate(String s, int ai[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public int executeUpdate(String s, String as[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String s, int i) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String s, int ai[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }

    public boolean execute(String s, String as[]) throws SQLException {
        throw new ADSException("", null, ADSException.AE_NOT_SUPPORTED);
    }
}
