package dac.data;

/**
 * A blender controller's status byte.
 */
public class ECStatus {
    private final byte status;

    public ECStatus(byte status) {
        this.status = status;
    }
}
