/*
 * Builds the server's parts over one data folder, passing dataServer into SBServer and dataServer
 * plus sbServer into the Monitor. It keeps the most recently built instance in a static field, so
 * other code can reach the logger and thread monitor without a reference.
 */
package dac.servers;

import dac.remote.RemoteClientId;

import java.io.File;

/**
 * Creates and holds the server's parts over one data folder.
 */
public class MlanDac {
    private static MlanDac instance;

    final DataServer dataServer;
    final SBServer sbServer;
    final Monitor monitor;
    private final SecurityServer securityServer;
    private final AIMSServer aimsServer;
    private final ThreadMonitor threadMonitor;
    private final ActivityLogger activityLogger;

    public MlanDac(File dataDir) {
        // The field is set before any part is built, so while construction runs, get() returns an
        // instance whose fields may still be null. Before any construction, the static getters
        // throw NullPointerException.
        instance = this;
        dataServer = new DataServer(dataDir);
        sbServer = new SBServer(dataServer);
        securityServer = new SecurityServer(dataDir);
        aimsServer = new AIMSServer();
        threadMonitor = new ThreadMonitor();
        activityLogger = new ActivityLogger(dataDir);
        // The Monitor is built last because it takes both dataServer and sbServer.
        monitor = new Monitor(dataServer, new RemoteClientId("Monitor"), sbServer);
    }

    /**
     * Registers the blender network for the log times, starts the Monitor thread and the reading
     * of standard input.
     */
    public void start() {
        monitor.addRetrievalTimeListener(sbServer);
        monitor.start();
        sbServer.readInput(monitor, System.in);
    }

    public static MlanDac get() {
        return instance;
    }

    public AIMSServer getAIMSServer() {
        return aimsServer;
    }

    public SecurityServer getSecurityServer() {
        return securityServer;
    }

    public static ThreadMonitor getThreadMonitor() {
        return instance.threadMonitor;
    }

    public static ActivityLogger getActivityLogger() {
        return instance.activityLogger;
    }
}
