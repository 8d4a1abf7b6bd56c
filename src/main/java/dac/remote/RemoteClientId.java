/*
 * Identifies a client by its name. Two ids with equal names are equal, hash alike and print alike,
 * so either one finds the other in a map.
 */
package dac.remote;

/**
 * Names a client of the servers.
 */
public class RemoteClientId {
    private final String name;

    public RemoteClientId(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteClientId && ((RemoteClientId) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
