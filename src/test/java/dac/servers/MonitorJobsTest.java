/*
 * Runs the Monitor's jobs end to end through MlanDac on a temporary folder. setUp writes a
 * privileges file, points G2Server.out at an in-memory buffer and builds MlanDac. Each test feeds
 * report and request lines to SBServer.handle on the test thread, then reads results back through
 * the DataServer as client T, through the captured output and through activity.log. Only the
 * log-time test calls start and waits on the Monitor thread.
 */
package dac.servers;

import static org.junit.Assert.*;

import dac.data.*;
import dac.remote.RemoteClientId;
import dac.util.Util;

import java.io.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Each Monitor job driven through MlanDac, the console stand-in and the stores of a temporary folder. */
public class MonitorJobsTest {
    private static final RemoteClientId T = new RemoteClientId("test");
    /**
     * T0 is a fixed time used for logged tags, and DAY (86,400,000 ms) ages tag 7's change time in
     * the connect test.
     */
    private static final long T0 = 1_000_000L, DAY = 86_400_000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final PrintStream oldOut = G2Server.out;
    private MlanDac m;

    @Before
    public void setUp() throws IOException {
        Files.writeString(new File(tmp.getRoot(), "privileges.properties").toPath(), "c=8\nd=7\n");
        G2Server.out = new PrintStream(buf, true);
        m = new MlanDac(tmp.getRoot());
    }

    @After
    public void tearDown() {
        G2Server.out = oldOut;
    }

    private void in(String... lines) {
        for (String l : lines) {
            // Each line is handled on the calling thread, so its effects are in the stores before
            // the next statement runs.
            m.sbServer.handle(m.monitor, l);
        }
    }

    private String out() {
        return buf.toString();
    }

    private String line(String part) {
        for (String l : out().split("\n")) {
            if (l.contains(part)) return l;
        }
        // Returns empty rather than null when no line matches, so a contains or endsWith check
        // fails as an assertion instead of throwing.
        return "";
    }

    private static String totals(int id, long... first) {
        StringBuilder s = new StringBuilder(id + " totals");
        // Always gives 12 values, with missing ones zero: totals(1, 100) gives "1 totals 100 0 0 0
        // 0 0 0 0 0 0 0 0".
        for (int i = 0; i < 12; i++) s.append(' ').append(i < first.length ? first[i] : 0);
        return s.toString();
    }

    private void write(int db, Key k, Data d) {
        // 0 is the OK result, and notify is false, so these setup writes raise no listener events.
        assertEquals(0, m.dataServer.processRequest(T, db, DatabaseMethod.WRITE, k, d, false));
    }

    private BlenderData rec(int id) {
        BlenderData d = new BlenderData();
        assertEquals(0, m.dataServer.processRequest(T, 0, DatabaseMethod.GET, new BlenderKey((short) id), d, false));
        return d;
    }

    private String tag(int id, int t) {
        return rec(id).getTagValue(t).trim();
    }

    /** A record with hoppers M0 and M1, tags 1 (R1) and 2 (OP) logged at T0 with the given totals. */
    private void put(int id, String tag1, long t0, long t1) {
        BlenderData d = new BlenderData();
        for (int t = 1; t <= 2; t++) {
            // Tag 2 is always OP and tag 1 is set only when tag1 is given; both tags log hopper 0
            // at t0 and hopper 1 at t1.
            if (t == 2 || tag1 != null) d.setChangeTag(t, t == 1 ? tag1 : "OP", T0);
            d.setLogTagTime(T0, t);
            d.setLogTagTotal(t0, t, 0);
            d.setLogTagTotal(t1, t, 1);
        }
        d.setMatCode("M0", 0);
        d.setMatCode("M1", 1);
        write(0, new BlenderKey((short) id), d);
    }

    /** The usage stored under the key, -1 for none. */
    private long usage(int id, int tag, long start, String code) {
        MaterialUsageKey k = new MaterialUsageKey();
        k.setId((short) id);
        k.setTagType((short) tag);
        k.setStartTime(start);
        k.setMatCode(Util.pad(code, 20));
        MaterialUsageData d = new MaterialUsageData();
        // -1 keeps a missing record apart from a usage of zero.
        return m.dataServer.processRequest(T, 5, DatabaseMethod.GET, k, d, false) == 0 ? d.getMatUsage() : -1;
    }

    private String activity() throws IOException {
        return Files.readString(new File(tmp.getRoot(), "activity.log").toPath());
    }

    private void idle() throws InterruptedException {
        // Sleeps at least once, then polls every 100 ms until the Monitor thread sits in a timed
        // wait, with no time limit.
        do Thread.sleep(100); while (m.monitor.getState() != Thread.State.TIMED_WAITING);
    }

    @Test
    public void presetLogTimeRollsOnlineAndOfflineBlendersWritesUsageAndInventoryAndRunsExport() throws Exception {
        Calendar c = Calendar.getInstance(); // keep clear of the minute's end and of midnight, the default log time of started Monitors
        // Waits until about 6 s into the next minute: 66,000 minus the part of the minute already
        // gone, so at 52.300 s it sleeps 13,700 ms. At 23:59 the minute value below would be 1440,
        // past the day's end.
        if (c.get(Calendar.SECOND) >= 50 || c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) == 1439) {
            Thread.sleep(66_000 - c.get(Calendar.SECOND) * 1000 - c.get(Calendar.MILLISECOND));
            c = Calendar.getInstance();
        }
        GeneralMaterialKey gk = new GeneralMaterialKey();
        gk.setCode("RESIN");
        GeneralMaterialData gd = new GeneralMaterialData();
        gd.setQoh(12);
        // Stores one general material record, RESIN with 12 on hand, before start; the check at
        // the end expects an inventory record at the log time.
        write(2, gk, gd);
        InputStream oldIn = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            m.start();
        } finally {
            System.setIn(oldIn);
        }
        // Blender 1 reports totals 100, client c names tag 1 R1, then totals 300 arrive; blender 2
        // connects and goes offline without any totals.
        in("1 online 2.10", totals(1, 100), "tag c 1 1 R1", totals(1, 300), "2 online 2.10", "2 offline");
        long start1 = rec(1).getLogTagTime(1);
        // The minute of day of the next minute, so 14:37 gives 878; the calendar is set to the
        // start of that minute, which is the expected log time.
        int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 1;
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) + 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long at = c.getTimeInMillis();
        idle();
        in("endofday " + min);
        assertTrue(out(), out().contains("Next preset log time has been changed to " + new Date(at)));
        idle();
        int n = out().length();
        in("retrieval " + min); // the same time: nothing changes
        assertFalse(out().substring(n).contains("has been changed"));
        // Allows up to 130 s for the export line, stopping as soon as it shows.
        for (long end = System.currentTimeMillis() + 130_000; !out().substring(n).contains("[AIMS]") && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        assertTrue(out(), out().substring(n).contains("[AIMS]"));
        assertTrue(out().substring(n).contains("(end of day)"));
        BlenderData b = rec(1), o = rec(2);
        // Blender 1 rolled at the log time: tag 1 logs 300, and usage of 300 - 100 = 200 is keyed
        // at start1 under Hopper 1, the code set when tag 1 named R1, which has no stored recipe.
        assertEquals(300, b.getLogTagTotal(1, 0));
        assertEquals(at, b.getLogTagTime(1));
        assertEquals(200, usage(1, 1, start1, "Hopper 1"));
        assertEquals(at, o.getLogTagTime(1));
        for (BlenderData x : new BlenderData[] {b, o}) {
            // Both blenders, offline or not, get the log time's clock and date text in tags 6 and
            // 7, and tag 7's change time is the log time.
            assertEquals(new SimpleDateFormat("HH:mm").format(at), x.getTagValue(6).trim());
            assertEquals(new SimpleDateFormat("EEE MMM dd yyyy", Locale.US).format(at), x.getTagValue(7).trim());
            assertEquals(at, x.getChangeTagTime(7));
        }
        InventoryKey ik = new InventoryKey();
        InventoryData id = new InventoryData();
        assertEquals(0, m.dataServer.processRequest(T, 16, DatabaseMethod.FIRST, ik, id, false));
        assertEquals(1, id.getType());
        assertEquals(at, ik.getTime());
    }

    @Test
    public void recipeRequestSendsTheStoredRecipeWithXtOnlyToNewFirmwareAndResendsTheCurrentOneForAnUnknownNumber() throws IOException {
        WSBRecipeData r = new WSBRecipeData();
        r.setNum(150);
        r.setMatCode("RESIN", 0);
        r.setMatSet((short) 50, 0);
        r.setXTSet(7, 0);
        write(8, new WSBRecipeKey("MIX"), r);
        // Blender 1 reports the newer firmware and blender 3 the older; both then request recipe
        // #150.
        in("1 online 2.10 2016-05-05", "3 online 1.0 2015-01-01", "1 recipe 150", "3 recipe 150");
        assertTrue(out(), line("ID #1 took recipe #150").contains("settings [50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], XT settings [7, 0,"));
        // Blender 3's line ends after the settings, so no XT settings went to it.
        assertTrue(out(), line("ID #3 took recipe #150").endsWith("settings [50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]"));
        for (int id : new int[] {1, 3}) {
            assertEquals("MIX", tag(id, 1));
            assertEquals(Util.pad("RESIN", 20), rec(id).getMatCode(0));
        }
        assertTrue(activity(), activity().contains("blender 1 recipe MIX #150"));
        int n = out().length();
        in("1 recipe 999");
        String after = out().substring(n);
        // An unknown number prints not found and resends the current recipe, #150, and tag 1 keeps
        // MIX.
        assertTrue(after, after.contains("Recipe #999 not found!") && after.contains("ID #1 took recipe #150"));
        assertEquals("MIX", tag(1, 1));
    }

    @Test
    public void operatorAndWorkOrderMirrorIntoTagsAndZeroClearsOnlyWhatTheBlenderSet() throws IOException {
        in("1 online 2.10", "1 operator 42", "1 workorder 77");
        assertEquals("42", tag(1, 2));
        assertEquals("77", tag(1, 3));
        // After client c sets tag 3, a zero work order leaves it as it is, while a zero operator
        // clears tag 2, which the blender set. The activity log records the work order but has no
        // operator entry.
        in("tag c 1 3 WO9", "1 workorder 0", "1 operator 0");
        assertEquals("WO9", tag(1, 3));
        assertEquals("", tag(1, 2));
        assertTrue(activity().contains("work order WO9"));
        assertFalse(activity().contains("operator"));
    }

    @Test
    public void clientTagNeedsPrivilegeAndOnlineBlenderAndWaitsForItsResponse() {
        // Client d is refused for privilege and client c for offline blender 2, giving two
        // refusals with neither tag set.
        in("1 online 2.10", "2 online 2.10", "2 offline", "tag d 1 2 A", "tag c 2 2 A");
        assertEquals(2, out().split("Tag refused", -1).length - 1);
        assertEquals("", tag(1, 2));
        assertEquals("", tag(2, 2));
        in("tag c 1 2 OP1");
        assertEquals("OP1", tag(1, 2));
        // With a download id the value waits for a result of 0 on that id, and a response to
        // another id leaves it.
        in("tag c 1 2 OPX dl1", "response other 0");
        assertEquals("OP1", tag(1, 2));
        in("response dl1 0");
        assertEquals("OPX", tag(1, 2));
        in("tag c 1 2 OPY dl3", "1 offline", "response dl3 0", "1 online 2.10");
        assertEquals("OPX", tag(1, 2)); // no totals off line, so the tag is not set
        // A nonzero result drops the pending value, so the later 0 for dl2 sets nothing.
        in("tag c 1 3 W dl2", "response dl2 5", "response dl2 0");
        assertEquals("", tag(1, 3));
        // Tag taken is printed for all four accepted requests, pending or not, and the split with
        // -1 counts occurrences.
        assertEquals(4, out().split("Tag taken", -1).length - 1);
    }

    @Test
    public void connectAfterMoreThanADayRollsAllTagsCountingAFallInFull() {
        long now = System.currentTimeMillis();
        for (int id = 1; id <= 2; id++) {
            put(id, "R1", 1000, 1000);
            BlenderData d = rec(id);
            // Tag 7 last changed two days ago for blender 1 and half a day ago for blender 2.
            d.setChangeTag(7, "x", now - (id == 1 ? 2 * DAY : DAY / 2));
            write(0, new BlenderKey((short) id), d);
        }
        // Only the first totals after an online line check the daily tags.
        for (int id = 1; id <= 2; id++) in(id + " online 2.10", totals(id, 1500, 40));
        BlenderData b = rec(1);
        // Blender 1, more than a day old, rolls every tag to 1500 and 40 with a fresh time. Hopper
        // 0 adds 1500 - 1000 = 500; hopper 1 fell from 1000 to 40, and the whole 40 counts.
        assertEquals(1500, b.getLogTagTotal(1, 0));
        assertEquals(40, b.getLogTagTotal(2, 1));
        assertTrue(b.getLogTagTime(1) >= now);
        assertEquals(500, b.getChangeTagTotal(1, 0));
        assertEquals(40, b.getChangeTagTotal(1, 1));
        assertEquals(500, usage(1, 1, T0, "M0"));
        assertEquals(40, usage(1, 1, T0, "M1"));
        assertEquals(500, usage(1, 2, T0, "M0"));
        BlenderData o = rec(2);
        // Blender 2, half a day old, keeps its log total and time and gets no usage.
        assertEquals(1000, o.getLogTagTotal(1, 0));
        assertEquals(T0, o.getLogTagTime(1));
        assertEquals(-1, usage(2, 1, T0, "M0"));
        b.setChangeTag(7, "x", now - 2 * DAY);
        write(0, new BlenderKey((short) 1), b);
        // The record is aged again, but no online line preceded these totals, so tag 1 stays at
        // 1500.
        in(totals(1, 1700, 40));
        assertEquals(1500, rec(1).getLogTagTotal(1, 0));
    }

    @Test
    public void rollAndMemorizedWriteTheirUsageWithRolloverAndOnlyRollTheirTags() {
        in("1 online 2.10", totals(1, 250, 5));
        // The logged total for hopper 1 sits 10 below 0xFFFFFFFF, while the current totals are 250
        // and 5.
        put(1, "R1", 100, 0xFFFFFFFFL - 10);
        in("1 roll 1");
        BlenderData b = rec(1);
        // Only tag 1 rolls: 250 - 100 = 150, and across the rollover 10 + 5 = 15, while tag 2
        // keeps its log total of 100.
        assertEquals(150, usage(1, 1, T0, "M0"));
        assertEquals(15, usage(1, 1, T0, "M1"));
        assertEquals(250, b.getLogTagTotal(1, 0));
        assertEquals(150, b.getChangeTagTotal(1, 0));
        assertEquals(100, b.getLogTagTotal(2, 0));
        long t1 = b.getLogTagTime(1);
        assertTrue(t1 > T0);
        // The memorized 400 sets usage and the current 900 the new log: tag 1 from t1 gives 400 -
        // 250 = 150, tag 2 from T0 gives 400 - 100 = 300, and tag 1's change total becomes 150 +
        // 150 = 300.
        in(totals(1, 900, 5), "1 memorized 400 5 0 0 0 0 0 0 0 0 0 0");
        b = rec(1);
        assertEquals(150, usage(1, 1, t1, "M0"));
        assertEquals(300, usage(1, 2, T0, "M0"));
        assertEquals(900, b.getLogTagTotal(1, 0));
        assertEquals(300, b.getChangeTagTotal(1, 0));
    }

    @Test
    public void recipeTagNamingNoStoredRecipeSetsHopperCodesAndRollsTheOtherSetTagsOnlyWhenMaterialsChange() throws Exception {
        in("1 online 2.10", totals(1, 70));
        put(1, null, 20, 0);
        // NOPE has no stored recipe, yet the tag is set, the hoppers become Hopper 1 to Hopper 12,
        // and because the materials changed tag 2 rolls, logging 70 and 70 - 20 = 50 of M0.
        in("tag c 1 1 NOPE");
        BlenderData b = rec(1);
        assertEquals("NOPE", b.getTagValue(1).trim());
        for (int i = 0; i < 12; i++) assertEquals(Util.pad("Hopper " + (i + 1), 20), b.getMatCode(i));
        assertTrue(b.getLogTagTime(2) > T0);
        assertEquals(70, b.getLogTagTotal(2, 0));
        assertEquals(50, usage(1, 2, T0, "M0"));
        assertTrue(activity().contains("recipe NOPE #0"));
        // The pause would give any second roll a later time; NOPE2 changes no material, so tag 2's
        // log time stays the same.
        Thread.sleep(5);
        in("tag c 1 1 NOPE2");
        assertEquals(b.getLogTagTime(2), rec(1).getLogTagTime(2));
        assertEquals("NOPE2", tag(1, 1));
    }
}
