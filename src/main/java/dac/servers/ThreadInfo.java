package dac.servers;

/**
 * A monitored thread's id and the time it last checked in.
 */
public class ThreadInfo {
    private final int id;
    private volatile long lastCheckIn;

    public ThreadInfo(int id) {
        this.id = id;
    }

    void checkIn() {
        lastCheckIn = System.currentTimeMillis();
    }
}
