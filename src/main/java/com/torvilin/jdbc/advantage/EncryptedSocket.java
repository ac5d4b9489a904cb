package com.torvilin.jdbc.advantage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket whose streams can be encrypted with RC4.
 */
public final class EncryptedSocket extends Socket {

    private FlushTrackingStream outStream = null;
    private Rc4Cipher cipher = null;
    private SocketInputStream inStream = null;

    /**
     * An unconnected socket
     */
    public EncryptedSocket() {
        super();
    }

    /**
     * A connected socket with wrapped streams
     * 
     * @param host
     * @param port
     * @exception IOException
     */
    public EncryptedSocket(String host, int port) throws IOException {
        super(host, port);
        // With linger on and a zero timeout, super.close drops unsent data and resets the
        // connection. For that reason close() flushes and shuts down output first.
        setSoLinger(true, 0);
        inStream = new SocketInputStream(super.getInputStream());
        outStream = new FlushTrackingStream(super.getOutputStream());
    }

    /**
     * Flush the out stream
     * 
     * @exception IOException
     */
    public void flushOutput() throws IOException {
        outStream.flush();
    }

    /**
     * Flush the output, swallow the input until there is no more input from
     * the server and close the socket
     */
    @Override
    public void close() throws IOException {
        byte[] buffer = new byte[100];
        try {
            // outStream is null on a socket built with the no-argument constructor.
            if (outStream != null) {
                outStream.flush();
            }
            shutdownOutput();
            // A zero timeout lets the drain wait without limit until the server closes its side.
            this.setSoTimeout(0);
            while (inStream.read(buffer, 0, buffer.length) != -1) {
                // discard remaining input
            }
        } catch (IOException e) {
            // ignore
        }
        super.close();
    }

    /**
     * Get the InputStream to read from
     * 
     * @return InputStream to read from.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return inStream;
    }

    /**
     * Get the OutputStream to write to
     * 
     * @return the OutputStream to write to.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outStream;
    }

    /**
     * Set the encryption key
     * 
     * @param key
     *            the encryption key
     */
    void attachCipher(byte[] key) {
        cipher = new Rc4Cipher(key);
        // Both streams get the same Rc4Cipher, so its sbox and indexes are shared state.
        outStream.setListener(cipher);
        inStream.setListener(cipher);
    }
}
