package com.torvilin.jdbc.advantage;

import java.io.Reader;

/**
 * A Reader over an in-memory character array.
 */
class CharArrayBufferReader extends Reader {
    /**
     * Number of valid characters in the buffer.
     */
    private int count = 0;
    private char[] chars = null;

    /**
     * Postion into the data from which the next read occurs.
     */
    private int readPos = 0;

    /**
     * Constructs a CharArrayBufferReader from the specified String.
     * @param string The String object used to construct this CharArrayBufferReader.
     */
    CharArrayBufferReader(String string) {
        chars = string.toCharArray();
        count = chars.length;
    }

    /**
     * @param chars The characters to read.
     * @param count The number of valid characters in the array.
     */
    CharArrayBufferReader(char[] chars, int count) {
        // The array is kept, not copied. Only the first count characters are read, so count may be
        // less than chars.length.
        this.chars = chars;
        this.count = count;
    }

	/**
	 * Returns the amount of characters in the stream.
	 *
	 * @return The amount of characters in the stream.
	 */
	int getLength() {
		return count;
	}

	/**
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() {

		// After close, reads return -1 and toBytes returns null.
		chars = null;
		count = 0;
		readPos = 0;
	}

	/**
	 * @return The characters encoded with the platform charset, or null when closed.
	 */
	byte[] toBytes() {

		if (this.chars == null) {
			return null;
		}

		// Encodes with the platform default charset, so the byte count can differ from count.
		return new String (this.chars, 0, this.count).getBytes ();
	}

	/**
	 * @see java.io.Reader#read()
	 */
	@Override
	public int read() {

		if (this.readPos < this.count) {
			// Returns the char as a value from 0 to 65535, or -1 at the end.
			return this.chars[this.readPos++];
		}

		return -1;
	}

	/**
	 * Reads a number of characters into the supplied array.
	 *
	 * @param cbuf The array into which the characters are placed.
	 * @return int The number of characters read.
	 */
	@Override
	public int read(char[] cbuf) {
		int amountToRead = 0;

		if (this.readPos < this.count) {
			amountToRead = this.count - this.readPos;
			// The read is limited by both the remaining characters and cbuf.length. For example,
			// 10 remaining into a 4-char array reads 4.
			if (amountToRead > cbuf.length) {
				amountToRead = cbuf.length;
			}
			System.arraycopy(chars, this.readPos, cbuf, 0, amountToRead);
			this.readPos += amountToRead;
			return amountToRead;
		}
		else {
			return -1;
		}
	}

	/**
	 * Reads a number of characters, starting at the specified offset, into the supplied array.
	 *
	 * @param cbuf The array into which the characters are placed.
	 * @param off The offset at which the characters will start.
	 * @param len The number of characters to read.
	 * @return int The number of characters read.
	 */
	@Override
	public int read(char[] cbuf, int off, int len) {
		if (this.readPos < this.count) {
			// len is cut to what remains. A len of 0 with characters left returns 0, not -1.
			if (len > (this.count - this.readPos)) {
				len = this.count - this.readPos;
			}
			System.arraycopy(this.chars, this.readPos, cbuf, off, len);
			this.readPos += len;
			return len;
		}
		else {
			return -1;
		}
	}
}
