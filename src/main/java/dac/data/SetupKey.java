/*
 * Keys the Setup store by a short record id, written as two big-endian bytes and compared
 * unsigned.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the Setup store: the setup record id.
 */
public class SetupKey extends AbstractKey {
    private short id;

    /**
     * The no-argument constructor that reflection needs starts the key at id 0.
     */
    public SetupKey() {
        this((short) 0);
    }

    public SetupKey(short id) {
        super(1);
        this.id = id;
    }

    public short getId() {
        return id;
    }

    @Override
    public int length() {
        return 2;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        buf.putShort(id);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        id = buf.getShort();
    }
}
