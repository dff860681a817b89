/*
 * Abstract base for connection states, each holding an immutable int version.
 */
package store;

public abstract class ConnectionState {

    public final int version;

    protected ConnectionState(int version) {
        this.version = version;
    }
}
