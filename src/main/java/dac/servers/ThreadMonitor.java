package dac.servers;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each registered thread's ThreadInfo and last check-in time.
 */
public class ThreadMonitor {
    private final ConcurrentHashMap<Thread, ThreadInfo> threads = new ConcurrentHashMap<>();

    /**
     * Registers the calling thread.
     */
    public void addThread(ThreadInfo info) {
        info.checkIn();
        threads.put(Thread.currentThread(), info);
    }

    public void checkIn() {
        ThreadInfo info = threads.get(Thread.currentThread());
        if (info != null) {
            info.checkIn();
        }
    }

    public void remThread() {
        threads.remove(Thread.currentThread());
    }
}
