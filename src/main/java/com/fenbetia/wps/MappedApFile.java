package com.fenbetia.wps;

import com.fenbetia.MacAddress;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents an open AP file.  It allows looking up the location of a
 * MAC address. Once the file is no longer needed its resources should be
 * released with close().
 */
public final class MappedApFile extends ApFile {
    private static final String HEADER = "WPS2";

    /** Realm used for salting the hashes. */
    private final String realm;

    /** The list of slabs, in indexed order. */
    private ArrayList<Slab> slabs;

    private ByteBuffer buffer;

    private final com.fenbetia.SkyhookLogger log =
        com.fenbetia.SkyhookLogger.getLogger(MappedApFile.class);

    /**
     * Opens an AP file for reading.
     *
     * @param realm Realm used for MAC hashing. It must match the realm hash stored
     *              in the file.
     * @param filename The filename to load from.
     *
     * @throws IOException if there is an exception reading the file.
     * @throws WpsIOException if the file is not an AP file or appears to be corrupt.
     */
    public MappedApFile(final String realm, final String filename)
        throws IOException, WpsIOException {
        this.realm = realm;

        final RandomAccessFile raf = new RandomAccessFile(new File(filename), "r");

        // The whole file is mapped read-only; the int cast limits it to files under 2 GiB.
        buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, (int) raf.getChannel().size());
        // The mapping stays valid once the file is closed.
        raf.close();

        BitReader reader;

        // verifyHeader leaves the position at the end of the buffer, hence the rewind.
        verifyHeader();

        ((Buffer) buffer).rewind();

        // Read the slab index, which sits just before the realm hash
        final int indexPos = buffer.capacity() - 16;

        if (indexPos < 2) {
            throw new WpsIOException();
        }

        // From the end: a 16-byte realm hash, the 2-byte slab count before it, and one 4-byte size
        // per slab before that. A 1000-byte file with 3 slabs has the hash at 984, the count at
        // 982 and the sizes at 970.
        reader = readerAt(indexPos - 2, 2);
        int numSlabs = reader.readInt(16);

        reader = readerAt(indexPos - 2 - (numSlabs * 4), numSlabs * 4);
        slabs = new ArrayList<Slab>();

        // Slabs lie back to back right after the 4-byte header, in index order.
        long offset = HEADER.length();

        for (int index = 0; index < numSlabs; index++) {
            long size = reader.readLong(32);

            slabs.add(new Slab(new ByteBufferInputStream(buffer, (int) offset, (int) size), realm, index));
            offset += size;
        }
    }

    private BitReader readerAt(int posInBytes, int sizeInBytes) {
        return new BitReader(new ByteBufferInputStream(buffer, posInBytes, sizeInBytes));
    }

    /**
     * The header and trailing hash need at least 20 bytes.
     */
    private void verifyHeader() throws WpsIOException {
        // Sanity check
        if (buffer.capacity() < HEADER.length() + 16) {
            throw new WpsIOException();
        }

        // Check for magic 'WPS2'
        final byte[] header = new byte[4];
        buffer.get(header);

        if (header[0] != 'W' || header[1] != 'P' || header[2] != 'S' || header[3] != '2') {
            throw new WpsIOException();
        }

        // Check for realm hash
        final HashDigest md5 = new HashDigest();
        // The file must end with the hash of the header string followed by the realm, so a file
        // built for another realm is rejected.
        md5.update((HEADER + realm).getBytes());

        final byte[] hash = md5.digest();
        final byte[] fileHash = new byte[16];
        ((Buffer) buffer).position(buffer.capacity()
                        - 16);
        buffer.get(fileHash);

        if (!Arrays.equals(fileHash, hash)) {
            throw new WpsIOException();
        }
    }

    @Override
    protected ApFile load(String realm, String filename) throws IOException, WpsIOException {
        return new MappedApFile(realm, filename);
    }

    @Override
    public void close() {
        // slabs is null after this, so get() must not be called on a closed file.
        buffer = null;
        slabs = null;
    }

    @Override
    public ApLocation get(final MacAddress mac) {
        // Slabs are tried in index order and the first hit wins.
        for (Slab slab : slabs) {
            try {
                ApLocation result = slab.lookup(mac);

                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                // A failing slab is logged and skipped rather than ending the lookup.
                log.error("AP lookup failed for " + mac + " in slab " + slab.getIndex(), e);
                // try the next slab
            }
        }

        return null;
    }
}
