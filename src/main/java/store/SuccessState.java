/*
 * Connection state for success, storing only the version it is given.
 */
package store;

public class SuccessState extends ConnectionState {

    public SuccessState(int version) {
        super(version);
    }
}
