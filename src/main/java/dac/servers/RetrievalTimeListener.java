package dac.servers;

/**
 * Told by the Monitor of each preset log time.
 */
public interface RetrievalTimeListener {
    void retrieved(RetrievalTimeEvent event);
}
