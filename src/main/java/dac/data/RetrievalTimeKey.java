package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the RetrievalTime store: a preset log time in minutes after midnight.
 */
public class RetrievalTimeKey extends AbstractKey {
    private short time;

    public RetrievalTimeKey() {
        this((short) 0);
    }

    public RetrievalTimeKey(short time) {
        super(1);
        this.time = time;
    }

    public short getTime() {
        return time;
    }

    @Override
    public int length() {
        return 2;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        buf.putShort(time);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        time = buf.getShort();
    }
}
