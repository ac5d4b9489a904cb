/*
 * Builds each request in the growable out buffer, starting with writeHeader and followed by write
 * calls, then frames and flushes it in send. receive calls send first and loads the reply into in,
 * and the read calls take values from it in order, each checked by need against the bytes left.
 * Text crosses the wire through decodeBytes and encodeString, which share one charset rule.
 * sessionId and progress are volatile, so a write is seen by any thread that reads them, such as
 * one calling cancelRequest or getProgressCount during a receive.
 */
package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * The connection's wire buffer. A request is collected in memory as one frame
 * (int length, int timeoutMs, payload) and sent by receive() or send(); a reply frame
 * (int length, payload) is read whole and stays readable until the next request starts.
 * Big-endian. Socket bytes pass only through read(byte[],int,int) and write(byte[],int,int),
 * the calls that go through the cipher.
 */
final class ValueBuffer {

    private final EncryptedSocket socket;
    private final InputStream input;
    private final OutputStream output;
    private ByteBuffer out = ByteBuffer.allocate(1024);
    private ByteBuffer in = ByteBuffer.allocate(0);
    private boolean extendedErrors;
    private volatile int sessionId;
    private volatile int progress;

    ValueBuffer(EncryptedSocket socket) throws SQLException {
        this.socket = socket;
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    static ADSException ioError(IOException e) {
        // Timeouts get their own code so callers can tell them apart from other socket failures.
        return new ADSException(e.getMessage(), null, e instanceof SocketTimeoutException ? ADSException.AE_SOCKET_TIMEOUT : ADSException.AE_SOCKET_EXCEPTION);
    }

    void setSessionId(int id) {
        sessionId = id;
    }

    void setExtendedErrorSupported(boolean flag) {
        extendedErrors = flag;
    }

    boolean isExtendedErrorSupported() {
        return extendedErrors;
    }

    // ---- request ----

    /** Starts a new request, dropping anything unsent; size is only a capacity hint. */
    void writeHeader(int size, int timeoutMs) {
        // The 8 extra bytes are the length and timeout ints; a smaller buffer is replaced, and one
        // that is large enough is reused.
        if (out.capacity() < size + 8)
            out = ByteBuffer.allocate(size + 8);
        out.clear();
        // Length placeholder, filled in by send once the payload size is known.
        out.putInt(0);
        out.putInt(timeoutMs);
    }

    void writeOpcode(int size) {
        writeHeader(size, 0);
    }

    void endHeader() {
    }

    private ByteBuffer room(int n) {
        if (out.remaining() < n) {
            // Grows to double the capacity or to just fit, whichever is larger: capacity 1024 at
            // position 1020 needing 8 becomes 2048. flip and put copy the bytes written so far,
            // which leaves position where it was.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(out.capacity() * 2, out.position() + n));
            out.flip();
            bigger.put(out);
            out = bigger;
        }
        return out;
    }

    void writeByte(byte b) {
        room(1).put(b);
    }

    void writeShort(short s) {
        room(2).putShort(s);
    }

    void writeInt(int i) {
        room(4).putInt(i);
    }

    void writeLong(long l) {
        room(8).putLong(l);
    }

    void writeDouble(double d) {
        room(8).putDouble(d);
    }

    void writeBytes(byte[] b, int len) {
        room(len).put(b, 0, len);
    }

    void writeString(String s, boolean unicode, String enc) throws SQLException {
        if (s != null) {
            byte[] b = encodeString(s, unicode, enc);
            writeBytes(b, b.length);
        }
    }

    /** Sends the pending request, if any, as one frame. */
    void send() throws SQLException {
        int len = out.position();
        if (len == 0)
            return;
        // The stored length counts everything after itself: 8 header bytes plus 3 payload bytes
        // give len 11 and a stored 7.
        out.putInt(0, len - 4);
        // Resets position to 0, so a second send with nothing new written returns at once.
        out.clear();
        try {
            output.write(out.array(), 0, len);
            socket.flushOutput();
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    // ---- reply ----

    /** Nothing depends on the mode: every reply stays readable until the next request. */
    void setReceiveMode(boolean flag) {
    }

    /** Sends the pending request, then reads one whole reply frame. */
    void receive(boolean flag) throws SQLException {
        send();
        try {
            progress = 0;
            byte[] head = new byte[4];
            readFully(head, 4);
            int len = ByteBuffer.wrap(head).getInt();
            if (len < 0)
                throw new ADSException("", null, ADSException.AE_INCORRECT_RECV_AMOUNT);
            // Reuses the previous reply's array when it is large enough.
            byte[] data = in.capacity() >= len ? in.array() : new byte[len];
            in = ByteBuffer.wrap(data, 0, 0);
            readFully(data, len);
            in = ByteBuffer.wrap(data, 0, len);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    private void readFully(byte[] b, int len) throws IOException {
        int n = 0;
        while (n < len) {
            n += input.read(b, n, len - n);
            // Bytes read so far of the header or payload currently being read.
            progress = n;
        }
    }

    int getProgressCount() {
        return progress;
    }

    void resetResponse() {
        // Marks the rest of the reply as consumed, so any further read throws until the next
        // receive.
        in.position(in.limit());
    }

    private ByteBuffer need(int n) throws SQLException {
        // Negative n is rejected too, because readVarBytes passes a length taken from the reply.
        if (n < 0 || in.remaining() < n)
            throw new ADSException("", null, ADSException.AE_INCORRECT_RECV_AMOUNT);
        return in;
    }

    byte readByte() throws SQLException {
        return need(1).get();
    }

    short readShort() throws SQLException {
        return need(2).getShort();
    }

    int readInt() throws SQLException {
        return need(4).getInt();
    }

    long readLong() throws SQLException {
        return need(8).getLong();
    }

    double readDouble() throws SQLException {
        return need(8).getDouble();
    }

    byte[] readBytes(int n) throws SQLException {
        ByteBuffer src = need(n);
        byte[] b = new byte[n];
        src.get(b);
        return b;
    }

    byte[] readVarBytes() throws SQLException {
        return readBytes(readInt());
    }

    String readString(int n, String cs) throws SQLException {
        return decodeBytes(readBytes(n), 0, n, false, cs);
    }

    String readString(String cs) throws SQLException {
        return readString(readInt(), cs);
    }

    byte readNullIndicator() throws SQLException {
        return readByte();
    }

    /** Asks the server, on a new plain socket, to cancel this session's running statement. */
    void cancelRequest() throws SQLException {
        // 13 bytes: length 9 (the 13 minus its own 4), timeout 0, one byte 4 and the session id;
        // it is written on a new Socket rather than through the cipher.
        byte[] frame = ByteBuffer.allocate(13).putInt(9).putInt(0).put((byte)4).putInt(sessionId).array();
        try (Socket s = new Socket(socket.getInetAddress(), socket.getPort())) {
            s.getOutputStream().write(frame, 0, frame.length);
        } catch (IOException e) {
            throw ioError(e);
        }
    }

    // ---- text ----

    private static String charset(boolean unicode, String enc) {
        // UTF-16LE gives two bytes per char, which BlobColumn.byteLength relies on; a null enc
        // falls back to ISO-8859-1.
        return unicode ? "UTF-16LE" : enc == null ? "ISO-8859-1" : enc;
    }

    static String decodeBytes(byte[] b, int off, int len, boolean unicode, String enc) throws SQLException {
        try {
            return new String(b, off, len, charset(unicode, enc));
        } catch (UnsupportedEncodingException e) {
            throw new ADSException(e.getMessage(), null, ADSException.AE_CONVERSION_ERROR);
        }
    }

    static byte[] encodeString(String s, boolean unicode, String enc) throws SQLException {
        try {
            return s.getBytes(charset(unicode, enc));
        } catch (UnsupportedEncodingException e) {
            throw new ADSException(e.getMessage(), null, ADSException.AE_CONVERSION_ERROR);
        }
    }
}
