package dac.data;

import java.nio.ByteBuffer;

/**
 * A setup value. Record 5 holds the end of day in minutes after midnight.
 */
public class SetupData extends AbstractData {
    private static final long serialVersionUID = 1L;

    private long l;

    public SetupData() {
        super(1);
    }

    public long getL() {
        return l;
    }

    public void setL(long l) {
        this.l = l;
    }

    @Override
    public int length() {
        return 8;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        return buf.putLong(l);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        l = buf.getLong();
    }
}
