/*
 * Round-trips access point files. ApFileWriter writes records salted with a realm, ApFile reads
 * them back by MAC, and TileCache loads such files and answers lookups from them. The first test
 * writes 100 random APs and expects each one's location, CFn and CFc back. It also expects 100
 * other MACs to be absent, and a different realm to be refused with WpsIOException. The second
 * test puts a 51-entry file in a cache twice, removing it in between, and expects every entry to
 * be found each time.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenbetia.MacAddress;

import host.positioning.ApFileWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes an AP file with the server stand-in's writer. */
    static String write(File file, ApFileWriter writer, String realm) throws Exception {
        Files.write(file.toPath(), writer.toBytes(realm));
        return file.getPath();
    }

    @Test
    public void everyApIsFoundInItsBlockAndOthersAreNot() throws Exception {
        // 100 APs: several table blocks, records between, at and after the table keys
        final Random random = new Random(14);
        final ApFileWriter writer = new ApFileWriter();
        final String[] macs = new String[100];
        final double[][] at = new double[100][];
        for (int i = 0; i < macs.length; i++) {
            // The mask keeps 48 bits, and %012X pads them to twelve hex digits, so 0xABC becomes
            // 000000000ABC.
            macs[i] = String.format("%012X", random.nextLong() & 0xffffffffffffL);
            at[i] = new double[] {-33.9 + random.nextDouble() / 10, 151.2 + random.nextDouble() / 10};
            // CFn and CFc cycle with i % 8, so each of the eight values of both is written and
            // checked.
            writer.add(macs[i], at[i][0], at[i][1], 18 + i % 8, 1.0 / 6.0 + (i % 8) / 21.0);
        }
        final String path = write(folder.newFile(), writer, "example.com");

        final ApFile file = ApFile.newInstance("example.com", path);
        for (int i = 0; i < macs.length; i++) {
            final ApLocation location = file.get(new MacAddress(macs[i]));
            // The MAC is the assertion message, so a failure names the AP.
            assertEquals(macs[i], at[i][0], location.getLatitude(), 1e-5);
            assertEquals(macs[i], at[i][1], location.getLongitude(), 1e-5);
            assertEquals(18 + i % 8, location.getCFn());
            assertEquals(1.0 / 6.0 + (i % 8) / 21.0, location.getCFc(), 1e-9);
        }
        for (int i = 0; i < 100; i++) {
            // The same generator continues, so these MACs are new draws and not among the 100
            // written, barring a 48-bit collision.
            assertNull(file.get(new MacAddress(String.format("%012X", random.nextLong() & 0xffffffffffffL))));
        }
        file.close();

        // the hashes are salted with the realm: a file for another realm is refused
        try {
            ApFile.newInstance("other.org", path);
            fail();
        } catch (WpsIOException expected) {
        }
    }

    @Test
    public void tileCacheTakesNewEntriesAfterItsFileIsRemoved() throws Exception {
        final ApFileWriter writer = new ApFileWriter();
        for (int i = 1; i <= 51; i++) {
            // MACs 000000000001 to 000000000033 (51 in hex), with each one 1e-4 degrees further
            // north.
            writer.add(String.format("%012X", i), 52.52 + i / 1e4, 13.405, 25, 1.0 / 6.0);
        }
        final String path = write(folder.newFile(), writer, "example.com");
        final TileCache cache = new TileCache(new WPSAuthentication("alice", "example.com"));

        // 50 APs fill the cache; then the file goes, and its entries with it, and comes back
        ApFile file = cache.add(path);
        for (int round = 0; round < 2; round++) {
            // Round 0 checks 50 entries and round 1 checks 51, so after the file is removed and
            // added again the extra entry must be found too.
            for (int i = 1; i <= 50 + round; i++) {
                assertNotNull(cache.get(new MacAddress(String.format("%012X", i))));
            }
            // remove takes the ApFile that add returned, so the next round keeps the newly added
            // instance.
            cache.remove(file);
            file = cache.add(path);
        }
    }
}
