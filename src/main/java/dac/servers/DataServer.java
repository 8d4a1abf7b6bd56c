/*
 * Routes each request, by database code, to the Pds store opened for that code, and maps the
 * store's answer to OK, NOT_FOUND or FAILED. A session keeps the key bytes of the last record it
 * read, so repeated NEXT calls walk a store in key order. Store access and session changes run
 * under the server's lock. Listeners are called afterwards, outside the lock, and only for
 * requests made with notify that returned OK. The shadow-blender code never reaches a store.
 */
package dac.servers;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the stores of a data folder, one Pds each, by database code. Results: 0 done, 1 not found
 * or no further record, 2 an unknown database or a failure. A request made with notify tells every
 * listener once it has succeeded.
 */
public class DataServer {
    static final int OK = 0;
    static final int NOT_FOUND = 1;
    static final int FAILED = 2;
    /**
     * Shadow blenders are never stored; an UPDATE with notify only announces the updated fields.
     */
    static final int SHADOW_BLENDER = 123;

    /**
     * Any code missing from this map, other than SHADOW_BLENDER, makes execute return FAILED.
     */
    private final HashMap<Integer, Pds> stores = new HashMap<>();
    /**
     * Each open session's position: the bytes of the last key it read, or null before its first.
     */
    private final HashMap<SessionId, byte[]> sessions = new HashMap<>();
    private final List<DatabaseActionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Opens the stores in dir, making the missing ones.
     */
    public DataServer(File dir) {
        String d = dir.getPath();
        stores.put(0, new Pds(d, "Blender", BlenderKey.class, BlenderData.class));
        stores.put(2, new Pds(d, "GeneralMaterial", GeneralMaterialKey.class, GeneralMaterialData.class));
        stores.put(5, new Pds(d, "MaterialUsage", MaterialUsageKey.class, MaterialUsageData.class));
        stores.put(6, new Pds(d, "RetrievalTime", RetrievalTimeKey.class, RetrievalTimeData.class));
        stores.put(7, new Pds(d, "Setup", SetupKey.class, SetupData.class));
        stores.put(8, new Pds(d, "WSBRecipe", WSBRecipeKey.class, WSBRecipeData.class));
        stores.put(16, new Pds(d, "Inventory", InventoryKey.class, InventoryData.class));
        stores.put(380, new Pds(d, "Response", ResponseKey.class, ResponseData.class));
    }

    public void addDatabaseActionListener(DatabaseActionListener listener) {
        listeners.add(listener);
    }

    /**
     * A new session starts with a null position, so its first NEXT reads the store's first record.
     */
    public synchronized SessionId openSession(RemoteClientId clientId, int database) {
        SessionId sessionId = new SessionId(clientId);
        sessions.put(sessionId, null);
        return sessionId;
    }

    public synchronized void closeSession(SessionId sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    public int clientRequest(RemoteClientId clientId, int database, DatabaseMethod method, Key key, Data data, boolean notify) {
        return processRequest(clientId, database, method, key, data, notify);
    }

    /**
     * Without a session, NEXT reads the record after the given key, as GET_NEXT does.
     */
    public int processRequest(RemoteClientId clientId, int database, DatabaseMethod method, Key key, Data data, boolean notify) {
        return request(clientId, null, database, method, key, data, notify);
    }

    /**
     * NEXT reads the record after the session's last one, or its first before any.
     */
    public int processRequest(SessionId sessionId, int database, DatabaseMethod method, Key key, Data data, boolean notify) {
        return request(sessionId.getClientId(), sessionId, database, method, key, data, notify);
    }

    /**
     * A RuntimeException from a store becomes FAILED instead of reaching the caller. Listeners are
     * called after the lock is released, so a slow listener does not hold up other requests. The
     * copy-on-write list lets a listener be added while a notification loop is running.
     */
    private int request(RemoteClientId clientId, SessionId sessionId, int database, DatabaseMethod method, Key key, Data data, boolean notify) {
        int result;
        synchronized (this) {
            try {
                result = execute(sessionId, database, method, key, data);
            } catch (RuntimeException e) {
                G2Server.err.println("(DataServer): " + method + " on database " + database + " failed: " + e);
                result = FAILED;
            }
        }
        if (notify && result == OK) {
            DatabaseActionEvent event = new DatabaseActionEvent(this, new DatabaseAction(clientId, database, method, key, data));
            for (DatabaseActionListener listener : listeners) {
                listener.dbAction(event);
            }
        }
        return result;
    }

    private int execute(SessionId sessionId, int database, DatabaseMethod method, Key key, Data data) {
        // Because UPDATE returns OK here without touching a store, an UPDATE made with notify
        // still reaches the listeners. Every other method fails.
        if (database == SHADOW_BLENDER) {
            return method == DatabaseMethod.UPDATE ? OK : FAILED;
        }
        Pds pds = stores.get(database);
        // A session that was closed or never opened fails the request; it is not given a fresh
        // position.
        if (pds == null || (sessionId != null && !sessions.containsKey(sessionId))) {
            return FAILED;
        }
        boolean found;
        switch (method) {
            case ADD:
                // ADD and WRITE return at once, and a negative store result maps to FAILED, not
                // NOT_FOUND. For example, PdsTest shows insert returning -1 for a key that is
                // already present.
                return pds.insert(key, data) < 0 ? FAILED : OK;
            case WRITE:
                return pds.write(key, data) < 0 ? FAILED : OK;
            case DELETE:
                found = pds.delete(key) >= 0;
                break;
            case UPDATE:
                // Passing true makes find overwrite the found record with data, as PdsTest shows
                // with 3333. A missing key gives NOT_FOUND.
                found = pds.find(key, data, true) >= 0;
                break;
            case GET:
                found = pds.find(key, data, false) >= 0;
                break;
            case GET_NEXT:
                found = pds.getNext(key, data) >= 0;
                break;
            case FIRST:
                found = pds.first(key, data);
                break;
            // This branch takes NEXT and any other method value.
            default: // NEXT
                // Example: the session reads key 10 with FIRST, and its bytes are stored. On NEXT,
                // key 10 is loaded back into the caller's key and getNext reads 20, whose bytes
                // then replace 10's. Without a session, last is null and getNext starts from the
                // caller's key.
                byte[] last = sessionId == null ? null : sessions.get(sessionId);
                if (sessionId != null && last == null) {
                    found = pds.first(key, data);
                } else {
                    if (last != null) {
                        // When a position is stored, it overwrites the caller's key, so the key
                        // passed into a session NEXT is ignored.
                        key.fromBytes(ByteBuffer.wrap(last));
                    }
                    found = pds.getNext(key, data) >= 0;
                }
                break;
        }
        // Only FIRST and NEXT move the position. When nothing is found, the position stays at the
        // last record, so each later NEXT keeps returning NOT_FOUND.
        if (found && sessionId != null && (method == DatabaseMethod.FIRST || method == DatabaseMethod.NEXT)) {
            // The buffer is sized from key.length(), and its whole backing array becomes the
            // stored position.
            ByteBuffer buf = ByteBuffer.allocate(key.length());
            key.toBytes(buf);
            sessions.put(sessionId, buf.array());
        }
        return found ? OK : NOT_FOUND;
    }
}
