/*
 * RC4 stream cipher. initKey runs the key schedule and saves the keyed sbox in origArray.
 * processRange XORs bytes with the keystream and advances the shared i, j and sbox state, so
 * successive calls continue one stream. resetAndProcess first restores origArray and derives the
 * starting i and j from a counter. That lets a block be processed at a chosen counter
 * independently of earlier calls. Because the operation is an XOR, the same state both encrypts
 * and decrypts. Static helpers build a one-shot cipher from a key and produce random seed and
 * token bytes.
 */
package com.torvilin.jdbc.advantage;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;

/**
 * RC4 cipher used to encrypt the socket streams.
 */
public final class Rc4Cipher {

    static final int KEY_LENGTH = 20;
    static final int SEED_LENGTH = 20;
    static final int TOKEN_LENGTH = 20;
    private static final byte[] DEFAULT_KEY = new byte[] {
            'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };

    /**
     * sbox is the working permutation changed by every byte processed. origArray keeps the
     * permutation as it was right after keying.
     */
    private byte[] sbox = new byte[256];
    private byte[] origArray = new byte[256];
    private int i;
    private int j;

    Rc4Cipher() {
    }

    Rc4Cipher(byte[] key) {
        super();
        initKey(key);
    }

    /**
     * Modulo that always returns a value in the range 0 ... divisor-1, also
     * for negative values.
     * 
     * @param value
     *            the value to mod
     * @param divisor
     *            the mod
     * @return the mod from 0 to (divisor-1)
     */
    static int positiveMod(int value, int divisor) {
        // Java's % keeps the sign of the dividend, so -3 % 256 is -3. One pass of the loop adds
        // 256 to give 253; the loop never runs more than once.
        int result = value;
        result = result % divisor;
        for (; result < 0; result += divisor) {
        }
        return result;
    }

    /**
     * Restore the keyed sbox and derive the stream position from the counter.
     * 
     * @param counter
     */
    private void resetFromCounter(long counter) {
        // Restoring the keyed sbox makes the output depend only on the key and counter, not on
        // what was processed before.
        System.arraycopy(origArray, 0, sbox, 0, sbox.length);
        if (counter == 0) {
            this.i = 0;
            j = 0;
        } else {
            int iCounter = (int)counter;
            // Using mod 253 keeps n+3 at most 255, so the four reads below stay inside the sbox.
            int n = positiveMod(iCounter, 253);
            // Each signed byte is lifted to 0..255 before the four bytes are packed big-endian
            // into one int seed.
            int temp = ((int)sbox[n] < 0 ? (int)sbox[n] + 256 : (int)sbox[n]) << 24;
            temp |= ((int)sbox[n + 1] < 0 ? (int)sbox[n + 1] + 256 : (int)sbox[n + 1]) << 16;
            temp |= ((int)sbox[n + 2] < 0 ? (int)sbox[n + 2] + 256 : (int)sbox[n + 2]) << 8;
            temp |= (int)sbox[n + 3] < 0 ? (int)sbox[n + 3] + 256 : (int)sbox[n + 3];
            CombinedRandom rand = new CombinedRandom(temp, iCounter);
            // Both draws are folded into 0..255 so they can index the sbox. j is drawn before i.
            j = positiveMod((int)(rand.nextDouble() * 256), 256);
            i = positiveMod((int)(rand.nextDouble() * 256), 256);
        }
    }

    static void encryptWithKey(byte[] buffer, int offset, int length,
            byte[] key) {
        // The counter is 1 plus each unsigned key byte times its 1-based position. For key {1, 2}
        // that is 1 + 2*2 + 1*1 = 6.
        long counter = 1;
        if (key != null) {
            for (int index = key.length; index > 0; --index) {
                int k = key[index-1];
                if (k < 0) {
                    k += 256;
                }
                counter += (k * index);
            }
        }
        Rc4Cipher cipher = new Rc4Cipher();
        // A null key, an empty key or one whose first byte is zero falls back to DEFAULT_KEY. The
        // counter still comes from the given key.
        if (key != null && key.length > 0 && key[0] != 0) {
            cipher.initKey(key);
        } else {
            cipher.initKey(DEFAULT_KEY);
        }
        cipher.resetAndProcess(counter, buffer, offset, length);
    }

    static byte[] generateSeedBytes() throws SQLException {
        byte[] randomSeedBytes = new byte[Rc4Cipher.SEED_LENGTH];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(randomSeedBytes);
        return randomSeedBytes;
    }

    static void encryptBuffer(byte[] buffer, int offset, int length,
            byte[] key) {
        encryptWithKey(buffer, offset, length, key);
    }

    static byte[] secureRandomBytes() throws SQLException {
        SecureRandom sr;
        try {
            // A missing SHA1PRNG provider is rethrown as an ADSException carrying the provider's
            // message.
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new ADSException(e.getMessage(), null, ADSException.AE_PRNG_NOT_AVAIL);
        }
        byte[] b = new byte[TOKEN_LENGTH];
        sr.nextBytes(b);
        return b;
    }

    /**
     * @param counter
     * @param buffer
     * @param offset
     * @param length
     */
    void processAtCounter(long counter, byte[] buffer, int offset,
            int length) {
        resetAndProcess(counter, buffer, offset, length);
    }

    /**
     * Continues from the current i, j and sbox without resetting, unlike processAtCounter.
     */
    void processAll(byte[] buffer) {
        processRange(buffer, 0, buffer.length);
    }

    void processRange(byte[] buffer, int offset, int length) {
        int i2 = offset;
        while (i2 < length + offset) {

            // Here j is the step index and i accumulates the sbox values. Because sbox bytes are
            // signed, positiveMod keeps both indexes in 0..255.
            j = positiveMod(j+1, 256);
            i = positiveMod(i + sbox[j], 256);
            byte swap = sbox[j];
            sbox[j] = sbox[i];
            sbox[i] = swap;

            // The sum of the two swapped entries picks the keystream byte, which is XORed into the
            // buffer in place.
            int k = positiveMod(sbox[j]+swap, 256);
            byte Y = sbox[k];
            byte X = buffer[i2];
            buffer[i2] = (byte)(Y ^ X);

            ++i2;
        }
    }

    /**
     * Reset the RC4 sbox from the counter and process the buffer
     * 
     * @param pos
     *            the counter the stream position is derived from
     */
    void resetAndProcess(long pos, byte[] buffer, int offset, int length) {
        resetFromCounter(pos);
        processRange(buffer, offset, length);
    }

    /**
     * Initialize the RC4 sbox to act on the stream starting at position 0
     * 
     * @param key
     *            the RC4 key
     */
    void initKey(byte[] key) {

        // The key must be non-empty: with an empty key the first key[j] read throws.
        int keyLen = key.length;
        int i, j, t;
        for (i = 0; i < 256; ++i) {
            sbox[i] = (byte)i;
        }
        // The fields are reset here because the locals i and j declared above shadow them.
        this.j = 0;
        this.i = 0;
        t = 0;
        i = 0;
        j = 0;
        for (i = 0; i < 256; ++i) {
            t = positiveMod(t + sbox[i] + key[j], 256);

            byte b = sbox[i];
            sbox[i] = sbox[t];
            sbox[t] = b;

            ++j;
            j = positiveMod(j, keyLen);
        }
        // Saves the keyed permutation so resetFromCounter can restore it before each counter-based
        // block.
        System.arraycopy(sbox, 0, origArray, 0, sbox.length);
    }
}
