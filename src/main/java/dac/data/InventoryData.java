/*
 * Holds an inventory record as a two-byte type followed by an eight-byte level, ten bytes in all.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * An inventory record: its type (1 a level record) and the inventory level.
 */
public class InventoryData extends AbstractData {
    private static final long serialVersionUID = 1L;

    /**
     * Type 1 marks a level record; the value is stored as given, without a check.
     */
    private short type;
    private long inventoryLevel;

    public InventoryData() {
        super(1);
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setInventoryLevel(long inventoryLevel) {
        this.inventoryLevel = inventoryLevel;
    }

    @Override
    public int length() {
        return 2 + 8;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        return buf.putShort(type).putLong(inventoryLevel);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        // Fields are read in the order toBytes writes them. Changing the order on only one side
        // would misread every stored record.
        type = buf.getShort();
        inventoryLevel = buf.getLong();
    }
}
