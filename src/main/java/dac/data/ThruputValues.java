package dac.data;

/**
 * A blender's thruput history: the slots from anchor, length of them.
 */
public class ThruputValues {
    private final int anchor;
    private final int length;
    private final long[] values;

    public ThruputValues(int anchor, int length, long[] values) {
        this.anchor = anchor;
        this.length = length;
        this.values = values;
    }
}
