package dac.data;

/**
 * What a request does to a store.
 */
public enum DatabaseMethod {
    ADD, DELETE, UPDATE, WRITE, GET, FIRST, NEXT, GET_NEXT
}
