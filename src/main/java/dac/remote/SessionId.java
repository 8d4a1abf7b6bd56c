package dac.remote;

/**
 * A client's session on one database; DataServer keeps the session's position for FIRST and NEXT.
 */
public class SessionId {
    private final RemoteClientId clientId;

    public SessionId(RemoteClientId clientId) {
        this.clientId = clientId;
    }

    public RemoteClientId getClientId() {
        return clientId;
    }
}
