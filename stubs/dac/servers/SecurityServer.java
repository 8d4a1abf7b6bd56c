// Stand-in for the sign-in service: privileges come from privileges.properties in the data folder,
// one line per client, client name = privilege bit mask (such as 8 or 0xFF).
package dac.servers;

import dac.remote.RemoteClientId;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class SecurityServer {
    private final File file;

    public SecurityServer(File dataDir) {
        file = new File(dataDir, "privileges.properties");
    }

    /**
     * @return true when the client's mask holds every bit of privilege; a client not listed has
     * none
     */
    public boolean hasPrivilege(RemoteClientId clientId, long privilege) {
        Properties p = new Properties();
        if (file.exists()) {
            try (Reader r = new FileReader(file)) {
                p.load(r);
            } catch (IOException e) {
                G2Server.err.println("(SecurityServer): " + e);
            }
        }
        String mask = p.getProperty(clientId.toString());
        return mask != null && (Long.decode(mask.trim()) & privilege) == privilege;
    }
}
