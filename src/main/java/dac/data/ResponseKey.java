package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the Response store: a client's download id, 32 characters. getId returns it trimmed, as
 * the client gave it.
 */
public class ResponseKey extends AbstractKey {
    private String id = "";

    public ResponseKey() {
        super(1);
    }

    public String getId() {
        return id.trim();
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int length() {
        return 32;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        AbstractData.putText(buf, id, 32);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        id = AbstractData.getText(buf, 32);
    }
}
