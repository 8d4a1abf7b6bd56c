/*
 * Keys the GeneralMaterial store by a material code written as 20 space-padded ISO-8859-1 bytes.
 */
package dac.data;

import java.nio.ByteBuffer;

/**
 * Key of the GeneralMaterial store: the material code, 20 characters.
 */
public class GeneralMaterialKey extends AbstractKey {
    private String code = "";

    public GeneralMaterialKey() {
        super(1);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int length() {
        return 20;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        AbstractData.putText(buf, code, 20);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        // The code read back keeps its padding, so it can differ from the string given to setCode
        // by trailing spaces.
        code = AbstractData.getText(buf, 20);
    }
}
