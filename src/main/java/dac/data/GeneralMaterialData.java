/*
 * Stores a material's quantity on hand as one big-endian long, which is the whole 8-byte record.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * A material's quantity on hand.
 */
public class GeneralMaterialData extends AbstractData {
    private static final long serialVersionUID = 1L;

    private long qoh;

    public GeneralMaterialData() {
        super(1);
    }

    public long getQoh() {
        return qoh;
    }

    public void setQoh(long qoh) {
        this.qoh = qoh;
    }

    @Override
    public int length() {
        return 8;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        // Returns the buffer after the write, as Data.toBytes requires, so callers can chain or
        // flip it.
        return buf.putLong(qoh);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        qoh = buf.getLong();
    }
}
