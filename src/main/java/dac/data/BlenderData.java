package dac.data;

import java.nio.ByteBuffer;

import dac.util.Util;

/**
 * A blender's log tags and hopper material codes. Tags 1 to 7 are the recipe, operator, work
 * order, two others, the monitor log and the end of day. Each has a value (20 characters), the
 * time it changed, the time it was last logged, and per hopper a change total and a log total.
 * The 12 hopper material codes are 20 characters; a blank code means none.
 */
public class BlenderData extends AbstractData {
    private static final long serialVersionUID = 1L;
    private static final int TAGS = 7;
    private static final int TEXT_LEN = 20;

    private final String[] tagValue = new String[TAGS];
    private final long[] changeTagTime = new long[TAGS];
    private final long[] logTagTime = new long[TAGS];
    private final long[][] changeTagTotal = new long[TAGS][12];
    private final long[][] logTagTotal = new long[TAGS][12];
    private final String[] matCode = new String[12];

    public BlenderData() {
        super(1);
        for (int i = 0; i < TAGS; i++) {
            tagValue[i] = Util.pad("", TEXT_LEN);
        }
        for (int i = 0; i < 12; i++) {
            matCode[i] = Util.pad("", TEXT_LEN);
        }
    }

    public String getTagValue(int tag) {
        return tagValue[tag - 1];
    }

    /**
     * Sets the tag's value and the time it changed.
     */
    public void setChangeTag(int tag, String value, long time) {
        tagValue[tag - 1] = Util.pad(value, TEXT_LEN);
        changeTagTime[tag - 1] = time;
    }

    public long getChangeTagTime(int tag) {
        return changeTagTime[tag - 1];
    }

    public long getLogTagTime(int tag) {
        return logTagTime[tag - 1];
    }

    public void setLogTagTime(long time, int tag) {
        logTagTime[tag - 1] = time;
    }

    public long getChangeTagTotal(int tag, int hopper) {
        return changeTagTotal[tag - 1][hopper];
    }

    public void setChangeTagTotal(long total, int tag, int hopper) {
        changeTagTotal[tag - 1][hopper] = total;
    }

    public long getLogTagTotal(int tag, int hopper) {
        return logTagTotal[tag - 1][hopper];
    }

    public void setLogTagTotal(long total, int tag, int hopper) {
        logTagTotal[tag - 1][hopper] = total;
    }

    public void setLogTagTotals(long[] totals, int tag) {
        System.arraycopy(totals, 0, logTagTotal[tag - 1], 0, 12);
    }

    public String getMatCode(int hopper) {
        return matCode[hopper];
    }

    public void setMatCode(String code, int hopper) {
        matCode[hopper] = Util.pad(code, TEXT_LEN);
    }

    public boolean hasMatCode(int hopper) {
        return !matCode[hopper].trim().isEmpty();
    }

    /**
     * @return the hopper's material code, or null when it has none
     */
    public String resolveMatCodeForUsage(int hopper) {
        return hasMatCode(hopper) ? matCode[hopper] : null;
    }

    @Override
    public int length() {
        return TAGS * (TEXT_LEN + 16 + 2 * 12 * 8) + 12 * TEXT_LEN;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        for (int t = 0; t < TAGS; t++) {
            putText(buf, tagValue[t], TEXT_LEN);
            buf.putLong(changeTagTime[t]).putLong(logTagTime[t]);
            for (int i = 0; i < 12; i++) {
                buf.putLong(changeTagTotal[t][i]).putLong(logTagTotal[t][i]);
            }
        }
        for (int i = 0; i < 12; i++) {
            putText(buf, matCode[i], TEXT_LEN);
        }
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        for (int t = 0; t < TAGS; t++) {
            tagValue[t] = getText(buf, TEXT_LEN);
            changeTagTime[t] = buf.getLong();
            logTagTime[t] = buf.getLong();
            for (int i = 0; i < 12; i++) {
                changeTagTotal[t][i] = buf.getLong();
                logTagTotal[t][i] = buf.getLong();
            }
        }
        for (int i = 0; i < 12; i++) {
            matCode[i] = getText(buf, TEXT_LEN);
        }
    }
}
