/*
 * Checks DataServer request handling against stores in a fresh temporary folder: keyed writes and
 * reads with their status codes, cursor walks kept per session, listener events, and the field and
 * key layouts that the Monitor relies on. Every request goes through processRequest for one client
 * id. The helpers only build keys and data, or turn a result into something an assertion can
 * compare, such as the id a cursor reached or a key's serialized bytes.
 */
package dac.servers;

import static dac.data.DatabaseMethod.*;
import static dac.servers.DataServer.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dac.data.*;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

public class DataServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RemoteClientId client = new RemoteClientId("c1");
    private DataServer ds;

    @Before
    public void setUp() {
        ds = new DataServer(tmp.getRoot());
    }

    private static SetupKey k(int id) {
        return new SetupKey((short) id);
    }

    private static SetupData d(long l) {
        SetupData d = new SetupData();
        d.setL(l);
        return d;
    }

    /**
     * Passes false as the last argument, and the listener test shows that such requests raise no
     * event.
     */
    private int req(int db, DatabaseMethod m, Key k, Data d) {
        return ds.processRequest(client, db, m, k, d, false);
    }

    /** Reads through the session, passing a key past all others: the id read, or minus the result. */
    private int read(SessionId s, DatabaseMethod m) {
        // processRequest overwrites the key with the record it reached, and data is null because
        // only the position is checked. A failure comes back negated so it cannot be mistaken for
        // an id: NOT_FOUND gives -NOT_FOUND.
        SetupKey k = k(9);
        int r = ds.processRequest(s, 7, m, k, null, false);
        return r == OK ? k.getId() : -r;
    }

    private static byte[] bytes(Key k) {
        // The buffer is sized by the key's own length, so the array holds exactly the serialized
        // key and comparing arrays checks every field, not just the id.
        ByteBuffer b = ByteBuffer.allocate(k.length());
        k.toBytes(b);
        return b.array();
    }

    private static MaterialUsageKey mu(int id, int tag, long start, String code) {
        MaterialUsageKey k = new MaterialUsageKey();
        k.setId((short) id);
        k.setTagType((short) tag);
        k.setStartTime(start);
        k.setMatCode(code);
        return k;
    }

    @Test
    public void requests() {
        assertEquals(OK, req(7, WRITE, k(5), d(600)));
        SetupData d = new SetupData();
        assertEquals(OK, req(7, GET, k(5), d));
        assertEquals(600, d.getL());
        assertNotEquals(OK, req(7, ADD, k(5), d(999)));
        assertEquals(OK, req(7, GET, k(5), d));
        assertEquals(600, d.getL());
        assertEquals(NOT_FOUND, req(7, GET, k(6), d));
        int r = req(99, GET, k(5), d);
        assertTrue(r != OK && r != NOT_FOUND);
    }

    @Test
    public void sessionsWalkOnTheirOwnAndGetNextFollowsAKey() {
        // Ids go in as 3, 1, 2, so reads that return 1, 2, 3 prove the walk follows key order, not
        // insertion order.
        for (int id : new int[] {3, 1, 2})
            req(7, ADD, k(id), d(id));
        SessionId s1 = ds.openSession(client, 7), s2 = ds.openSession(client, 7);
        assertEquals(1, read(s1, FIRST));
        assertEquals(2, read(s1, NEXT));
        // s2 starts with NEXT and no FIRST, still gets 1, and is not moved by s1's reads, so each
        // session keeps its own cursor.
        assertEquals(1, read(s2, NEXT));
        assertEquals(3, read(s1, NEXT));
        // Past the last record NEXT gives NOT_FOUND, while s2 goes on to 2.
        assertEquals(-NOT_FOUND, read(s1, NEXT));
        assertEquals(2, read(s2, NEXT));
        SetupKey k = k(1);
        SetupData d = new SetupData();
        // GET_NEXT needs no session: it starts from the passed key, rewrites it to the next key (1
        // to 2) and fills the data; from the last key, 3, it gives NOT_FOUND.
        assertEquals(OK, req(7, GET_NEXT, k, d));
        assertEquals(2, k.getId());
        assertEquals(2, d.getL());
        assertEquals(NOT_FOUND, req(7, GET_NEXT, k(3), d));
    }

    @Test
    public void onlySucceededRequestsWithNotifyReachListeners() {
        List<DatabaseAction> heard = new ArrayList<>();
        ds.addDatabaseActionListener(e -> heard.add(e.getDatabaseAction()));
        SetupKey k = k(4);
        SetupData d = d(40);
        // A request with notify true that succeeds yields one event, and assertSame shows it
        // carries the very key and data objects passed.
        assertEquals(OK, ds.processRequest(client, 7, WRITE, k, d, true));
        assertEquals(1, heard.size());
        DatabaseAction a = heard.get(0);
        assertEquals(client, a.getClientId());
        assertEquals(7, a.getDatabaseCode());
        assertEquals(WRITE, a.getMethod());
        assertSame(k, a.getKey());
        assertSame(d, a.getData());
        // A plain write and a failed ADD with notify are both unheard, so the count stays 1.
        req(7, WRITE, k(4), d(41));
        assertNotEquals(OK, ds.processRequest(client, 7, ADD, k(4), d(42), true));
        assertEquals(1, heard.size());
        // a shadow blender UPDATE is only announced
        assertEquals(OK, ds.processRequest(client, 123, UPDATE, new BlenderKey(), null, true));
        assertEquals(123, heard.get(1).getDatabaseCode());
    }

    @Test
    public void recordRulesMonitorRestsOn() {
        BlenderData b = new BlenderData();
        for (int t = 1; t <= 7; t++) {
            b.setChangeTag(t, "V" + t, 10 + t);
            b.setLogTagTime(20 + t, t);
            long[] logs = new long[12];
            for (int h = 0; h < 12; h++) {
                // The values encode tag and hopper, so tag 3 hopper 5 gives 305 and 3005, and a
                // swapped index shows up as a wrong number.
                b.setChangeTagTotal(t * 100 + h, t, h);
                logs[h] = t * 1000 + h;
                if (t < 7)
                    b.setLogTagTotal(logs[h], t, h);
            }
            if (t == 7)
                b.setLogTagTotals(logs, 7);
        }
        for (int h = 0; h < 12; h += 2)
            b.setMatCode("M" + h, h);
        assertEquals(OK, req(0, WRITE, new BlenderKey((short) 1), b));
        BlenderData r = new BlenderData();
        assertEquals(OK, req(0, GET, new BlenderKey((short) 1), r));
        for (int t = 1; t <= 7; t++) {
            assertEquals(String.format("%-20s", "V" + t), r.getTagValue(t));
            assertEquals(10 + t, r.getChangeTagTime(t));
            assertEquals(20 + t, r.getLogTagTime(t));
            for (int h = 0; h < 12; h++) {
                assertEquals(t * 100 + h, r.getChangeTagTotal(t, h));
                assertEquals(t * 1000 + h, r.getLogTagTotal(t, h));
            }
        }
        for (int h = 0; h < 12; h++) {
            // Even hoppers return their code padded to 20 characters, while odd ones report no
            // code and resolve to null.
            String code = h % 2 == 0 ? String.format("%-20s", "M" + h) : null;
            assertEquals(code != null, r.hasMatCode(h));
            assertEquals(code, r.resolveMatCodeForUsage(h));
            if (code != null)
                assertEquals(code, r.getMatCode(h));
        }

        // key order: blender id, tag type, start time, material code
        MaterialUsageKey[] keys = {mu(1, 1, 5, "B"), mu(1, 1, 5, "C"), mu(1, 1, 200, "A"), mu(1, 2, 1, "A"), mu(2, 0, 0, "A")};
        // Added out of order, the walk must return keys[0] to keys[4]. Start time 5 comes before
        // 200 though "C" > "A", so start time ranks above code, and id 2 follows everything of id
        // 1.
        for (int i : new int[] {3, 0, 4, 2, 1})
            assertEquals(OK, req(5, ADD, keys[i], new MaterialUsageData()));
        SessionId s = ds.openSession(client, 5);
        for (int i = 0; i < keys.length; i++) {
            MaterialUsageKey k = new MaterialUsageKey();
            assertEquals(OK, ds.processRequest(s, 5, i == 0 ? FIRST : NEXT, k, null, false));
            assertArrayEquals(bytes(keys[i]), bytes(k));
        }

        // inventory: time before material code, so the last record met is the newest
        for (long[] v : new long[][] {{456, 'A'}, {5, 'Z'}, {300, 'B'}}) {
            // With code ranked first the order would be A, B, Z, which is times 456, 300, 5, so
            // the expected 5, 300, 456 shows that time ranks first.
            InventoryKey k = new InventoryKey();
            k.setTime(v[0]);
            k.setMatCode("" + (char) v[1]);
            assertEquals(OK, req(16, ADD, k, new InventoryData()));
        }
        SessionId si = ds.openSession(client, 16);
        List<Long> times = new ArrayList<>();
        InventoryKey k = new InventoryKey();
        // The walk uses FIRST on the first pass, then NEXT until a result is not OK, and the cap
        // of 9 reads ends the loop even if the cursor never does.
        for (DatabaseMethod m = FIRST; times.size() < 9 && ds.processRequest(si, 16, m, k, null, false) == OK; m = NEXT)
            times.add(k.getTime());
        assertEquals(List.of(5L, 300L, 456L), times);
    }
}
