/*
 * Carries one DatabaseAction to the DataServer's listeners; the server passes itself as the event
 * source.
 */
package dac.servers;

import java.util.EventObject;

import dac.data.DatabaseAction;

public class DatabaseActionEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DatabaseAction action;

    public DatabaseActionEvent(Object source, DatabaseAction action) {
        super(source);
        this.action = action;
    }

    public DatabaseAction getDatabaseAction() {
        return action;
    }
}
