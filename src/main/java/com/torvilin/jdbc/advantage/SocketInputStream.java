package com.torvilin.jdbc.advantage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <P>A buffered input stream that can pass the data it reads on to a listener.
 */
public final class SocketInputStream extends BufferedInputStream {
	/**
	 * Receives the data read from the stream while recording is on.
	 */
	private Rc4Cipher listener = null;
	/**
	 * boolean indicating that data read should be passed to the listener.
	 */
	private boolean recording = false;

	/**
	 * Creates an <code>BufferedInputStream</code>
	 * and saves its  argument, the input stream
	 * <code>in</code>, for later use. An internal
	 * buffer array is created and  stored in <code>buf</code>.
	 *
	 * @param in The undelying input stream.
	 */
	public SocketInputStream(InputStream in) {
		// Uses a 65000-byte buffer instead of the BufferedInputStream default.
		super(in, 65000);
	}

	/**
	 * Turns on recording so data read is passed to the listener.
	 */
	void startRecording() {
		this.recording = true;
	}

    /**
     * @param rc4Cipher The listener that receives the data read.
     */
    void setListener(Rc4Cipher rc4Cipher) {
		this.listener = rc4Cipher;
    }

	/**
	 * Returns an estimate of the number of bytes that can be read
	 * (or skipped over) from this input stream without blocking
	 * by the next caller of a method for this input stream.
	 *
	 * @returns the number of bytes that can be read from this input stream
	 * 			 without blocking.
	 * @exception IOException if this input stream has been closed by
	 *            invoking its {@link #close()} method.
	 */
	@Override
	public int available() throws IOException {
		return super.available();
	}

	/**
	 * Turns off recording so data read is not passed to the listener.
	 */
	void stopRecording() {
		this.recording = false;
	}

	/**
	 * Reads up to the requested number of bytes into "dataBuffer" and, while recording,
	 * passes the bytes read to the listener.
	 * @param dataBuffer The byte array used to hold the data
	 * @param offset The offset in the dataBuffer array to start adding the new data.
	 * @param requestedLength The number of bytes to read from the socket.
	 * @returns The amount that was actually read from the socket.
	 * @throws IOException if the end of the stream is reached.
	 */
	@Override
	public int read(byte[] dataBuffer, int offset, int requestedLength) throws IOException {
        int actualLen = super.read(dataBuffer, offset, requestedLength);

		// End of stream is thrown as an IOException, so callers never get -1. read(byte[])
		// inherited from FilterInputStream also comes through this method.
		if (actualLen == -1) {
			throw new IOException ("Unexpected EOF while reading from socket.");
		}
        // The listener sees only the bytes actually read, starting at offset, and only while
        // recording with a listener set. The single-byte read() does not pass through this method.
        if (listener != null && recording) {
            listener.processRange(dataBuffer, offset, actualLen );
        }
		return actualLen;
	}
}
