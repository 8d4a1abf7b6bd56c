// Stand-in for the blender network and the remote clients. Blenders and clients are lines typed on
// standard input; each blender that has connected keeps its state, firmware version and a
// ShadowBlender, and takes the recipes that the Monitor sends.
package dac.servers;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.MaterialType;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.remote.RemoteClientId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class SBServer implements RetrievalTimeListener {
    static final String USAGE = "Usage: <id> online <version...> | <id> offline | <id> totals <t1> ... <t12>"
            + " | <id> recipe|operator|workorder <number> | <id> roll <tag> | <id> memorized <t1> ... <t12>"
            + " | tag <client> <id> <tag> <value> [<downloadId>] | response <downloadId> <result>"
            + " | retrieval <minutes> | endofday <minutes>";
    private static final RemoteClientId SELF = new RemoteClientId("SBServer");
    /** The client that writes responses, retrieval times and the end of day. */
    private static final RemoteClientId CLIENT = new RemoteClientId("console");

    private final DataServer dataServer;
    private final ConcurrentHashMap<Short, Blender> blenders = new ConcurrentHashMap<>();

    private static class Blender {
        volatile DeviceState state;
        volatile VersionInfo version;
        /** Set at each online line; the first totals after it check the daily tags. */
        boolean checkDailyTags;
        final ShadowBlender sb;

        Blender(short id) {
            sb = new ShadowBlender(id);
        }
    }

    SBServer(DataServer dataServer) {
        this.dataServer = dataServer;
    }

    /**
     * @return ON_LINE or OFF_LINE for a blender that has connected, null for one never seen
     */
    public DeviceState getState(int id) {
        Blender b = blenders.get((short) id);
        return b == null ? null : b.state;
    }

    /**
     * Copies the blender's 12 totals; false for a blender not online.
     */
    public boolean getTotals(short id, long[] totals) {
        Blender b = online(id);
        if (b == null) {
            return false;
        }
        synchronized (b.sb) {
            System.arraycopy(b.sb.getTotals(), 0, totals, 0, 12);
        }
        return true;
    }

    public VersionInfo getVersion(short id) {
        Blender b = blenders.get(id);
        return b == null ? null : b.version;
    }

    public boolean sendRecipe(RemoteClientId clientId, short id, MaterialType[] types, short[] settings, int number, String comment) {
        return send(id, types, settings, null, number);
    }

    public boolean sendRecipeEx(RemoteClientId clientId, short id, MaterialType[] types, short[] settings, int[] xtSettings, int number, String comment) {
        return send(id, types, settings, xtSettings, number);
    }

    /**
     * The blender takes the recipe and echoes it, which ends a pending recipe request.
     */
    private boolean send(short id, MaterialType[] types, short[] settings, int[] xtSettings, int number) {
        Blender b = online(id);
        if (b == null) {
            return false;
        }
        ShadowBlender sb = b.sb;
        sb.setPendingRecipeEcho(settings, types);
        sb.setHopperTypes(types);
        sb.setHopperSettings(settings);
        for (int i = 0; xtSettings != null && i < 12; i++) {
            String name = Integer.toHexString(i + 1).toUpperCase() + "XT";
            sb.addPName(name);
            sb.setPValue(name, xtSettings[i]);
        }
        sb.initRecipeNum(number);
        sb.clearIgnoreDiffFlag();
        G2Server.out.println("[SBServer] ID #" + id + " took recipe #" + number + ", settings " + Arrays.toString(settings)
                + (xtSettings == null ? "" : ", XT settings " + Arrays.toString(xtSettings)));
        return true;
    }

    @Override
    public void retrieved(RetrievalTimeEvent event) {
        G2Server.out.println("[SBServer] Blenders and clients told of the log time " + new Date(event.getLogTime())
                + (event.getFlag() ? " (end of day)" : ""));
    }

    /**
     * Reads lines from in on a thread of its own until it ends.
     */
    void readInput(Monitor monitor, InputStream in) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    if (!line.isBlank()) {
                        handle(monitor, line);
                    }
                }
            } catch (IOException e) {
                G2Server.err.println("(SBServer): " + e);
            }
        }, "SBConsole");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Takes one line: a blender's report or a client's request.
     */
    void handle(Monitor monitor, String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "tag":
                    boolean taken = monitor.setTag(new RemoteClientId(w[1]), Short.parseShort(w[2]), Short.parseShort(w[3]), w[4], w.length > 5 ? w[5] : null);
                    G2Server.out.println("[SBServer] Tag " + (taken ? "taken" : "refused"));
                    break;
                case "response":
                    ResponseKey responseKey = new ResponseKey();
                    responseKey.setId(w[1]);
                    ResponseData responseData = new ResponseData();
                    responseData.setResult(Integer.parseInt(w[2]));
                    write(380, responseKey, responseData);
                    break;
                case "retrieval":
                    write(6, new RetrievalTimeKey(Short.parseShort(w[1])), new RetrievalTimeData());
                    break;
                case "endofday":
                    SetupData setupData = new SetupData();
                    setupData.setL(Long.parseLong(w[1]));
                    write(7, new SetupKey((short) 5), setupData);
                    break;
                default:
                    blender(monitor, Short.parseShort(w[0]), w);
            }
        } catch (RuntimeException e) {
            G2Server.out.println(USAGE);
        }
    }

    private void blender(Monitor monitor, short id, String[] w) {
        long now = System.currentTimeMillis();
        if (w[1].equals("online")) {
            Blender b = blenders.computeIfAbsent(id, Blender::new);
            b.version = new VersionInfo(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            b.state = DeviceState.ON_LINE;
            BlenderKey key = new BlenderKey(id);
            BlenderData data = new BlenderData();
            if (dataServer.processRequest(SELF, 0, DatabaseMethod.GET, key, data, false) == DataServer.NOT_FOUND) {
                dataServer.processRequest(SELF, 0, DatabaseMethod.ADD, key, data, false);
            }
            G2Server.out.println("[SBServer] ID #" + id + " online, version " + b.version.version);
            b.checkDailyTags = true;
            return;
        }
        Blender b = blenders.get(id);
        if (b == null) {
            G2Server.out.println("[SBServer] ID #" + id + " has never connected");
            return;
        }
        ShadowBlender sb = b.sb;
        switch (w[1]) {
            case "offline":
                b.state = DeviceState.OFF_LINE;
                break;
            case "totals":
                sb.setTotals(totals(w));
                if (b.checkDailyTags) {
                    b.checkDailyTags = false;
                    monitor.checkBlenderDailyTags(now, id);
                }
                break;
            case "recipe":
                sb.clearUpdatedFields();
                if (sb.requestRecipeNumber(Integer.parseInt(w[2]))) {
                    sb.addUpdatedField(ShadowBlender.REQUESTRECIPE);
                } else {
                    G2Server.out.println("[SBServer] ID #" + id + ": recipe request refused, one is pending or it is the current recipe");
                }
                announce(sb);
                break;
            case "operator":
                sb.clearUpdatedFields();
                sb.setOperatorNum(Integer.parseInt(w[2]));
                announce(sb);
                break;
            case "workorder":
                sb.clearUpdatedFields();
                sb.setWorkOrdNum(Integer.parseInt(w[2]));
                announce(sb);
                break;
            case "roll":
                monitor.setATag(id, now, Short.parseShort(w[2]));
                break;
            case "memorized":
                long[] current = new long[12];
                getTotals(id, current);
                monitor.logAllTag(id, now, totals(w), current);
                break;
            default:
                throw new IllegalArgumentException(w[1]);
        }
    }

    private Blender online(short id) {
        Blender b = blenders.get(id);
        return b != null && b.state == DeviceState.ON_LINE ? b : null;
    }

    private static long[] totals(String[] w) {
        long[] totals = new long[12];
        for (int i = 0; i < 12; i++) {
            totals[i] = Long.parseLong(w[i + 2]);
        }
        return totals;
    }

    /**
     * Tells the listeners of the fields this report updated, as the blender server does.
     */
    private void announce(ShadowBlender sb) {
        if (sb.getUpdatedFieldCount() > 0) {
            dataServer.processRequest(SELF, DataServer.SHADOW_BLENDER, DatabaseMethod.UPDATE, new BlenderKey(sb.getId()), sb.copy(), true);
        }
    }

    private void write(int database, Key key, Data data) {
        int result = dataServer.processRequest(CLIENT, database, DatabaseMethod.WRITE, key, data, true);
        G2Server.out.println("[SBServer] Client write " + (result == DataServer.OK ? "done" : "failed, result " + result));
    }
}
