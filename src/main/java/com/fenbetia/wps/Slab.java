package com.fenbetia.wps;

import com.fenbetia.MacAddress;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One section of an AP file: a header with quantization and field widths, a sparse key table, then
 * delta-coded records in key order.
 */
class Slab {
    /** Natural logarithm of 2, for base-2 logarithms. */
    private static final double LN_2 = Math.log(2.0);

    /** The number of entries in the table. */
    private final int count;
    /** Length of the table past its start, in bytes. */
    private final int tableBits;
    /** The table starts at this offset, in bytes. */
    private final int tableStart;
    /** Scale factor from integer lat/lon to floating point. */
    private final double scale;
    /** The base latitude. */
    private final long baseLat;
    /** The base longitude. */
    private final long baseLon;
    /** Bits per relative latitude. */
    private final int latBits;
    /** Bits per relative longitude. */
    private final int lonBits;
    /** Bits per RF number offset. */
    private final int cfnBits;
    /** Bits per RF confidence. */
    private final int cfcBits;
    /** Bits per data record entry. */
    private final int recordBits;
    /** Reader for the slab */
    private final BitReader reader;
    /** The realm used for hashing. */
    private final String realm;
    /** The position of this slab in the slab index */
    private final int index;
    /** The salt used for hashing. */
    private final byte[] salt;
    /** The precomputed CFc scale factor. */
    private final double cfcScale;

    Slab(ByteBufferInputStream data, String realm, int index) throws IOException, WpsIOException {
        this.realm = realm;
        this.index = index;

        reader = new BitReader(data);

        int quant = reader.readInt(3);

        // Demultiplexing the quant code here
        if (quant == 0) {
            // 0 is not a valid quant code
            throw new WpsIOException();
        } else {
            // The 3-bit code 1 to 7 maps to 12 to 18 fraction bits; code 4 gives 15 bits and a
            // scale of 2^-15.
            quant += 11;
        }

        scale = Math.pow(2.0, -quant);
        // Width for the whole latitude span: quant 12 gives ceil(log2(180) + 12) = ceil(19.49) =
        // 20 bits.
        baseLat = reader.readSigned(bitsNeeded(180.0, quant));
        baseLon = reader.readSigned(bitsNeeded(360.0, quant));
        latBits = reader.readInt(5);
        lonBits = reader.readInt(5);
        cfnBits = reader.readInt(3);
        cfcBits = reader.readInt(3);

        // The salt includes the slab's base coordinates, so the same MAC gets a different key in
        // each slab.
        salt = (Long.toString(baseLat) + Long.toString(baseLon) + realm).getBytes("UTF-8");
        recordBits = latBits
            + lonBits
            + cfnBits
            + cfcBits;

        // Sanity checks
        if (scale == 0
            || baseLat == 0
            || baseLon == 0
            || latBits == 0
            || lonBits == 0
            || cfnBits == 0
            || latBits == 0) {
            throw new WpsIOException();
        }

        // scale for conversion of stored value to computed value
        cfcScale = 3.0 * (Math.pow(2.0, cfcBits) - 1.0);

        // Read the table offset
        reader.alignToByte();
        reader.readVarLong();
        count = (int) reader.readVarLong();
        tableBits = count * 8 - 2;
        // The bytes left to read, counted back from the end of the data, give the table's byte
        // offset.
        tableStart = data.limit() - (reader.available() >>> 3);
    }

    private static int bitsNeeded(final double measure, final int lobits) {
        // zero, or lower, can be treated as zero bits of data space.
        if (measure == 0.0) {
            return 0;
        }

        // Rounded up; negative results become zero bits.
        final int res = (int) Math.ceil((Math.log(measure) / LN_2) + lobits);

        return res > 0 ? res : 0;
    }

    private long keyFor(MacAddress mac) {
        final long computedHash;

        // Without a realm the raw MAC value is the key.
        if (realm == null || realm.length() == 0) {
            computedHash = mac.toLong();
        } else {
            // change the mac to bytes, we're going to hash this as utf-8 bytes.
            final byte[] unsaltedHash;

            try {
                // Only the first 8 characters of the MAC's string form are hashed.
                unsaltedHash = mac.toString().substring(0, 8).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            final HashDigest md5 = new HashDigest();
            md5.update(unsaltedHash);
            md5.update(salt);

            // The key has 48 bits: the upper 32 come from the first four hash bytes and the lower
            // 16 from the MAC itself. Keys must be built exactly as when the file was written, or
            // lookups miss.
            final byte[] hashBytes = md5.digest();

            // note we mask to make sure the sign bit (bit 0x80) of the binary value doesn't
            // propagate during the sign extension of the MAC address to long
            computedHash = (((long) hashBytes[0] << 40) & 0x0000ff0000000000L)
                | (((long) hashBytes[1] << 32) & 0x000000ff00000000L)
                | (((long) hashBytes[2] << 24) & 0x00000000ff000000L)
                | (((long) hashBytes[3] << 16) & 0x0000000000ff0000L)
                | (mac.toLong() & 0x000000000000ffffL);
        }

        return computedHash;
    }

    int getIndex() {
        return index;
    }

    /**
     * Looks up a MAC in the AP file.
     *
     * @param mac the MAC address to look up
     * @return the lat/lon and CF, or null if not found.
     */
    ApLocation lookup(MacAddress mac) throws IOException {
        // The table is searched for the block with the greatest key not above the target, then
        // that block's records are walked.
        final long key = keyFor(mac);

        // Start at the beginning again
        reader.reset();
        reader.skip(tableStart * 8);

        // Linear table traversal, looking for greatest key not above match.
        long lastKey = reader.readKey();
        int offsetInBits = (tableStart + tableBits) * 8;

        // With a single entry, the data runs to the end of the slab.
        int bits = count == 1 ? reader.available() : 0;

        // Keys below the first table key cannot be present.
        if (lastKey > key) {
            return null;
        }

        int entry = 1;

        for (; entry < this.count; entry++) {
            long k = reader.readKey();
            bits = reader.readBlockSize();

            if (k > key) {
                break;
            }

            offsetInBits += bits;
            lastKey = k;

            if (k == key) {
                // An exact table hit is the block's first record, so the scan is limited to that
                // one record.
                bits = recordBits + 8;

                break;
            }
        }

        // The target lies above every table key.
        if (entry == this.count && lastKey < key) {
            // Past the last table entry: the last block runs from its offset to the end of the
            // slab. The reader stands at the end of the table here.
            bits = reader.available() - (offsetInBits - (tableStart + tableBits) * 8);
        }

        // Seek to the data of the table entry found
        reader.reset();
        reader.skip(offsetInBits);

        // The scan stops once the chosen block's bits have been consumed.
        int limit = reader.available() - bits;
        // Record keys are stored as increments. With block key 100 and target 107, increments 3
        // then 4 leave 0, a match; increments 3 then 5 leave -1, so the key is absent.
        long dkey = key - lastKey;

        do {
            // advance until the key is reached or passed
            dkey -= reader.readVarLong();

            if (dkey <= 0) {
                break;
            }

            // skip this record's data
            reader.skip(recordBits);
        } while (reader.available() > limit);

        // Exact match, so return key and values.
        if (dkey == 0) {
            int lat = reader.readInt(latBits);
            // Stored values are offsets from the slab base; base 100000 plus 500 at scale 2^-12
            // gives about 24.54 degrees.
            double relativeLat = baseLat + lat;
            double latitude = scale * relativeLat;

            int lon = reader.readInt(lonBits);
            double relativeLon = baseLon + lon;
            double longitude = scale * relativeLon;

            // the stored CFn is offset by 18
            double cfn = reader.readInt(cfnBits) + 18.0;
            // With 3 CFc bits the divisor is 21, so stored values 0 to 7 map to 1/6 through 1/2.
            double cfc = reader.readInt(cfcBits) / cfcScale + (1.0 / 6.0);

            return new ApLocation(mac, latitude, longitude, (int) cfn, cfc);
        }

        return null;
    }
}
