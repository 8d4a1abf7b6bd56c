/*
 * Holds a recipe as a number plus twelve hopper slots. toBytes and fromBytes walk the slots in
 * order; each slot holds the padded material code, the material type's ordinal in one byte, the
 * two-byte setting and the four-byte XT setting.
 */
package dac.data;

import java.nio.ByteBuffer;

import com.maguire.gg.common.MaterialType;

import dac.util.Util;

/**
 * A recipe: its number and, per hopper, the material code (20 characters, blank for none), the
 * material type, the setting and the XT setting.
 */
public class WSBRecipeData extends AbstractData {
    private static final long serialVersionUID = 1L;

    private int num;
    private final String[] matCode = new String[12];
    private final MaterialType[] matType = new MaterialType[12];
    private final short[] matSet = new short[12];
    private final int[] xtSet = new int[12];

    public WSBRecipeData() {
        super(1);
        // Each slot starts with a blank code and type OFF, so a new recipe can be written without
        // nulls. matSet and xtSet start at 0.
        for (int i = 0; i < 12; i++) {
            matCode[i] = Util.pad("", 20);
            matType[i] = MaterialType.OFF;
        }
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getMatCode(int hopper) {
        return matCode[hopper];
    }

    public void setMatCode(String code, int hopper) {
        matCode[hopper] = Util.pad(code, 20);
    }

    public MaterialType getMatType(int hopper) {
        return matType[hopper];
    }

    public short getMatSet(int hopper) {
        return matSet[hopper];
    }

    public void setMatSet(short setting, int hopper) {
        matSet[hopper] = setting;
    }

    public int getXTSet(int hopper) {
        return xtSet[hopper];
    }

    public void setXTSet(int setting, int hopper) {
        xtSet[hopper] = setting;
    }

    @Override
    public int length() {
        // 4 bytes for the number, plus 12 slots of 20 + 1 + 2 + 4 = 27 bytes each, gives 4 + 324 =
        // 328 bytes.
        return 4 + 12 * (20 + 1 + 2 + 4);
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        buf.putInt(num);
        for (int i = 0; i < 12; i++) {
            putText(buf, matCode[i], 20);
            // The type is stored by ordinal, so the stored byte values follow MaterialType's
            // declaration order.
            buf.put((byte) matType[i].ordinal()).putShort(matSet[i]).putInt(xtSet[i]);
        }
        return buf;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        num = buf.getInt();
        for (int i = 0; i < 12; i++) {
            matCode[i] = getText(buf, 20);
            // Turns the stored ordinal back into its MaterialType, using the same declaration
            // order the writer used.
            matType[i] = MaterialType.values()[buf.get()];
            matSet[i] = buf.getShort();
            xtSet[i] = buf.getInt();
        }
    }
}
