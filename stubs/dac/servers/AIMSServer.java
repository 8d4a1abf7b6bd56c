// Stand-in for the outside export system, which the Monitor runs after each log time: it only says
// that the export ran.
package dac.servers;

import java.util.Date;

public class AIMSServer implements Runnable {

    @Override
    public void run() {
        G2Server.out.println("[AIMS] Export after the log time ran at " + new Date());
    }
}
