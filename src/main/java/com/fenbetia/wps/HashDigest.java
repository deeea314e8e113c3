package com.fenbetia.wps;

/**
 * This class computes hash digests. Usage: create an instance via new HashDigest(); pass the message bytes via
 * update() one or more times (message can be in blocks); then call digest() to get the digest as an array of
 * bytes. Example: <blockquote>
 * <span style="font-family:Courier"> 
 * HashDigest digest = new HashDigest();<br>
 * byte [] bytes0 = { 0, 1, 2 };<br>
 * byte [] bytes1 = { 3, 4, 5 };<br>
 * digest.update(bytes0, 3);<br>
 * digest.update(bytes1, 3);<br>
 * byte [] result = digest.digest(); // 16 bytes of MD4 digest
 * </span> 
 * </blockquote>
 * See also RFC 1320.
 * 
 */

final class HashDigest
{
    private int[] state;

    private byte[] buffer;
    private long bitCount;

    // pad string, first element corresponds to 0x80 ....
    private final static byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    HashDigest()
    {
        buffer = new byte[64];

        state = new int[4];

        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        bitCount = 0;
    }

    /**
     * rotateLeft
     * 
     * @param x
     *            int value
     * @param n
     *            number of bits
     * @return int value after rotation
     */

    private final static int rotateLeft(int x, int n)
    {
        assert n >= 0;
        assert n <= 32;
        return (x == 0 || n == 0 || n == 32) ? x : (x << n) | (x >>> (32 - n));
    }

    /** Ff */

    private final static int f(final int a, final int b, final int c)
    {
        return (a & b) | (~a & c);
    }

    /** Round 1 */

    private final static int round1(final int a,
                                    final int b,
                                    final int c,
                                    final int d,
                                    final int m,
                                    final int s)
    {
        return rotateLeft(a + f(b, c, d) + m, s);
    }

    private final static void checkVector(final String text, final byte[] correctDigest)
    {
        final HashDigest digest = new HashDigest();

        digest.update(text.getBytes(), text.length());
        final byte[] result = digest.digest();

        assert result.length == correctDigest.length;

        for (int i = 0; i < result.length; ++i) {
            if (result[i] != correctDigest[i]) {
                throw new RuntimeException(text);
            }
        }
    }

    /**
     * Writes a long value into a byte array in little-endian byte order
     * 
     * @param bytes
     *            destination array; must have at least 8 bytes
     * @param x
     *            a long value
     */

    private static void writeLong(final byte[] bytes, final long x)
    {
        assert bytes.length >= 8;

        bytes[0] = (byte) (x & 0xFF);
        bytes[1] = (byte) ((x >> 8) & 0xFF);
        bytes[2] = (byte) ((x >> 16) & 0xFF);
        bytes[3] = (byte) ((x >> 24) & 0xFF);
        bytes[4] = (byte) ((x >> 32) & 0xFF);
        bytes[5] = (byte) ((x >> 40) & 0xFF);
        bytes[6] = (byte) ((x >> 48) & 0xFF);
        bytes[7] = (byte) ((x >> 56) & 0xFF);
    }

    /**
     * Converts an array of integers to an array of bytes storing integers in reverse byte order
     * 
     * @param bytes
     *            destination array
     * @param x
     *            int array to be converted
     * @param nBytes
     *            number of bytes that need to be converted (must be a multiple of 4)
     */

    private static void writeWords(final byte[] bytes, final int[] x, final int nBytes)
    {
        assert nBytes % 4 == 0;
        assert x.length >= nBytes / 4;
        assert bytes.length >= nBytes;

        for (int i0 = 0, i1 = 0; i0 < nBytes; i0 += 4) {
            bytes[i0] = (byte) (x[i1] & 0xFF);
            bytes[i0 + 1] = (byte) ((x[i1] >> 8) & 0xFF);
            bytes[i0 + 2] = (byte) ((x[i1] >> 16) & 0xFF);
            bytes[i0 + 3] = (byte) ((x[i1++] >> 24) & 0xFF);
        }
    }

    /**
     * Converts a byte array to an array of ints
     * 
     * @param x
     *            destination int array must have at least nByte/4 elements
     * @param bytes
     *            byte array to be converted
     * @param nBytes
     *            number of bytes that need to be converted (must be a multiple of 4)
     */

    private static void readWords(final int[] x, final byte[] bytes, final int nBytes)
    {
        assert nBytes % 4 == 0;
        assert x.length >= nBytes / 4;
        assert bytes.length >= nBytes;

        for (int i0 = 0, i1 = 0; i0 < nBytes; ++i1, i0 += 4) {
            x[i1] = (bytes[i0] & 0xFF) | ((bytes[i0 + 1] << 8) & 0xFF00) | ((bytes[i0 + 2] << 16) & 0xFF0000)
                    | ((bytes[i0 + 3] << 24) & 0xFF000000);
        }
    }

    /** Gg */

    private final static int g(final int a, final int b, final int c)
    {
        return (a & b) | (a & c) | (b & c);
    }

    /** Round 2 */

    private final static int round2(final int a,
                                    final int b,
                                    final int c,
                                    final int d,
                                    final int m,
                                    final int s)
    {
        return rotateLeft(a + g(b, c, d) + m + 0x5a827999, s);
    }

    /**
     * Processes the next block of data. The original state vector is modified.
     * 
     * @param bytes
     *            a byte array; must have at least 64 bytes
     * @param offset
     *            offset at which the block is
     */

    private final void processBlock(final byte[] bytes, final int offset)
    {
        assert bytes.length >= offset + 64;

        // Initialize this round's state vector
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // Decode the next message block
        final int[] x = new int[16];
        final byte[] block = new byte[64];
        System.arraycopy(bytes, offset, block, 0, 64);

        readWords(x, block, 64);

        // Round 1
        a = round1(a, b, c, d, x[0], 3);
        d = round1(d, a, b, c, x[1], 7);
        c = round1(c, d, a, b, x[2], 11);
        b = round1(b, c, d, a, x[3], 19);

        a = round1(a, b, c, d, x[4], 3);
        d = round1(d, a, b, c, x[5], 7);
        c = round1(c, d, a, b, x[6], 11);
        b = round1(b, c, d, a, x[7], 19);

        a = round1(a, b, c, d, x[8], 3);
        d = round1(d, a, b, c, x[9], 7);
        c = round1(c, d, a, b, x[10], 11);
        b = round1(b, c, d, a, x[11], 19);

        a = round1(a, b, c, d, x[12], 3);
        d = round1(d, a, b, c, x[13], 7);
        c = round1(c, d, a, b, x[14], 11);
        b = round1(b, c, d, a, x[15], 19);

        // Round 2
        a = round2(a, b, c, d, x[0], 3);
        d = round2(d, a, b, c, x[4], 5);
        c = round2(c, d, a, b, x[8], 9);
        b = round2(b, c, d, a, x[12], 13);

        a = round2(a, b, c, d, x[1], 3);
        d = round2(d, a, b, c, x[5], 5);
        c = round2(c, d, a, b, x[9], 9);
        b = round2(b, c, d, a, x[13], 13);

        a = round2(a, b, c, d, x[2], 3);
        d = round2(d, a, b, c, x[6], 5);
        c = round2(c, d, a, b, x[10], 9);
        b = round2(b, c, d, a, x[14], 13);

        a = round2(a, b, c, d, x[3], 3);
        d = round2(d, a, b, c, x[7], 5);
        c = round2(c, d, a, b, x[11], 9);
        b = round2(b, c, d, a, x[15], 13);

        // Round 3
        a = round3(a, b, c, d, x[0], 3);
        d = round3(d, a, b, c, x[8], 9);
        c = round3(c, d, a, b, x[4], 11);
        b = round3(b, c, d, a, x[12], 15);

        a = round3(a, b, c, d, x[2], 3);
        d = round3(d, a, b, c, x[10], 9);
        c = round3(c, d, a, b, x[6], 11);
        b = round3(b, c, d, a, x[14], 15);

        a = round3(a, b, c, d, x[1], 3);
        d = round3(d, a, b, c, x[9], 9);
        c = round3(c, d, a, b, x[5], 11);
        b = round3(b, c, d, a, x[13], 15);

        a = round3(a, b, c, d, x[3], 3);
        d = round3(d, a, b, c, x[11], 9);
        c = round3(c, d, a, b, x[7], 11);
        b = round3(b, c, d, a, x[15], 15);

        // Copy back
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Hh
     */

    private final static int h(final int a, final int b, final int c)
    {
        return a ^ b ^ c;
    }

    /**
     * Round 3
     */

    private final static int round3(final int a,
                                    final int b,
                                    final int c,
                                    final int d,
                                    final int m,
                                    final int s)
    {
        return rotateLeft(a + h(b, c, d) + m + 0x6ed9eba1, s);
    }

    /**
     * Checks the digest against test vectors.
     * 
     * @param args
     *            program arguments (not used)
     * @exception Exception
     *                on exceptions
     */

    public static final void main(final String[] args)
        throws Exception
    {
        checkVector("", new byte[] {});

        checkVector("", new byte[] {});

        checkVector("", new byte[] {});

        checkVector("message digest", new byte[] {});

        checkVector("abcdefghijklmnopqrstuvwxyz", new byte[] {});

        checkVector("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", new byte[] {});

        checkVector("12345678901234567890123456789012345678901234567890123456789012345678901234567890",
                new byte[] {});
    }

    /**
     * Update the digest with the next block of data.
     * 
     * @param bytes
     *            a byte array; can have fewer than 64 bytes
     */

    void update(final byte[] bytes)
    {
        update(bytes, bytes.length);
    }

    /**
     * Update the digest with the next block of data.
     * 
     * @param bytes
     *            field containing a byte array
     * @param length
     *            the section of <var>bytes</var> to use; may be fewer bytes than <var>bytes</var> has
     */

    void update(final byte[] bytes, final int length)
    {
        // Compute number of bytes mod 64
        final int index = (int) ((bitCount >> 3) & 0x3F);

        // update number of bits
        bitCount += (length << 3);

        final int partLen = 64 - index;

        int i;
        int sourceIndex;
        int destinationIndex;

        // Transform as many times as possible.
        if (length >= partLen) {
            System.arraycopy(bytes, 0, buffer, index, partLen);
            processBlock(buffer, 0);

            for (i = partLen; i + 63 < length; i += 64) {
                processBlock(bytes, i);
            }

            sourceIndex = i;
            destinationIndex = 0;
        } else {
            sourceIndex = 0;
            destinationIndex = index;
        }

        System.arraycopy(bytes, sourceIndex, buffer, destinationIndex, length - sourceIndex);
    }

    /**
     * Used to return the digest as an array of bytes. The returned value is byte [16].
     * 
     * @return hash digest
     */

    byte[] digest()
    {
        // save number of bits
        final byte[] bits = new byte[8];
        writeLong(bits, bitCount);

        // pad out to 56 mod 64
        final int index = (int) ((bitCount >> 3) & 0x3f);
        final int padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);

        // append length (before padding)
        update(bits, 8);

        // store final state in digest
        final byte[] digest = new byte[16];
        writeWords(digest, state, 16);

        return digest;
    }
}
