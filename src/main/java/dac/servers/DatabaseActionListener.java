package dac.servers;

/**
 * Told of each change that a DataServer request made with notify.
 */
public interface DatabaseActionListener {
    void dbAction(DatabaseActionEvent event);
}
