/*
 * Keys the Blender store by a blender id written as two big-endian bytes. AbstractKey compares
 * those bytes unsigned, so ids sort by number while they are not negative.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the Blender store: the blender id.
 */
public class BlenderKey extends AbstractKey {
    private short id;

    public BlenderKey() {
        this((short) 0);
    }

    public BlenderKey(short id) {
        super(1);
        this.id = id;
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
