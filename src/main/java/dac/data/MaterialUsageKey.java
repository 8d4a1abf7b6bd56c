/*
 * Keys the MaterialUsage store. Fields are written in a fixed order, so AbstractKey's unsigned
 * byte comparison sorts records by blender, then tag type, then start time, then material code.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the MaterialUsage store: the blender id, the tag type, the start time, then the material
 * code (20 characters).
 */
public class MaterialUsageKey extends AbstractKey {
    private short id;
    private short tagType;
    private long startTime;
    private String matCode = "";

    public MaterialUsageKey() {
        super(1);
    }

    public void setId(short id) {
        this.id = id;
    }

    public void setTagType(short tagType) {
        this.tagType = tagType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    @Override
    public int length() {
        // 2 + 2 + 8 + 20 = 32 bytes for every key in the store.
        return 2 + 2 + 8 + 20;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        // For example, id 3, tag 1 and start 1000 are written as 00 03, then 00 01, then eight
        // bytes ending 03 E8, followed by the padded code.
        buf.putShort(id).putShort(tagType).putLong(startTime);
        AbstractData.putText(buf, matCode, 20);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        id = buf.getShort();
        tagType = buf.getShort();
        startTime = buf.getLong();
        matCode = AbstractData.getText(buf, 20);
    }
}
