package com.fenbetia.wps;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads an AP file's bit stream: values are packed most significant bit first, without padding
 * between them, and a byte's high bit comes first. Besides fixed-width fields it reads a table
 * key (48 bits), a table block size (16 bits) and a variable-length count: 8-bit groups, low
 * group first, each carrying 7 value bits below a high bit that is set when another group
 * follows (0 takes one group).
 */
final class BitReader
{
    private final ByteBufferInputStream in;

    /** The byte being read and how many of its low bits are still unread. */
    private int current;
    private int bitsLeft;

    BitReader(final ByteBufferInputStream in)
    {
        this.in = in;
        this.bitsLeft = 0;
    }

    /**
     * Reads n bits (at most 64) as an unsigned value.
     */
    private long bits(int n) throws IOException
    {
        long value = 0;

        while (n > 0) {
            if (bitsLeft == 0) {
                final int b = in.read();

                if (b < 0) {
                    throw new EOFException();
                }

                current = b;
                bitsLeft = 8;
            }

            final int take = Math.min(n, bitsLeft);

            value = (value << take) | ((current >>> (bitsLeft - take)) & ((1 << take) - 1));
            bitsLeft -= take;
            n -= take;
        }

        return value;
    }

    /**
     * An n-bit unsigned value, n at most 31.
     */
    int readInt(final int n) throws IOException
    {
        return (int) bits(n);
    }

    /**
     * An n-bit unsigned value.
     */
    long readLong(final int n) throws IOException
    {
        return bits(n);
    }

    /**
     * An n-bit two's complement value.
     */
    long readSigned(final int n) throws IOException
    {
        final long value = bits(n);

        return (n > 0 && n < 64) ? (value << (64 - n)) >> (64 - n) : value;
    }

    /**
     * Skips to the next byte boundary.
     */
    void alignToByte()
    {
        bitsLeft = 0;
    }

    /**
     * A variable-length unsigned value.
     */
    long readVarLong() throws IOException
    {
        long value = 0;
        int shift = 0;
        long group;

        do {
            group = bits(8);
            value |= (group & 0x7f) << shift;
            shift += 7;
        } while ((group & 0x80) != 0 && shift < 64);

        return value;
    }

    /**
     * A 48-bit table key.
     */
    long readKey() throws IOException
    {
        return bits(48);
    }

    /**
     * A 16-bit table block size in bits.
     */
    int readBlockSize() throws IOException
    {
        return (int) bits(16);
    }

    /**
     * Goes back to the first bit.
     */
    void reset()
    {
        in.reset();
        bitsLeft = 0;
    }

    /**
     * Skips the given number of bits.
     */
    void skip(int n) throws IOException
    {
        if (n <= bitsLeft) {
            bitsLeft -= n;
            return;
        }

        n -= bitsLeft;
        bitsLeft = 0;
        in.skip(n >>> 3);
        bits(n & 7);
    }

    /**
     * The number of bits left.
     */
    int available()
    {
        return in.available() * 8 + bitsLeft;
    }
}
