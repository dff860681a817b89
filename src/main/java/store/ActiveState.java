/*
 * Connection state that only passes its version up to ConnectionState.
 */
package store;

public class ActiveState extends ConnectionState {

    public ActiveState(int version) {
        super(version);
    }
}
