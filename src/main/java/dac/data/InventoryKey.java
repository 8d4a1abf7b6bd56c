package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the Inventory store: the time, then the material code (20 characters), so the last level
 * record met in key order is the newest.
 */
public class InventoryKey extends AbstractKey {
    private long time;
    private String matCode = "";

    public InventoryKey() {
        super(1);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    @Override
    public int length() {
        return 8 + 20;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        buf.putLong(time);
        AbstractData.putText(buf, matCode, 20);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        time = buf.getLong();
        matCode = AbstractData.getText(buf, 20);
    }
}
