/*
 * Keys the WSBRecipe store by a recipe name written as 20 space-padded bytes.
 */
package dac.data;

import java.nio.ByteBuffer;

import dac.util.Util;

/**
 * Key of the WSBRecipe store: the recipe name, 20 characters.
 */
public class WSBRecipeKey extends AbstractKey {
    private String name;

    public WSBRecipeKey() {
        this("");
    }

    public WSBRecipeKey(String name) {
        super(1);
        // Padding the name at construction makes getName return the same 20-character form that
        // fromBytes reads back.
        this.name = Util.pad(name, 20);
    }

    public String getName() {
        return name;
    }

    @Override
    public int length() {
        return 20;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        AbstractData.putText(buf, name, 20);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        name = AbstractData.getText(buf, 20);
    }
}
