/*
 * Bundles one database change: the requesting client, the numeric database code, the
 * DatabaseMethod applied, and the key and data records.
 */
package dac.data;

import dac.remote.RemoteClientId;

/**
 * A change made to a database: who made it, where, how, and the record.
 */
public class DatabaseAction {
    private final RemoteClientId clientId;
    private final int databaseCode;
    private final DatabaseMethod method;
    private final Key key;
    private final Data data;

    public DatabaseAction(RemoteClientId clientId, int databaseCode, DatabaseMethod method, Key key, Data data) {
        this.clientId = clientId;
        this.databaseCode = databaseCode;
        this.method = method;
        // Key and data are kept as the caller passed them, not copied, so later changes to those
        // objects show through getKey and getData.
        this.key = key;
        this.data = data;
    }

    public RemoteClientId getClientId() {
        return clientId;
    }

    public int getDatabaseCode() {
        return databaseCode;
    }

    public DatabaseMethod getMethod() {
        return method;
    }

    public Key getKey() {
        return key;
    }

    public Data getData() {
        return data;
    }
}
