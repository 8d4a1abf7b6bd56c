/*
 * Has no stored fields, so each record is zero bytes long and only the RetrievalTimeKey carries
 * information.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * A retrieval time carries nothing beside its key.
 */
public class RetrievalTimeData extends AbstractData {
    private static final long serialVersionUID = 1L;

    public RetrievalTimeData() {
        super(1);
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        // A DataNode for this store still holds the key's bytes and the record marker.
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
    }
}
