/*
 * Stores a client's reported download result as a four-byte big-endian int, where 0 means the
 * download was taken.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * The result a client reports for a download: 0 when it was taken.
 */
public class ResponseData extends AbstractData {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set or read from bytes, and 0 reads as taken.
     */
    private int result;

    public ResponseData() {
        super(1);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public int length() {
        return 4;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        return buf.putInt(result);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        result = buf.getInt();
    }
}
