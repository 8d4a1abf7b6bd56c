package dac.servers;

import dac.G2Constants;

import java.io.File;
import java.io.PrintStream;

/**
 * Starts the server over a data folder, and holds the streams the servers write to.
 */
public class G2Server {
    public static PrintStream out = System.out;
    public static PrintStream err = System.err;
    public static PrintStream debug = System.out;

    /**
     * Returns the key: the messages are already the English text and no message tables ship.
     */
    public static String getText(short table, String key) {
        return key;
    }

    /**
     * @param args the data folder, "data" when none is given; it is made when missing
     */
    public static void main(String[] args) {
        File dataDir = new File(args.length > 0 ? args[0] : "data");
        dataDir.mkdirs();
        out.println("G2 Server version " + G2Constants.version + ", released " + G2Constants.RELEASE_DATE);
        new MlanDac(dataDir).start();
    }
}
