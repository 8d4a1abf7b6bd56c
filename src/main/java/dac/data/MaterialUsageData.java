/*
 * Holds a 36-byte usage record: the stop time, the tag value as 20 padded characters, and the
 * usage amount, written and read in that order.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * The usage of one material under one tag value (20 characters) up to the stop time.
 */
public class MaterialUsageData extends AbstractData {
    private static final long serialVersionUID = 1L;

    private long stopTime;
    /**
     * Starts empty so that toBytes can pad it even before setTagValue is called.
     */
    private String tagValue = "";
    private long matUsage;

    public MaterialUsageData() {
        super(1);
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public long getMatUsage() {
        return matUsage;
    }

    public void setMatUsage(long matUsage) {
        this.matUsage = matUsage;
    }

    @Override
    public int length() {
        // 8 bytes for the stop time, 20 for the tag value and 8 for the usage give 36, matching
        // what toBytes writes.
        return 8 + 20 + 8;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        buf.putLong(stopTime);
        putText(buf, tagValue, 20);
        return buf.putLong(matUsage);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        stopTime = buf.getLong();
        // The tag value read back keeps its trailing padding spaces.
        tagValue = getText(buf, 20);
        matUsage = buf.getLong();
    }
}
