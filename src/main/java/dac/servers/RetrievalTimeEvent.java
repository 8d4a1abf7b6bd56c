package dac.servers;

import java.util.EventObject;

/**
 * A preset log time; the flag is true at the end of day.
 */
public class RetrievalTimeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final long logTime;
    private boolean flag;

    public RetrievalTimeEvent(Object source, long logTime) {
        super(source);
        this.logTime = logTime;
    }

    public long getLogTime() {
        return logTime;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
