/*
 * Starts MlanDac on an empty temporary folder and checks that the monitor thread is alive and that
 * a .key and a .data file exist for each of the eight named stores.
 */
package dac.servers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MlanDacTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startRunsTheMonitorOverTheStoresOfTheFolder() {
        InputStream in = System.in;
        // Standard input is an empty stream only while start runs, and finally restores it even if
        // start throws.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        MlanDac m = new MlanDac(tmp.getRoot());
        try {
            m.start();
        } finally {
            System.setIn(in);
        }
        assertTrue(m.monitor.isAlive());
        for (String s : "Blender GeneralMaterial MaterialUsage RetrievalTime Setup WSBRecipe Inventory Response".split(" ")) {
            assertTrue(s, new File(tmp.getRoot(), s + ".key").isFile() && new File(tmp.getRoot(), s + ".data").isFile());
        }
    }
}
