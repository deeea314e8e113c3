/*
 * Stand-in for the positioning server's AP file and tile builder: writes access points into the
 * file format that com.fenbetia.wps reads (MappedApFile, Slab and the BitReader):
 *   "WPS2", the slabs back to back, one 32-bit size per slab, a 16-bit slab count, and the MD4
 *   hash of "WPS2" + realm.
 * A slab: a 3-bit quantization code q (q + 11 fraction bits), the signed base latitude and
 * longitude, 5-bit latitude and longitude offset widths, 3-bit CFn and CFc widths; then, from the
 * next byte boundary, two counts in 7-bit groups (the table's byte offset in the slab, the number
 * of table entries); the table (the first block's 48-bit key, then per further block its first
 * key and the previous block's size in bits, 16 bits); the blocks, bit-packed: per record the key
 * increment (7-bit groups, 0 for a block's first record), the latitude and longitude offsets from
 * the base, CFn - 18 and the CFc step. Keys are 48 bits: the first 4 bytes of
 * MD4(first 8 hex digits of the MAC + base latitude + base longitude + realm) above the MAC's low
 * 16 bits (the MAC itself without a realm). Everything is written high bit first.
 * This writer puts all access points into one slab.
 */
package host.positioning;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.bouncycastle.crypto.digests.MD4Digest;

public final class ApFileWriter {
    /** quantization code 7: 18 fraction bits, about half a metre */
    private static final int QUANT_CODE = 7;
    private static final int CFN_BITS = 3, CFC_BITS = 3;
    /** records per table block */
    private static final int BLOCK = 16;

    private static final class Ap {
        final String mac;
        final long lat, lon;
        final int cfn, cfc;

        Ap(String mac, long lat, long lon, int cfn, int cfc) {
            this.mac = mac;
            this.lat = lat;
            this.lon = lon;
            this.cfn = cfn;
            this.cfc = cfc;
        }
    }

    private final List<Ap> aps = new ArrayList<>();

    /**
     * Adds an access point: its MAC (12 hex digits, separators allowed), position in degrees, CFn
     * (18 to 25) and CFc (1/6 to 1/2, smaller is better).
     */
    public ApFileWriter add(String mac, double lat, double lon, int cfn, double cfc) {
        int cfnStep = Math.max(0, Math.min((1 << CFN_BITS) - 1, cfn - 18));
        int cfcMax = (1 << CFC_BITS) - 1;
        int cfcStep = (int) Math.max(0, Math.min(cfcMax, Math.round((cfc - 1.0 / 6.0) * 3 * cfcMax)));
        aps.add(new Ap(PositioningServer.macKey(mac), quantize(lat), quantize(lon), cfnStep, cfcStep));
        return this;
    }

    public int size() {
        return aps.size();
    }

    private static long quantize(double degrees) {
        return Math.round(Math.scalb(degrees, QUANT_CODE + 11));
    }

    /** The file for users of this realm. */
    public byte[] toBytes(String realm) {
        byte[] slab = slab(realm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("WPS2".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(slab);
        BitWriter index = new BitWriter();
        index.write(slab.length, 32);
        index.write(1, 16);
        out.writeBytes(index.toBytes());
        out.writeBytes(md4(("WPS2" + realm).getBytes()));
        return out.toByteArray();
    }

    private byte[] slab(String realm) {
        long baseLat = Long.MAX_VALUE, baseLon = Long.MAX_VALUE, maxLat = Long.MIN_VALUE, maxLon = Long.MIN_VALUE;
        for (Ap ap : aps) {
            baseLat = Math.min(baseLat, ap.lat);
            baseLon = Math.min(baseLon, ap.lon);
            maxLat = Math.max(maxLat, ap.lat);
            maxLon = Math.max(maxLon, ap.lon);
        }
        // the reader takes a zero base for a broken slab
        if (baseLat == 0) baseLat = -1;
        if (baseLon == 0) baseLon = -1;
        int latBits = Math.max(1, 64 - Long.numberOfLeadingZeros(maxLat - baseLat));
        int lonBits = Math.max(1, 64 - Long.numberOfLeadingZeros(maxLon - baseLon));
        if (latBits > 31 || lonBits > 31) throw new IllegalArgumentException("access points too far apart");

        // records in key order, one per key
        byte[] salt = (Long.toString(baseLat) + baseLon + (realm == null ? "" : realm))
                .getBytes(StandardCharsets.UTF_8);
        TreeMap<Long, Ap> records = new TreeMap<>();
        for (Ap ap : aps) records.putIfAbsent(key(ap.mac, realm, salt), ap);
        if (records.isEmpty()) throw new IllegalArgumentException("no access points");

        // blocks of records; the table holds each block's first key
        List<Long> keys = new ArrayList<>(records.keySet());
        List<Long> tableKeys = new ArrayList<>();
        List<Integer> blockBits = new ArrayList<>();
        BitWriter data = new BitWriter();
        long previous = 0;
        for (int i = 0; i < keys.size(); i++) {
            boolean first = i % BLOCK == 0;
            if (first) {
                if (!tableKeys.isEmpty()) blockBits.add(data.bits());
                tableKeys.add(keys.get(i));
                data.mark();
                previous = keys.get(i);
            }
            Ap ap = records.get(keys.get(i));
            data.count(keys.get(i) - previous);
            previous = keys.get(i);
            data.write(ap.lat - baseLat, latBits);
            data.write(ap.lon - baseLon, lonBits);
            data.write(ap.cfn, CFN_BITS);
            data.write(ap.cfc, CFC_BITS);
        }

        BitWriter header = new BitWriter();
        header.write(QUANT_CODE, 3);
        header.write(baseLat, bitsNeeded(180));
        header.write(baseLon, bitsNeeded(360));
        header.write(latBits, 5);
        header.write(lonBits, 5);
        header.write(CFN_BITS, 3);
        header.write(CFC_BITS, 3);
        header.align();
        // the table's byte offset counts the bytes of the offset itself
        int fixed = header.bits() / 8 + BitWriter.countBytes(tableKeys.size());
        int tableStart = fixed + 1;
        while (fixed + BitWriter.countBytes(tableStart) != tableStart) tableStart = fixed + BitWriter.countBytes(tableStart);
        header.count(tableStart);
        header.count(tableKeys.size());
        for (int i = 0; i < tableKeys.size(); i++) {
            header.write(tableKeys.get(i), 48);
            if (i > 0) header.write(blockBits.get(i - 1), 16);
        }
        header.append(data);
        return header.toBytes();
    }

    /** width of a base coordinate for this span of degrees, as the reader computes it */
    private static int bitsNeeded(double span) {
        return (int) Math.ceil(Math.log(span) / Math.log(2.0) + QUANT_CODE + 11);
    }

    private static long key(String mac, String realm, byte[] salt) {
        long value = Long.parseLong(mac, 16);
        if (realm == null || realm.isEmpty()) return value;
        MD4Digest md4 = new MD4Digest();
        byte[] high = mac.substring(0, 8).toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        md4.update(high, 0, high.length);
        md4.update(salt, 0, salt.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return (hash[0] & 0xffL) << 40 | (hash[1] & 0xffL) << 32 | (hash[2] & 0xffL) << 24
                | (hash[3] & 0xffL) << 16 | value & 0xffff;
    }

    private static byte[] md4(byte[] bytes) {
        MD4Digest md4 = new MD4Digest();
        md4.update(bytes, 0, bytes.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return hash;
    }

    /** Writes values high bit first, the counterpart of the bit reader. */
    static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used, total, mark;

        /** the low n bits of value (two's complement for negative values) */
        void write(long value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >>> i & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
            total += n;
        }

        /** a count in 7-bit groups, low group first, the high bit set when another follows */
        void count(long value) {
            do {
                long group = value & 0x7f;
                value >>>= 7;
                write(value != 0 ? group | 0x80 : group, 8);
            } while (value != 0);
        }

        static int countBytes(long value) {
            int n = 1;
            while ((value >>>= 7) != 0) n++;
            return n;
        }

        /** pads with zero bits to the next byte boundary */
        void align() {
            if (used > 0) write(0, 8 - used);
        }

        /** starts counting bits() from here */
        void mark() {
            mark = total;
        }

        /** bits written since the mark */
        int bits() {
            return total - mark;
        }

        void append(BitWriter other) {
            byte[] bytes = other.out.toByteArray();
            for (byte b : bytes) write(b, 8);
            write(other.current, other.used);
        }

        byte[] toBytes() {
            align();
            return out.toByteArray();
        }
    }
}
