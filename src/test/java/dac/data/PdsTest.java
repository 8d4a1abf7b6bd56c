/*
 * Tests a Pds store of Setup keys and data in a temporary folder. The cases cover key-ordered
 * reads through find, update, write and delete, the refusals that return -1, and getNext from a
 * missing key. They also run the static verify and recover routines against a data file damaged on
 * purpose. assertRecords walks the store by index, so it checks both the order and the contents.
 */
package dac.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Pds pds() {
        return new Pds(tmp.getRoot().getPath(), "Setup", SetupKey.class, SetupData.class);
    }

    private static SetupKey k(int id) {
        return new SetupKey((short) id);
    }

    private static SetupData d(long l) {
        SetupData d = new SetupData();
        d.setL(l);
        return d;
    }

    /** Asserts the store holds exactly these ids in this order, with these data values. */
    private static void assertRecords(Pds p, int[] ids, long... ls) {
        assertEquals(ids.length, p.getRecordCount());
        SetupKey k = new SetupKey();
        SetupData d = new SetupData();
        for (int n = 0; n < ids.length; n++) {
            assertTrue(p.next(k, d, n));
            assertEquals(ids[n], k.getId());
            assertEquals(ls[n], d.getL());
        }
        assertFalse(p.next(k, d, ids.length));
    }

    @Test
    public void storeKeepsKeyOrderThroughFindUpdateWriteAndDelete() {
        Pds p = pds();
        // Ids go in out of order and come back sorted, so the order follows the key, not the
        // insertion.
        for (int id : new int[] {30, 10, 50, 20, 40})
            assertTrue(p.insert(k(id), d(id * 100)) >= 0);
        assertRecords(p, new int[] {10, 20, 30, 40, 50}, 1000, 2000, 3000, 4000, 5000);
        SetupKey k = new SetupKey();
        SetupData d = new SetupData();
        assertTrue(p.first(k, d));
        assertEquals(10, k.getId());

        // find returns the record's index in key order: 30 is the third record, so the result is
        // 2.
        assertEquals(2, p.find(k(30), d, false));
        assertEquals(3000, d.getL());
        assertEquals(2, p.find(k(30), d(3333), true));
        // write replaces an existing key in place, 40 at index 3, and adds a missing one: 60 sorts
        // last, so it lands at index 5.
        assertEquals(3, p.write(k(40), d(4444)));
        assertEquals(5, p.write(k(60), d(6000)));
        assertRecords(p, new int[] {10, 20, 30, 40, 50, 60}, 1000, 2000, 3333, 4444, 5000, 6000);

        // 60 is last in key order and in the data file: nothing moves
        assertEquals(5, p.delete(k(60)));
        assertRecords(p, new int[] {10, 20, 30, 40, 50}, 1000, 2000, 3333, 4444, 5000);
        // 30's data is in slot 0; 40's data (the last slot) moves into it
        assertEquals(2, p.delete(k(30)));
        assertRecords(p, new int[] {10, 20, 40, 50}, 1000, 2000, 4444, 5000);
        assertEquals(-1, p.find(k(30), d, false));
    }

    @Test
    public void refusalsAndGetNext() {
        Pds p = pds();
        p.insert(k(10), d(1));
        p.insert(k(20), d(2));
        assertEquals(-1, p.insert(k(10), d(9)));
        assertEquals(-1, p.find(k(15), d(9), true));
        assertEquals(-1, p.delete(k(15)));
        assertRecords(p, new int[] {10, 20}, 1, 2);

        SetupKey k = k(15);
        SetupData d = new SetupData();
        // From the missing key 15, getNext fills the caller's key and data with the next higher
        // record, 20 at index 1. From the last key, 20, it returns -1.
        assertEquals(1, p.getNext(k, d));
        assertEquals(20, k.getId());
        assertEquals(2, d.getL());
        assertEquals(1, p.getNext(k(10), d));
        assertEquals(-1, p.getNext(k(20), d));
    }

    private File file(String ext) {
        return new File(tmp.getRoot(), "Setup." + ext);
    }

    /** Four records (a fifth deleted from the data file's tail), then 5 junk bytes inside the second node. */
    private void damage() throws Exception {
        Pds p = pds();
        for (int id = 1; id <= 5; id++)
            p.insert(k(id), d(id * 100));
        // After ids 1 to 5 are inserted in order and 5 is deleted from the tail, ids 1 to 4 keep
        // their data slots in insertion order, and verify still passes.
        p.delete(k(5));
        assertEquals(0, verify(file("key"), file("data")));
        try (RandomAccessFile f = new RandomAccessFile(file("data"), "rw")) {
            byte[] all = new byte[(int) f.length()];
            f.readFully(all);
            int at = 19 + 5; // a node is 2 key + 8 data + 9 marker bytes
            f.seek(at);
            f.write(new byte[] {1, 2, 3, 4, 5});
            // The bytes after the five inserted ones are the old content from the same offset
            // onwards, so the file grows by 5 and every later node is shifted.
            f.write(all, at, all.length - at);
        }
    }

    private static int verify(File key, File data) throws Exception {
        return Pds.verifyDatabase("dac.data.SetupKey", key, "dac.data.SetupData", data);
    }

    @Test
    public void verifyReportsMissingFilesBadHeaderAndDamagedNodes() throws Exception {
        damage();
        // verify returns 1 for the damaged store and -1 when the data file is missing.
        assertEquals(1, verify(file("key"), file("data")));
        assertEquals(-1, verify(file("key"), new File(tmp.getRoot(), "none.data")));
        File key = tmp.newFile("x.key");
        try (RandomAccessFile in = new RandomAccessFile(file("key"), "r");
             RandomAccessFile out = new RandomAccessFile(key, "rw")) {
            byte[] head = new byte[100]; // a valid version, but cut short of the 512-byte header
            in.readFully(head);
            out.write(head);
            assertEquals(-2, verify(key, file("data")));
            // A full 512-byte header of zeros is refused with -2, just as the short header was.
            out.setLength(0);
            out.write(new byte[512]);
            assertEquals(-2, verify(key, file("data")));
        }
    }

    @Test
    public void recoverKeepsTheRecordsAroundADamagedNode() throws Exception {
        damage();
        // After recovery only ids 1, 3 and 4 remain with their values, so the record whose node
        // was cut is dropped, and verify passes again.
        assertArrayEquals(new long[] {4, 3}, Pds.recoverDatabase(tmp.getRoot().getPath(), "Setup", "Setup"));
        assertRecords(pds(), new int[] {1, 3, 4}, 100, 300, 400);
        assertEquals(0, verify(file("key"), file("data")));
    }
}
